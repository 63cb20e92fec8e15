/*
 * onCreate loads the sign-in URL with JavaScript on and routes both WebView callbacks to
 * checkRedirect. checkRedirect parses the token from the redirect URL and stores it in
 * AccountManager, keyed by the user id as text. It then sets a result code and finishes. The
 * add_account flag decides whether a known key is stored again or reported as a duplicate.
 */
package com.zeus.messengervk.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zeus.messengervk.AccountManager;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.net.ApiAccessToken;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.utils.Auth;

/**
 * Sign-in page in a WebView. The token comes back in the redirect URL. With the add_account extra
 * it adds another account instead.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "Zeus.LoginActivity";

    /**
     * Read once in onCreate. It chooses between RESULT_OK, RESULT_ADD_ACCOUNT and
     * RESULT_ACCOUNT_EXISTS.
     */
    private boolean addAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addAccount = getIntent().getBooleanExtra(MainActivity.EXTRA_ADD_ACCOUNT, false);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.loadUrl(Auth.getLoginUrl());
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void setUpMaterialMenu() {

    }

    @Override
    public void onBackPressed() {
        // Leaving with back is reported as a cancelled sign-in.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns true when the URL is the redirect, which ends this screen.
     */
    private boolean checkRedirect(String url) {
        // Both callbacks may report the same redirect; only the first one counts.
        if (isFinishing() || url == null || !url.startsWith(Auth.redirect_url))
            return false;

        // A redirect with neither "access_token" nor "error" returns false, so the WebView keeps
        // loading it.
        if (url.contains("access_token")) {
            ApiAccessToken token = Auth.explodeQueryString(url);
            // The user id as decimal text is the account key. The same key is used for the
            // duplicate check below.
            String key = String.valueOf(token.userId);
            AccountManager accountManager = MessengerApp.getInstance().getAccountManager();
            Log.d(TAG, "logged in as " + key);

            if (!addAccount) {
                accountManager.addAccount(key, token);
                setResult(RESULT_OK);
            } else if (accountManager.isAccountLogged(key)) {
                setResult(RESULT_ACCOUNT_EXISTS);
            } else {
                accountManager.addAccount(key, token);
                setResult(RESULT_ADD_ACCOUNT);
            }
            finish();
            return true;
        } else if (url.contains("error")) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the redirect URL.
            return checkRedirect(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches redirects that never pass through shouldOverrideUrlLoading. stopLoading
            // keeps the redirect page from being fetched.
            if (checkRedirect(url))
                view.stopLoading();
            else
                super.onPageStarted(view, url, favicon);
        }
    }
}
