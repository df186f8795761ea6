/*
 * Loads the authorization page in a WebView and wraps the account's request listener, so each
 * outcome first goes to the account and then closes the activity. The account listener is read
 * once in onCreate from the manager singleton, so the wrapper forwards to whichever listener was
 * set at that moment.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.avsauthorize.webview.AuthWebViewHelper;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * Shows the Login with Amazon consent page given as the authorize_url extra, hands the redirect to
 * the account, and closes once the redirect is handled.
 */
public class AlexaLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_login);
        final AmazonAlexaRequestListener accountListener = LPAVSManager.getInstance(this).getAccount().getAmazonAlexaRequestListener();
        WebView webView = findViewById(R.id.login_web_view);
        // Each of the three outcomes forwards to the account before finish, so the account hears
        // the result even though the screen closes right after.
        AuthWebViewHelper.setupWebView(webView, (ProgressBar) findViewById(R.id.login_progress), new AmazonAlexaRequestListener() {
            @Override
            public void onSuccess(String code) {
                accountListener.onSuccess(code);
                finish();
            }

            @Override
            public void onCancel() {
                accountListener.onCancel();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                accountListener.onFailure(e);
                finish();
            }
        });
        // The page loads only after the helper has set up the WebView, so its callbacks are in
        // place for the first redirect.
        webView.loadUrl(getIntent().getStringExtra("authorize_url"));
    }
}
