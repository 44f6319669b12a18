/*
 * Fetches a request token off the UI thread using the out-of-band callback, then posts the
 * returned approval URL to the web view. Any failure is reported through onFail.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import oauth.signpost.OAuth;

class RequestTokenThread extends Thread {

	final CopyAuthFragment fragment;

	RequestTokenThread(CopyAuthFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			String url = fragment.provider.retrieveRequestToken(fragment.consumer, OAuth.OUT_OF_BAND);
			fragment.mWebView.post(new LoadAuthUrlRunnable(this, url));
		} catch (Exception e) {
			fragment.onFail(e.getMessage(), e);
		}
	}
}
