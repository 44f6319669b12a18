// Stand-in for the Live SDK for Android, not the real one: a POST to the OAuth token endpoint
// (Config.getOAuthTokenUri).
package com.microsoft.live;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TokenRequest {

	private final HttpClient mClient;
	private final String mClientId;

	TokenRequest(HttpClient client, String clientId) {
		mClient = client;
		mClientId = clientId;
	}

	/** Adds grant_type and its parameters; client_id is already there. */
	abstract void addParameters(List<NameValuePair> params);

	/** Blocking; the service's refusal is an OAuthErrorResponse, not an exception. */
	public OAuthResponse execute() throws LiveAuthException {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("client_id", mClientId));
		addParameters(params);
		String body;
		try {
			HttpPost post = new HttpPost(Config.INSTANCE.getOAuthTokenUri().toString());
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			body = EntityUtils.toString(mClient.execute(post).getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new LiveAuthException("The token request failed: " + e.getMessage(), e);
		}
		try {
			JSONObject json = new JSONObject(body);
			if (json.has("error")) {
				return OAuthErrorResponse.createFromJson(json);
			}
			if (json.has("access_token")) {
				return OAuthSuccessfulResponse.createFromJson(json);
			}
		} catch (JSONException e) {
			// handled below
		}
		throw new LiveAuthException("Unexpected token response: " + body);
	}
}
