/*
 * Drives the OneDrive sign-in inside a WebView. It collects cookie names while pages from the
 * logout host load. When the redirect URI is reached, it saves those names to preferences and
 * parses the redirect. The redirect yields either a token in the fragment or a code in the query;
 * a code is redeemed through an asynchronous token request. Every success ends in
 * fragment.retrieveUserData with the refresh token, and every failure ends in fragment.onFail.
 */
package com.velvatra.superexplorer2.plugins.cloud.onedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.microsoft.live.AccessTokenRequest;
import com.microsoft.live.AuthorizationRequest;
import com.microsoft.live.Config;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.OAuthErrorResponse;
import com.microsoft.live.OAuthRequestObserver;
import com.microsoft.live.OAuthResponse;
import com.microsoft.live.OAuthResponseVisitor;
import com.microsoft.live.OAuthSuccessfulResponse;
import com.microsoft.live.TokenRequestAsync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link WebViewClient} that completes the OneDrive OAuth flow.
 */
class AuthorizationWebViewClient extends WebViewClient {

	/**
	 * Receives progress, failure and success callbacks for the whole flow.
	 */
	final OneDriveLoginFragment fragment;

	/**
	 * Create a new instance.
	 * 
	 * @param authorizationFragment
	 *            fragment using this class to complete the authentication
	 *            flow.
	 */
	AuthorizationWebViewClient(OneDriveLoginFragment authorizationFragment) {
		this.fragment = authorizationFragment;
	}

	/**
	 * Holds cookie names, not values, gathered across page loads. It is merged into preferences
	 * and emptied when the redirect URI is reached.
	 */
	private final Set<String> cookieKeys = new HashSet<String>();
	private final CookieManager cookieManager = CookieManager.getInstance();

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The spinner is shown on every page start and hidden in onPageFinished, so each load
		// brackets it.
		fragment.showProgress(true);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		fragment.showProgress(false);
		Uri uri = Uri.parse(url);
		/*
		 * Saves cookies for later logout. 
		 */
		if (uri.getHost().equals(
				Config.INSTANCE.getOAuthLogoutUri()
						.getHost())) {
			// Only cookies of the logout host are recorded, because those are the ones the later
			// logout needs to remove.
			saveCookiesInMemory(cookieManager.getCookie(url));
		}
		
