/*
 * Login page for SFTP that stores the password as JSON rather than plain text, so password and key
 * connections share one descriptor field.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.google.gson.Gson;

public class SFTPLoginPage extends LoginPage {
    private Gson mGson;

    public SFTPLoginPage(ModelCallbacks callbacks, String title, int resId, Gson gson) {
        super(callbacks, title, resId);
        mGson = gson;
    }

    @Override
    protected void setPassword(FileSystemDescriptor fsd, String password) {
        // Only the password is set in the AuthBundle, and Gson leaves out null fields by default,
        // so the JSON carries just the password entry.
        fsd.setPassword(mGson.toJson(new AuthBundle().setPassword(password), AuthBundle.class));
    }
}
