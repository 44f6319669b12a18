/*
 * Shows the Microsoft Live OAuth sign-in page inside the wizard's WebView and turns a refresh
 * token into stored account data. Loading the page first discards any earlier Live session, then
 * builds an authorize URL from the plugin's client id and scopes. The WebView is driven by an
 * AuthorizationWebViewClient that is handed this fragment. retrieveUserData redeems a refresh
 * token for a session, asks the Live API for the "me" profile, and on success writes the display
 * name and the refresh token into the page data before reporting success. Every failure path ends
 * in onFail.
 */
package com.velvatra.superexplorer2.plugins.cloud.onedrive;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.wizard.ui.WebLoginFragment;
import com.velvatra.superexplorer2.util.HttpClientHolder;
import com.velvatra.superexplorer2.util.Utils;
import com.microsoft.live.Config;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OAuth;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

public class OneDriveLoginFragment extends WebLoginFragment {

    @Override
    public WebViewClient getWebViewClient() {
        // A new client is created on each call, and each one holds a reference to this fragment.
        return new AuthorizationWebViewClient(this);
    }

    @Override
    public void loadIdleView(Bundle savedWebViewState) {
        // A saved WebView state is restored rather than reloaded, so a recreated fragment keeps
        // the page the user was on; only a fresh start loads the sign-in page.
        if (savedWebViewState != null) {
            mWebView.restoreState(savedWebViewState);
        } else {
            loadAuthPage();
        }
    }

    @Override
    public void reset() {
        // Resetting always starts over at a fresh sign-in page, which also logs out any earlier
        // session.
        loadAuthPage();
    }

    /**
     * This sends the authorization url to the {@link android.webkit.WebView}
     */
    private void loadAuthPage() {
        // Log out any previous session before showing the sign-in page.
        final LiveAuthClient liveAuthClient = new LiveAuthClient(SEApp.get(), OneDrivePlugin.CLIENT_ID);
        // The logout is given no listener, and the page load below runs as soon as this call
        // returns.
        liveAuthClient.logout(null);

        // Turning off form-data saving keeps typed sign-in fields out of the WebView's stored form
        // data.
        mWebView.getSettings().setSaveFormData(false);

        String url = buildAuthUrl();
        // Load the authorization URL into the WebView
        mWebView.loadUrl(url);
    }

    String buildAuthUrl() {
        // Phones get "android_phone" and every other device type gets "android_tablet".
        final String display = getDisplayParameter();
        // this must be lowercase
        final String response_type = OAuth.ResponseType.CODE.toString().toLowerCase(Locale.US);

        // Locale.toString gives language and country joined by an underscore, for example "en_US".
        final String locale = Locale.getDefault().toString();

        // get sign-in url
        final Uri signInUri = Config.INSTANCE.getOAuthAuthorizeUri().buildUpon()
                .appendQueryParameter("client_id", OneDrivePlugin.CLIENT_ID)
                .appendQueryParameter("scope", TextUtils.join(" ", OneDrivePlugin.SCOPES))
                .appendQueryParameter("display", display)
                .appendQueryParameter("response_type", response_type)
                .appendQueryParameter("locale", locale)
                .appendQueryParameter("redirect_uri", Config.INSTANCE.getOAuthDesktopUri().toString())
                .build();

        // The scopes are joined with single spaces, so scopes "a" and "b" become "a b", and
        // appendQueryParameter percent-encodes each value; the redirect goes to the library's
        // desktop URI.
        return signInUri.toString();
    }

    /**
     * Uses the given refresh token to retrieve information about the user of the new access token.
     *
     * @param refreshToken The current valid refresh token.
     */
    void retrieveUserData(final String refreshToken) {
        // A fresh auth client is made for this exchange, separate from the one used for logout.
        final LiveAuthClient liveAuthClient = new LiveAuthClient(SEApp.get(), OneDrivePlugin.CLIENT_ID);
        // The refresh token is the last argument, so initialize tries to build a session from it
        // and reports the outcome through the listener below.
        liveAuthClient.initialize(Arrays.asList(OneDrivePlugin.SCOPES), new LiveAuthListener() {
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                // TODO: RETRY
                onFail(exception.getMessage(), exception);
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                // A refused or expired refresh token completes without a session, as in
                // OneDriveFileSystem.
                if (status != LiveStatus.CONNECTED || session == null) {
                    // The status name goes into the failure message, and no exception is attached.
                    onFail("Not connected: " + status, null);
                    return;
                }

                // The app-wide shared HTTP client is reused for the API call.
                final LiveConnectClient liveConnectClient = new LiveConnectClient(session, HttpClientHolder.getClient());
                // "me" asks for the profile of the account the session belongs to.
                liveConnectClient.getAsync("me", new LiveOperationListener() {
                    @Override
                    public void onError(LiveOperationException e, LiveOperation operation) {
                        onFail(e.getMessage(), e);
                    }

                    @Override
                    public void onComplete(LiveOperation operation) {
                        JSONObject result = operation.getResult();
                        // The API can report a failure inside a normal JSON reply as an "error"
                        // object that carries "code" and "message".
                        if (result.has("error")) {
                            final JSONObject errorMap = result.optJSONObject("error");
                            @SuppressWarnings("unused") final String errorCode = errorMap.optString("code");
                            String errorMessage = errorMap.optString("message");
                            if (errorMessage == null) {
                                errorMessage = errorMap.toString();
                            }

                            onFail(errorMessage, null);
                        } else {
                            // optString returns an empty string when "name" is absent, so the
                            // username may be empty.
                            final String name = result.optString("name");

                            // At OneDrive the password actually is the refresh token :-)
                            mPage.getData().putString("password", refreshToken);
                            mPage.getData().putString("username", name);

                            // allow continuing
                            onSuccess(name);
                        }
                    }
                });
            }
        }, null, refreshToken);

    }

    private String getDisplayParameter() {
        final String display;
        // Only a PHONE device type selects the phone layout.
        if (Utils.getDeviceType() == Utils.DeviceType.PHONE) {
            display = "android_phone";
        } else {
            display = "android_tablet";
        }
        return display;
    }

}
