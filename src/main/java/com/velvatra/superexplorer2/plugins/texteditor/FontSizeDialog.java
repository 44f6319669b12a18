/*
 * Dialog fragment that picks a font size between 6 and 28 with a discrete seek bar, starting at
 * the size passed to create. Each progress change updates mValue and the label; the apply button
 * passes mValue to the hosting TextEditor, and either button dismisses the dialog.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FontSizeDialog extends DialogFragment implements View.OnClickListener,
        DiscreteSeekBar.OnProgressChangeListener {

    private int mValue;
    private TextView mLabel;
    private DiscreteSeekBar mSeekBar;

    /**
     * The size travels in the arguments bundle so it survives fragment recreation; onCreateDialog
     * reads it back.
     */
    public static FontSizeDialog create(int size) {
        FontSizeDialog dialog = new FontSizeDialog();

        Bundle args = new Bundle();
        args.putInt("value", size);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SEDialog dialog = new SEDialog(getActivity());

        View view = View.inflate(getActivity(), R.layout.texteditor_font_size, null);
        mSeekBar = (DiscreteSeekBar)view.findViewById(R.id.seekBar);
        mSeekBar.setMin(6);
        mSeekBar.setMax(28);
        // Because useStringTransform returns true, the bubble shows transformToString's text, for
        // example 12 shown as "12pt".
        mSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return 0;
            }

            @Override
            public String transformToString(int value) {
                return String.format("%dpt", value);
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });
        mSeekBar.setOnProgressChangeListener(this);

        mLabel = (TextView)view.findViewById(R.id.label);

        // Seeding mValue from the arguments means Apply without moving the bar applies the
        // original size.
        mValue = getArguments().getInt("value");
        mSeekBar.setProgress(mValue);

        SEDialogBuilder builder = new SEDialogBuilder(getActivity());
        builder.setPositiveButton(R.string.apply, this)
                .promotePositiveButton()
                .setNegativeButton(this)
                .setView(view);

        dialog.setContentView(builder.build());

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the positive button (button1) changes the size; the negative button just dismisses.
        // The cast requires the host activity to be a TextEditor.
        if (v.getId() == R.id.button1) {// apply
            ((TextEditor)getActivity()).setFontSize(mValue);
        }

        dismiss();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        mValue = value;
        mLabel.setText(String.format("%dpt", value));
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
    }
}
