/*
 * Login page whose UI comes from the owning wizard: its fragment is built from the page key and
 * the class the OAuth2Wizard subclass returns.
 */
package com.velvatra.superexplorer2.common.wizard;

import android.app.Fragment;

import com.velvatra.superexplorer2.common.wizard.model.CloudLoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.ui.WizardFragment;

class OAuth2WizardPage extends CloudLoginPage {
	final OAuth2Wizard wizard;

	OAuth2WizardPage(OAuth2Wizard wizard, ModelCallbacks callbacks, String title, int id) {
		super(callbacks, title, id);
		this.wizard = wizard;
	}

	@Override
	public Fragment createFragment() {
		return WizardFragment.create(getKey(), wizard.getFragmentClass());
	}
}