		if (compare(uri, Config.INSTANCE.getOAuthDesktopUri()) == 0) {
			saveCookiesToPreferences();
			onEndUri(uri);
		}
	}

	/**
	 * Compares the parts of two uris excluding the fragment and query parts.
	 * Returns 0 if two uris have the same scheme, authority and path.
	 */
	public int compare(Uri redirectUri, Uri otherUri) {
		// Parts are compared in the order scheme, authority, path, and the first part that differs
		// decides the lexicographic sign.
		final String[] actualParts = { redirectUri.getScheme(),
				redirectUri.getAuthority(), redirectUri.getPath() };
		final String[] expectedParts = { otherUri.getScheme(),
				otherUri.getAuthority(), otherUri.getPath() };

		assert actualParts.length == expectedParts.length;

		for (int index = 0; index < actualParts.length; index++) {
			int result = actualParts[index].compareTo(expectedParts[index]);
			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Any load error aborts the flow with the WebView's own description and no exception.
		fragment.onFail(description, null);
	}

	/**
	 * Parses the end uri and continues with the OAuth token response or
	 * reports an error.
	 * 
	 * @param endUri
	 *            the uri to parse.
	 */
	private void onEndUri(Uri endUri) {
		// A fragment means the token came back directly and a query means an authorization code.
		// If both are present, the fragment is tried first, and a fragment with neither a token
		// nor an error falls through to the query.
		boolean uriHasAccessToken = (endUri.getFragment() != null);
		boolean uriHasCode = (endUri.getQuery() != null);
		boolean endUriIsUnknown = !uriHasAccessToken && !uriHasCode;
		if (endUriIsUnknown) {
			fragment.onFail("Invalid uri", null);
			return;
		}

		if (uriHasAccessToken) {
			final Map<String, String> fragmentParametersMap = AuthorizationRequest
					.getFragmentParametersMap(endUri);

			boolean fragmentHasAccessToken = fragmentParametersMap
					.containsKey("access_token")
					&& fragmentParametersMap.containsKey("token_type");
			if (fragmentHasAccessToken) {
				onAccessTokenResponse(fragmentParametersMap);
				return;
			}

			String fragmentError = fragmentParametersMap.get("error");
			if (fragmentError != null) {
				String errorDescription = fragmentParametersMap
						.get("error_description");
				String errorUri = fragmentParametersMap.get("error_uri");
				// Only the description is reported; it is null if the server sent just "error".
				fragment.onFail(errorDescription, null);
				return;
			}
		}

		if (uriHasCode) {
			String code = endUri.getQueryParameter("code");
			if (code != null) {
				onAuthorizationResponse(code);
				return;
			}

			String queryError = endUri.getQueryParameter("error");
			if (queryError != null) {
				String errorDescription = endUri
						.getQueryParameter("error_description");
				String errorUri = endUri.getQueryParameter("error_uri");
				fragment.onFail(errorDescription, null);
				return;
			}
		}

		// Reached when the fragment or query exists but carries neither a result nor an error.
		fragment.onFail("Invalid uri", null);
	}

	/**
	 * Sends request to the authorization server to redeem the authorization
	 * code for an access token.
	 * 
	 * @param code
	 *            the authorization code used to request the access token.
	 */
	private void onAuthorizationResponse(String code) {
		assert !TextUtils.isEmpty(code);

		// The redirect URI here must equal the one sent in buildAuthUrl, or the code cannot be
		// redeemed.
		AccessTokenRequest request = new AccessTokenRequest(
				HttpClientHolder.getClient(),
				OneDrivePlugin.CLIENT_ID,
				Config.INSTANCE.getOAuthDesktopUri().toString(), code);

		TokenRequestAsync task = new TokenRequestAsync(request);
		task.addObserver(new OAuthRequestObserver() {

			@Override
			public void onException(LiveAuthException e) {
				fragment.onFail(e.getMessage(), e);
			}

			@Override
			public void onResponse(OAuthResponse response) {
				response.accept(new OAuthResponseVisitor() {
					@Override
					public void visit(OAuthSuccessfulResponse response) {
						// Only the refresh token moves on; it is used later to open a session and
						// fetch the user name.
						fragment.retrieveUserData(response.getRefreshToken());
					}

					@Override
					public void visit(OAuthErrorResponse response) {
						fragment.onFail(response.getErrorDescription(), null);
					}
				});

			}
		});

		task.execute();
	}

	private void onAccessTokenResponse(Map<String, String> fragmentParameters) {
		assert fragmentParameters != null;

		OAuthSuccessfulResponse response = null;
		try {
			// If the fragment parameters can't form a successful response, the LiveAuthException
			// goes to onFail and no user data is fetched.
			response = OAuthSuccessfulResponse
					.createFromFragment(fragmentParameters);
		} catch (LiveAuthException e) {
			fragment.onFail(e.getMessage(), e);
			return;
		}

		fragment.retrieveUserData(response.getRefreshToken());
	}

	/**
	 * Saves cookies that are needed for open source MS sdk to logout of
	 * microsoft services.
	 * 
	 * @param cookies
	 *            cookies from browser to be saved
	 */
	private void saveCookiesInMemory(String cookies) {
		if (TextUtils.isEmpty(cookies)) {
			return;
		}

		// A header such as "a=1; b=2" yields the keys "a" and "b"; the set drops repeats across
		// pages.
		String[] cookieArray = TextUtils.split(cookies, "; ");
		for (String cookie : cookieArray) {
			String key = cookie.substring(0, cookie.indexOf("="));
			cookieKeys.add(key);
		}
	}

	/**
	 * Saves cookies from memory to shared preferences for later logout.
	 */
	private void saveCookiesToPreferences() {
		// Names are stored comma-joined under "cookies" and merged with earlier ones. For example,
		// stored "a,b" plus memory {b,c} becomes a, b, c in set order. An empty stored string
		// splits to no entries.
		Context context = SEApp.get();
		String name = "com.microsoft.live";
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);

		String cookies = sharedPreferences.getString("cookies", "");
		String[] cookiesSplitted = TextUtils.split(cookies, ",");
		cookieKeys.addAll(Arrays.asList(cookiesSplitted));

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("cookies", TextUtils.join(",", cookieKeys));
		// commit writes synchronously. The set is cleared afterwards so a later redirect starts
		// from what is stored, not from stale memory.
		editor.commit();
		cookieKeys.clear();
	}

}
