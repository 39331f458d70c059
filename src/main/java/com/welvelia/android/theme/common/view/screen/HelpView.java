package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.help.datasheet.DataSheetParser;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

/**
 * Écran d'informations d'aide
 */
public class HelpView extends BaseScreen {
	
	// ===========================================================
    // CONSTANTS
    // ===========================================================

    /** Logger de la classe */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(HelpView.class);
    
    /**
     * Holds the last content passed to loadData, so identical content is not reloaded. A null call
     * keeps the page but clears this, so the next non-null content always reloads.
     */
    protected String content = null;
    
    /**
	 * WebView de la page d'aide
	 */
    private WebView webView;

	// ===========================================================
	// CONSTRUCTOR
	// ===========================================================

    /**
     * Constructeur de la vue d'aide
     * @param activity Activity
     * @param inflater Layout Inflater
     * @param container ViewGroup racine obligatoire
     * @param toolbarManager Navigation locale de l'écran (contenant la toolbar)
     */
	public HelpView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
		super(activity, inflater, container, R.layout.theme_help_assistance_webview, toolbarManager);
		
		// Récupération de la webview
		webView = (WebView) view.findViewById(R.id.theme_help_assistance_webview);
		// The cache is disabled, so every load goes back to the source.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalScrollbarOverlay(true);
        boolean webViewBackgroundTransparent = container.getResources().getBoolean(R.bool.theme_configuration_webview_transparent_bg);
        if (webViewBackgroundTransparent) {
            // An alpha of 1 out of 255 gives an almost fully transparent black, not
            // Color.TRANSPARENT.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }
	}

    /**
     * Charge une page html dans la WebView
     * @param content Données HTML à afficher
     */
    public void loadHtml(String content) {
        loadData(content, "text/html");
    }

    /**
     * Charge des données dans la WebView
     * @param content Données à afficher
     * @param mimeType MimeType des données à afficher
     */
    public void loadData(String content, String mimeType) {

        // Vérification et recharge du contenu
        if ((content != null) && (!content.equals(this.content))) {

            // Reset de la Webview
            webView.loadUrl("about:blank");

            // Chargement des données
            webView.loadDataWithBaseURL(null, content, mimeType, "utf-8", "about:blank");
            webView.refreshDrawableState();
        }

        // Mémorisation des données
        this.content = content;
    }

    /**
     * Charge une Url dans la WebView ou la page d'aide par défaut si l'url référencée est nulle
     * @param url Url à charger, ou null pour charger la page d'aide par défaut
     */
    public void loadUrlOrDefault(String url) {

        // Oubli du contenu mémorisé, pour que le prochain loadData recharge toujours
        this.content = null;

        // Si l'url de l'aide est définie, chargement
        if (url != null) {

            // The URL is loaded without a blank reset. The content field has been cleared, so a
            // later loadData with the previously stored content reloads it.
            webView.loadUrl(url);
        }

        // Sinon chargement de la page d'aide par défaut
        else {

            // Reset de la Webview
            webView.loadUrl("about:blank");

            // Chargement de l'aide par défaut
            webView.loadDataWithBaseURL(null, DataSheetParser.getHelpHtml(view.getContext()), "text/html", "utf-8", "about:blank");
            // The default page HTML is rebuilt on each call and is not stored in content.
            webView.refreshDrawableState();
        }
    }

    /**
     * Modifie le listener de notification des clics dans la Webview
     * @param webClient Listener
     */
    public void setWebClient(WebViewClient webClient) {
        webView.setWebViewClient(webClient);
    }

}
