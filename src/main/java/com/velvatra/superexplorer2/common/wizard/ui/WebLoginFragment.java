package com.velvatra.superexplorer2.common.wizard.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Login page showing the service's sign-in web page; the subclass's WebViewClient watches the
 * redirects. The WebView state is kept in the fragment's saved state, which
 * {@link #loadIdleView(Bundle)} receives.
 */
public abstract class WebLoginFragment extends CustomWizardFragment {
    /** Read by helper classes of the login flows, hence public */
    public WebView mWebView;

    public abstract WebViewClient getWebViewClient();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateIdleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return mWebView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
