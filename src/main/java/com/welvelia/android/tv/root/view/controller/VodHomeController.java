/*
 * Drives the VOD hub screen: it builds a NewsScreen with a shortcut row and an editorial list,
 * fills them through asynchronous repository loads, and routes taps to the matching item, player
 * or subscription page. createScreen first sends a view report. Then it either loads shortcuts and
 * editorial content directly or loads the favorite category and lets subscriptionListener choose
 * between those loads and the subscription page. Results come back through dispatchValue and
 * dispatchEvent, tagged with a request number: 1 for the shortcut list, 2 for editorial content
 * and 3 for each shortcut's own content. The screen is released on title change and rebuilt by the
 * next createScreen, while the two adapters survive and are reattached.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.errors.CodedException;
import com.welvelia.android.common.ImageLoader.ImageCallback;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.model.ContentType;
import com.welvelia.android.tv.root.data.model.DefaultContentWrapper;
import com.welvelia.android.tv.root.data.model.StreamContent;
import com.welvelia.android.tv.root.data.source.EventDispatcher;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.account.ShortcutRepository;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.view.content.adapter.EditorialAdapter;
import com.welvelia.android.tv.root.view.content.adapter.ShortcutAdapter;
import com.welvelia.android.tv.root.view.screen.NewsScreen;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class VodHomeController extends AbstractHubPage implements EventDispatcher<Object> {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VodHomeController.class);

    /**
     * Used only for the favorite-category lookup that decides whether to show the subscription
     * page; vodRepository, set in the constructor, is the inherited field and holds a
     * VodNCRepository.
     */
    private final VodSource vodCatalog;

    /**
     * Both adapters are created on the first screen build and reused across rebuilds.
     * dispatchValue writes items to them even when no screen is attached, and notifies them only
     * when one is.
     */
    private ShortcutAdapter<DefaultContentWrapper> shortcutAdapter;
    private EditorialAdapter<SFRContent> contentAdapter;

    public VodHomeController(ActivityHost activity, Bundle params) {
        super(activity, params);
        this.vodRepository = new VodNCRepository((SFRTvApplication) this.app);
        this.vodCatalog = new VodRepository((SFRTvApplication) this.app);
    }


    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String routePath, Bundle args) {

        // Returns the NewsScreen from createScreen, so both entry points build the same screen and
        // start the same loads.
        return this.createScreen(inflater, container, routePath, args);
    }

    public NewsScreen createScreen(final LayoutInflater inflater, final ViewGroup container, final String routePath, Bundle args) {

        // A VIEW report keyed VIEW_VOD_HOME, carrying the offer type name as its message, is sent
        // on every call, including rebuilds and returns to the hub.
        Report.ReportBuilder reportBuilder = Report.builder()
                .setType(Report.ReportType.VIEW)
                .setKey(Report.ReportKey.VIEW_VOD_HOME)
                .setMessage(((SFRTvApplication) app).getServiceProvider().getOfferType().name());
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(reportBuilder.build());

        // The parent's inflateScreen runs first and its return value is ignored; this controller
        // keeps its own screen in this.screen.
        super.inflateScreen(inflater, container, routePath, args);

        getToolbarController().show();
        Toolbar t = getToolbarController().getToolbar();
        if (t != null) {
            t.setTitle(R.string.tv_menu_vod);
        }

        // Build screen only if needed. Otherwise the screen already exists
        if (this.screen == null){
            // Build screen
            this.screen = new NewsScreen(inflater, container,
                    activity.getResources().getInteger(R.integer.tv_hub_shortcut_column_base));

            // Shortcut adapter
            if (shortcutAdapter == null) {
                // Because the adapters are only created when null, a screen rebuilt after
                // onTitleChanged gets the same adapters with their current items.
                shortcutAdapter = new ShortcutAdapter<>(this.app, R.layout.tv_vod_shortcut_item, this);
                shortcutAdapter.setActivity(this.activity);
            }

            // Content editorial adapter
            if (contentAdapter == null) {
                contentAdapter = new EditorialAdapter<SFRContent>(this.app, new VodContentBinder());
                contentAdapter.setActivity(activity);
            }

            // Associate adapters to screen
            ((NewsScreen) this.screen).setShortcutAdapter(this.shortcutAdapter);
            // Associate adapters to screen
            ((NewsScreen) this.screen).setEditoAdapter(this.contentAdapter);

        }

        // True only when args carry loading_view_back set to true; null args count as false.
        boolean prefetchFetchedContent = args != null && args.getBoolean("loading_view_back", false);

        // The branch below depends only on what isRefreshPending reports for ZIVE.
        boolean isZiveSubscribed = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isRefreshPending(VodTypes.Provider.ZIVE);

        // Subscribed: load the shortcuts directly, otherwise check the NEO category first
        if (isZiveSubscribed) {

            // Get shortcuts information (editorial content shortcuts) and content from data repository

            // Nothing to reload when coming back from the loading view
            if (!prefetchFetchedContent) {

                // Two independent requests: tag 1 returns the shortcut list and tag 2 the
                // editorial content, each arriving in dispatchValue, or in dispatchEvent on
                // failure, with the same tag. When prefetchFetchedContent is true nothing is
                // requested and the adapters keep their earlier items.
                ShortcutRepository repository = new ShortcutRepository((SFRTvApplication) app);
                repository.loadShortcuts(4, this, 1);
                repository.loadContents(4, this, 2);
            }
        } else {

            // The outcome is handled by subscriptionListener, whose onItem and onError both clear
            // the screen's loading state before acting.
            vodCatalog.loadCategoryItems(
                    ((SFRTvApplication) this.app).getServiceProvider().getVodCatalogService().getFavoriteCategory(),
                    subscriptionListener);

        }

        return (NewsScreen) this.screen;
    }

    /**
     * Chooses, for each vodItem the favorite-category load returns, between filling the hub and
     * opening the subscription page; both branches, and onError, then call markRefreshPending for
     * ZIVE.
     */
    private final VodSource.VodItemCallback subscriptionListener = new VodSource.VodItemCallback(){

        @Override
        public void onItem( final SFRVodItem vodItem) {

            if (VodHomeController.this.screen != null) {
                ((NewsScreen) screen).setLoading(false);
            }

            // The hub is filled when the item is new, has no genre2 text, or a ZIVE refresh is
            // pending. Only an item that is not new and has a non-empty genre2, with no refresh
            // pending, leads to the subscription page.
            if (vodItem.isNew()
                    || vodItem.getGenre2() == null
                    || TextUtils.isEmpty(vodItem.getGenre2())
                    || ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isRefreshPending(VodTypes.Provider.ZIVE)) {

                ShortcutRepository repository = new ShortcutRepository((SFRTvApplication) app);
                repository.loadShortcuts(4, VodHomeController.this, 1);
                repository.loadContents(4, VodHomeController.this, 2);

                ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);

            } else {

                // Not subscribed: open the subscription page
                Bundle b = new Bundle();

                // The item's genre2 value goes to the subscription route under bkurl, together
                // with tca_bkb_nf set to true.
                b.putString("bkurl", vodItem.getGenre2());
                b.putBoolean("tca_bkb_nf", true);

                getRouter().navigate("/vod/zive/subscription", b);


                ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);
            }
        }

        @Override
        public void onError(ServiceException ex) {

            if (VodHomeController.this.screen != null) {
                ((NewsScreen) screen).setLoading(false);
            }

            // A failed category lookup falls back to the same shortcut and editorial loads as the
            // direct path.
            ShortcutRepository repository = new ShortcutRepository((SFRTvApplication) app);
            repository.loadShortcuts(4, VodHomeController.this, 1);
            repository.loadContents(4, VodHomeController.this, 2);

            ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);
        }
    };

    @Override
    public void onTitleChanged(String title) {
        // Adapters are detached through clearAdapters and the screen dropped, so the next
        // createScreen builds a new NewsScreen. Results arriving in between still update adapter
        // items but skip every notify and screen call.
        super.onTitleChanged(title);
        // Release the screen, it is rebuilt on next inflate
        if (screen != null) {
            ((NewsScreen) screen).clearAdapters();
            screen = null;
        }
    }

    @Override
    public void dispatchValue(Object result, Object... parameters) {
        // parameters[0] must be the Integer tag given with the request; a missing or non-Integer
        // first parameter throws.
        switch (((Integer) parameters[0])) {

            // Shortcut information
            case 1:
                List<DefaultContentWrapper> contentList = (List<DefaultContentWrapper>) result;

                // Set before the null check, so a null list is passed to setItems as is.
                shortcutAdapter.setItems(contentList);
                // Once we have the shortcuts, load the content of each one
                if (contentList != null) {
                    ShortcutRepository repository = new ShortcutRepository((SFRTvApplication) app);
                    // Example: a list of three shortcuts starts three loadShortcut requests, one
                    // per item type, each tagged 3, so up to three later calls land in case 3 and
                    // update one entry each.
                    for (DefaultContentWrapper item : contentList) {
                        repository.loadShortcut(item.getType(), 4, this, 3);
                    }
                }

                if (screen != null) {
                    shortcutAdapter.notifyDataSetChanged();
                }

                break;

            // Sub shortcut information
            case 3:
                // Replaces one entry; no notifyDataSetChanged call is made here.
                shortcutAdapter.updateItem((DefaultContentWrapper) result);
                break;

            // Editorial information
            case 2:
                final List<SFRContent> editoResults = (List<SFRContent>) result;
                // Items are set even without a screen; only the steps below need one.
                contentAdapter.setItems(editoResults);
                if (screen != null) {

                    // If there is no item in this editorial
                    if (editoResults.isEmpty()) {
                        ((NewsScreen)screen).hideEdito();

                        // An empty result hides the editorial section, falls back to
                        // refreshBackground and returns before any image is applied.
                        refreshBackground();
                        return;
                    }

                    ((NewsScreen) screen).showEdito();
                    // A non-empty list shows the section, and the first item's image info is then
                    // applied through applyImage with no callback.
                    contentAdapter.notifyDataSetChanged();

                    // Update colors from the first editorial image
                    applyImage(editoResults.get(0).getImageInfo(), (ImageCallback) null);
                }

                break;

            default:
                break;

        }
    }

    @Override
    public void dispatchEvent(CodedException ex, Object... parameters) {
        // Errors are logged; a failed editorial load hides the editorial section
        log.error("VOD hub content load failed", ex);
        // Every failure is logged. With a screen present the loading state is cleared, and only a
        // tag 2 failure hides the editorial section and refreshes the background; a shortcut
        // failure leaves whatever the adapter held.
        if (screen != null) {
            ((NewsScreen) screen).setLoading(false);
            if (((Integer) parameters[0]).intValue() == 2) {
                ((NewsScreen) screen).hideEdito();
                refreshBackground();
            }
        }
    }

    @Override
    protected void applyDefaultBackground() {
        // do nothing here
    }

    @Override
    public void onEditoClick(Object item, View view) {
        // The item is cast to DefaultContentWrapper, so only such items may reach this handler.
        onHubItemOpened((DefaultContentWrapper) item, view);
    }

    @Override
    public void onHubItemOpened(DefaultContentWrapper shortcut, View v) {
        // nothing to open without content
        if (shortcut.getContent() == null) {
            return;
        }

        final Bundle b = new Bundle();

        // Each case puts the shortcut subtitle as title and the item into the Bundle, then
        // navigates; most also add cio PORTRAIT, tca_bkb_eau and the item's image info as
        // tca_bkp_bii. Each cast to VodItemWrapper or ContentObjectWrapper requires the shortcut
        // to be that subclass, otherwise a ClassCastException is thrown.
        switch (shortcut.getType()) {
            case VIDEO_CLUB:
                final SFRVodItem vodClubItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                // Open the item page
                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", vodClubItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);

                b.putParcelable("tca_bkp_bii",  vodClubItem.getImageInfo());


                // tca_bkb_nf compares the type with NEO, so it is false in this VIDEO_CLUB case;
                // the NEO case is where it is set to true.
                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

                break;

            // CANAL_PLAY, PASS_CINEMA, PASS_KIDS and NEO differ only in the category passed as
            // pass_category_id and pass_category_title: the root, recent, purchased and favorite
            // category respectively.
            case CANAL_PLAY:

                // Open CANAL PLAY item
                final VodCategory canalPlayCat = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getRootCategory();
                final SFRVodItem canalPlayItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                // Open the item page with selected category data
                b.putString("pass_category_id", canalPlayCat.getId());
                b.putString("pass_category_title", canalPlayCat.getTitle());

                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", canalPlayItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);

                b.putParcelable("tca_bkp_bii",  canalPlayItem.getImageInfo());

                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

                break;

            case PASS_CINEMA:
                // Open PASS CINEMA item
                final VodCategory passCinemaCat = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getRecentCategory();
                final SFRVodItem passCinemaItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                // Open the item page with selected category data
                b.putString("pass_category_id", passCinemaCat.getId());
                b.putString("pass_category_title", passCinemaCat.getTitle());

                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", passCinemaItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);

                b.putParcelable("tca_bkp_bii",  passCinemaItem.getImageInfo());

                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

                break;

            case PASS_KIDS:
                // Open PASS KIDS item
                final VodCategory passKidsCat = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getPurchasedCategory();
                final SFRVodItem passKidsItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                // Open the item page with selected category data
                b.putString("pass_category_id", passKidsCat.getId());
                b.putString("pass_category_title", passKidsCat.getTitle());

                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", passKidsItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);

                b.putParcelable("tca_bkp_bii",  passKidsItem.getImageInfo());

                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

                break;

            case NEO:
                // Open NEO item
                final VodCategory neoCat = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getFavoriteCategory();
                final SFRVodItem neoItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();

                // Open the item page with selected category data
                b.putString("pass_category_id", neoCat.getId());
                b.putString("pass_category_title", neoCat.getTitle());

                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", neoItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);
                b.putParcelable("tca_bkp_bii", neoItem.getImageInfo());

                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

                break;

            case MY_VIDEOS:
                // MY_VIDEOS content can be either kind: an SFRVodItem opens /vod/sfr/item through
                // the VodItemWrapper, a VodNCItem opens /vod/nc/item through the
                // ContentObjectWrapper, and any other content opens nothing. Neither branch sets
                // tca_bkb_nf.
                if (shortcut.getContent() instanceof SFRVodItem) {
                    final SFRVodItem mvItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                    // Open the item page
                    b.putString("title", shortcut.getSubtitle());
                    b.putParcelable("item", mvItem);
                    b.putString("cio", "PORTRAIT");
                    b.putBoolean("tca_bkb_eau", true);

                    b.putParcelable("tca_bkp_bii", mvItem.getImageInfo());

                    getRouter().navigate("/vod/sfr/item", b);
                } else if (shortcut.getContent() instanceof VodNCItem) {

                    // get item
                    final VodNCItem item = (VodNCItem) ((DefaultContentWrapper.ContentObjectWrapper) shortcut).getSfrContent();

                    // A VodNCItem without an id is not opened.
                    if (item.getId() == null) {
                        return;
                    }

                    // Open the item page
                    b.putBoolean("tca_bkb_eau", true);
                    b.putString("title", shortcut.getSubtitle());
                    b.putParcelable("item", item);

                    b.putParcelable("tca_bkp_bii", item.getImageInfo());

                    getRouter().navigate("/vod/nc/item", b);
                }
                break;

            case MY_VIDEOS_NC:
            case VIDEO_CLUB_NC:
            case VIDEO_STORE: {
                final SFRContent videoItem = ((DefaultContentWrapper.ContentObjectWrapper) shortcut).getSfrContent();
                // Content that is not a VodNCItem is cast to SFRVodItem in the else branch, so it
                // must be one.
                if (videoItem instanceof VodNCItem) {

                    final VodNCItem item = (VodNCItem) videoItem;

                    if (item.getId() == null) {
                        return;
                    }

                    // Open the item page
                    b.putBoolean("tca_bkb_eau", true);
                    b.putString("title", shortcut.getSubtitle());
                    b.putParcelable("item", item);

                    b.putParcelable("tca_bkp_bii", item.getImageInfo());

                    getRouter().navigate("/vod/nc/item", b);

                } else {
                    // Open the item page
                    final SFRVodItem mvncItem = (SFRVodItem) videoItem;
                    b.putString("title", shortcut.getSubtitle());
                    b.putParcelable("item", mvncItem);

                    b.putString("cio", "PORTRAIT");
                    b.putBoolean("tca_bkb_eau", true);

                    b.putParcelable("tca_bkp_bii", mvncItem.getImageInfo());

                    getRouter().navigate("/vod/sfr/item", b);
                }
                }
            break;

            default:

                // Types without a case of their own are read as a VodItemWrapper and opened on the
                // SFR item route.
                final SFRVodItem defaultItem = ((DefaultContentWrapper.VodItemWrapper) shortcut).getVodItem();
                // Open the item page
                b.putString("title", shortcut.getSubtitle());
                b.putParcelable("item", defaultItem);

                b.putString("cio", "PORTRAIT");
                b.putBoolean("tca_bkb_eau", true);

                b.putParcelable("tca_bkp_bii", defaultItem.getImageInfo());

                b.putBoolean("tca_bkb_nf", shortcut.getType() == ContentType.NEO);
                getRouter().navigate("/vod/sfr/item", b);

        }
    }

    // ===========================================================
    // Inner Classes
    // ===========================================================

    public class VodContentBinder implements EditorialAdapter.EditorialListener {

        /**
         * Binds editorial SFRContent to the editorial list: the title goes into the given
         * TextView, the image comes from the item's image info, and a click goes to openContent.
         * Each callback casts its Object to SFRContent.
         */
        @Override
        public void onItemClick(Object item) {
            openContent((SFRContent) item);
        }

        @Override
        public void bindItemView(Object item, TextView container) {
            bindTitle((SFRContent) item, container);
        }

        @Override
        public SFRImageInfo getImageInfo(Object item) {
            return getImage((SFRContent) item);
        }

        public void bindTitle(SFRContent item, TextView container) {
            container.setText(item.getTitle());
        }

        public SFRImageInfo getImage(SFRContent item) {
            return item.getImageInfo();
        }

        public void openContent(final SFRContent content) {

            // The checks run in this order, so StreamContent is matched before the two VOD types;
            // content of any other type opens nothing.
            if (content instanceof StreamContent) {

                //Play!
                Bundle b2 = new Bundle();
                // The player route gets a fixed stream description: protocol UNKNOWN, type
                // MEDIACENTER, no DRM, plus the stream URL. duration is added only when known, and
                // image is null when there is no image info.
                b2.putBoolean("BZS.SA", true);
                b2.putString("title", content.getTitle());

                if (content.getDurationInSeconds() != null) {
                    b2.putInt("duration", content.getDurationInSeconds());
                }

                b2.putString("image", (content.getImageInfo() != null) ? content.getImageInfo().getUri() : null);

                b2.putString("protocol", SFRStream.Protocol.UNKNOWN.name());
                b2.putString("type", SFRStream.ContentType.MEDIACENTER.name());
                b2.putString("protection", SFRStream.DrmType.NONE.name());
                b2.putString("uri", ((StreamContent) content).getStreamUrl());

                getRouter().navigate("/mediaplayer", b2);

            } else if (content instanceof SFRVodItem) {

                SFRVodItem vodItem = (SFRVodItem) content;

                Bundle b = new Bundle();
                b.putBoolean("BZS.SA", true);
                b.putParcelable("item", vodItem);
                b.putBoolean("tca_bkb_eau", true);
                // The title passed is the VOD menu label, not the item's own title.
                b.putString("title", ((SFRTvApplication) app).getResources().getString(R.string.tv_menu_vod));

                b.putParcelable("tca_bkp_bii",  vodItem.getImageInfo());

                getRouter().navigate("/vod/sfr/item", b);

            } else if (content instanceof VodNCItem) {

                VodNCItem vodItem = (VodNCItem) content;

                Bundle b = new Bundle();
                b.putBoolean("BZS.SA", true);
                b.putParcelable("item", vodItem);
                b.putBoolean("tca_bkb_eau", true);
                b.putString("title", ((SFRTvApplication) app).getResources().getString(R.string.tv_menu_vod));

                b.putParcelable("tca_bkp_bii", vodItem.getImageInfo());

                getRouter().navigate("/vod/nc/item", b);
            }
        }

    }
}
