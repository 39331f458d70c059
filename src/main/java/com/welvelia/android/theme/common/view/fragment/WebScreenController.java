/*
 * Screen controller that shows a web page in a HelpView. createWebView gets the toolbar manager
 * from the parent class, creates the view once with a shared ThemeWebViewClient, takes a title and
 * url from the bundle, replaces the url for the two fixed theme paths and then loads it. The
 * client keeps the loading flag current, ends the screen when the main page fails to load, and
 * calls loadUrlOrDefault with null when the url it was given answers with an HTTP error.
 * onTitleChanged detaches the client and drops the view, so the next inflate builds a new one.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.view.screen.HelpView;
import com.welvelia.android.theme.licensing.ThemeLoader;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebScreenController extends com.welvelia.android.theme.common.view.fragment.ThemeScreenController {

    private static final Logger logger = LoggerFactory.getLogger(WebScreenController.class);

    protected boolean loading = false;
    /**
     * One client per controller, created in the field initializer after the superclass constructor
     * has set activity.
     */
    protected final WebViewClient webViewClient = new ThemeWebViewClient(activity);

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String path, @Nullable Bundle bundle) {
        return createWebView(inflater, container, path, bundle);
    }

    /**
     * Constructeur
     */
    public WebScreenController(ActivityHost activity, Bundle bundle) {
        super(activity, bundle);
    }

    public HelpView createWebView(LayoutInflater inflater, ViewGroup container, String path, @Nullable Bundle bundle) {
        super.inflateScreen(inflater, container, path, bundle);

        // Because resolvePanel always returns OUTER here, the parent builds the manager once and
        // reuses it until onTitleChanged releases it.
        BaseToolbarManager presenter = getPresenter(path, bundle);

        if (screen == null) {

            // Init screen
            screen = new HelpView(activity, inflater, container, presenter);

            ((HelpView) screen).setWebClient(webViewClient);

        }

        // Initialize url
        String url = null;

        // A bundle url is kept only for paths other than the two fixed ones, which overwrite it
        // below; with no bundle and any other path, url stays null.
        if (bundle != null) {

            // Initialize title
            if (bundle.containsKey("ac_bst")) {
                String title = bundle.getString("ac_bst");
                presenter.setTitle(title);
            }

            // Initialize status
            if (bundle.containsKey("twvc_bks_u")) {
                url = bundle.getString("twvc_bks_u");
            }

        }

        // Fixed urls for the legacy and licensing paths
        switch(path) {
            case "/theme/legacy":
                url = new ThemeLoader(app).getStarterUrl(app);
                break;

            case "/theme/licensing":
                url = new ThemeLoader(app).getLicensingUrl(app);
                break;
        }

        // The client gets the same url so onReceivedHttpError can tell a failure of this page from
        // failures of other resources it loads.
        if (webViewClient instanceof ThemeWebViewClient) {
            ((ThemeWebViewClient) webViewClient).setUrl(url);
        }

        // Trigger url
        ((HelpView) screen).loadUrlOrDefault(url);

        return (HelpView) screen;
    }

    @Override
    public void onTitleChanged(String previousTitle) {
        super.onTitleChanged(previousTitle);

        loading = false;
        // The client is detached before the view is dropped, and screen is set to null so
        // createWebView builds a new HelpView next time.
        if (screen != null) {
            ((HelpView) screen).setWebClient(null);
            screen = null;
        }

    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/theme/legacy", "/theme/licensing"};
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String path, @Nullable Bundle bundle) {
        // Always OUTER, so the INNER branches of the parent's manager selection never apply to
        // this screen.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    final class ThemeWebViewClient extends WebViewClient {
        private String url;
        final Context context;

        public ThemeWebViewClient(Context context) {
            this.context = context;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A load error on the main page ends the screen with RESULT_OK, unless the activity is already
            // finishing.
            if (request != null && !request.isForMainFrame()) {
                // Errors for sub-resources of the page are ignored; a null request is treated like
                // a main-page error.
                return;
            }
            loading = false;
            if (!host.getActivity().isFinishing()) {
                host.onResult(Activity.RESULT_OK);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only an HTTP error for the exact url set through setUrl triggers the fallback; the
            // stored string is parsed into a Uri so it can be compared with request.getUrl().
            if (screen != null && request != null && url != null &&
                    Uri.parse(url).equals(request.getUrl())) {
                ((HelpView) screen).loadUrlOrDefault(null);
            }
        }

    }
}
