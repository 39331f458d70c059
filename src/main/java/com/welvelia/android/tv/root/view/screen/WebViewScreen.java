/*
 * Wraps a WebView that shows the page given to loadUrl, with link navigation blocked and
 * JavaScript turned off.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen that display a webview in order to display provider subscription web page
 */
public class WebViewScreen implements ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(WebViewScreen.class);

    protected View view;
    private WebView webView;


    public WebViewScreen(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without being attached to container. getView hands it to the
        // caller.
        this.view = inflater.inflate(R.layout.tv_vod_zive_subscription_webview_screen, container, false);
        this.webView = view.findViewById(R.id.tv_settings_legal_webview);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes link navigation started by the page, so neither this
                // WebView nor another app opens it. Only loadUrl changes the page.
                return true; // then it is not handled by default action
            }
        });
        // With JavaScript off, scripts on the loaded page do not run.
        this.webView.getSettings().setJavaScriptEnabled(false);
    }


    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }


    @Override
    public View getView() {
        return view;
    }

    public void destroy() {

    }

}
