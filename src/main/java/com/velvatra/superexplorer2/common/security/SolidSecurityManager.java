package com.velvatra.superexplorer2.common.security;

import android.app.Activity;
import android.content.Context;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.PasswordInputDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.DisplayController;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Encrypts and decrypts stored secrets. Either a default key or a user-defined
 * master password is used; switching between them re-encrypts the stored
 * storage passwords.
 */
public class SolidSecurityManager {

    private static SolidSecurityManager instance;
    /**
     * A single encryptor holds the key state for all calls made through this instance.
     */
    PasswordEncryptor encryptor = new PrefsPasswordEncryptor();

    public static SolidSecurityManager getInstance() {
        // The instance is created lazily. After destroyInstance, the next call builds a new
        // manager with a new encryptor, which has no key set.
        if (instance == null) {
            instance = new SolidSecurityManager();
        }
        return instance;
    }

    public static void destroyInstance() {
        instance = null;
    }

    private SolidSecurityManager() {
    }

    public void setPasswordTimeout(int minutes) {
        encryptor.setPasswordTimeout(minutes);
    }

    /**
     * Use this method to encrypt the specified strings. Errors are reported through
     * the callback's onError.
     * @param callback The callback to operate on the result.
     * @param strings The strings to encrypt (array). The result has the same length as this.
     * The input values may be null or empty; those result in null outputs.
     */
    public void encrypt(Context context, SecurityManagerCallback callback, String... strings) {
        askUser(context, encryptor, true, callback, strings);
    }


    /**
     * Call this method to simply encrypt a string without any kind of asynchronous work. This method
     * will throw an exception if no key is set or the encryption fails.
     */
    public String encryptAssumingEncryptionEnabled(String str) throws SESecurityException {
        // There is no prompt and no default-key fallback here; the caller must have a key set
        // already.
        if (!encryptor.hasKeySet()) {
            throw new SESecurityException();
        }
        return encryptor.encrypt(str);
    }


    /**
     * Use this method to decrypt the specified strings. Errors are reported through
     * the callback's onError.
     * @param callback The callback to operate on the result.
     * @param strings The strings to decrypt (array). The result has the same length as this.
     * The input values may be null or empty; those result in null outputs.
     */
    public void decrypt(Context context, SecurityManagerCallback callback, String... strings) {
        askUser(context, encryptor, false, callback, strings);
    }


