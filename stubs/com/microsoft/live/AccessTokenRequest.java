// Stand-in for the Live SDK for Android, not the real one: redeems an authorization code for
// tokens.
package com.microsoft.live;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.List;

public class AccessTokenRequest extends TokenRequest {

	private final String mRedirectUri;
	private final String mCode;

	/** redirectUri must be the one the code was issued for. */
	public AccessTokenRequest(HttpClient client, String clientId, String redirectUri, String code) {
		super(client, clientId);
		mRedirectUri = redirectUri;
		mCode = code;
	}

	@Override
	void addParameters(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("redirect_uri", mRedirectUri));
		params.add(new BasicNameValuePair("code", mCode));
	}
}
