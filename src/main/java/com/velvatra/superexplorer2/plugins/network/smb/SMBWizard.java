/*
 * Builds the wizard pages for an SMB connection and copies page edits into the connection
 * descriptor. getWizardModel returns a server page and an authentication branch offering guest or
 * username and password, the latter leading to the login page. When a descriptor is given, the
 * pages are pre-filled from it. onPageUpdate routes each change by page id into the descriptor
 * held by the NetworkConnectionWizardModel.
 */
package com.velvatra.superexplorer2.plugins.network.smb;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class SMBWizard implements WizardInterface {


	@Override
	public Page[] getWizardModel(ModelCallbacks callbacks,
			FileSystemDescriptor fd) {
		RemoteHostPage serverPage;
		boolean editMode = fd != null;
		// New connections get RemoteHostPageSMB, while edits of an existing descriptor get the
		// plain RemoteHostPage.
		if (!editMode) {
			serverPage = new RemoteHostPageSMB(callbacks,
					ResUtils.getString(R.string.server_details),
					1);

		} else {
			serverPage = new RemoteHostPage(callbacks,
					ResUtils.getString(R.string.server_details),
					1);
		}

		// The port starts at DEFAULT_PORT; in edit mode init(fd) runs afterwards.
		serverPage.getData().putInt("port", SMBFileSystem.DEFAULT_PORT);

		final LoginPage loginPage = new LoginPage(callbacks,
				ResUtils.getString(R.string.login), 3);

		BranchPage branchPage = new BranchPage(callbacks,
				ResUtils.getString(R.string.authentication))
				.addBranch(ResUtils.getString(R.string.guest))
				.addBranch(
						ResUtils.getString(R.string.username_and_password),
						loginPage.setRequired(true));
		
		// New connections preselect username and password (position 1). Edits select guest
		// (position 0) for anonymous descriptors and position 1 otherwise.
		if (!editMode) {
			branchPage.setValueAtPosition(1);
		} else {			
			serverPage.init(fd);
			loginPage.init(fd);
			
			int position;
			if(fd.isAnonymous()){
				position = 0;
			}
			else{				
				position = 1;
			}
			branchPage.setValueAtPosition(position);	
		}
		// The login page is not listed directly; it is reached through the branch.
		return new Page[] { serverPage.setRequired(true), branchPage.setRequired(true) };
	}

	@Override
	public void onPageUpdate(Page page, String key, AbstractWizardModel model) {
		// The model must be a NetworkConnectionWizardModel, or the cast throws.
		NetworkConnectionWizardModel cModel = (NetworkConnectionWizardModel) model;

		FileSystemDescriptor fd = cModel.getFD();
		// Id 1 is the server page and id 3 the login page, matching the ids given in
		// getWizardModel.
		switch (page.getId()) {
		case 1: {			
			// An "ip" value is stored packed as an int in the connection mode, which
			// SMBFileSystem.resolve unpacks as a cached server IP. Other keys go to the page's own
			// fillData.
			if(key == "ip"){
				String ip = (String) page.getData().getString(key);
				int ip2int = Utils.ipToInt(ip);
				fd.setConnectionMode(ip2int);
			}
			else{				
				((RemoteHostPage) page).fillData(fd, key);
			}
			break;
		}
		case 3:{
			((LoginPage) page).fillData(fd, key);
		}
		}
	}

	@Override
	public FileSystemDescriptor getTemplate() {
		return null;
	}

	
}
