/*
 * Wizard for adding a Copy account. Its login page is CopyAuthFragment, and when that page
 * updates, the token secret saved under "_" is copied into the connection descriptor's extra
 * field.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.common.wizard.OAuth2Wizard;

class CopyWizard extends OAuth2Wizard {

	final CopyInterface copyInterface;

	CopyWizard(CopyInterface copyInterface) {
		this.copyInterface = copyInterface;
	}

	@Override
	public Class<?> getFragmentClass() {
		return CopyAuthFragment.class;
	}

	@Override
	public void onPageUpdate(Page page, String state, AbstractWizardModel m) {
		super.onPageUpdate(page, state, m);
		// The cast assumes the wizard runs inside a NetworkConnectionWizardModel; any other model
		// throws ClassCastException.
		FileSystemDescriptor fd = ((NetworkConnectionWizardModel)m).getFD();

		// authorization page
		if (page.getId() == 3) {
			fd.setExtra(page.getData().getString("_"));
		}
	}
}
