// Stand-in for Google Play services (play-services-auth), not the real library. Tokens come from
// Play services, which are missing here, so every request fails with GoogleAuthException
// (google-api-client's GoogleAccountCredential turns it into a GoogleAuthIOException).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("Google Play services are missing: no token for " + accountName);
	}

	public static void invalidateToken(Context context, String token) {
		// No token was ever issued, so there is nothing to invalidate.
	}
}
