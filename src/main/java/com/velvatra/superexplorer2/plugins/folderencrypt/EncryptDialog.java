/*
 * Asks for an encryption password typed twice, whether to delete the sources, and whether to
 * protect the password with a fingerprint, then hands the collected CryptProperties to the
 * registered callback. The positive button triggers validation. An invalid or mismatched password
 * shakes the dialog and returns without closing it. Valid input either goes straight to the
 * callback or first passes through fingerprint encryption, whose result is attached as cryptoData.
 * If setCallback was not called before the user confirms, the dialog still closes and the result
 * is dropped.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.security.fingerprint.CryptoData;
import com.velvatra.superexplorer2.common.security.fingerprint.Fingerprint;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Dialog to get password from user.
 */
public class EncryptDialog extends RetainedDialogFragment {

    private EditText mPasswordField;
    private EditText mPasswordRepeatField;
    private CheckBox mDeleteCheckBox;
    private CheckBox mFingerprintCheckbox;

    // Maximum password length
    private static final int MAX_PWD_LEN = 99;

    /**
     * This function is called when result of work is received.
     */
    AsyncReturn<CryptProperties> mReturn;


    /**
     * Sets the result processing function.
     */
    public void setCallback(AsyncReturn<CryptProperties> fun) {
        mReturn = fun;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encrypt, null);
        mPasswordField = (EditText)view.findViewById(R.id.password);
        mPasswordRepeatField = (EditText)view.findViewById(R.id.password_repeat);
        mDeleteCheckBox = (CheckBox)view.findViewById(R.id.checkbox_remove);

        mFingerprintCheckbox = (CheckBox)view.findViewById(R.id.fingerprint);
        Fingerprint.applyUI((TextView)view.findViewById(R.id.hint), mFingerprintCheckbox);

        SEDialogBuilder builder = new SEDialogBuilder(getActivity());
        builder.setTitle(R.string.file_encryption)
                .setPositiveButton(R.string.encrypt, mOnClickListener).promotePositiveButton()
                .setNegativeButton(R.string.cancel, mOnClickListener)
                .setView(view);
        SEDialog dialog = new SEDialog(getActivity());
        dialog.setContentView(builder.build());

        // The password field gets the keyboard when the dialog is built, and onDismiss hides it
        // again.
        Utils.showKeyboard(mPasswordField, 500);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);
        Utils.hideKeyboard(mPasswordField);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // button1 is treated as the encrypt action; any other button, which here can only be
            // cancel, closes the dialog without returning a result.
            if(v.getId() == R.id.button1) {
                validateAndEncrypt();
            }
            else {
                dismiss();
            }
        }
    };

    /**
     * Validate entered data, send it to {@link #mReturn} if succeeded.
     */
    void validateAndEncrypt() {
        // The properties are filled before validation, but nothing leaves this method unless both
        // checks below pass.
        final CryptProperties properties = new CryptProperties();
        properties.deleteSource = mDeleteCheckBox.isChecked();
        properties.password = mPasswordField.getText().toString();
        // The accepted length is 1 to 99 characters: an empty field or a 100-character password
        // only shakes the dialog.
        if(Utils.isStringEmpty(properties.password) || properties.password.length() > MAX_PWD_LEN) {
            // Incorrect password
            ((SEDialog)getDialog()).shake();
            return;
        }

        String password2 = mPasswordRepeatField.getText().toString();
        // The repeated entry must match exactly, including case and whitespace.
        if(!properties.password.equals(password2)) {
            // Password mismatch
            ((SEDialog)getDialog()).shake();
            return;
        }

        returnResult(properties);
    }

    private void returnResult(CryptProperties properties) {
        // Both branches share this runnable, so the order is always the same: the callback
        // receives the result first, and the dialog is dismissed afterwards.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(mReturn != null) {
                    mReturn.onReturn(properties);
                }
                dismiss();
            }
        };

        // With the fingerprint option checked, the callback and the dismissal wait until
        // fingerprint encryption completes.
        if(mFingerprintCheckbox.isChecked()) {
            Fingerprint.getInstance().encrypt(getActivity(), new Fingerprint.Callback() {
                @Override
                public byte[] getInput() {
                    // The password is turned into bytes with the platform default charset before
                    // it is encrypted.
                    return properties.password.getBytes();
                }

                @Override
                public String getMessage() {
                    return null;
                }

                @Override
                public void onCryptCompleted(CryptoData data) {
                    // cryptoData is set before the runnable runs, so the callback receives it.
                    properties.cryptoData = data;
                    runnable.run();
                }

                // None of the remaining outcomes run the runnable, so from these paths no result
                // is returned and the dialog is not dismissed.
                @Override
                public void onPasswordFallback() {

                }

                @Override
                public void onCryptCancelled() {

                }

                @Override
                public void onKeyInvalidated() {

                }
            });
        }
        else {
            runnable.run();
        }
    }

}
