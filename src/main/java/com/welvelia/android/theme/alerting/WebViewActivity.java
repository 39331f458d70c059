/*
 * Shows the web page attached to a push alert inside a WebView and closes when there is nothing to
 * show. On each onStart the close button is wired, the WebView is set up once, and loadAlert reads
 * the alert bundle and optional inline HTML from the current intent. onNewIntent swaps in the new
 * intent and loads it. The WebViewClient checks every sub-resource with isTrustedUri and serves a
 * local HTML notice in place of any refused one. A page navigation either matches the callback
 * URL, which starts the alert service and closes the activity, stays inside for isAllowedUri
 * hosts, or is handed to an external app.
 */
package com.welvelia.android.theme.alerting;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.alerting.intent.AlertServiceLocator;
import com.welvelia.android.alerting.push.PushMessage;
import com.welvelia.android.theme.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WebViewActivity extends AppCompatActivity {

    private // logger
    static final Logger LOG = LoggerFactory.getLogger(WebViewActivity.class);

    /**
     * Created on the thread that builds the activity, which is the main thread, so posted tasks
     * run there; it is used to delay finish until a WebView callback has returned.
     */
    public final Handler handler = new Handler();
    private WebView webView = null;

    /**
     * Message parsed by the last loadAlert call that found alert data; the callback branch packs
     * it into the service intent, and it stays null until such an intent arrives.
     */
    private PushMessage alert;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_webview_notification);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later onStart, which reads getIntent, loads this
        // alert instead of the first one.
        setIntent(intent);

        loadAlert(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The close button is optional in the layout; without it the activity still closes through
        // its other finish calls.
        final View closeButton = findViewById(R.id.theme_webview_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    WebViewActivity.this.finish();
                }
            });
        }
        // The WebView keeps its state across stop and start, so setup runs only on the first
        // start.
        if (webView == null) {
            initWebView();
        }

        // Finishing here covers an intent without alert data and an alert without a WebView URL,
        // so the activity is not left showing an empty page.
        if (!loadAlert(getIntent())) {
            finish();
        }
    }

    protected String getCallbackUrl() {
        return null;
    }

    /**
     * Returns true only when the alert extra is present and the parsed message has a WebView URL;
     * the message is stored in alert even when it has no URL.
     */
    protected boolean loadAlert(final Intent intent) {
        if (intent.hasExtra("com.welvelia.android.applicationmanager.alert.data")) {
            final Bundle bundle = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
            alert = new PushMessage(bundle);
            final String url = alert.getWebviewUrl();
            final String data = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.webview.data");
            if (url != null) {
                if (data != null) {
                    webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }
        }
        return false;
    }

    protected void initWebView() {
        if (webView == null) {
            webView = (WebView) findViewById(R.id.theme_webview);
            if (webView != null) {
                final WebSettings settings = webView.getSettings();

                // Page scripts run, while file access and plugins are off; the wide viewport makes
                // the page honour the width in its viewport meta tag.
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setPluginState(WebSettings.PluginState.OFF);
                settings.setUseWideViewPort(true);

                // Removes these two named JavaScript interfaces from the WebView so page scripts
                // cannot call them.
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");

                // make the background of the WebView transparent.
                webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                        // Older callback that gets a string URL; a refused URL gets the notice
                        // page as its body instead of being fetched.
                        if (isTrustedUri(Uri.parse(url))) {
                            return super.shouldInterceptRequest(view, url);
                        }else{
                            return blockedResponse(url);
                        }
                    }

                    @TargetApi(21)
                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                        // API 21 and later pass a request object; the same host rule is applied to
                        // its URL.
                        Uri uri = request.getUrl();
                        if (isTrustedUri(uri)) {
                            return super.shouldInterceptRequest(view, request);
                        }else{
                            return blockedResponse(uri.toString());
                        }
                    }

                    // Returning true tells the WebView not to load the URL itself, so each branch
                    // that handles the URL in some other way returns true.
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        boolean done;
                        final String callbackUrl = getCallbackUrl();
                        if (url == null) {
                            done = super.shouldOverrideUrlLoading(view, (String) null);
                        } else if ((callbackUrl != null) && url.startsWith(callbackUrl)) {
                            // this is an alert callback from webview
                            final Intent intent = AlertServiceLocator.findAlertIntent(WebViewActivity.this);
                            if (intent != null) {
                                intent.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
                                if (alert != null) {
                                    // The alert goes under the same extra key that loadAlert
                                    // reads, so the service gets the alert this page belongs to.
                                    final Bundle bundle = alert.mergeInto((Bundle) null);
                                    intent.putExtra("com.welvelia.android.applicationmanager.alert.data", bundle);
                                }
                                // The full callback URL is passed as the action, so any query the
                                // page appended reaches the service.
                                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", url);
                                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", PushMessage.typeToString(3));
                                startService(intent);
                            }
                            // finish is posted rather than called so it runs after this WebView
                            // callback has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                            done = true;
                        } else {
                            // allowed hosts stay in the WebView, any other URL is opened by an external app
                            final Uri uri = Uri.parse(url);
                            // isAllowedUri accepts fewer hosts than isTrustedUri, so a host
                            // accepted only for resources is opened in an external app when
                            // navigated to.
                            if (isAllowedUri(uri)) {
                                done = super.shouldOverrideUrlLoading(view, url);
                            } else {
                                // If no app can open the URI, the exception is ignored and true is
                                // still returned, so the current page stays as it is.
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // NEW_TASK starts the viewer in its own task rather than on
                                    // top of this activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (final Exception e) {
                                    // swallow
                                }
                                done = true;
                            }
                        }
                        return done;
                    }

                    // From here on, every override only calls the default implementation, except
                    // onReceivedError with a request.
                    @Override
                    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onLoadResource(final WebView view, final String url) {
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onPageCommitVisible(final WebView view, final String url) {
                        super.onPageCommitVisible(view, url);
                    }

                    // API 23+ error callback. A failed load of the main page closes the activity;
                    // a failed sub-resource does not.
                    @Override
                    public void onReceivedError(final WebView view, final WebResourceRequest request,
                            final WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // A null request is treated like a main-frame failure and also closes the
                        // activity.
                        if (request == null || request.isForMainFrame()) {
                            finish();
                        }
                    }

                    @Override
                    public void onReceivedHttpError(final WebView view, final WebResourceRequest request,
                            final WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                    }

                    @Override
                    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
                        super.onFormResubmission(view, dontResend, resend);
                    }

                    @Override
                    public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);
                    }

                    // The default implementation cancels the load, so a page with a certificate
                    // error is not shown.
                    @Override
                    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                        super.onReceivedSslError(view, handler, error);
                    }

                    @Override
                    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
                        super.onReceivedClientCertRequest(view, request);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
                            final String realm) {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }

                    @Override
                    public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
                        return super.shouldOverrideKeyEvent(view, event);
                    }

                    // Older error callback for the page; unlike the request-based one it does not
                    // close the activity.
                    @Override
                    public void onReceivedError(final WebView view, final int errorCode, final String description,
                            final String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                });
            } else {
                // Without the WebView in the layout nothing can be shown, so the activity closes.
                finish();
            }
        } else {
            // A second call after setup closes the activity instead of setting up the WebView
            // again.
            finish();
        }
    }

    /**
     * Accepts https for the two exact hosts or for any host ending in the CDN suffix, and plain
     * http only for the CDN suffix; for example, http with the first exact host fails both clauses
     * and is opened in an external app.
     */
    protected boolean isAllowedUri(final Uri uri) {
        final String host = uri.getHost();
        final String scheme = uri.getScheme();

        return (scheme.equalsIgnoreCase("https") &&
                (host.equalsIgnoreCase("www.operator.example") || host.equalsIgnoreCase("www.second-brand.example") ||
                        host.endsWith("cdn.operator.example")))
                ||
                (scheme.equalsIgnoreCase("http") && host.endsWith("cdn.operator.example"));
    }
    /**
     * Same rule as isAllowedUri with a second suffix added to both the https and the http host
     * tests, so every URI that isAllowedUri accepts is accepted here too.
     */
    protected boolean isTrustedUri(final Uri uri){

        final String host = uri.getHost();
        final String scheme = uri.getScheme();

        return (scheme.equalsIgnoreCase("https") &&
                (host.equalsIgnoreCase("www.operator.example") || host.equalsIgnoreCase("www.second-brand.example") ||
                        host.endsWith("cdn.operator.example") || host.endsWith("static-operator.example")))
                ||
                (scheme.equalsIgnoreCase("http") && (host.endsWith("cdn.operator.example") || host.endsWith("static-operator.example")));

    }

    /**
     * The URL fills the format argument of the notice string resource, and the resulting text is
     * served as HTML.
     */
    private WebResourceResponse blockedResponse(final String url){
        final ByteArrayInputStream content = new ByteArrayInputStream(
                getResources().getString(R.string.theme_webview_content_not_allowed, url).getBytes());
        return htmlResponse(content);
    }

    /**
     * The WebView reads the stream as the body of the replaced resource.
     */
    private WebResourceResponse htmlResponse(final InputStream content){
        return new WebResourceResponse("text/html", "UTF-8", content);
    }
}
