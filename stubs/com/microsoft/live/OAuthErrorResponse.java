// Stand-in for the Live SDK for Android, not the real one: the token endpoint refused.
package com.microsoft.live;

import org.json.JSONObject;

public class OAuthErrorResponse implements OAuthResponse {

	private final String mError;
	private final String mErrorDescription;

	private OAuthErrorResponse(String error, String errorDescription) {
		mError = error;
		mErrorDescription = errorDescription;
	}

	static OAuthErrorResponse createFromJson(JSONObject json) {
		return new OAuthErrorResponse(json.optString("error"), json.optString("error_description", null));
	}

	/** The OAuth error code, e.g. invalid_grant. */
	public String getError() {
		return mError;
	}

	/** Null when the service sent no description. */
	public String getErrorDescription() {
		return mErrorDescription;
	}

	@Override
	public void accept(OAuthResponseVisitor visitor) {
		visitor.visit(this);
	}
}
