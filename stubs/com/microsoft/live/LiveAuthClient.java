// Stand-in for the Live SDK for Android, not the real one: signs in with a refresh token at the
// token endpoint, keeps the latest refresh token in the "com.microsoft.live" preferences and
// signs out by forgetting it and the sign-in cookies.
package com.microsoft.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;

import java.util.concurrent.Executor;

public class LiveAuthClient {

	private static final String PREFERENCES = "com.microsoft.live";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	/** Names of the cookies of the sign-in pages, saved by the app for logout. */
	private static final String KEY_COOKIES = "cookies";

	private final Context mContext;
	private final String mClientId;
	private final HttpClient mClient;

	public LiveAuthClient(Context context, String clientId) {
		this(context, clientId, HttpClients.createDefault());
	}

	public LiveAuthClient(Context context, String clientId, HttpClient client) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mClientId = clientId;
		mClient = client;
	}

	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Gets a session for the scopes with refreshToken (the saved one when null), in the
	 * background. The listener hears onAuthComplete(CONNECTED, session, userState), or onAuthError
	 * when there is no token or the service refuses it.
	 */
	public void initialize(Iterable<String> scopes, final LiveAuthListener listener, final Object userState,
			String refreshToken) {
		final String token = refreshToken != null ? refreshToken : preferences().getString(KEY_REFRESH_TOKEN, null);
		final String scope = TextUtils.join(" ", scopes);
		final Executor deliver = Dispatch.toCaller();
		if (token == null) {
			deliver.execute(() -> listener.onAuthError(new LiveAuthException("Not signed in: no refresh token"), userState));
			return;
		}
		Dispatch.background(() -> {
			OAuthResponse response;
			try {
				response = new RefreshAccessTokenRequest(mClient, mClientId, token, scope).execute();
			} catch (final LiveAuthException e) {
				deliver.execute(() -> listener.onAuthError(e, userState));
				return;
			}
			response.accept(new OAuthResponseVisitor() {
				@Override
				public void visit(OAuthSuccessfulResponse success) {
					String newToken = success.getRefreshToken() != null ? success.getRefreshToken() : token;
					preferences().edit().putString(KEY_REFRESH_TOKEN, newToken).apply();
					final LiveConnectSession session = new LiveConnectSession(success.getAccessToken(), newToken);
					deliver.execute(() -> listener.onAuthComplete(LiveStatus.CONNECTED, session, userState));
				}

				@Override
				public void visit(OAuthErrorResponse error) {
					final String message = error.getErrorDescription() != null ? error.getErrorDescription() : error.getError();
					deliver.execute(() -> listener.onAuthError(new LiveAuthException(message), userState));
				}
			});
		});
	}

	/**
	 * Forgets the saved refresh token and expires the saved sign-in cookies; a listener hears
	 * onAuthComplete(UNKNOWN, null, null).
	 */
	public void logout(LiveAuthListener listener) {
		SharedPreferences preferences = preferences();
		String logoutUrl = Config.INSTANCE.getOAuthLogoutUri().toString();
		CookieManager cookieManager = CookieManager.getInstance();
		for (String name : TextUtils.split(preferences.getString(KEY_COOKIES, ""), ",")) {
			if (name.length() > 0) {
				cookieManager.setCookie(logoutUrl, name + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
			}
		}
		preferences.edit().remove(KEY_REFRESH_TOKEN).remove(KEY_COOKIES).apply();
		if (listener != null) {
			listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
		}
	}
}
