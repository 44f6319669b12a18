// Stand-in for the Live SDK for Android, not the real one: the service addresses. The sign-in
// host and the API base come from the system properties live.login.uri (default
// https://login.live.com) and live.api.uri (default https://apis.live.net/v5.0), so tests can
// point them at a local server.
package com.microsoft.live;

import android.net.Uri;

public enum Config {
	INSTANCE;

	private final String mLogin = System.getProperty("live.login.uri", "https://login.live.com");
	private final String mApi = System.getProperty("live.api.uri", "https://apis.live.net/v5.0");

	public Uri getApiUri() {
		return Uri.parse(mApi);
	}

	public Uri getOAuthAuthorizeUri() {
		return Uri.parse(mLogin + "/oauth20_authorize.srf");
	}

	/** The redirect URI of desktop and mobile clients; the sign-in flow ends there. */
	public Uri getOAuthDesktopUri() {
		return Uri.parse(mLogin + "/oauth20_desktop.srf");
	}

	public Uri getOAuthLogoutUri() {
		return Uri.parse(mLogin + "/oauth20_logout.srf");
	}

	public Uri getOAuthTokenUri() {
		return Uri.parse(mLogin + "/oauth20_token.srf");
	}
}
