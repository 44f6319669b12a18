package com.velvatra.superexplorer2.common.gui.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * DialogFragment kept across configuration changes: the instance (with its fields, such as
 * listeners) is retained, and its dialog is not dismissed when the view is destroyed for the
 * change.
 */
public class RetainedDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // a retained fragment's dialog would otherwise be dismissed on rotation
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
