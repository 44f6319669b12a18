package com.velvatra.superexplorer2.plugins.cloud.copy;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.OAuth;

class AuthWebViewClient extends WebViewClient {

	final CopyAuthFragment fragment;

	/** The verifier already handed to authorize(); a retry brings a new one. */
	private String authorizedCode;

	AuthWebViewClient(CopyAuthFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		fragment.showProgress(true);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		fragment.showProgress(false);
		// Every finished page is checked for oauth_verifier; each new verifier marks the end of a
		// login and starts the token exchange once, as a page can finish more than once.
		String code = Uri.parse(url).getQueryParameter(OAuth.OAUTH_VERIFIER);
		if (code != null && !code.equals(authorizedCode)) {
			authorizedCode = code;
			fragment.authorize(code);
		}
	}
}
