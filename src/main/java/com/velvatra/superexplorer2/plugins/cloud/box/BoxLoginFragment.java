/*
 * Runs the Box OAuth2 sign-in inside the wizard's web view. It loads the authorization page and
 * checks every page start for a redirect that carries either a `code` or an `error` query
 * parameter. A code is exchanged on a background thread for tokens and the user's profile. Those
 * results are written into the wizard page data before success is reported, and the progress
 * indicator stays on from each page start until that page finishes.
 */
package com.velvatra.superexplorer2.plugins.cloud.box;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvatra.superexplorer2.common.exceptions.ExceptionUtils;
import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.wizard.ui.WebLoginFragment;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.BoxClient;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxAuthData;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxUser;

public class BoxLoginFragment extends WebLoginFragment {

    /**
     * The redirect is inspected in onPageStarted rather than onPageFinished, so the code is picked
     * up as soon as navigation to the redirect URL begins.
     */
    private WebViewClient mClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress(true);

            Uri uri = Uri.parse(url);

            // The OAuth2 redirect carries either the authorization code or an error
            String code = uri.getQueryParameter("code");
            // If a URL carried both parameters, the code would win and the error would be ignored.
            if (code != null) {
                onStartRetrieve();
                getAccessToken(code);
            }
            else if (uri.getQueryParameter("error") != null) {
                // The description is null when Box sends only `error`; it is passed to onFail
                // unchanged, with no exception attached.
                String description = uri.getQueryParameter("error_description");
                onFail(description, null);
            }
        }
    };

    @Override
    public WebViewClient getWebViewClient() {
        return mClient;
    }

    @Override
    public void loadIdleView(Bundle savedState) {
        // After a configuration change the web view's saved history is restored, so sign-in
        // resumes on the same page instead of starting over.
        if (savedState != null) {
            mWebView.restoreState(savedState);
        }
        else {
            String url = String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s", BoxPlugin.CLIENT_ID);
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void reset() {
        // Reloads the same authorization URL that loadIdleView uses for a fresh start, discarding
        // whatever page is currently shown.
        String url = String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s", BoxPlugin.CLIENT_ID);
        mWebView.loadUrl(url);
    }

    final void getAccessToken(final String code) {
        // Performs the token exchange, builds a client from the new auth data and fetches the
        // user, all off the main thread. The thread-pool executor lets this run alongside other
        // tasks instead of queuing behind them on the serial default.
        new AsyncTask<Void, Void, BoxUser>() {

            @Override
            protected BoxUser doInBackground(Void... params) {
                BoxUser user = null;
                try {
                    BoxAuthData authData = BoxClient.getAccessToken(code, BoxPlugin.CLIENT_ID, BoxPlugin.CLIENT_SECRET);
                    BoxClient client = new BoxClient(authData, BoxPlugin.CLIENT_ID, BoxPlugin.CLIENT_SECRET);
                    user = client.getUser();

                    // The refresh token is stored under "password" and the display name under
                    // "username". Both are written before onPostExecute runs, so the page data is
                    // complete by the time onSuccess is called.
                    mPage.getData().putString("password", authData.getRefreshToken());
                    mPage.getData().putString("username", user.getName());

                } catch (HttpException e) {
                    // On an HTTP failure the error is wrapped and reported, and user stays null so
                    // that success is never signalled.
                    SEException seException = ExceptionUtils.wrap(e);
                    onFail(seException.getMessage(), seException);
                }
                return user;
            }

            @Override
            protected void onPostExecute(BoxUser user) {
                // A null user means the failure was already reported in doInBackground, so nothing
                // more happens here.
                if (user != null) {
                    onSuccess(user.getName());
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
