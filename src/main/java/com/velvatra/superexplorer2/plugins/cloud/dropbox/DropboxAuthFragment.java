/*
 * Runs the Dropbox OAuth2 token flow inside a WebView. loadAuthPage opens the authorize URL with a
 * localhost redirect and a fresh random state nonce. AuthClient inspects every page start, and
 * when a redirect carries an access token with a matching state, RetrieveUserDataTask fetches the
 * account. That task stores the token as "password" and the display name as "username", then
 * reports success. The nonce is saved with the instance state and restored together with the
 * WebView state.
 */
package com.velvatra.superexplorer2.plugins.cloud.dropbox;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.velvatra.superexplorer2.common.wizard.ui.WebLoginFragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class DropboxAuthFragment extends WebLoginFragment {
    
    /**
     * The placeholders are filled in order with the response type, client id and redirect URI;
     * loadAuthPage appends the state parameter afterwards.
     */
    private static final String DEFAULT_WEB_HOST = "https://www.dropbox.com/1/oauth2/authorize?response_type=%s&client_id=%s&redirect_uri=%s";
    private WebViewClient mClient = new AuthClient(this);
    /**
     * Nonce of the last authorize page loaded. While it is null, every incoming token is ignored.
     */
    private String authStateNonce;
    
    static class AuthClient extends WebViewClient {
        final DropboxAuthFragment fragment;
        
        AuthClient(DropboxAuthFragment fragment){
            this.fragment = fragment;
        }
        
        @Override
        public void onPageFinished(WebView view, String url){
            // Hides the progress indicator when each page finishes, matching the show in
            // onPageStarted.
            fragment.showProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            fragment.showProgress(true);
            
            // The token arrives in the fragment part; turn it into a query to read it
            Uri uri = Uri.parse(url
                .replaceFirst("#", "?"));

            String accessToken = uri.getQueryParameter("access_token");
            if(accessToken != null){
                String state = uri.getQueryParameter("state");
                // A token whose state is missing or differs from the stored nonce is dropped
                // silently, and the page stays where it is.
                if(fragment.authStateNonce == null || !fragment.authStateNonce.equals(state)){
                    return;
                }
                fragment.onStartRetrieve();
                fragment.retrieveUserData(accessToken);
                return;
            }
            
            // An error redirect fails with error_description, which is null if the redirect omits
            // it.
            if(uri.getQueryParameter("error") != null){
                String errorDescription = uri.getQueryParameter("error_description");
                fragment.onFail(errorDescription, null);
                return;
            }
        }
    }
    
    
    static class RetrieveUserDataTask extends AsyncTask<Void, Void, DropboxAPI.Account> {
        
        final DropboxAuthFragment fragment;
        final String token;
        
        RetrieveUserDataTask(DropboxAuthFragment fragment, String token){
            this.fragment = fragment;
            this.token = token;
        }
        
        @Override
        protected DropboxAPI.Account doInBackground(Void... params){
            DropboxAPI.Account account = null;
            try {
                AppKeyPair pair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
                final AndroidAuthSession session = new AndroidAuthSession(pair, token);
                DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<>(session);
                account = mApi.accountInfo();
                // Both values are stored only after accountInfo succeeds.
                fragment.mPage.getData().putString("password", token);
                fragment.mPage.getData().putString("username", account.displayName);
            } 
            catch(DropboxException ex){
                // account stays null, so onPostExecute reports nothing further.
                fragment.onFail(ex.getMessage(), ex);
            }
            return account;
        }

        @Override
        protected void onPostExecute(DropboxAPI.Account account){
            if(account != null){
                fragment.onSuccess(account.displayName);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saving the nonce lets a recreated fragment still accept the redirect from the page it
        // restores.
        outState.putString("authStateNonce", authStateNonce);
    }
    
    @Override
    public WebViewClient getWebViewClient(){
        return mClient;
    }
    
    @Override
    public void loadIdleView(Bundle state){
        // The restore path takes the nonce and the WebView history from the bundle; a fresh start
        // loads a new authorize page.
        if(state != null){
            authStateNonce = state.getString("authStateNonce");
            mWebView.restoreState(state);
        }
        else{
            loadAuthPage();
        }
    }
    
    @Override
    public void reset(){
        // Reset issues a new nonce, so a redirect carrying the old state is rejected afterwards.
        loadAuthPage();
    }
    
    
    void loadAuthPage(){
        String nonce = createStateNonce();
        String url = String.format(
            DEFAULT_WEB_HOST, "token", "YOUR_DROPBOX_APP_KEY", Uri.encode("http://localhost"))
            + "&state=" + Uri.encode(nonce);
        // The nonce is stored before loading so that onPageStarted can compare the redirect's
        // state against it.
        authStateNonce = nonce;
        mWebView.loadUrl(url);
    }
    
    String buildUrl(String host){
        String method = "/connect";
        Locale locale = Locale.getDefault();

        // Passes DEFAULT_WEB_HOST, API version 1, the "/connect" path and the app key as "k" to
        // RESTUtility.buildURL.
        return RESTUtility.buildURL(DEFAULT_WEB_HOST, 1, method, new String[]{
            "k", "YOUR_DROPBOX_APP_KEY"
        });
    }
    
    private String getConsumerSig(){
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e){
            // Every Java platform must provide SHA-1, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }

        byte[] bytes = "YOUR_DROPBOX_APP_SECRET".getBytes();
        md.update(bytes, 0, bytes.length);

        // SHA-1 gives 20 bytes; %040X pads them to 40 uppercase hex digits, and substring(32)
        // keeps the last 8.
        return String.format("%1$040X", new BigInteger(1, md.digest())).substring(32);
    }

    private String createStateNonce(){
        // The 16 random bytes become 32 hex digits after the "oauth2:" prefix, 39 characters in
        // all.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        
        StringBuilder b = new StringBuilder();
        b.append("oauth2:");
        for(int i = 0; i < 16; i++){
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
            // "ffffffff".
            b.append(String.format("%02x", bytes[i] & 0xff));
        }
        return b.toString();
    }
    
    final void retrieveUserData(String token){
        // Runs on the thread pool with an explicit fragment reference held by the static task.
        new RetrieveUserDataTask(this, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
