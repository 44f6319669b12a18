/*
 * Lets the user supply an SFTP private key and username on a wizard page, either by pasting the
 * key text or by picking a file through the app's own picker activity. Both paths go through
 * verifyKey, which checks the PEM text, records whether it is encrypted under "key_type", and
 * shows or clears an error on the username field. The accepted key goes into the page data under
 * "_", or null if it is rejected, and notifyDataChanged("_") passes the change on to the wizard.
 * The validity flag and the chosen file path survive recreation through the saved instance state.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorerPicker;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.wizard.model.PageTextWatcher;
import com.velvatra.superexplorer2.common.wizard.ui.WizardFragment;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.trilead.ssh2.crypto.PEMDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PrivateKeyFragment extends WizardFragment {
    private EditText mPasteField;
    TextView mFileNameLabel;
    String mKeyFilePath;
    private MaterialEditText mUsernameField;
    /**
     * Starts true so no error shows until a key has failed verification; onSaveInstanceState keeps
     * it so onViewCreated can show the error again after recreation.
     */
    private boolean mValid = true;

    public static PrivateKeyFragment create(String keyFilePath) {
        Bundle bundle = new Bundle();
        bundle.putString("key", keyFilePath);
        PrivateKeyFragment fragment = new PrivateKeyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mKeyFilePath = savedInstanceState.getString("keyFile");
            mValid = savedInstanceState.getBoolean("valid", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_fragment_page_sftp_keys, container, false);
        view.findViewById(R.id.button_browse).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pickKeyFromFile();
            }
        });
        mFileNameLabel = (TextView) view.findViewById(R.id.key_name);
        mUsernameField = (MaterialEditText) view.findViewById(R.id.key_username);
        // The username is written straight to the page data under "username" by PageTextWatcher,
        // separately from the key.
        mUsernameField.setText(mPage.getData().getString("username"));
        mUsernameField.addTextChangedListener(new PageTextWatcher(mPage, "username"));
        mPasteField = (EditText) view.findViewById(R.id.key_field);
        mPasteField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String key = null;
                if (s != null) {
                    key = s.toString();
                }
                String existingKey = mPage.getData().getString("_");
                // Only reacts to non-empty text that differs from the stored key, so clearing the
                // field or setting the same text again leaves the page data and the file label as
                // they are.
                if (!Utils.isStringEmpty(key) && !Utils.equals(key, existingKey)) {
                    if (verifyKey(key)) {
                        mPage.getData().putString("_", key);
                    } else {
                        mPage.getData().putString("_", null);
                    }
                    mPage.notifyDataChanged("_");
                    // Pasted text replaces any key taken from a file, so the file path and label
                    // are reset.
                    mKeyFilePath = null;
                    mFileNameLabel.setText(R.string.no_item_selected);
                }
            }
        });
        // In edit mode the stored key is not shown in the paste field, so the label says it is
        // hidden.
        if (((PrivateKeyPage) mPage).isInEditMode()) {
            mFileNameLabel.setText(R.string.key_is_hidden);
        }
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound mUsernameField, which the error is set on.
        if (!mValid) {
            mUsernameField.setError(ResUtils.getString(R.string.ssh_key_is_invalid));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mKeyFilePath != null) {
            outState.putString("keyFile", mKeyFilePath);
        }
        outState.putBoolean("valid", mValid);
    }

    /**
     * An empty key, such as the null that loadKeyFromFile returns for an oversized or unreadable
     * file, is stored as null without verification, and listeners are notified either way.
     */
    void setKey(String key) {
        if (Utils.isStringEmpty(key) || !verifyKey(key)) {
            mPage.getData().putString("_", null);
        } else {
            mPage.getData().putString("_", key);
        }
        mPage.notifyDataChanged("_");
    }

    @Override
    protected Drawable getHintIcon() {
        return getActivity().getResources().getDrawable(R.drawable.ic_error);
    }

    void pickKeyFromFile() {
        // Targets SolidExplorerPicker by explicit component, so the result always comes from the
        // app's own picker.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setComponent(new ComponentName(SEApp.get().getPackageName(), SolidExplorerPicker.class.getName()));
        startActivityForResult(intent, 1212);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1212 matches the request code used in pickKeyFromFile, and -1 is Android's RESULT_OK, so
        // cancelled picks are ignored.
        if (requestCode == 1212 && resultCode == -1) {
            try {
                SEFile file = Utils.getFileFromUri(data.getData(), data.getType());
                // The label shows the file name even if the key inside later fails verification.
                mFileNameLabel.setText(file.getName());
                setKey(loadKeyFromFile(file.getPath()));
            } catch (SEException e) {
                Dialogs.showAlertDialog(getActivity(), e);
            }
        }
    }

    /**
     * Returns the file's text, or null when the file is longer than 10240 bytes or reading throws
     * an IOException, which is only logged.
     */
    String loadKeyFromFile(String path) {
        String str = null;
        try {
            File file = new File(path);
            if (file.length() <= 10240) {
                FileReader fileReader = new FileReader(file);
                // The 32768-char buffer is larger than any file that passes the size check, but
                // the loop still reads until read returns zero or less.
                char[] buffer = new char[32768];
                StringBuilder content = new StringBuilder();
                while (true) {
                    int read = fileReader.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    content.append(buffer, 0, read);
                }
                fileReader.close();
                str = content.toString();
            }
        } catch (IOException e) {
            SELog.w(e);
        }
        return str;
    }

    /**
     * Returns true when PEMDecoder can tell whether the text is an encrypted PEM key; any
     * Throwable it throws marks the key invalid.
     */
    final boolean verifyKey(String key) {
        boolean z = false;
        try {
            boolean encryptedKey = PEMDecoder.isPEMEncrypted(key.toCharArray());
            mUsernameField.setError(null);
            mValid = true;
            // Stores 2 for an encrypted key and 1 otherwise; SFTPWizard reads this value as the
            // connection mode.
            mPage.getData().putInt("key_type", encryptedKey ? 2 : 1);
            z = true;
        } catch (Throwable e) {
            // Errors are caught as well as exceptions, and a garbage collection is requested
            // before logging.
            System.gc();
            SELog.w(e);
            mValid = false;
            mUsernameField.setError(ResUtils.getString(R.string.ssh_key_is_invalid));
        }
        return z;
    }
}
