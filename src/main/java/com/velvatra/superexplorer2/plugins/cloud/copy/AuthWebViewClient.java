/*
 * Ties the login web view to CopyAuthFragment. It shows the fragment's progress indicator while a
 * page loads and, once a page finishes, looks for an OAuth verifier in its URL.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.OAuth;

class AuthWebViewClient extends WebViewClient {

	final CopyAuthFragment fragment;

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
		// Only a URL carrying the verifier query parameter starts the token exchange; other pages
		// are left alone.
		String code = Uri.parse(url).getQueryParameter(OAuth.OAUTH_VERIFIER);
		if (code != null) {
			fragment.authorize(code);
		}
	}
}
