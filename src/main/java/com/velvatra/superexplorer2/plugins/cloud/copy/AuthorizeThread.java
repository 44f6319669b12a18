/*
 * Completes the login off the UI thread. It trades the verifier for an access token, fetches the
 * user's first name, saves both in the wizard page data and reports the outcome to the fragment.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.CopyAPI;

class AuthorizeThread extends Thread {

	final String verifier;
	final CopyAuthFragment fragment;

	AuthorizeThread(CopyAuthFragment fragment, String verifier) {
		this.fragment = fragment;
		this.verifier = verifier;
	}

	@Override
	public void run() {
		try {
			fragment.provider.setOAuth10a(true);
			// This exchange must come first, because CopyAPI is built from the consumer, which
			// holds the access token and secret only after this call.
			fragment.provider.retrieveAccessToken(fragment.consumer, verifier.trim());

			CopyAPI api = new CopyAPI(fragment.consumer);
			String username = api.getUser().getFirstName();

			fragment.mPage.getData().putString("password", fragment.consumer.getToken());
			// CopyWizard copies the secret stored under "_" into the descriptor's extra field,
			// where CopyFileSystem reads it together with the password.
			fragment.mPage.getData().putString("_", fragment.consumer.getTokenSecret());
			fragment.mPage.getData().putString("username", username);
			fragment.onSuccess(username);
		} catch (HttpException ex) {
			SEException fe = ExceptionUtils.wrap(ex);
			fragment.onFail(fe.getMessage(), fe);
		} catch (Exception ex) {
			fragment.onFail(ex.getMessage(), ex);
		}
	}
}
