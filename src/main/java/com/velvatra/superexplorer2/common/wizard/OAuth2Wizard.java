/*
 * Base wizard for OAuth2-style connections. It builds a two-page model: a display-name page and a
 * required login page. It copies whatever the user enters back into the wizard model's descriptor.
 * Subclasses only choose the fragment shown on the login page. The page ids 2 and 3 and the data
 * keys "_", "username" and "password" tie getWizardModel to onPageUpdate, so they must change
 * together.
 */
package com.velvatra.superexplorer2.common.wizard;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.CloudLoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.SingleInputPage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;

public abstract class OAuth2Wizard implements WizardInterface {
    /**
     * Fragment class that OAuth2WizardPage creates for the login step.
     */
    public abstract Class<?> getFragmentClass();

    @Override
    public FileSystemDescriptor getTemplate() {
        return null;
    }

    @Override
    public Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor fd) {
        SingleInputPage idPage = new SingleInputPage(callbacks, ResUtils.getString(R.string.display_name), 2);
        CloudLoginPage authenticationPage = new OAuth2WizardPage(this, callbacks, ResUtils.getString(R.string.login), 3);

        // When editing an existing connection, fd pre-fills both pages; for a new one it is null
        // and the pages start empty.
        if (fd != null) {
            idPage.getData().putString("_", fd.getDisplayName());

            authenticationPage.getData().putString("username", fd.getUsername());
            authenticationPage.getData().putString("password", fd.getPassword());
        }

        return new Page[]{idPage, authenticationPage.setRequired(true)};
    }

    @Override
    public void onPageUpdate(Page page, String object, AbstractWizardModel model) {
        // The cast holds only for the network connection wizard model; the setters below act on
        // the descriptor object that getFD returns.
        FileSystemDescriptor fd = ((NetworkConnectionWizardModel) model).getFD();

        // These ids match the ones given in getWizardModel; any other page id is ignored.
        switch (page.getId()) {
            case 2:
                fd.setDisplayName(page.getData().getString("_"));
                break;

            case 3:
                fd.setUsername(page.getData().getString("username"));
                fd.setPassword(page.getData().getString("password"));
                break;
        }
    }
}
