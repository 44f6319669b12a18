// Stand-in for the Live SDK for Android, not the real one: tokens issued by the service.
package com.microsoft.live;

import org.json.JSONObject;

import java.util.Map;

public class OAuthSuccessfulResponse implements OAuthResponse {

	private final String mAccessToken;
	private final String mRefreshToken;

	private OAuthSuccessfulResponse(String accessToken, String refreshToken) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
	}

	/** From the fragment of a token redirect; it must hold access_token and token_type. */
	public static OAuthSuccessfulResponse createFromFragment(Map<String, String> fragmentParameters)
			throws LiveAuthException {
		String accessToken = fragmentParameters.get("access_token");
		if (accessToken == null || fragmentParameters.get("token_type") == null) {
			throw new LiveAuthException("The redirect holds no access token");
		}
		return new OAuthSuccessfulResponse(accessToken, fragmentParameters.get("refresh_token"));
	}

	static OAuthSuccessfulResponse createFromJson(JSONObject json) {
		return new OAuthSuccessfulResponse(json.optString("access_token"), json.optString("refresh_token", null));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** Null when the service issued none (the wl.offline_access scope was not granted). */
	public String getRefreshToken() {
		return mRefreshToken;
	}

	@Override
	public void accept(OAuthResponseVisitor visitor) {
		visitor.visit(this);
	}
}
