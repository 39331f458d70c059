/*
 * Builds the search results screen as a tabbed pager with one page per content provider enabled
 * for the current offer. createTabScreen records a view event and reads the search text, id and
 * section from the extras. It then builds the screen once, installs a SearchPagerAdapter over the
 * providers from loadTabs, and picks the opening tab from the section. The adapter's createItem
 * turns each provider into a page: a search or VOD screen, its route path and a Bundle carrying
 * the keyword, all sharing the controller's router. onScreenReady later shows the search text as
 * the title, in the toolbar on tablets and on the screen otherwise.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService.ProviderType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controlleur de la vue recherche.
 *
 */
public class SearchController extends BaseContentView implements MenuItemListener {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SearchController.class);

    /** Texte recherché. */
    private String searchText = "";
    /**
     * Null when the extras carry no "sid" key; pages then omit "search_id", since createItem
     * checks it with TextUtils.isEmpty, which covers both null and empty.
     */
    private String searchId = "";
    /**
     * Matched by substring in createTabScreen to choose the first tab. Empty means tab 0.
     */
    private String searchSection = "";
    /**
     * Number of provider tabs, set by loadTabs each time the adapter is rebuilt; used to select
     * the last tab for a "replay" section.
     */
    private int resultCount = 0;


    /**
     * Constructeur.
     *
     * @param host  hote
     * @param data  etat des donnees
     */
    public SearchController(final ActivityHost host, final Bundle data) {
        super(host, data);
    }

    /**
     * Delegates to createTabScreen, so both entry points build the same screen.
     */
    @Override
    public ViewProvider inflateScreen(final LayoutInflater layoutInflater, final ViewGroup root,
                                      final String path, final Bundle extras) {
        return createTabScreen(layoutInflater, root, path, extras);
    }

    @Override
    public ViewPagerTabScreen createTabScreen(final LayoutInflater layoutInflater,
                                          final ViewGroup root, final String path, final Bundle extras) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_SEARCH)
                        .setMessage(((SFRTvApplication) app).getServiceProvider().getOfferType().name()).build());

        super.createTabScreen(layoutInflater, root, path, extras);

        // searchText and searchSection keep their earlier values when their key is missing, while
        // searchId is reset to null, so a new search without an id never reuses an old one.
        if (extras.containsKey("sit")) {
            this.searchText = extras.getString("sit");
        }
        if (extras.containsKey("sid")) {
            this.searchId = extras.getString("sid");
        } else {
            this.searchId = null;
        }
        if (extras.containsKey("set")) {
            this.searchSection = extras.getString("set");
        }

        // The screen is built only on the first call; later calls reuse it and only replace its
        // adapter, tab position and tab mode.
        if (screen == null) {
            screen = new ViewPagerTabScreen(layoutInflater, root, activity, false);

        }

        // A fresh adapter per call restarts page keys at 1. loadTabs runs here, before the tab
        // choice below, so resultCount already matches the new provider list.
        setAdapter(new SearchPagerAdapter(loadTabs(), searchText, searchId));

        // "sfrplay" opens index 1 and "vod" index 2 whatever the provider order; "replay" opens
        // the last tab, e.g. providers [TV, REPLAY, VOD_SFR] give resultCount 3 and index 2. Tests
        // run in this order, so a section containing both "sfrplay" and "vod" opens index 1.
        if (!searchSection.isEmpty()) {
            if (searchSection.contains("sfrplay")) {
                setPosition(currentKey, 1);
            } else if (searchSection.contains("vod")) {
                setPosition(currentKey, 2);
            } else if (searchSection.contains("replay")) {
                setPosition(currentKey, resultCount - 1);
            } else {
                setPosition(currentKey, 0);
            }
        } else {
            setPosition(currentKey, 0);
        }

        ((ViewPagerTabScreen) screen).setTabMode(1);

        return (ViewPagerTabScreen) screen;
    }

    @Override
    public String[] requiredPermissions() {
        // Declares "/search" as the only permission path this screen requires.
        return new String[]{"/search"};
    }

    @Override
    public void onScreenReady() {
        // Set before super.onScreenReady() so the flag is already in place while the base class
        // prepares the screen; applyDefaultBackground is also left empty for this screen.
        disableBackground = true;
        super.onScreenReady();
        if (screen != null) {
            final Toolbar toolbar = getToolbar();
            // Tablets put the search text in the toolbar; other devices show it as the screen's
            // own title and use different status flags.
            if (SystemBarPadding.isTablet(activity)) {
                ((ViewPagerTabScreen) screen).resetStatusFlags(false, false, true);
                toolbar.setTitle(searchText);
            } else {
                ((ViewPagerTabScreen) screen).resetStatusFlags(true, false, true);
                ((ViewPagerTabScreen) screen).showTitle(searchText);
            }
        }

    }

    @Override
    protected void applyDefaultBackground() {
        // Pas de fond par défaut pour cet écran
    }

    /**
     * Charge les onglets.
     *
     * @return liste des onglets
     */
    private List<ProviderType> loadTabs() {
        // Providers come from the feature config for the current offer type, so the set and order
        // of tabs follow the offer.
        final List<ProviderType> typeList = ((SFRTvApplication) app).getServiceProvider().getFeatureConfig()
                .getProviders(((SFRTvApplication) app).getServiceProvider().getOfferType());
        // Recorded for the "replay" case in createTabScreen.
        resultCount = typeList.size();
        return typeList;
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String key, final Bundle args) {
        // Search pages open in the inner panel.
        return KeyHandlingScreen.PanelPosition.INNER;
    }

    /**
     * Pager adapter holding one ProviderType per tab; keyword and id are fixed at construction, so
     * a new search needs a new adapter, which createTabScreen builds on every call.
     */
    public class SearchPagerAdapter extends ContentPagerAdapter<ProviderType> {

        /** Texte recherché. */
        private final String keyword;
        private final String keywordId;

        /** Compteur des identifiants de page. */
        private final AtomicInteger requestCounter = new AtomicInteger(0);

        /**
         * Constructeur.
         *
         * @param types liste des catalogues accessibles
         */
        public SearchPagerAdapter(final List<ChannelService.ProviderType> types, final String text, final String id) {
            super();
            setItems(types);
            this.keyword = text;
            this.keywordId = id;
        }

        @Override
        public String getItemTitle(final ChannelService.ProviderType type) {
          int resource = 0;

            // VOD_SFR and VOD_NC share the VOD tab title, while NEO and CANAL_PLAY reuse menu
            // labels.
            switch (type) {
                case TV:
                    resource = R.string.tv_search_tv_tab_title;
                    break;
                case REPLAY:
                    resource = R.string.tv_search_replay_tab_title;
                    break;
                case NEO:
                    resource = R.string.tv_menu_search_neo;
                    break;
                case VOD_SFR:
                case VOD_NC:
                    resource = R.string.tv_search_vod_tab_title;
                    break;
                case CANAL_PLAY:
                    resource = R.string.tv_menu_vod_canal_play;
                    break;
                default:
                    break;
            }

            return SearchController.this.activity.getString(resource);
        }

        @Override
        public PageItem<ProviderType> createItem(final ProviderType type, final int index) {
            // Keys start at 1 and grow with each page built, rebuilt pages included; the same
            // value goes into the extras under "tca_bki_ti" and into the PageItem.
            final int key = requestCounter.incrementAndGet();
            final Bundle extra = new Bundle();
            extra.putInt("tca_bki_ti", key);
            final BaseTvScreen contentScreen;
            final String path;
            switch (type) {
                case TV:
                    // TV passes the keyword under "stvr", while the default case, which covers
                    // REPLAY and any other type, uses "srr"; both open a SearchScreen on
                    // "/search/category".
                    extra.putString("stvr", keyword);
                    extra.putBoolean("tca_bkb_dbob", true);
                    contentScreen = new SearchScreen(SearchController.this.host, null);
                    path = "/search/category";
                    break;
                case NEO:
                    // NEO searches the ZIVE catalog and scopes it to the favorite category from
                    // the VOD catalog service, passing that category's id and title as the pass
                    // category.
                    final VodCategory zive_category = ((SFRTvApplication) SearchController.this.app).getServiceProvider()
                            .getVodCatalogService().getFavoriteCategory();
                    extra.putString("search", keyword);
                    if (!TextUtils.isEmpty(keywordId)) {
                        extra.putString("search_id", keywordId);
                    }
                    extra.putSerializable("search_catalog", VodTypes.Provider.ZIVE);
                    extra.putBoolean("tca_bkb_nf", true);
                    extra.putBoolean("tca_bkb_dbob", true);
                    // Catégorie du pass
                    extra.putString("pass_category_id", zive_category.getId());
                    extra.putString("pass_category_title", zive_category.getTitle());
                    contentScreen = new VodItemsView(SearchController.this.host, null);
                    path = "/vod/category/items";
                    break;
                case VOD_SFR:
                    // VOD_SFR searches the SFR catalog with no pass category and sets none of the
                    // boolean flags.
                    extra.putString("search", keyword);
                    if (!TextUtils.isEmpty(keywordId)) {
                        extra.putString("search_id", keywordId);
                    }
                    extra.putSerializable("search_catalog", VodTypes.Provider.SFR);
                    contentScreen = new VodItemsView(SearchController.this.host, null);
                    path = "/vod/category/items";
                    break;
                case VOD_NC:
                    // VOD_NC hands the keyword to VodNcPagerScreen under "sit", the same key this
                    // controller reads its own search text from.
                    extra.putString("sit", keyword);
                    contentScreen = new VodNcPagerScreen(SearchController.this.host, null);
                    path = "/vodncviewpager";
                    break;
                case CANAL_PLAY:
                    // CANAL_PLAY uses the catalog's root category as the pass category and, unlike
                    // NEO, sets neither "tca_bkb_nf" nor "tca_bkb_dbob".
                    final VodCategory canal_category = ((SFRTvApplication) SearchController.this.app).getServiceProvider()
                            .getVodCatalogService().getRootCategory();
                    extra.putString("search", keyword);
                    if (!TextUtils.isEmpty(keywordId)) {
                        extra.putString("search_id", keywordId);
                    }
                    extra.putSerializable("search_catalog", VodTypes.Provider.CANALPLAY);
                    // Catégorie du pass
                    extra.putString("pass_category_id", canal_category.getId());
                    extra.putString("pass_category_title", canal_category.getTitle());
                    contentScreen = new VodItemsView(SearchController.this.host, null);
                    path = "/vod/category/items";
                    break;
                default:
                    extra.putString("srr", keyword);
                    extra.putBoolean("tca_bkb_dbob", true);
                    contentScreen = new SearchScreen(SearchController.this.host, null);
                    path = "/search/category";
            }
            // Each page screen gets the controller's router, so navigation from a result goes
            // through the same router as the search screen.
            contentScreen.setRouter(SearchController.this.getRouter());

            return new PageItem<>(contentScreen, path, extra, key, false);
        }

    }

}
