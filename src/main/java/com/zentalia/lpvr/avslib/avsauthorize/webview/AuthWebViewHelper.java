/*
 * Configures a WebView to show an authorization page and watches where it navigates. A redirect
 * that carries both code and scope query parameters hands the code to the listener's onSuccess. An
 * access-denied redirect calls onCancel, and a null WebView reports onFailure. A separate chrome
 * client mirrors page-load progress onto a ProgressBar: it hides the bar at 100 and shows it again
 * when a later load reports less.
 */
package com.zentalia.lpvr.avslib.avsauthorize.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

public class AuthWebViewHelper {
    /**
     * The clients installed here only see navigations that happen after this call. With a null
     * WebView nothing is configured, and the listener gets onFailure if one was given.
     */
    public static void setupWebView(WebView webView, ProgressBar progressBar, AmazonAlexaRequestListener listener) {

        if (webView == null) {
            if (listener != null) {
                listener.onFailure(new Exception("WebView is null"));
            }
        } else {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);       //显示网页内部的javascript
            webSettings.setUseWideViewPort(true);         //充满全屏
            webSettings.setLoadWithOverviewMode(true);    //充满全屏
            webSettings.setSupportZoom(true);             //允许缩放
            webSettings.setBuiltInZoomControls(true);     //显示缩放按钮
            webSettings.setDisplayZoomControls(false);    //隐藏默认的缩放按钮
            webSettings.setDomStorageEnabled(true);       //支持DOM
            webView.requestFocus();

            webView.setWebViewClient(new AuthWebViewClient(listener));
            webView.setWebChromeClient(new ProgressChromeClient(progressBar));

        }
    }
    //WebView去拦截地址
    private static final class AuthWebViewClient extends WebViewClient {

        /**
         * May be null; each callback below checks it before use.
         */
        AmazonAlexaRequestListener listener;
        /**
         * These query names are matched twice: first as raw substrings of the URL, then as parsed
         * Uri parameter names.
         */
        String codeParam = "code";
        String scopeParam = "scope";
        boolean handled = false;

       AuthWebViewClient(AmazonAlexaRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("webview", "onPageStarted === " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("webview", "onPageFinished === " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("webview", "onReceivedError === " + errorCode + description + "   failingUrl === " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webview", "shouldOverrideUrlLoading === " + url);
            // A substring test comes before parsing. For example, ...?code=abc&scope=x passes,
            // while ...?scope=x&code=abc fails because scope is not preceded by '&'.
            if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=")) {

                Uri uri = Uri.parse(url);
                // Only a parameter named exactly code is handed over. If the substrings matched
                // but no such parameter parses out, the loop ends and the default handling below
                // runs.
                for (String param : uri.getQueryParameterNames()) {
                    if (param.equals(codeParam)) {
                        String code = uri.getQueryParameter(codeParam);
                        if (listener != null) {
                            listener.onSuccess(code);
                        }
                        // Returning true stops the WebView from loading the redirect target.
                        return true;
                    }
                }
            }else if (url.contains("error_description=Access+not+permitted.&error=access_denied")) {


                if (listener != null) {

                    listener.onCancel();

                }

                // Only this exact encoded error text counts as a denial; a denial worded any other
                // way loads normally.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    //WebView去加载进度条
    public static final class ProgressChromeClient extends WebChromeClient {

        private final ProgressBar progressBar;

        /**
         * The bar is used without a null check in onProgressChanged.
         */
        ProgressChromeClient(@NonNull ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value makes it visible again if it was hidden,
            // so the next navigation brings the bar back.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }
    }
}
