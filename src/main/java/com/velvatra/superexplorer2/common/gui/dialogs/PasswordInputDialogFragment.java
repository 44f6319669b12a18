/*
 * Shows a password prompt as a retained dialog fragment and passes the typed text, the fingerprint
 * checkbox state and whether OK was chosen to a ResultReceiver. show puts the message and
 * fingerprint flag in the arguments but keeps the receiver in a field. onCreate obtains the
 * InputMethodManager before onCreateDialog builds the view, because both the button listener and
 * the delayed keyboard request use it. The OK button, the Cancel button and the keyboard's Done
 * action all go through one listener, which hides the keyboard, reports the result and dismisses
 * the dialog.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.DisplayController.Input;
import com.velvatra.superexplorer2.common.interfaces.DisplayController.ResultReceiver;
import com.velvatra.superexplorer2.common.security.fingerprint.Fingerprint;
import com.velvatra.superexplorer2.util.ResUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasswordInputDialogFragment extends RetainedDialogFragment {
    
    /**
     * Set in onCreate. The listener and the delayed runnable in onCreateDialog depend on it.
     */
    InputMethodManager imm;
    ResultReceiver resultReceiver;
    
    public static PasswordInputDialogFragment show(Activity activity, String message, boolean allowFinger, ResultReceiver receiver) {
        final PasswordInputDialogFragment fragment = new PasswordInputDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean("allow_fingerprint", allowFinger);
        b.putString("message", message);
        fragment.setArguments(b);
        // The Bundle holds only the flag and the message. The receiver is set directly on this
        // instance before it is shown.
        fragment.resultReceiver = receiver;
        fragment.show(activity.getFragmentManager(), "PasswordInput");
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.password_input, null);
        final MaterialEditText text = (MaterialEditText) root.findViewById(R.id.password);
        // The transformation masks the characters, and the raw input type requests a password
        // keyboard with no suggestions.
        text.setTransformationMethod(new PasswordTransformationMethod());
        text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        final CheckBox fingerprint = (CheckBox) root.findViewById(R.id.fingerprint);
        // When fingerprints are not allowed, the checkbox is left as the layout defines it, but
        // its checked state is still reported in the result.
        if(getArguments().getBoolean("allow_fingerprint")) {
            Fingerprint.applyUI((TextView)root.findViewById(R.id.hint), fingerprint);
        }
        
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                // The accepted flag is true only for button1. The typed text and checkbox state
                // are sent for Cancel as well, and the dialog is dismissed even when no receiver
                // is set. The keyboard belongs to the dialog's window, so it is hidden with the
                // field's token while the field is still attached.
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                if(resultReceiver != null)
                    resultReceiver.result(v.getId() == R.id.button1, new Input(text.getText().toString(), fingerprint.isChecked()));
                dismiss();
            }
        };
        
        
        SEDialogBuilder builder = new SEDialogBuilder(getActivity())
        .setPositiveButton(android.R.string.ok, buttonListener)
        .promotePositiveButton()
        .setNegativeButton(android.R.string.cancel, buttonListener);
        // A null message falls back to the standard password prompt string.
        String message = getArguments().getString("message");
        builder.setMessage(message == null ? ResUtils.getString(R.string.please_enter_the_password) : message)
        .setView(root);



        // The dialog must exist before the editor listener is attached, because that listener
        // looks up the dialog's positive button.
        final SEDialog dialog = builder.buildDialog();
        
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // The dialog's button1 is passed as the clicked view, so Done produces the
                    // same accepted result as pressing OK.
                    buttonListener.onClick(dialog.findViewById(R.id.button1));
                    return true;
                }
                return false;
            }
        });
        
        
        // The field gets focus first, so the keyboard shown later targets it.
        text.requestFocus();
        
        // The keyboard request waits 500 ms because the dialog returned below is not on screen
        // yet.
        text.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                imm.showSoftInput(text, 0);
            }
        }, 500);
        
        return dialog;
    }

}
