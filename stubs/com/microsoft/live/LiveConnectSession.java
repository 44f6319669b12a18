// Stand-in for the Live SDK for Android, not the real one: the tokens of a signed-in user.
package com.microsoft.live;

public class LiveConnectSession {

	private final String mAccessToken;
	private final String mRefreshToken;

	LiveConnectSession(String accessToken, String refreshToken) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
	}

	String getAccessToken() {
		return mAccessToken;
	}

	String getRefreshToken() {
		return mRefreshToken;
	}
}
