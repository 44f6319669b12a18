/*
 * A Dialog styled with SEResources' dialog theme. Its content view, set by the caller, is expected
 * to hold a dialog_root container, a button1 button and a progressCircle view, which the dialog
 * shakes or switches into a busy state.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ViewUtils;

public class SEDialog extends Dialog {

    public SEDialog(Context context) {
        super(context, SEResources.getDialogTheme());
    }

    public ViewGroup getContentView() {
        return (ViewGroup) findViewById(R.id.dialog_root);
    }

    public void shake() {
        ViewUtils.shake(getContentView());
    }

    public void setInProgress(final boolean progress) {
        View positive = findViewById(R.id.button1);
        // Disabling the button at once stops repeated taps while work runs, and the half alpha
        // shows it is inactive.
        positive.setEnabled(!progress);
        positive.setAlpha(progress ? 0.5f : 1f);

        // The progress circle fades over 300 ms only after a 500 ms delay, and each call queues
        // its own fade.
        positive.postDelayed(new Runnable() {
            public void run() {
                if (progress)
                    ViewUtils.fadeIn(findViewById(R.id.progressCircle), 300);
                else
                    ViewUtils.fadeOut(findViewById(R.id.progressCircle), 300);
            }
        }, 500);

    }
}