    /**
     * Call this method to perform a password change for the app's master password. Fails through
     * the callback if the master password is disabled.
     * @param context The context of the current activity
     * @param callback The callback that gets the result.
     */
    public void changePassword(Context context, SecurityManagerCallback callback) {
        if (isUserPassEnabled()) {
            PasswordCreator creator = new PasswordCreator();
            creator.setCallback(new SecurityManagerCallback() {
                @Override
                public void onFinish(String... strings) {
                    try {
                        // The creator's result holds the new password at index 0 and the old one
                        // at index 1.
                        String newPass = strings[0];
                        String oldPass = strings[1];

                        // A null old password skips validation. A non-null one must match the
                        // created key.
                        if (oldPass != null && !isKeyValid(oldPass)) {
                            callback.onError(ResUtils.getString(R.string.invalid_master_password));
                        } else {
                            List<FileSystemDescriptor> decrypted = null;
                            // Without an old password, the stored mode-2 passwords cannot be
                            // decrypted, so those storages are deleted rather than re-encrypted
                            // with the new key.
                            if (oldPass == null) {
                                deleteEncryptedStorages();
                            } else {
                                // The key may already be set from an earlier unlock; otherwise the
                                // validated old password sets it.
                                if (!encryptor.hasKeySet()) {
                                    encryptor.setKey(oldPass);
                                }
                                decrypted = decryptStorages(encryptor);
                            }

                            // The old key must decrypt the storages before createKey replaces it;
                            // reversing these two steps would leave the passwords encrypted under
                            // a key that no longer exists.
                            encryptor.createKey(newPass);
                            encryptStorages(encryptor, decrypted);

                            callback.onFinish(strings);
                        }
                    } catch (SESecurityException e) {
                        SELog.w(e);
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    callback.onError(errorMsg);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
            // The context must be an Activity, otherwise the cast throws a ClassCastException.
            creator.change(((Activity) context).getFragmentManager());
        } else {
            callback.onError(ResUtils.getString(R.string.master_password_disabled));
        }
    }


    /**
     * Call this method to toggle the status of the user-managed password manager. When disabled, the
     * default key is used. This method will prompt for password entry or creation depending
     * on whether the password is disabled or not.
     * @param context The current activity
     * @param callback The callback to operate on the result.
     */
    public void toggle(Context context, SecurityManagerCallback callback) {
        if (isUserPassEnabled()) {
            disable(context, callback);
        } else {
            enable(context, callback);
        }
    }

    private void disable(final Context context, final SecurityManagerCallback callback) {
        Dialogs.showInputDialog(
                context,
                null,
                callback.getPasswordPromptMessage(),
                null,
                true,
                new Dialogs.DialogDismissListener() {
                    @Override
                    public void dialogDismiss(SEDialog dialog, int dismissResult, String input) {
                        if (dismissResult == R.id.button1) {
                            try {
                                if (isKeyValid(input)) {
                                    if (!encryptor.hasKeySet()) {
                                        encryptor.setKey(input);
                                    }
                                    List<FileSystemDescriptor> decrypted = decryptStorages(encryptor);
                                    // The storages are decrypted under the user key first, then
                                    // the default key is set and the user key deleted, so
                                    // encryptStorages writes them under the default key.
                                    setDefaultKeys();
                                    encryptor.deleteKey();
                                    encryptStorages(encryptor, decrypted);
                                    // The flag is cleared only after re-encryption succeeded. If
                                    // an exception is thrown, the master password stays enabled.
                                    setUserPassEnabled(false);

                                    callback.onFinish(input);
                                } else {
                                    callback.onError(ResUtils.getString(R.string.invalid_master_password));
                                }
                            } catch (SESecurityException e) {
                                SELog.w(e);
                                callback.onError(e.getMessage());
                            }
                        } else {
                            callback.onCancel();
                        }
                        // The dialog is dismissed for confirm, cancel and error alike.
                        dialog.dismiss();
                    }
                });
    }

    private void enable(Context context, final SecurityManagerCallback callback) {
        PasswordCreator creator = new PasswordCreator();
        creator.setCallback(new SecurityManagerCallback() {
            @Override
            public void onFinish(String... strings) {
                try {
                    // The storages are decrypted under the current key (the default one if none is
                    // set) before createKey replaces it.
                    List<FileSystemDescriptor> decrypted = decryptStorages(encryptor);

                    String newPass = strings[0];
                    encryptor.createKey(newPass);

                    encryptStorages(encryptor, decrypted);

                    // The flag is set only after the storages were re-encrypted; a failure leaves
                    // the master password disabled.
                    setUserPassEnabled(true);
                    setUserAsked();

                    callback.onFinish(strings);

                } catch (SESecurityException e) {
                    SELog.w(e);
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        creator.create(((Activity) context).getFragmentManager());
    }

    private void askUser(final Context context, final PasswordEncryptor encryptor, final boolean encrypt, final SecurityManagerCallback callback, final String... strings) {
        // The opt-in question is only asked for encryption, so decryption never changes the
        // setting.
        if (shouldAskForUsingMasterPassword(encryptor) && encrypt) {
            Dialogs.showConfirmDialog(context, null, ResUtils.getString(R.string.master_password_ask), R.string.enable, R.string.nope, new Dialogs.DialogDismissListener() {
                @Override
                public void dialogDismiss(SEDialog dialog, int dismissResult, String input) {
                    boolean enable = dismissResult == R.id.button1;
                    // Both answers are stored before processing, so processWithEncryptor already
                    // sees the user's choice.
                    setUserPassEnabled(enable);
                    setUserAsked();
                    dialog.dismiss();
                    processWithEncryptor(context, encryptor, encrypt, callback, strings);
                }
            });
        } else {
            processWithEncryptor(context, encryptor, encrypt, callback, strings);
        }
    }

    final void processWithEncryptor(final Context context, final PasswordEncryptor encryptor, final boolean encrypt, final SecurityManagerCallback callback, final String... strings) {
        if (isUserPassEnabled()) {
            // There are three states: no key created leads to creation, a key created but not set
            // leads to a prompt, and a set key lets processing go on directly.
            if(!encryptor.hasKeyCreated()) {
                createMasterPassword(context, encryptor, encrypt, callback, strings);
            } else if (!encryptor.hasKeySet()) {
                promptForMasterPassword(context, encryptor, encrypt, callback, strings);
            } else {
                processCore(encrypt, encryptor, callback, strings);
            }
        } else {
            // With the master password off, the default key is set lazily on the first use.
            if (!encryptor.hasKeySet()) {
                try {
                    setDefaultKeys();
                } catch (SESecurityException e) {
                    SELog.w(e);
                    callback.onError(e.getMessage());
                    return;
                }
            }
            processCore(encrypt, encryptor, callback, strings);
        }
    }

    private void createMasterPassword(Context context, final PasswordEncryptor encryptor, final boolean encrypt, final SecurityManagerCallback callback, final String... strings) {
        PasswordCreator creator = new PasswordCreator();
        creator.setCallback(new SecurityManagerCallback() {
            @Override
            public void onFinish(String... masterPassword) {
                try {
                    // Storages saved under the default key are moved to the new master password
                    // before the requested strings are processed.
                    List<FileSystemDescriptor> decrypted = decryptStorages(encryptor);

                    encryptor.createKey(masterPassword[0]);

                    encryptStorages(encryptor, decrypted);

                    processCore(encrypt, encryptor, callback, strings);

                } catch (SESecurityException e) {
                    SELog.w(e);
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        creator.create(((Activity) context).getFragmentManager());
    }

    private void promptForMasterPassword(final Context context, final PasswordEncryptor encryptor, final boolean encrypt, final SecurityManagerCallback callback, final String... strings) {
        final PasswordStorage storage = PasswordStorage.getInstance();
        // Manual password entry, used when the stored password is unavailable or invalid
        final Runnable prompt = new Runnable() {
            @Override
            public void run() {
                PasswordInputDialogFragment.show(BaseActivity.current, callback.getPasswordPromptMessage(), storage.shouldAskForFingerprint(), new DisplayController.ResultReceiver() {
                    @Override
                    public void result(boolean success, DisplayController.Input input) {
                        if(success) {
                            AsyncReturn<Boolean> ar = new AsyncReturn<Boolean>() {
                                @Override
                                public void onReturn(Boolean result) {
                                    // Unlike the retrieved-password path, a failure here goes
                                    // straight to onError and does not prompt again.
                                    try {
                                        encryptor.setKey(input.password);
                                        processCore(encrypt, encryptor, callback, strings);
                                    } catch (SESecurityException e) {
                                        SELog.w(e);
                                        callback.onError(e.getMessage());
                                    }
                                }
                            };
                            // When saving is chosen, the key is set only after savePassword
                            // reports back through ar.
                            if(input.save) {
                                storage.savePassword(
                                        BaseActivity.current,
                                        "master-password",
                                        input.password,
                                        null,
                                        ar);
                            } else {
                                ar.onReturn(true);
                            }
                        } else {
                            callback.onCancel();
                        }
                    }
                });
            }
        };
        storage.retrievePassword(context, "master-password", callback.getFingerprintPromptMessage(), new PasswordStorage.RetrieveCallback() {
            @Override
            public void onPasswordRetrieved(String password) {
                // A retrieved password that does not set the key falls back to manual entry
                // instead of failing the request.
                try {
                    encryptor.setKey(password);
                    processCore(encrypt, encryptor, callback, strings);
                } catch (SESecurityException e) {
                    SELog.w(e);
                    prompt.run();
                }
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onPasswordFallback() {
                prompt.run();
            }
        });
    }

    final void processCore(boolean encrypt, PasswordEncryptor encryptor, SecurityManagerCallback callback, String... strings) {
        try {
            // The result keeps the input length. Null or empty entries stay null, and one failure
            // reports onError with no partial result.
            String[] processed = new String[strings.length];
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                if (!Utils.isStringEmpty(strings[i])) {
                    processed[i] = encrypt ? encryptor.encrypt(strings[i]) : encryptor.decrypt(strings[i]);
                }
            }
            callback.onFinish(processed);
        } catch (SESecurityException e) {
            SELog.w(e);
            callback.onError(e.getMessage());
        }
    }

    /**
     * Decrypts the currently saved storages whose password mode is 2 and that have a password.
     * All other storages are skipped. The returned list holds the decrypted storages.
     * If no key is set, the default key is used. The list can be passed to
     * {@link #encryptStorages(PasswordEncryptor, List)} to re-save them with a new key.
     * @throws SESecurityException If the list could not be decrypted.
     */
    final List<FileSystemDescriptor> decryptStorages(PasswordEncryptor encryptor) throws SESecurityException {
        // Falling back to the default key means the first switch to a master password can read
        // passwords saved while the feature was off.
        if (!encryptor.hasKeySet()) {
            encryptor.setDefaultKey();
        }

        List<FileSystemDescriptor> existingFS = ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).select();
        List<FileSystemDescriptor> onlyPassSaved = new ArrayList<>();

        for (FileSystemDescriptor d : existingFS) {
            // Only storages with password mode 2 and a non-empty password are returned. For
            // example, if there are three storages and only one has mode 2 and a password, the
            // list holds one entry.
            if (d.getPasswordMode() == 2
                    && !Utils.isStringEmpty(d.getPassword())) {
                // This replaces the descriptor's password with plaintext in memory only; the table
                // is not changed until encryptStorages writes the list back.
                d.setPassword(encryptor.decrypt(d.getPassword()));
                onlyPassSaved.add(d);
            }
        }

        return onlyPassSaved;
    }

    /**
     * Encrypts the passwords of the specified storages with the current key and updates them
     * in the database. The passwords will be overwritten. Null or empty lists are ignored.
     * @throws SESecurityException Thrown when the storages could not be encrypted.
     */
    final void encryptStorages(PasswordEncryptor encryptor, List<FileSystemDescriptor> storageList) throws SESecurityException {
        // A null or empty list, as passed after deleteEncryptedStorages, writes nothing.
        if (storageList != null && storageList.size() > 0) {
            FileSystemDescriptorTable table = ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems"));
            for (FileSystemDescriptor d : storageList) {
                // Passwords are overwritten in the passed descriptors. The table is updated only
                // after the loop, so if one encryption fails, nothing is written.
                d.setPassword(encryptor.encrypt(d.getPassword()));
            }
            table.update(storageList, true);
        }
    }

    /**
     * Deletes using a descriptor that carries only password mode 2.
     */
    final void deleteEncryptedStorages() {
        ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).delete(new FileSystemDescriptor().setPasswordMode(2));
    }

    /**
     * See whether the specified key matches the created key. Returns false if no key has been created.
     * @param key The key to check
     */
    public boolean isKeyValid(String key) {
        // This returns false when no key has been created, so enabling never validates against a
        // stale key.
        if (encryptor.hasKeyCreated()) {
            return encryptor.isKeyValid(key);
        } else {
            return false;
        }
    }

    private boolean shouldAskForUsingMasterPassword(PasswordEncryptor encryptor) {
        // This is true when the user was never prompted, or when the master password is on but no
        // key has been created yet.
        return !Preferences.get("security_prompted", false) || (isUserPassEnabled() && !encryptor.hasKeyCreated());
    }

    final void setUserAsked() {
        Preferences.put("security_prompted", true, false);
    }

    final void setUserPassEnabled(boolean enable) {
        Preferences.put("security_user_pass_enabled", enable);
    }

    public boolean isUserPassEnabled() {
        return Preferences.get("security_user_pass_enabled", false);
    }

    private void setDefaultKeys() throws SESecurityException {
        encryptor.setDefaultKey();
    }

}
