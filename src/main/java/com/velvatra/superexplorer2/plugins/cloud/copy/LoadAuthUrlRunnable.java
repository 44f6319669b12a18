/*
 * Loads the approval page URL into the fragment's web view. RequestTokenThread posts this runnable
 * to the view so that loadUrl runs on the UI thread.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

class LoadAuthUrlRunnable implements Runnable {

	final RequestTokenThread thread;
	final String authUrl;

	LoadAuthUrlRunnable(RequestTokenThread thread, String authUrl) {
		this.thread = thread;
		this.authUrl = authUrl;
	}

	@Override
	public void run() {
		thread.fragment.mWebView.loadUrl(authUrl);
	}
}
