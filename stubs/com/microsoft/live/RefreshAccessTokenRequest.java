// Part of the Live SDK stand-in (not the real SDK): gets a new access token with a refresh token.
package com.microsoft.live;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.List;

class RefreshAccessTokenRequest extends TokenRequest {

	private final String mRefreshToken;
	private final String mScope;

	RefreshAccessTokenRequest(HttpClient client, String clientId, String refreshToken, String scope) {
		super(client, clientId);
		mRefreshToken = refreshToken;
		mScope = scope;
	}

	@Override
	void addParameters(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", mRefreshToken));
		params.add(new BasicNameValuePair("scope", mScope));
	}
}
