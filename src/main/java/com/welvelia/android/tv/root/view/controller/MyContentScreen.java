/*
 * Shows the "my videos" tab pager and records a VIEW report each time its tab screen is created.
 * The DEFAULT and DEFAULT_MB offers get no tabs. They open the account screen instead, or show a
 * status message when the params say the user came back from the account error. Other offers get
 * their tab list from the feature config, and updateTabs first switches the adapter to box mode
 * for the FTTB box offers. The nested adapter then builds, for each product type, a page screen,
 * route and display params, each page with a new id.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.ChannelService.ProductType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View Pager with tabs displaying My Videos.
 */
public class MyContentScreen extends BaseContentView {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(MyContentScreen.class);

    /**
     * Created together with the first ViewPagerTabScreen and reused afterwards.
     */
    private MyContentAdapter contentAdapter;

    public MyContentScreen(final ActivityHost host, final Bundle savedState) {
        super(host, savedState);
    }


    @Override
    @SuppressWarnings("unchecked")
    public ViewPagerTabScreen createTabScreen(final LayoutInflater layoutInflater, final ViewGroup container, final String currentTag, final Bundle displayParams) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_VOD_MY_CONTENTS).build());
        // Create and set content
        super.createTabScreen(layoutInflater, container, currentTag, displayParams);

        // The screen and adapter are created only once. Later calls reuse them and only refresh
        // the tabs.
        if (screen == null) {
            screen = new ViewPagerTabScreen(layoutInflater, container, activity, false);
            if (contentAdapter == null) {
                contentAdapter = new MyContentAdapter();
            }
        }

        // Update tabs
        final ServiceProvider.OfferType offer = ((SFRTvApplication) app).getServiceProvider().getOfferType();
        // With no tabs for these offers, a bundle holding "back_from_error_account" shows the
        // message in place of opening the account screen again.
        if(offer.equals(ServiceProvider.OfferType.DEFAULT) || offer.equals(ServiceProvider.OfferType.DEFAULT_MB)) {
            if(displayParams != null && displayParams.containsKey("back_from_error_account")) {
                ((ViewPagerTabScreen)screen).showStatusMessage(activity.getString(R.string.account_header_description_my_content));
            } else {
                // Display account screen
                final Bundle accountBundle = new Bundle();
                accountBundle.putBoolean("BZS.SA", true);
                accountBundle.putBoolean("in_overlay", true);
                // "tca_bkb_dtu" true makes BaseTvScreen hide the toolbar on the account screen.
                accountBundle.putBoolean("tca_bkb_dtu", true);
                accountBundle.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                accountBundle.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_my_content));
                accountBundle.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_my_content));
                // The account screen is opened through the router with the bundle built above.
                getRouter().navigate("/account", accountBundle);
            }
        } else {
            // Only offers other than DEFAULT and DEFAULT_MB reach updateTabs.
            updateTabs(offer);
        }
        // The adapter is set in every branch, including the ones that leave its tabs empty.
        setAdapter(contentAdapter);
        return (ViewPagerTabScreen) screen;
    }


    @Override
    public String[] requiredPermissions() {
        // A single fixed key is the permission this screen declares.
        return new String[] {"/content/tab"};
    }


    /**
     * Box mode must be set before setItems, because createItem reads it when building pages. Only
     * the three BOX_FTTB_SFR, BOX_FTTB_NUMERICABLE and BOX_FTTB_MB offers enable it. Other listed
     * offers disable it, and unlisted offers keep the previous value, which starts as false.
     */
    private void updateTabs(final ServiceProvider.OfferType offer) {
        // Build item list
        final List<ProductType> tabItems = ((SFRTvApplication) app).getServiceProvider().getFeatureConfig().getActions(offer);

        // Compute box mode value from current offer
        switch (offer) {
            case BOX_FTTB_SFR:
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_MB:
                contentAdapter.setBoxMode(true);
                break;
            case MOBILE_SRR:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
                contentAdapter.setBoxMode(false);
                break;
            case MOBILE_SFR:
                contentAdapter.setBoxMode(false);
                break;
            case BOX_ADSL:
                contentAdapter.setBoxMode(false);
                break;
            case BOX_FTTB_RED_FIBRE_SFR:
                contentAdapter.setBoxMode(false);
                break;
            case BOX_ADSL_MB:
                contentAdapter.setBoxMode(false);
                break;
            default:
                // DEFAULT and DEFAULT_MB offers are handled by the caller
                break;
        }

        contentAdapter.setItems(tabItems);
        // The notification makes the pager rebuild its pages from the new list.
        contentAdapter.notifyDataSetChanged();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Internal types
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Content adapter.
     */
    public class MyContentAdapter extends ContentPagerAdapter<ProductType> {
        /**
         * Never reset, so page ids start at 1 and stay unique across every page this adapter
         * creates.
         */
        private final AtomicInteger idCounter = new AtomicInteger(0);

        /**
         * false until updateTabs sets it.
         */
        private boolean boxMode;

        public void setBoxMode(boolean boxMode) {
            this.boxMode = boxMode;
        }

        @Override
        public String getItemTitle(final ProductType item) {
            // The titles cover CART, RENT, PASS, DOWNLOADS and BOOKMARK. Any other value leaves id
            // at 0.
            int id = 0;
            switch (item) {
                case CART:
                    id = R.string.my_videos_purchase;
                    break;
                case RENT:
                    id = R.string.my_videos_rent;
                    break;
                case PASS:
                    id = R.string.my_videos_pass;
                    break;
                case DOWNLOADS:
                    id = R.string.my_videos_download;
                    break;
                case BOOKMARK:
                    id = R.string.my_videos_bookmarks;
                    break;
                default:
            }
            return activity.getString(id);

        }

        /**
         * The default screen and route depend on boxMode, and some items override them. For
         * example, RENT in box mode gives VodNcPagerScreen at "/vodncviewpager", with "tc_td" set
         * and the recent category under "pid". Without box mode it gives VodGenericItemsController
         * at "/vod/generic/items" with "rentals" set. PASS and BOOKMARK go to "/vod/jackets", and
         * DOWNLOADS to "/vod/download/items", in both modes. In box mode those pages still carry
         * "tc_td", because it is put before the switch.
         */
        @Override
        public ContentPagerAdapter.PageItem createItem(final ProductType item, final int index) {
            BaseTvScreen screen;
            String route;

            // Generate new id
            final int id = idCounter.incrementAndGet();

            // Hide the toolbar of the page screen
            final Bundle displayParams = new Bundle();
            // The counter id goes both into the page's params as its "tca_bki_ti" source id and
            // into the PageItem.
            displayParams.putInt("tca_bki_ti", id);
            // Each page screen hides its own toolbar.
            displayParams.putBoolean("tca_bkb_dtu", true);

            // Extras depend on ProductType
            if (boxMode) {
                screen = new VodNcPagerScreen(host, null);
                route = "/vodncviewpager";
                displayParams.putBoolean("tc_td", true);
                switch (item) {
                    case CART:
                        displayParams.putParcelable("pid", ((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService().getPopularCategory());
                        break;
                    case RENT:
                        displayParams.putParcelable("pid", ((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService().getRecentCategory());
                        break;
                    case PASS:
                        displayParams.putBoolean("pass", true);
                        screen = new VodJacketsController(host, null);
                        route = "/vod/jackets";
                        break;
                    case BOOKMARK:
                        displayParams.putBoolean("bookmarks", true);
                        screen = new VodJacketsController(host, null);
                        route = "/vod/jackets";
                        break;
                    case DOWNLOADS:
                        screen = new VodDownloadController(host, null);
                        route = "/vod/download/items";
                        break;
                    default:
                }
            } else {
                screen = new VodGenericItemsController(host, null);
                route = "/vod/generic/items";
                switch (item) {
                    case RENT:
                        displayParams.putBoolean("rentals", true);
                        break;
                    case PASS:
                        displayParams.putBoolean("pass", true);
                        screen = new VodJacketsController(host, null);
                        route = "/vod/jackets";
                        break;
                    case BOOKMARK:
                        displayParams.putBoolean("bookmarks", true);
                        screen = new VodJacketsController(host, null);
                        route = "/vod/jackets";
                        break;
                    case DOWNLOADS:
                        screen = new VodDownloadController(host, null);
                        route = "/vod/download/items";
                        break;
                    default:
                }
            }

            // Update the router
            screen.setRouter(getRouter());

            // Create item
            return new ContentPagerAdapter.PageItem<ProductType>(screen,  route, displayParams, id, false);
        }
    }
}
