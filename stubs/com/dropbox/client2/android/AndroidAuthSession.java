// Stand-in for the Dropbox Android SDK 1.x, not the real one: a session holding an OAuth2 access
// token, sent as a bearer token with each request.
package com.dropbox.client2.android;

import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	private final AppKeyPair mAppKeyPair;
	private final String mAccessToken;
	private HttpClient mClient;

	public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
		mAppKeyPair = appKeyPair;
		mAccessToken = oauth2AccessToken;
	}

	/** Builds the client on first use through createClient. */
	@Override
	public synchronized HttpClient getHttpClient() {
		if (mClient == null) {
			mClient = createClient();
		}
		return mClient;
	}

	/** The client for all requests of this session; subclasses may supply their own. */
	protected HttpClient createClient() {
		return HttpClients.createDefault();
	}

	@Override
	public void sign(HttpRequest request) {
		request.setHeader("Authorization", "Bearer " + mAccessToken);
	}
}
