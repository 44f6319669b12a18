/*
 * Shows a single-choice list of every charset the runtime offers, led by an automatic entry, and
 * hands the picked name to a callback. show stores the current name in the arguments and the
 * callback in a field. onCreate retains the fragment so that field outlives a configuration
 * change, and onCreateDialog builds the list from both.
 */
package com.velvatra.superexplorer2.util.encoding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a charset; the first entry is automatic detection (returned as null).
 * The fragment is retained, so the callback survives rotation.
 */
public class CharsetSelectDialog extends DialogFragment {
    /**
     * Set only by show and not kept in the arguments, so it outlives rotation only because the
     * instance is retained; on a freshly built instance it is null and a pick reaches no one.
     */
    private AsyncReturn<String> mCallback;

    public static void show(Activity activity, String currentCharset, AsyncReturn<String> callback) {
        CharsetSelectDialog dialog = new CharsetSelectDialog();
        Bundle args = new Bundle();
        args.putString("charset", currentCharset);
        dialog.setArguments(args);
        dialog.mCallback = callback;
        dialog.show(activity.getFragmentManager(), "charset_select");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> names = new ArrayList<String>();
        // Index 0 means automatic detection, so names and labels share indexes and picking the
        // first row returns null.
        names.add(null);
        names.addAll(Charset.availableCharsets().keySet());

        String current = getArguments().getString("charset");
        String[] labels = new String[names.size()];
        // Stays 0 (automatic) when no current charset is given or none matches; e.g. current
        // "utf-8" checks the "UTF-8" row because the comparison ignores case.
        int checked = 0;
        labels[0] = getString(R.string.automatic);
        // Starts at 1 because labels[0] holds the localized automatic text and names.get(0) is
        // null.
        for (int i = 1; i < labels.length; i++) {
            labels[i] = names.get(i);
            if (current != null && names.get(i).equalsIgnoreCase(current)) {
                checked = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.encoding)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onReturn(names.get(which));
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed on rotation
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
