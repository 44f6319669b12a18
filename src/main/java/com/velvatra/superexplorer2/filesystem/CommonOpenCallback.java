/*
 * Supplies the password asked for when opening a file system described by a FileSystemDescriptor.
 * The answer goes through the given SynchronousBrace, either at once from the descriptor or after
 * the user fills in a dialog.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.dialogs.PasswordInputDialogFragment;
import com.velvatra.superexplorer2.common.interfaces.DisplayController;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;

public class CommonOpenCallback extends OpenCallback {
    FileSystemDescriptor mDescriptor;

    public CommonOpenCallback(FileSystemDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    @Override
    protected void promptPassword(final String message, final boolean allowFingerprint,
                                  final SynchronousBrace<Password> brace) {

        // Password mode 1 sends the descriptor's stored password without showing anything.
        if (mDescriptor.getPasswordMode() == 1) {
            brace.sendSuccess(new Password(mDescriptor.getPassword()));

        } else {
            // The dialog is shown from a Runnable posted to the app handler, so this method
            // returns before the brace is answered.
            SEApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    PasswordInputDialogFragment.show(getContext(), message, allowFingerprint,
                            new DisplayController.ResultReceiver() {
                                @Override
                                public void result(boolean success, DisplayController.Input value) {
                                    if (success) {
                                        // The keepPassword choice from the dialog travels with the
                                        // password; a cancelled dialog calls sendFail instead.
                                        brace.sendSuccess(new Password(value.password, value.keepPassword));
                                    } else {
                                        brace.sendFail();
                                    }
                                }
                            });
                }
            });
        }
    }
}
