/*
 * Wizard page model for picking a remote SMB host; it passes its constructor arguments to the base
 * page and builds its UI by handing its key to RemoteHostSMBFragment.
 */
package com.velvatra.superexplorer2.plugins.network.smb;

import android.app.Fragment;

import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;

/***
 Subclass of RemoteHostPage that creates the fragment for SMB
 */
public class RemoteHostPageSMB extends RemoteHostPage {

	/**
	 * Page data key for the chosen host's address; the fragment writes it on selection and
	 * notifies on it.
	 */
	public final static String IP_DATA_KEY = "ip";
	

	public RemoteHostPageSMB(ModelCallbacks callbacks, String title, int increment)
	{
		super(callbacks, title, increment);
	}

	@Override
	public Fragment createFragment() {
		return RemoteHostSMBFragment.create(getKey());
	}
}
