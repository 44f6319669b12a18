/*
 * Builds the two-page wizard for a Drive connection. Page 2 takes a display name. Page 3 is a
 * required login page backed by DriveLoginFragment. When an existing descriptor is given, its
 * values prefill both pages. As pages change, onPageUpdate copies their data into the model's
 * descriptor by page id, so the ids used here must match the cases there.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import android.app.Fragment;
import android.os.Bundle;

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

public class DriveWizard implements WizardInterface {
    
    @Override
    public Page[] getWizardModel(ModelCallbacks mc, FileSystemDescriptor fd){
        // Id 2 matches case 2 in onPageUpdate, and the page keeps its text under the "_" key.
        SingleInputPage namePage = new SingleInputPage(
            mc, ResUtils.getString(R.string.display_name), 2);
        // Id 3 matches case 3; DriveLoginFragment writes "username" and "password" into this
        // page's data.
        CloudLoginPage loginPage = new  LoginPage(this, mc, ResUtils.getString(R.string.login), 3);
        // A null descriptor means a new connection, so both pages start empty.
        if(fd != null){
            namePage.getData().putString("_", fd.getDisplayName());
            loginPage.getData().putString("username", fd.getUsername());
            loginPage.getData().putString("password", fd.getPassword());
        }
        return new Page[]{
            namePage,
            loginPage.setRequired(true),
        };
    }
    
    @Override
    public FileSystemDescriptor getTemplate(){
        // No template descriptor is offered for Drive.
        return null;
    }
    
    @Override
    public void onPageUpdate(Page page, String key, AbstractWizardModel model){
        // The cast assumes the model is a NetworkConnectionWizardModel; any other model throws
        // ClassCastException.
        FileSystemDescriptor fd = ((NetworkConnectionWizardModel) model).getFD();
        Bundle data = page.getData();
        // Pages with other ids leave the descriptor unchanged.
        switch(page.getId()){
            case 2:
                fd.setDisplayName(data.getString("_"));
                break;
            case 3:
                fd.setUsername(data.getString("username"));
                fd.setPassword(data.getString("password"));
                break;
        }
    }
    
    static class LoginPage extends CloudLoginPage {
        
        final DriveWizard wizard;
        
        LoginPage(DriveWizard wizard, ModelCallbacks mc, String title, int id){
            super(mc, title, id);
            this.wizard = wizard;
        }
        
        @Override
        public Fragment createFragment(){
            // The page key links the new fragment to this page, so its writes land in this page's
            // data.
            return DriveLoginFragment.create(getKey());
        }
    }
}
