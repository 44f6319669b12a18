/*
 * Runs the Copy OAuth 1.0a login inside a web view. onCreate builds the consumer and provider,
 * which the worker threads share through package fields. loadIdleView or reset then starts
 * RequestTokenThread, which fetches the approval page, and AuthWebViewClient passes the verifier
 * it finds to authorize, which starts AuthorizeThread. Progress is shown before each token request
 * and hidden when a page finishes loading.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.velvatra.superexplorer2.common.wizard.ui.WebLoginFragment;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.SELog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.androidhttp.AndroidHttpOAuthConsumer;
import oauth.signpost.androidhttp.AndroidHttpOAuthProvider;

public class CopyAuthFragment extends WebLoginFragment {

	private WebViewClient mWebViewClient = new AuthWebViewClient(this);

	public static final String AUTHORIZE_URL		= "https://www.copy.com/applications/authorize";
	/** The API host: the setting copy.base.url, as in CopyConst, Copy's by default. */
	private static final String API_HOST			= System.getProperty("copy.base.url", "https://api.copy.com");
	public static final String REQUEST_TOKEN_URL	= API_HOST + "/oauth/request";
	public static final String ACCESS_TOKEN_URL		= API_HOST + "/oauth/access";
	/**
	 * Permission set sent with the request token; onCreate URL-encodes it into the scope query
	 * parameter.
	 */
	public static final String SCOPE				= "{\"profile\":{\"read\":true},\"inbox\":{\"read\":true},\"links\":{\"read\":true,\"write\":true},\"filesystem\":{\"read\":true,\"write\":true}}";

	OAuthConsumer consumer;
	OAuthProvider provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		consumer = new AndroidHttpOAuthConsumer(CopyPlugin.KEY, CopyPlugin.SECRET);
		try {
			provider = new AndroidHttpOAuthProvider(REQUEST_TOKEN_URL + "?scope=" + URLEncoder.encode(SCOPE, "utf-8"), ACCESS_TOKEN_URL, AUTHORIZE_URL, HttpClientHolder.getClient());
			provider.setOAuth10a(true);
		} catch (UnsupportedEncodingException e) {
			SELog.e(e);
		}
	}

	@Override
	public WebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	@Override
	public void loadIdleView(Bundle savedInstanceState) {
		// A saved state means the fragment is being recreated, so the web view resumes its page
		// instead of requesting a new token.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			loadAuthPage();
		}
	}

	@Override
	public void reset() {
		loadAuthPage();
	}

	void loadAuthPage() {
		showProgress(true);
		new RequestTokenThread(this).start();
	}

	/**
	 * Android does not allow network calls on the main thread, so the exchange runs on its own
	 * thread.
	 */
	protected void authorize(final String verifier) {
		new AuthorizeThread(this, verifier).start();
	}
}
