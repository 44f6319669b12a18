/*
 * Shows a preview of a batch rename: for each file it lists the current name, an arrow and the
 * name the processor would give it, and builds these lines on a background thread. onCreate takes
 * the files and a new processor from the hosting BatchRenameActivity, along with the app handler.
 * onCreateDialog builds the dialog, interrupts any earlier worker and starts a new one running
 * run(). Each line is posted to the handler and added to the message view only if the thread that
 * posted it is still the current worker.
 */
package com.velvatra.superexplorer2.operations.batch;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Collection;

public class BatchPreview extends RetainedDialogFragment implements Runnable {

    /**
     * Reassigned each time the dialog is built and only touched by runnables posted to the
     * handler.
     */
    TextView messageView;
    /**
     * Current worker, which posted lines compare themselves against; it is replaced on every
     * onCreateDialog.
     */
    Thread thread;
    Handler handler;

    private Collection<SEFile> files;
    private BatchRenameProcessor processor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails with a ClassCastException if the fragment is hosted by any other
        // activity.
        BatchRenameActivity activity = (BatchRenameActivity) getActivity();

        this.files = activity.getFiles();
        this.processor = activity.createProcessor();
        this.handler = SEApp.handler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SEDialog dialog = new SEDialogBuilder(getActivity())
                .setPositiveButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismiss();

                        if (thread != null) {
                            thread.interrupt();
                        }
                    }
                })
                .setMessage("")
                .buildDialog();

        messageView = (TextView) dialog.findViewById(R.id.message);

        // A new thread starts each time the dialog is created; any earlier one is interrupted.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread(this);
        thread.start();

        return dialog;
    }

    @Override
    public void run() {
        int colorDark = SEResources.getAccentColorDark();
        int colorDarker = SEResources.getColorFromTheme(android.R.attr.textColorSecondary);
        final Thread self = Thread.currentThread();

        for (SEFile file : files) {
            // Interruption is checked only between files, so a process call already under way
            // still finishes.
            if (self.isInterrupted()) {
                return;
            }
            String name = file.getName();
            String newName = processor.process(file);

            SpannableStringBuilder builder = new SpannableStringBuilder(name)
                    .append(" => ");

            Spannable newNameFormatted = new SpannableString(newName);
            // Unchanged names get the secondary text color and changed ones the dark accent, so
            // "a.txt => a.txt" looks muted while "a.txt => b.txt" stands out.
            newNameFormatted.setSpan(new ForegroundColorSpan(name.equals(newName) ? colorDarker : colorDark),
                    0, newName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            builder.append(newNameFormatted).append("\n");

            final SpannableStringBuilder finalBuilder = builder;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // When the dialog is rebuilt, lines still queued from the replaced worker are
                    // dropped, so the new view does not get duplicates.
                    if (self == thread) {
                        messageView.append(finalBuilder);
                    }
                }
            });
        }
    }
}
