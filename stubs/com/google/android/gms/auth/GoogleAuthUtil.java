// Stand-in for Google Play services (play-services-auth), not the real library. Play services are
// missing here, so the sign-in service is plain: a token is the one the device's AccountManager
// holds for the Google account and scope (put there by its authenticator, or by a test); without
// one every request fails with GoogleAuthException (google-api-client's GoogleAccountCredential
// turns it into a GoogleAuthIOException).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				String token = manager.peekAuthToken(account, scope);
				if (token != null) {
					return token;
				}
			}
		}
		throw new GoogleAuthException("Google Play services are missing: no token for " + accountName);
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
