/*
 * Defines the SFTP connection wizard as a server page, an authentication branch (SSH key or
 * username and password) and an optional advanced branch that holds the encoding page.
 * getWizardModel builds the pages and, when a descriptor is given, fills them from it for editing.
 * onPageUpdate then copies each page change back into the model's descriptor, chosen by the page's
 * numeric id. Credentials of either kind go into the descriptor's password field as AuthBundle
 * JSON.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.common.wizard.model.SingleFixedChoicePage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;
import com.google.gson.Gson;

public class SFTPWizard implements WizardInterface {
    /**
     * Matches the id given to PrivateKeyPage in getWizardModel and handled by case 99 in
     * onPageUpdate.
     */
    public static final int ID_KEYS = 99;
    private Gson mGson = new Gson();

    public FileSystemDescriptor getTemplate() {
        // Returns null, so no preset descriptor is offered.
        return null;
    }

    public Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor fsd) {
        boolean z;

        String[] supportedCharsets = Utils.getAvailableCharsets();
        String defaultCharsetName = Utils.getDefaultCharset();

        RemoteHostPage serverPage = new RemoteHostPage(callbacks, ResUtils.getString(R.string.server_details), 1);
        // Pre-fills the server page with the standard SSH port 22.
        serverPage.getData().putInt("port", 22);
        PrivateKeyPage keyPage = new PrivateKeyPage(callbacks, ResUtils.getString(R.string.ssh_key), 99);
        LoginPage userPage = new SFTPLoginPage(callbacks, ResUtils.getString(R.string.login), 3, mGson);
        // The branch order sets the positions used below: 0 is the SSH key page and 1 is the
        // username and password page.
        BranchPage authenticationPage = new BranchPage(callbacks, ResUtils.getString(R.string.authentication))
                .addBranch(ResUtils.getString(R.string.ssh_key), keyPage.setRequired(true))
                .addBranch(ResUtils.getString(R.string.username_and_password), userPage.setRequired(true));
        SingleFixedChoicePage encodingPage = new SingleFixedChoicePage(callbacks, ResUtils.getString(R.string.encoding), 6).setChoices(supportedCharsets).setValue(defaultCharsetName);

        if (fsd != null) {
            serverPage.init(fsd);
            // A stored connection mode of 0 opens the username and password branch; any other mode
            // opens the key branch.
            if (fsd.getConnectionMode() == 0) {
                userPage.init(fsd);
                authenticationPage.setValueAtPosition(1);
            } else {
                keyPage.init(fsd);
                authenticationPage.setValueAtPosition(0);
            }
            encodingPage.setValue(fsd.getCharset());
            // The advanced branch opens on "yes" only when the descriptor already has a charset.
            if (!Utils.isStringEmpty(fsd.getCharset())) {
                z = true;
            } else {
                z = false;
            }
        } else {
            // New connections start on username and password.
            authenticationPage.setValueAtPosition(1);
            z = false;
        }
        return new Page[]{
                serverPage.setRequired(true),
                authenticationPage.setRequired(true),
                new BranchPage(callbacks, ResUtils.getString(R.string.set_advanced)).addBranch(ResUtils.getString(R.string.no)).addBranch(ResUtils.getString(R.string.yes), encodingPage).setValueAtPosition(z ? 1 : 0).setIncludeReview(false).setRequired(true)
        };
    }

    public void onPageUpdate(Page page, String key, AbstractWizardModel model) {
        // The cast means this wizard only works with a NetworkConnectionWizardModel, whose
        // descriptor receives every update.
        FileSystemDescriptor fsd = ((NetworkConnectionWizardModel) model).getFD();
        switch (page.getId()) {
            case 1:
                ((RemoteHostPage) page).fillData(fsd, key);
                return;
            // A login page change sets connection mode 0, the mode that getWizardModel maps back
            // to the login branch.
            case 3:
                fsd.setConnectionMode(0);
                ((LoginPage) page).fillData(fsd, key);
                return;
            case 5:
                // Copies the branch index stored under "i" directly into the connection mode.
                fsd.setConnectionMode(page.getData().getInt("i"));
                return;
            case 6:
                fsd.setCharset(page.getData().getString("_"));
                return;
            case 99:
                // Username edits update the username; any other key change stores the page's "_"
                // value as the private key inside AuthBundle JSON.
                if (key == "username") {
                    fsd.setUsername(page.getData().getString(key));
                } else {
                    fsd.setPassword(mGson.toJson(new AuthBundle().setPrivateKey(page.getData().getString(key))));
                }
                // Defaults to 1 if the fragment has not recorded a key type. The modes are only
                // changed when the type differs from the current connection mode. For example, an
                // encrypted key (2) chosen after login mode 0 sets mode 2, password mode 0 and
                // saveExtra false, while an unencrypted key (1) sets password mode 2.
                int mode = page.getData().getInt(PrivateKeyPage.KEY_TYPE_KEY, 1);
                if (mode != fsd.getConnectionMode()) {
                    fsd.setConnectionMode(mode);
                    if (mode == 2) {
                        fsd.setPasswordMode(0);
                        fsd.setSaveExtra(false);
                        return;
                    }
                    fsd.setPasswordMode(2);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
