/*
 * Drives the detail screen of one video-on-demand item. It builds a GenericScreen backed by a
 * VodItemPresenter adapter, binds the item passed in the arguments, loads its full version, and
 * turns each click from the adapter's panels into ordering, playback, download, favourite, sharing
 * or navigation. The item field is the shared state: load, order and favourite results replace it
 * and rebind it into the adapter, while pendingItem marks a season reload that must not replace
 * it. Orders go through vodItemLoader with this presenter as callback, downloads through
 * downloadManager and the callback fields, and favourites through favoriteRepository. createScreen
 * must run before any action, and onTitleChanged undoes its listener registration and drops the
 * screen.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodBonus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodAsset;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodDetails;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.rc.RCService;
import com.welvelia.android.tv.root.data.source.ContentTaskSource;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.account.FavoriteRepositoryImpl;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.helpers.CastRoleFilter;
import com.welvelia.android.tv.root.helpers.Formatter2;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.content.adapter.VodItemPresenter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.root.view.widget.detail.BonusPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.CastingPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.SeasonPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.EpisodeViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.PackPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.SuggestionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.TagsViewHolder;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for every panel of the detail adapter and as the callback for the order
 * and favourite requests it starts. One instance therefore receives all clicks from the list and
 * all results for the item it shows.
 */
public class VodDetailPresenter extends BaseTvScreen implements
        ContentTaskSource.ContentTaskCallback, VodSource.VodOrderCallback, BonusPanelViewHolder.BonusClickListener,
        CastingPanelViewHolder.CastingClickListener, EpisodeViewHolder.EpisodeListener, SeasonPanelViewHolder.ContentSelectionListener<SFRVodItem>,
        ContentActionListener<SFRVodItem>, PackPanelViewHolder.PackItemListener<SFRVodItem>, SuggestionsViewHolder.SuggestionListener<SFRVodItem>, TagsViewHolder.TagListener {

    /**
     * Item currently shown and acted on. Full loads, order results, favourite results and episode
     * watch clicks replace it. The download and order callbacks read this field when they fire, so
     * they act on whatever item is current at that moment, not necessarily the one the request
     * started with.
     */
    private SFRVodItem item = null;
    /**
     * False while only the item taken from the arguments is bound, true once a loaded or returned
     * item has replaced it; passed to bindItem on every rebind.
     */
    private boolean itemLoaded = false;
    /**
     * Season entry picked in the episodes header whose reload is still running. While it is set
     * and its id matches the loaded result, itemCallback treats that result as a refresh only and
     * leaves item untouched.
     */
    private SFRContent pendingItem = null;

    /**
     * Read from the arguments and null when absent. Its emptiness is the third argument of every
     * bindItem call, and it is the key used to look up the pass category when an order yields no
     * receipt or the pass is opened.
     */
    private String passCategoryId;
    /**
     * Label set on the adapter before each bind, and forwarded to episode and pack screens only
     * when non-empty.
     */
    private String passCategoryTitle;

    /**
     * Adapter of the detail list. It is created together with the screen in createScreen and has
     * its listeners cleared in onTitleChanged. It is null before the first createScreen.
     */
    protected VodItemPresenter view;

    /**
     * Listener for Content load event.
     */
    private final OtgService.OtgCallback<OTGContent> otgContentListener = new OtgService.OtgCallback<OTGContent>(true) {

        // Receives download updates for as long as this listener is registered, which is from
        // createScreen until onTitleChanged. The null checks drop events that arrive once the
        // screen has been released.
        @Override
        public void onResult(OTGContent otgContent) {
            // ------------------------
            // Update item in the view
            // ------------------------
            if(screen != null && otgContent != null && view != null) {
                // Updates are matched by item id (the adapter's key), so events for other downloads
                // on the same list reach their own rows.
                view.updateOtgContentFor(otgContent.getId(), otgContent);
            }
        }
    };

    /**
     * Callback when download content has been added
     */
    private final OtgContentSource.OtgContentLoadCallback addDownloadCallback = new OtgContentSource.OtgContentLoadCallback() {
        /**
         * On operation success
         *
         * @param otgContent      Affected content
         */
        @Override
        public void onContent(final OTGContent otgContent) {
            // Puts the new download record on the current item's row, ends the in-progress marker
            // set by downloadItem and redraws adapter position 2. The UI step is skipped after the
            // screen is released.
            if (screen != null && view != null) {
                // ------------------------
                // Update otg item in screen
                // ------------------------
                view.updateOtgContent(item, otgContent);
                view.clearDlInProgress(item);
                view.refreshPosition(2);
            }
            onOtgContentReady(otgContent);
        }

        /**
         * On operation failure
         */
        @Override
        public void onError(final Exception e) {
            // A failed start drops the row's download record and the in-progress marker before the
            // error is reported.
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
            // Runs whether or not the screen still exists and reads the title of the item that is
            // current at this moment, so item must be set when the callback fires.
            getMenuHelper().handleErrorWithTitle("/vod/sfr/item", item.getTitle(), e);
        }
    };

    /**
     * Result of the pause action, which onAction routes through loadOtgContent. On success the
     * returned record is stored on the row; on failure it is cleared. Both paths redraw position 2
     * and end the in-progress marker, but only while both screen and view exist.
     */
    private final OtgContentSource.OtgContentCallback pauseDownloadCallback = new OtgContentSource.OtgContentCallback() {
        /**
         * On operation success
         *
         * @param otgContent      Affected content
         */
        @Override
        public void onContent(final OTGContent otgContent) {
            if (screen != null && view != null) {
                // ------------------------
                // Update otg item in screen
                // ------------------------
                view.updateOtgContent(item, otgContent);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }

        /**
         * On operation failure
         */
        @Override
        public void onError(final Exception e) {
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }
    };

    /**
     * Result of the resume action, which onAction routes through getOtgContentError. It follows
     * the same success and failure handling as the pause callback.
     */
    private final OtgContentSource.OtgContentErrorCallback resumeDownloadCallback = new OtgContentSource.OtgContentErrorCallback() {
        /**
         * On operation success
         *
         * @param otgContent      Affected content
         */
        @Override
        public void onContent(final OTGContent otgContent) {
            if (screen != null && view != null) {
                // ------------------------
                // Update otg item in screen
                // ------------------------
                view.updateOtgContent(item, otgContent);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }

        /**
         * On operation failure
         */
        @Override
        public void onError(final Exception e) {
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }
    };

    /**
     * Result of the delete action, which onAction routes through createContent. Both outcomes
     * clear the row's download record, redraw position 2 and end the in-progress marker.
     */
    private final OtgContentSource.OtgSfrContentCallback deleteDownloadCallback = new OtgContentSource.OtgSfrContentCallback() {
        /**
         * On operation success
         *
         * @param content Affected content
         */
        @Override
        public void onContent(final SFRContent content) {
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }

        /**
         * On operation failure
         */
        @Override
        public void onError(final Exception e) {
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }
    };

    /**
     * Receives the category items that onOrderResult loads when no receipt came back. The result
     * decides the next screen: an item with a non-empty getGenre2() value opens the subscription
     * route, with that value under the bkurl key. Any other item reopens the detail route with the
     * returned item as its argument.
     */
    private final VodSource.VodItemCallback itemLoadCallback = new VodSource.VodItemCallback() {
        @Override
        public void onItem(SFRVodItem sfrVodItem) {
            // Clears the loading state, the download action and the in-progress marker before
            // navigating away. This step is skipped once the screen is released, but navigation
            // still happens.
            if (screen != null && view != null) {
                view.hideDownloadAction();
                view.hideLoading();
                view.clearDlInProgress(item);
            }
            // A null or empty value selects the detail branch below.
            if(null != sfrVodItem.getGenre2() && !TextUtils.isEmpty(sfrVodItem.getGenre2())) {
                ((SFRTvApplication)app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);
                Bundle bundle = new Bundle();
                bundle.putString("bkurl",sfrVodItem.getGenre2());
                bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                getRouter().navigate("/vod/zive/subscription", bundle);
            }
            else {
                // These arguments are the ones the detail screen reads. Because the item is under
                // the item key, the new presenter's createScreen binds it at once and then loads
                // its full version.
                Bundle args = new Bundle();
                args.putString("title", activity.getString(R.string.tv_menu_vod));
                args.putBoolean("tca_bkb_eau",true);
                args.putParcelable("tca_bkp_bii", sfrVodItem.getImageInfo());
                args.putParcelable("item", sfrVodItem);
                args.putBoolean("tca_bkb_nf",useSfrBackground);

                getRouter().navigate("/vod/sfr/item", args);
            }
        }

        // Only the UI state is reset; the user sees no message and no navigation happens.
        @Override
        public void onError(ServiceException ex) {
            // hide progress
            if (screen != null && view != null) {
                view.hideDownloadAction();
                view.hideLoading();
                view.clearDlInProgress(item);
            }
        }
    };

    /**
     * Shared result handler for the full-item loads started here: those from createScreen's
     * arguments and the season reloads from onContentSelected. onItem either finishes a season
     * reload or installs the loaded item, and then, for adult items, fetches and shows the
     * matching download record.
     */
    VodSource.VodItemErrorCallback itemCallback = new VodSource.VodItemErrorCallback() {
        @Override
        public void onItem(SFRVodItem loadedItem) {
            // Hides the progress indicator that createScreen turns on before loading an item
            // supplied in the arguments.
            if (screen != null) {
                ((GenericScreen)screen).setProgressVisible(false);
            }
            // Example: the episodes header selects season S, so pendingItem is S. When S's load
            // returns with the same id, the marker is cleared and only position 2 is redrawn, and
            // item stays the series item. A result with any other id, or with no pending
            // selection, is installed as the main item.
            if (null != pendingItem && TextUtils.equals(pendingItem.getId(), loadedItem.getId())) {
                pendingItem = null;
                boolean groupedDisplay = true;
                if (screen != null) {
                    view.refreshPosition(2);
                }
            } else {
                // Replaces the item bound from the arguments with its full version and marks it as
                // loaded.
                item = loadedItem;
                itemLoaded = true;
                if (screen != null && view != null) {
                    // Position 6 is redrawn for every item whose type is not PACK, including one
                    // with a null type.
                    if(item == null || item.getType() == null || !item.getType().equals(VodTypes.OfferType.PACK)){
                        view.refreshPosition(6);
                    }
                    view.setLabel(passCategoryTitle);
                    // The third argument is true only when a pass category id came with the
                    // arguments.
                    view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
                    view.notifyDataSetChanged();
                }

            }
            // Checks the current item. After a season reload that is still the previous item,
            // because the pending branch does not replace it. Failures of the download lookup are
            // ignored.
            if(item.isAdult()){
                downloadManager.loadContentPair(item, new OtgContentSource.OtgContentPairCallback() {
                    @Override
                    public void onContentPair(final SFRContent sfrContent, final OTGContent otgContent) {
                        // ------------------------
                        // Update otg item in screen
                        // ------------------------
                        if (screen != null && view != null) {
                            view.updateOtgContent(item, otgContent);
                            view.refreshPosition(2);
                            view.clearDlInProgress(item);
                            view.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(final SFRContent sfrContent, final Exception e) {}
                });
            }
        }

        // When the full load fails, the item bound from the arguments stays on screen. For adult
        // items, and for items with a parent id, the download record is still fetched and shown,
        // and the single action is cleared.
        @Override
        public void onError(Exception e) {
            if (screen != null) {
                ((GenericScreen)screen).setProgressVisible(false);
            }
            // item stays null when the screen was opened by item_id, so that case skips the
            // lookup.
            if(item != null && (item.isAdult() || StringUtils.isNotEmpty(item.getParentId()))){
                downloadManager.loadContentPair(item, new OtgContentSource.OtgContentPairCallback() {
                    @Override
                    public void onContentPair(SFRContent sfrContent, OTGContent otgContent) {
                        if (screen != null && view != null) {
                            view.updateOtgContent(item, otgContent);
                            view.refreshPosition(2);
                            view.clearDlInProgress(item);
                            view.clearSingleAction();
                            view.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(SFRContent sfrContent, Exception ex) {

                    }
                });
            }
        }


    };

    /**
     * Result of openAvailableInPass, which loads the pass category found by passCategoryId. On
     * success it navigates in the same way as itemLoadCallback. On failure it falls back to
     * displayCatalog, which looks up the category by the item's own id instead.
     */
    private final VodSource.VodItemCallback catalogCallback = new VodSource.VodItemCallback() {
        @Override
        public void onItem(SFRVodItem sfrVodItem) {
            if (screen != null && view != null) {
                view.hideDownloadAction();
                view.hideLoading();
                view.clearDlInProgress(item);
            }
            if(null != sfrVodItem.getGenre2() && !TextUtils.isEmpty(sfrVodItem.getGenre2())) {
                Bundle bundle = new Bundle();
                bundle.putString("bkurl",sfrVodItem.getGenre2());
                bundle.putBoolean("tca_bkb_nf",useSfrBackground);
                // Here the refresh is marked after navigation is requested, which is the reverse
                // order of itemLoadCallback.
                getRouter().navigate("/vod/zive/subscription", bundle);

                ((SFRTvApplication)app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);
            }
            else {
                Bundle args = new Bundle();
                args.putString("title", activity.getString(R.string.tv_menu_vod));
                args.putBoolean("tca_bkb_eau",true);
                args.putParcelable("tca_bkp_bii", sfrVodItem.getImageInfo());
                args.putParcelable("item", sfrVodItem);
                args.putBoolean("tca_bkb_nf",useSfrBackground);

                getRouter().navigate("/vod/sfr/item", args);
            }
        }

        @Override
        public void onError(ServiceException ex) {
            // hide progress
            if (screen != null && view != null) {
                view.hideDownloadAction();
                view.hideLoading();
                view.clearDlInProgress(item);
            }
            // open the catalog of the item instead
            displayCatalog();

        }
    };

    /**
     * These data sources are built in field initializers. Java runs those after the superclass
     * constructor returns, so they receive the app value as it stands once the base class has been
     * constructed.
     */
    private final VodSource vodItemLoader = new VodRepository((SFRTvApplication) app);
    /**
     * Adds or removes favourites. The boolean passed to loadContentAsync is true for an add and
     * false for a remove, and this presenter is passed as the ContentTaskCallback.
     */
    private final ContentTaskSource favoriteRepository = new FavoriteRepositoryImpl((SFRTvApplication) app);
    /**
     * Download repository. Record lookups, stream starts, the pause, resume and delete actions,
     * and the progress listener registered in createScreen all go through it.
     */
    private final OtgContentSource downloadManager = new OtgRepositoryImpl((SFRTvApplication) app);
    /**
     * Kept so that startRemoteListener can remove an earlier listener before adding a new one, and
     * stopRemoteListener can remove the current one.
     */
    private RemoteListener remoteListener;
    /**
     * Set only when the screen is opened with item_id instead of a parcelled item.
     */
    private String itemId;

    /**
     * Only hands the activity and arguments to the base class; the arguments are read later, in
     * createScreen.
     */
    public VodDetailPresenter(ActivityHost activity, Bundle args) {
        super(activity,args);
    }

    /**
     * Inflate a screen for this presenter.
     *
     * @param inflater     The inflater to use for layout inflation.
     * @param container    The container to create the screen into.
     * @param presenterTag The presenter tag for this screen creation
     * @return The inflated screen.
     */

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String presenterTag, Bundle args) {
        // Delegates to createScreen and returns the screen field that it filled.
        createScreen(inflater, container, presenterTag, args);
        return screen;

    }

    /**
     * Create the screen for this view.
     *
     * @param inflater     The inflater to use for layout inflation.
     * @param container    The container to create the screen into.
     * @param presenterTag The presenter tag for this screen creation.
     * @param args         Arguments to descript the screen state.
     * @return The created screen for this detail.
     */

    public GenericScreen createScreen(final LayoutInflater inflater, final ViewGroup container, String presenterTag, Bundle args) {
        // The explicit super call reaches the base implementation rather than the override above,
        // so it does not recurse back into createScreen.
        super.inflateScreen(inflater, container, presenterTag, args);
        // Check if orientation is force to landscape display
        VodTypes.Orientation orientation = VodTypes.Orientation.PORTRAIT;
        // Example: a cio value naming LANDSCAPE makes the adapter's third constructor argument
        // false. A missing key, or any other orientation, keeps it true.
        if(args != null && args.containsKey("cio")) {
            orientation = VodTypes.Orientation.fromName(args.getString("cio"));
        }
        // The screen and adapter are built once. A second call on a live screen reuses them and
        // only rereads the arguments; after onTitleChanged has nulled screen, a new pair is built.
        if (screen == null) {
            screen = new GenericScreen(((MainView)activity).getThemeHelper(), inflater, container, activity, this.autoUpdateEnabled);
            view = new VodItemPresenter((SFRTvApplication)app, ((SFRTvApplication)app).getServiceProvider().getAppContext(),!orientation.equals(VodTypes.Orientation.LANDSCAPE), false );
            // Each cast selects the listener interface that the setter expects, so this one object
            // fills all eight listener roles of the adapter.
            view.setContentListener((ContentActionListener)this);
            view.setCastingListener((CastingPanelViewHolder.CastingClickListener)this);
            view.setTagsListener((TagsViewHolder.TagListener)this);
            view.setSuggestionsListener((SuggestionsViewHolder.SuggestionListener)this);
            view.setBonusListener((BonusPanelViewHolder.BonusClickListener)this);
            view.setPackListener((PackPanelViewHolder.PackItemListener)this);
            view.setEpisodesHeaderListener((SeasonPanelViewHolder.ContentSelectionListener)this);
            view.setEpisodeListener((EpisodeViewHolder.EpisodeListener)this);

            ((GenericScreen)screen).setAdapter(view);
        }
        // The toolbar, when the base class supplies one, is hidden on this screen.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if(args != null) {
            // Both default to null when absent, and the later isEmpty checks treat null as no pass
            // category.
            passCategoryId = args.getString("pass_category_id", null);
            passCategoryTitle = args.getString("pass_category_title", null);
            // With a parcelled item the screen shows it right away with itemLoaded false, and
            // itemCallback later installs the full version. The load is started before the first
            // bind, and its result is applied only through the callback.
            if(args.containsKey("item")) {
                item = args.getParcelable("item");
                itemLoaded = false;
                if (screen != null) {
                    ((GenericScreen)screen).setProgressVisible(true);
                }
                vodItemLoader.loadVodItem(item, itemCallback);
                view.setLabel(passCategoryTitle);
                view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
                view.notifyDataSetChanged();
            } else if(args.containsKey("otg_item")) {
                item = args.getParcelable("otg_item");
                itemLoaded = false;
                if (screen != null) {
                    ((GenericScreen)screen).setProgressVisible(true);
                }
                vodItemLoader.loadVodItem(item, itemCallback);
                view.setLabel(passCategoryTitle);
                view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
                view.notifyDataSetChanged();
            } else {
            // Without a parcelled item only the id is known, so item is left as it was and the
            // details are fetched by id and catalog. item_catalog must be the exact name of a
            // Provider constant, because Enum.valueOf throws on an unknown name and on null.
            itemId = args.getString("item_id");
            vodItemLoader.loadItemDetails(itemId, VodTypes.Provider.valueOf(args.getString("item_catalog")), itemCallback);
            }
            // A title argument sets the screen's title text.
            if (args.containsKey("title")) {
                ((GenericScreen)screen).setTitleText(args.getString("title"));
            }
        }
        // The remote listener is replaced on each call, since startRemoteListener first removes
        // the previous one.
        startRemoteListener();
        // Paired with the unregister in onTitleChanged.
        downloadManager.registerCallback(otgContentListener);
        return (GenericScreen) screen;
    }

    private void onOtgContentReady(OTGContent otgContent) {
    }

    /**
     * Keeps the current background on this screen.
     */
    @Override
    protected void applyDefaultBackground() {
    }

    /**
     * Return the required application permissions array before the screen can be properly navigated to and
     * loaded.
     *
     * @return An array of BZS application permission to grant.
     */

    @Override
    public String[] requiredPermissions() {
        // The same path string is used as this screen's tracking and error tag throughout the
        // class.
        return new String[]{"/vod/sfr/item"};
    }

    /**
     * Stops the remote and download listeners and releases the screen.
     *
     * @param title The tag passed on to the parent screen.
     */

    @Override
    public void onTitleChanged(String title) {
        // After the base handling, this tears down what createScreen set up, in reverse order: the
        // remote listener, the download listener, and then the screen and the adapter's listeners.
        super.onTitleChanged(title);
        stopRemoteListener();
        downloadManager.unregisterCallback(otgContentListener);
        if (screen != null) {
            ((GenericScreen)screen).release();
            view.clearListeners();
            // Nulling screen makes the screen checks in the callbacks fail from now on, and lets a
            // later createScreen build a fresh screen and adapter.
            screen = null;
        }
    }

    private void handleDownloadError(DownloadError error) {
    }

    /**
     * Removes any listener left from an earlier call before adding a new one, so repeated calls do
     * not stack listeners. Exceptions thrown by RCService are caught and ignored.
     */
    private void startRemoteListener() {
        try {
            if(remoteListener != null){
                RCService.removeListeners(remoteListener,null);
                remoteListener = null;
            }
            remoteListener = new RemoteListener() {
                @Override
                public void onStateChanged(ConnectionManager.ConnectionState connectionState) {
                    if (connectionState == ConnectionManager.ConnectionState.CONNECTED) {

                    } else if (connectionState == ConnectionManager.ConnectionState.DISCONNECTED) {
                    } else if (connectionState == ConnectionManager.ConnectionState.CONNECTION_ERROR_STB) {
                    }
                }

                @Override
                public void onDeviceFound(String s, DecoderType decoderType) {

                }

                @Override
                public void onDeviceLost(String s, DecoderType decoderType) {

                }

                @Override
                public void onDeviceError(String s, DecoderType decoderType) {

                }

            };
            RCService.addListeners(remoteListener, null);
        }catch(Exception e){
        }
    }

    /**
     * Removes the listener but keeps the reference, which startRemoteListener removes again before
     * replacing it.
     */
    private void stopRemoteListener() {
        try {
            if(remoteListener != null){
                RCService.removeListeners(remoteListener,null);
            }
        }catch(Exception e){
        }
    }

    /**
     * Outcome of an order step, ignored once the screen is released. With no receipt, the pass
     * category (found by the item's catalog and passCategoryId) is loaded into itemLoadCallback.
     * An SVOD item gets a confirm and cancel pair priced per month. A partial result gets rent
     * information with price and duration. Any other receipt is ordered at once, without asking.
     */
    @Override
    public void onOrderResult(final PurchaseReceipt purchaseReceipt, final boolean partial, final String orderID, final String contentUrl, final String bkgUrl) {

        if(screen != null){
            if (purchaseReceipt == null) {
                vodItemLoader.loadCategoryItems(((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getCategoryByKey(this.item.getCatalog(), this.passCategoryId), itemLoadCallback);
            } else if (this.item.getType() == VodTypes.OfferType.SVOD) {
                // Example: for a receipt price whose toString is 9.99, that text is placed into
                // the per-month price string. Confirm orders the item with this receipt and cancel
                // calls cancelOrder; both first remove the pair and restore the right panel.
                view.hideRightPanel();
                // Set dual action
                view.setSingleAction(
                        ((SFRTvApplication) app).getString(R.string.euro_price_by_month, purchaseReceipt.getPrice().toString()),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Inside the click listener, view names the clicked View, so the
                                // adapter field has to be reached through VodDetailPresenter.this.
                                if(VodDetailPresenter.this.view != null) {
                                    VodDetailPresenter.this.view.clearSingleAction();
                                    VodDetailPresenter.this.view.showRightPanel();
                                    VodDetailPresenter.this.view.notifyDataSetChanged();
                                }
                                // The order is sent even if the adapter is gone, and its results
                                // come back to this presenter's order callbacks.
                                vodItemLoader.orderItem(item, purchaseReceipt, VodDetailPresenter.this);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(VodDetailPresenter.this.view != null) {
                                    VodDetailPresenter.this.view.clearSingleAction();
                                    VodDetailPresenter.this.view.showRightPanel();
                                    VodDetailPresenter.this.view.notifyDataSetChanged();
                                }
                                vodItemLoader.cancelOrder(item, purchaseReceipt, VodDetailPresenter.this);
                            }
                        }
                );
                view.notifyDataSetChanged();

            } else if (partial) {
                // The price goes through Formatter2.formatPrice, and the duration in minutes
                // through Integer.valueOf and Formatter2.formatDuration. Of the three listeners,
                // the first confirms the order and the last cancels it.
                view.hideDownloadAction();
                // Set rent action
                view.setActionsInfo(
                        Formatter2.formatPrice(this.activity, purchaseReceipt.getPrice().toString()),
                        Formatter2.formatDuration(this.activity, Integer.valueOf(purchaseReceipt.getDurationInMn())),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(VodDetailPresenter.this.view != null) {
                                    VodDetailPresenter.this.view.clearActionsInfo();
                                    VodDetailPresenter.this.view.showDownloadAction();
                                    VodDetailPresenter.this.view.notifyDataSetChanged();
                                }
                                vodItemLoader.orderItem(item, purchaseReceipt, VodDetailPresenter.this);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(VodDetailPresenter.this.view != null) {
                                    VodDetailPresenter.this.view.clearActionsInfo();
                                    VodDetailPresenter.this.view.notifyDataSetChanged();
                                    VodDetailPresenter.this.view.showDownloadAction();
                                    VodDetailPresenter.this.view.notifyDataSetChanged();
                                }
                                vodItemLoader.cancelOrder(item, purchaseReceipt, VodDetailPresenter.this);
                            }
                        }
                );
                view.notifyDataSetChanged();

            } else {
                // Neither SVOD nor partial, so the receipt is ordered without a confirmation step.
                vodItemLoader.orderItem(item, purchaseReceipt, VodDetailPresenter.this);
            }
        }
    }


    /**
     * Receives the item together with its playable streams. SVOD and pack results only rebind the
     * detail view with the returned item; any other item launches the media player with those
     * streams.
     */
    @Override
    public void onStreams(final SFRVodItem loadedItem, final List<SFRStream> availableStreams) {
        if(loadedItem.getType() == VodTypes.OfferType.SVOD){
            item = loadedItem;
            itemLoaded = true;
            // For SVOD, the right panel and the confirm and cancel pair set up in onOrderResult
            // are removed.
            if (screen != null && view != null) {
                view.hideRightPanel();
                view.clearSingleAction();
                view.setLabel(passCategoryTitle);
                view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
                view.notifyDataSetChanged();
            }
        } else if(loadedItem.getType() == VodTypes.OfferType.PACK){
            item = loadedItem;
            itemLoaded = true;
            if (screen != null && view != null) {
                // For a pack, the download action and the rent information row are removed
                // instead.
                view.hideDownloadAction();
                view.clearActionsInfo();
                view.setLabel(passCategoryTitle);
                view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
                view.notifyDataSetChanged();
            }
        }
        else{
            // Player arguments: the title, the duration in whole seconds when known, the image URI
            // or null, the streams, director and actor names when the item has people, the
            // description, and a cast target when a cast session is connected.
            Bundle bundle = new Bundle();
            bundle.putBoolean("BZS.SA",true);
            bundle.putString("title", loadedItem.getTitle());
            if (loadedItem.getDurationInSeconds() != null) {
                bundle.putInt("duration", loadedItem.getDurationInSeconds().intValue());
            }
            bundle.putString("image", loadedItem.getImageInfo() != null ? loadedItem.getImageInfo().getUri() : null);
            // putParcelableArrayList needs an ArrayList, so the streams are copied into a new one.
            bundle.putParcelableArrayList("sfr-streams", new ArrayList<>(availableStreams));
            if (loadedItem.hasPeople()) {
                bundle.putString("DIRECTORS", CastRoleFilter.joinNames(CastRoleFilter.filterDirectors(loadedItem.getPeople())));
                bundle.putString("ACTORS", CastRoleFilter.joinNames(CastRoleFilter.filterActors(loadedItem.getPeople())));
            }
            bundle.putString("DESCRIPTION", loadedItem.getDescription());
            // The cast target is decided at launch time from the cast service's connection state.
            if(((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()){
                bundle.putString("target", SFRStream.SourceType.GOOGLECAST.name());
            }
            // Launch media player
            getRouter().navigate("/mediaplayer", bundle);

        }


    }

    /**
     * Stores the item returned with the receipt and rebinds it. SVOD hides the right panel and
     * other offers hide the download action, matching the panels that subscribeOption and rentItem
     * opened.
     */
    @Override
    public void onReceipt(SFRVodItem loadedItem, PurchaseReceipt receipt) {
        item = loadedItem;
        itemLoaded = true;
        if (screen != null && view != null) {
            if(loadedItem.getType() == VodTypes.OfferType.SVOD){
                view.hideRightPanel();
            }
            else {
                view.hideDownloadAction();
            }
            view.setLabel(passCategoryTitle);
            view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
            view.notifyDataSetChanged();
        }
    }

    /**
     * Three VoD error types (no content, no offer and no pass offer) send the user to the pass
     * instead of showing an error. Any other failure, whether a VoD exception or not, resets the
     * loading state and is reported through the menu helper.
     */
    @Override
    public void onError(VodOrderAction action, Exception e) {
        if(e instanceof VodService.VodException) {
            VodService.VodException vodException = (VodService.VodException) e;
            if (vodException.getErrorType().equals(VodService.VodException.VodErrorType.noVodContent) || vodException.getErrorType().equals(VodService.VodException.VodErrorType.noOffer) || vodException.getErrorType().equals(VodService.VodException.VodErrorType.noPassOffer)){
                // openAvailableInPass looks up the category by passCategoryId, and its failure
                // path falls back to displayCatalog.
                openAvailableInPass();
            }
            else{
                if (screen != null && view != null) {
                    view.hideDownloadAction();
                    view.hideLoading();
                    view.clearDlInProgress(item);
                }
                getMenuHelper().handleError("/vod/sfr/item",e);
            }
        }
        else {
            if (screen != null && view != null) {
                view.hideDownloadAction();
                view.hideLoading();
                view.clearDlInProgress(item);
            }
            getMenuHelper().handleError("/vod/sfr/item",e);
        }
    }

    /**
     * Result of a favourite request: the content becomes the current item through a cast to the
     * VoD item type, is rebound, and is named in a snackbar. isFavorite true selects the add
     * message and false the remove message.
     */
    @Override
    public void onContent(SFRContent content, boolean isFavorite) {
        item = (SFRVodItem) content;
        itemLoaded = true;
        if (screen != null && item != null) {
            // refresh UI
            view.setLabel(passCategoryTitle);
            view.bindItem(item, itemLoaded, !TextUtils.isEmpty(passCategoryId));
            view.notifyDataSetChanged();
        }
        Snackbar snackbar = null;
        if(isFavorite){
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_add_favorite_succeed,item.getTitle()), Snackbar.LENGTH_SHORT);
        }
        else {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_remove_favorite_succeed,item.getTitle()), Snackbar.LENGTH_SHORT);
        }
        SystemBarPadding.applySnackbarInset(snackbar);

        snackbar.show();
    }

    /**
     * Shows a short snackbar naming the current item's title when a favourite request did not
     * succeed.
     */
    @Override
    public void onComplete(boolean addFavorite) {
        Snackbar snackbar = null;
        if(addFavorite){
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_add_favorite_failed,item.getTitle()), Snackbar.LENGTH_SHORT);
        }
        else {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_add_favorite_failed,item.getTitle()), Snackbar.LENGTH_SHORT);
        }
        SystemBarPadding.applySnackbarInset(snackbar);

        snackbar.show();
    }

    /**
     * Dispatches a detail-view action. Events whose source is not equal to the current item are
     * dropped, so a row for another item cannot act on this one. Actions without a case in the
     * switch do nothing.
     */
    @Override
    public void onAction(ContentAction action, SFRVodItem source, Object... params) {
        if(source.equals(item)) {
            switch (action) {
                case WATCH:
                    watchItem(source);
                    break;
                case RENT: {
                    rentItem(source);
                }
                break;
                case SUBSCRIBE_OPTION: {
                    subscribeOption(source);
                }
                break;
                case DOWNLOAD_ON_DEVICE:
                    downloadOnDevice();
                    break;
                case PAUSE_DOWNLOAD:
                    // Pause, resume and delete each call a different repository method with its
                    // own callback field, and that callback updates the row when the result
                    // arrives.
                    downloadManager.loadOtgContent(item, pauseDownloadCallback);
                    break;
                case SETTINGS_DOWNLOAD:
                    openDownloadSettings();
                    break;
                case RESUME_DOWNLOAD:
                    downloadManager.getOtgContentError(item, resumeDownloadCallback);
                    break;
                case DELETE_DOWNLOAD:
                    downloadManager.createContent(item, deleteDownloadCallback);
                    break;
                case ADD_DOWNLOAD:
                    // Example: onAction(ADD_DOWNLOAD, item, q), where q is an OTGQuality, passes q
                    // to loadStream. No extra parameter, or a first parameter of another type,
                    // passes null instead.
                    OTGQuality otgQuality = (params != null && params.length > 0 && params[0] instanceof OTGQuality ? (OTGQuality) params[0] : null);
                    downloadManager.loadStream(item, otgQuality, SFRStream.Protocol.SS, addDownloadCallback);
                    break;
                // The three TV actions share one remote-play path; playOnTv uses the action only
                // in its fibre-box toast.
                case RENT_ON_TV:
                case WATCH_ON_TV:
                case WATCH_TRAILER_ON_TV:
                    playOnTv(action);
                    break;

                case WATCH_TRAILER:
                    watchTrailer(source);
                    break;
                case ADD_FAVORITE:
                    // Adding may redirect to the account screen, depending on the offer type,
                    // while removing goes straight to the repository.
                    addFavorite(source);
                    break;
                case REMOVE_FAVORITE:
                    favoriteRepository.loadContentAsync(item, false, this);
                    break;
                case AVAILABLE_IN_PACK:
                    openAvailableInPack();
                    break;
                case AVAILABLE_IN_PASS:
                    openAvailableInPass();
                    break;
                case DISPLAY_CATALOG:
                    displayCatalog();
                    break;
                case DISPLAY_PACK:
                    displayPack();
                    break;
                case ALREADY_SUBSCRIBED:
                    showAlreadySubscribed();
                    break;
                case SHARE:
                    // Subject and body come from string resources formatted with the title, and
                    // the body also with the description. One catalog provider has its own pair of
                    // strings and every other catalog shares the default pair.
                    int moduleId;
                    Resources res = activity.getResources();
                    String subjectText = "";
                    String bodyText = "";
                    switch (item.getCatalog()) {
                        case ZIVE:
                            subjectText = String.format(res.getString(R.string.tv_social_sharing_subject_zive), item.getTitle());
                            bodyText = String.format(res.getString(R.string.tv_social_sharing_zive_text_zive), item.getTitle(), item.getDescription());
                            break;
                        default:
                            subjectText = String.format(res.getString(R.string.tv_social_sharing_subject_sfr), item.getTitle());
                            bodyText = String.format(res.getString(R.string.tv_social_sharing_text_sfr), item.getTitle(), item.getDescription());
                            break;
                    }
                    // toggleCastingDialog returns a module id, and the screen redraws the item at
                    // that id.
                    moduleId = view.toggleCastingDialog(activity, false, subjectText, bodyText);
                    ((GenericScreen)screen).refreshItemAt(moduleId);
                    break;
                case SHARE_DONE:
                    // Closes the dialog that the SHARE toggle opened.
                    view.dismissCastingDialog();
                    break;
            }
        }
    }

    private void playOnTv(ContentAction action) {
        // Only the two DSL decoders can start VoD remotely, by item id. Remote control errors are
        // reported through the menu helper.
        switch (((SFRTvApplication)app).getServiceProvider().getRemoteControl().getDecoderType()){
            case DECODEUR_DSL_NETGEM:
            case DECODEUR_DSL_EVOLUTION:
                try {
                    RemoteControl rc = ((SFRTvApplication)app).getServiceProvider().getRemoteControl();
                    Bundle args = new Bundle();
                    // The remote call carries only the current item's id.
                    args.putString("BUNDLE_KEY_DSL_REMOTE_UC_PARAM", item.getId());
                    rc.play(PlayTarget.PLAY_VOD, args);
                } catch (RemoteControl.RemoteControlException e) {
                    getMenuHelper().handleError("/vod/sfr/item", e);
                }

                break;
            // The fibre box only gets a short toast naming the action and the catalog; nothing is
            // sent to the decoder.
            case DECODEUR_FIBRE_ONE_BOX:
                Toast.makeText(activity, action + " " + item.getCatalog() + " VOD on FTTB ?" , Toast.LENGTH_SHORT).show();
                break;
            // Any other decoder type is passed to handleDownloadError with NO_STB_DETECTED.
            default:
                handleDownloadError(DownloadError.NO_STB_DETECTED);
                break;
        }

    }

    /**
     * Opens a pack entry in a new detail screen whose route ends with the entry's id; the
     * parcelled item lets that screen bind it at once. The instanceof test only filters out null.
     */
    @Override
    public void onPackItemSelected(SFRVodItem item) {
        if(item instanceof SFRVodItem){
            Bundle bundle = new Bundle();
            bundle.putParcelable("item",item);
            bundle.putParcelable("tca_bkp_bii",item.getImageInfo());
            bundle.putBoolean("tca_bkb_eau",true);
            bundle.putBoolean("tca_bkb_nf",useSfrBackground);
            getRouter().navigate("/vod/sfr/item/" + item.getId() ,bundle);
        }
    }

    /**
     * A bonus opens as a detail item of its own, titled with the parent item's title.
     */
    @Override
    public void onBonusClick(SFRVodBonus bonus) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", bonus);
        bundle.putBoolean("tca_bkb_eau", true);
        bundle.putParcelable("tca_bkp_bii", bonus.getImageInfo());
        bundle.putString("title", item.getTitle());
        bundle.putBoolean("tca_bkb_nf", useSfrBackground);
        getRouter().navigate("/vod/sfr/item/" + bonus.getId(), bundle);
    }

    /**
     * The parameter shadows the field, so the parcel and route use the suggestion while this.item
     * supplies the title.
     */
    @Override
    public void onSuggestionSelected(SFRVodItem item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("item",item);
        bundle.putBoolean("tca_bkb_eau",true);
        bundle.putParcelable("tca_bkp_bii",item.getImageInfo());
        bundle.putString("title", this.item.getTitle());
        bundle.putBoolean("tca_bkb_nf",useSfrBackground);
        getRouter().navigate("/vod/sfr/item/" + item.getId() ,bundle);

    }

    /**
     * Starts a search for the person's name. The set value, and whether the extra background flag
     * is added, depend on the inherited background flag.
     */
    @Override
    public void onCastingClick(String name) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("BZS.SA",true);
        bundle.putString("sit",name);

        if(useSfrBackground) {
            bundle.putString("set", "sfr play");
            bundle.putBoolean("tca_bkb_nf",true);
        }
        else
            bundle.putString("set", "/vod/sfr/item");
        getRouter().navigate("/search", bundle);
    }

    /**
     * Same search launch as onCastingClick, keyed by the tag's label and also carrying the tag's
     * id.
     */
    @Override
    public void onTagSelected(LabeledItem tag) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("BZS.SA",true);
        bundle.putString("sit",tag.getLabel());
        bundle.putString("sid",tag.getId());

        if(useSfrBackground) {
            bundle.putString("set", "sfr play");
            bundle.putBoolean("tca_bkb_nf",true);
        }
        else
            bundle.putString("set", "/vod/sfr/item");
        getRouter().navigate("/search", bundle);
    }

    /**
     * Only toggles the expanded description in the adapter; it neither loads nor navigates.
     */
    @Override
    public void onDetailsClick(SFRContent content) {
        if(screen != null && content instanceof SFRVodItem) {
            if(view != null) {
                view.toggleDescriptionView(content);
            }
        }
    }

    /**
     * Opens the episode in its own detail screen and passes the pass category on, so that screen
     * binds with the same label and the same third bindItem argument.
     */
    @Override
    public void onEpisodeClick(SFRContent content) {
        if(content instanceof SFRVodItem) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("item", content);
            bundle.putBoolean("tca_bkb_eau", true);
            bundle.putParcelable("tca_bkp_bii", content.getImageInfo());
            bundle.putString("title", item.getTitle());
            if (!TextUtils.isEmpty(passCategoryId)) {
                bundle.putString("pass_category_id", passCategoryId);
            }
            if (!TextUtils.isEmpty(passCategoryTitle)) {
                bundle.putString("pass_category_title", passCategoryTitle);
            }
            bundle.putBoolean("tca_bkb_nf", useSfrBackground);
            getRouter().navigate("/vod/sfr/item/" + content.getId(), bundle);
        }
    }

    /**
     * Makes the clicked content the current item before watching, so later order and download
     * callbacks act on it. The content must be a VoD item for the cast to succeed.
     */
    @Override
    public void onWatchClick(SFRContent content) {
        item = (SFRVodItem) content;
        if (view != null) view.collapseExpandState(item);
        watchItem(item);
    }

    /**
     * Applies the same offer gate as downloadOnDevice: for the profil_fusion_default offer id the
     * account overlay opens instead of a download, and any other id starts downloadItem.
     */
    @Override
    public void onDownloadClick(SFRContent content) {
        if(screen != null) {
            // A switch on a String calls equals on the value, so getOfferId() must not return null
            // here.
            switch (((SFRTvApplication)app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                case "profil_fusion_default": {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    bundle.putBoolean("in_overlay", true);
                    bundle.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                    bundle.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_download_vod));
                    bundle.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_download_vod));
                    bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                    // Launch account screen
                    getRouter().navigate("/account", bundle);
                }
                break;
                default: {
                    downloadItem();
                }
                break;
            }
        }
    }

    /**
     * Opens the download settings screen whichever content was toggled.
     */
    @Override
    public void onDownloadToggle(final SFRContent content) {
        openDownloadSettings();
    }

    @Override
    public void onCancelDownload(final SFRContent content) {
    }

    @Override
    public void onRemoveDownload(final SFRContent content) {
    }

    @Override
    public void onRetryDownload(final SFRContent content) {
    }

    @Override
    public void onQualitySelected(final SFRContent content, OTGQuality otgQuality) {
    }

    /**
     * Reloads the selected season entry as pendingItem. itemCallback sees the matching id and only
     * refreshes, so the detail keeps its current item. The tracked event records both the current
     * id and the selected id.
     */
    @Override
    public void onContentSelected(SFRVodItem item) {
        if(item instanceof SFRVodItem){
            app.getSessionManager().trackEvent("/vod/sfr/item", this.item.getId(), item.getId());
            pendingItem = item;
            vodItemLoader.loadVodItem((SFRVodItem) pendingItem, itemCallback);
        }

    }

    /**
     * Starts the download flow for the current item: marks its row in progress, then looks up its
     * download record. A record in any state other than NONE is either downloaded at once at best
     * quality or shown in the quality panel. A missing or NONE record is reset, and a new one is
     * requested through otgPlayCallback.
     */
    protected void downloadItem(){
        if (view != null) {
            view.markDlInProgress(item);
        }

        // -----------------------------------
        // Collect and prepare item to download
        // -----------------------------------
        downloadManager.loadContentPair(item, new OtgContentSource.OtgContentPairCallback() {
            /**
             * On operation success.
             *
             * @param content       Loaded content.
             */
            @Override
            public void onContentPair(final SFRContent content, final OTGContent otgContent) {
                if (screen != null) {
                    // Example: a record in STATE_PREPARED with the auto high-quality setting off,
                    // or a record in any later state, opens the selection panel. The setting only
                    // matters for STATE_PREPARED.
                    if (otgContent != null && otgContent.getDownloadState() != OTGContent.DOWNLOAD_STATE.NONE) {
                        // ------------------------
                        // Otg content is available
                        // ------------------------

                        if (view != null) {
                            switch (otgContent.getDownloadState()) {
                                case STATE_PREPARED:
                                    // ------------------------
                                    // Download directly only if bypass option selected
                                    // ------------------------
                                    boolean bypassSelection = SettingsStore.isAutoHighQualityDownloadEnabled(app);
                                    if (bypassSelection) {
                                        // OTGQuality.selectBest chooses among the record's
                                        // qualities, and the stream is requested with the SS
                                        // protocol. addDownloadCallback later clears the
                                        // in-progress marker.
                                        downloadManager.loadStream(item, OTGQuality.selectBest(otgContent.getQualities()), SFRStream.Protocol.SS, addDownloadCallback);

                                    } else {
                                        // ------------------------
                                        // Update otg item in screen
                                        // ------------------------
                                        view.updateOtgContent(item, otgContent);

                                        // ------------------------
                                        // Show selection panel
                                        // ------------------------
                                        view.toggleExpandState(item);
                                        view.refreshPosition(2);
                                    }
                                    break;
                                default:
                                    // ------------------------
                                    // Update otg item in screen
                                    // ------------------------
                                    view.updateOtgContent(item, otgContent);

                                    // ------------------------
                                    // Show selection panel
                                    // ------------------------
                                    view.toggleExpandState(item);
                                    view.refreshPosition(2);
                                    break;
                            }
                        }
                    } else {
                        // ------------------------
                        // Otg content is not available yet
                        // ------------------------
                        if (view != null) {
                            // ------------------------
                            // Reset otg item in screen
                            // ------------------------
                            view.updateOtgContent(item, null);
                        }

                        // ------------------------
                        // Create temporary otg item
                        // ------------------------
                        downloadManager.getOtgContent(item, otgPlayCallback);
                    }
                }
            }

            /**
             * On operation failure
             */
            @Override
            public void onError(final SFRContent content, final Exception e) {
                // A failed lookup clears the marker set at the start, so the row does not stay in
                // progress.
                if (screen != null && view != null) {
                    // ------------------------
                    // Reset otg item in screen
                    // ------------------------
                    view.updateOtgContent(item, null);
                    view.clearDlInProgress(item);
                }
            }
        });
    }

    /**
     * Default otg content callback when create otg content request return.
     */
    private final OtgContentSource.OtgContentResultCallback otgPlayCallback = new OtgContentSource.OtgContentResultCallback() {
        // Runs when the new download record comes back. The field is declared below downloadItem
        // but is read only when that lookup returns, after all initializers have run. With the
        // auto setting on, the best quality starts even if the screen has been released, because
        // only addDownloadCallback checks the screen; otherwise the record is shown and the
        // selection panel opens.
        @Override
        public void onContent(final OTGContent result) {
            // ------------------------
            // Download directly only if bypass option selected
            // ------------------------
            boolean bypassSelection = SettingsStore.isAutoHighQualityDownloadEnabled(app);
            if (bypassSelection) {
                downloadManager.loadStream(item, OTGQuality.selectBest(result.getQualities()), SFRStream.Protocol.SS, addDownloadCallback);
            } else if (screen != null && view != null) {
                // ------------------------
                // Update otg item in screen
                // ------------------------
                view.updateOtgContent(item, result);

                // ------------------------
                // Show selection panel
                // ------------------------
                view.toggleExpandState(item);
                view.refreshPosition(2);
            }
        }

        // A failed creation clears the record, redraws position 2 and ends the marker.
        @Override
        public void onError(final Exception e) {
            if (screen != null && view != null) {
                // ------------------------
                // Reset otg item in screen
                // ------------------------
                view.updateOtgContent(item, null);
                view.refreshPosition(2);
                view.clearDlInProgress(item);
            }
        }
    };

    /**
     * Play flow. The play event is tracked before anything else, even when the screen is gone. For
     * the profil_fusion_default offer id the account overlay opens. Otherwise a downloaded copy is
     * used when its record is past STATE_PREPARED and no cast session is connected, and the order
     * flow through updateOrder is used in the other cases.
     */
    protected void watchItem(SFRVodItem item){
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_VOD_PLAY).setMessage(VodTypes.VodCategory.fromContent(item).getLabel()).build());

        if (screen != null) {
            switch (((SFRTvApplication)app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                case "profil_fusion_default": {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    // UI
                    bundle.putBoolean("in_overlay", true);
                    bundle.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                    bundle.putString("account_screen_title", this.activity.getResources().getString(R.string.account_header_title_vod));
                    bundle.putString("account_screen_description", this.activity.getResources().getString(R.string.account_header_description_vod));
                    bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                    // Launch account screen
                    this.getRouter().navigate("/account", bundle);
                }
                break;
                default: {
                    //
                    // Watch
                    //
                    if (this.view != null) {
                        view.collapseExpandState(item);
                    }
                    this.downloadManager.loadContentPair(item, new OtgContentSource.OtgContentPairCallback() {
                        @Override
                        public void onContentPair(final SFRContent content, final OTGContent otgContent) {
                            // Example: a record in any state other than STATE_PREPARED or NONE
                            // plays offline while no cast session is active. A prepared record, an
                            // empty or missing record, or an active cast session goes to
                            // updateOrder instead.
                            if (otgContent != null &&
                                    otgContent.getDownloadState() != OTGContent.DOWNLOAD_STATE.STATE_PREPARED &&
                                    otgContent.getDownloadState() != OTGContent.DOWNLOAD_STATE.NONE &&
                                    !((SFRTvApplication)app).getServiceProvider().getCastService().isConnected()) {

                                // ------------------------
                                // Start content if otg item is available in database
                                // ------------------------
                                if (otgContent instanceof ExoPlayerOtgContent) {
                                    // The player arguments come from the VoD item stored with the
                                    // download, not from the item on screen.
                                    final SFRVodItem vodItem = ((ExoPlayerOtgContent) otgContent).getVodItem();

                                    // ------------------
                                    // Set playback options
                                    // ------------------
                                    final Bundle bundle = new Bundle();
                                    bundle.putBoolean("BZS.SA", true);

                                    // ------------------
                                    // Set graphical options only
                                    // ------------------
                                    bundle.putString("title", vodItem.getTitle());
                                    if (vodItem.getDurationInSeconds() != null) {
                                        bundle.putInt("duration", vodItem.getDurationInSeconds().intValue());
                                    }
                                    bundle.putString("image", vodItem.getImageInfo() != null ? vodItem.getImageInfo().getUri() : null);

                                    // ------------------------
                                    // Load playback stream
                                    // ------------------------
                                    downloadManager.getStream(otgContent, new ValueCallback<SFRStream, OtgService.OtgException>() {
                                        // A second play event is tracked here, labelled from the
                                        // stored item, before the player opens with the local
                                        // stream.
                                        @Override
                                        public void onValue(final SFRStream sfrStream) {
                                            // ------------------
                                            // Set stream
                                            // ------------------
                                            bundle.putParcelable("sfr-stream", sfrStream);
                                            ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_VOD_PLAY).setMessage(VodTypes.VodCategory.fromContent(vodItem).getLabel()).build());

                                            // ------------------
                                            // Launch player
                                            // ------------------
                                            getRouter().navigate("/mediaplayer", bundle);
                                        }

                                        // If the local stream cannot be obtained, playback falls
                                        // back to the order flow for the item passed to watchItem.
                                        @Override
                                        public void onError(final OtgService.OtgException e) {
                                            vodItemLoader.updateOrder(item, VodDetailPresenter.this);
                                        }
                                    });
                                }
                            } else {
                                // ------------------------
                                // Start content from normal VoD access
                                // ------------------------
                                vodItemLoader.updateOrder(item, VodDetailPresenter.this);
                            }
                        }

                        @Override
                        public void onError(final SFRContent content, final Exception e) {
                            // ------------------------
                            // Start content from normal VoD access
                            // ------------------------
                            vodItemLoader.updateOrder(item, VodDetailPresenter.this);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Shows the download action, then starts the order for this.item, the current item, rather
     * than for the parameter.
     */
    protected void rentItem(SFRVodItem item){
        if(screen != null) {
            if (view != null) {
                view.showDownloadAction();
            }
            vodItemLoader.updateOrder(this.item, VodDetailPresenter.this);
        }
    }

    /**
     * Two offer ids redirect to an account overlay restricted to FIX_ALL_ONLY. Any other id opens
     * the right panel and starts the order for the current item.
     */
    protected void subscribeOption(SFRVodItem item) {
        if(screen != null) {
            switch (((SFRTvApplication)app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                case "profil_fusion_default":
                case "profil_fusion_mobile": {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);

                    // UI
                    bundle.putBoolean("in_overlay", true);
                    bundle.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());
                    bundle.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_subscribe_svod));
                    bundle.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_subscribe_svod));
                    bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                    // Launch account screen
                    getRouter().navigate("/account", bundle);
                }
                break;
                default: {
                    if (view != null) {
                        view.showRightPanel();
                    }
                    vodItemLoader.updateOrder(this.item, VodDetailPresenter.this);
                }
                break;
            }
        }
    }

    /**
     * Gate for the DOWNLOAD_ON_DEVICE action, applying the same offer-id rule and account overlay
     * as onDownloadClick.
     */
    protected void downloadOnDevice() {
        if(screen != null) {
            switch (((SFRTvApplication)app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                case "profil_fusion_default": {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);

                    // UI
                    bundle.putBoolean("in_overlay", true);
                    bundle.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                    bundle.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_download_vod));
                    bundle.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_download_vod));
                    bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                    // Launch account screen
                    getRouter().navigate("/account", bundle);
                }
                break;
                default: {
                    // Load item before try to select download
                    downloadItem();
                }
                break;
            }
        }
    }

    /**
     * Open the download settings screen.
     */
    private void openDownloadSettings() {
        // The empty bundle carries no information about the item.
        final Bundle bundle = new Bundle();
        getRouter().navigate("/settings/download", bundle);
    }

    /**
     * Plays the first option entry as an unprotected HLS trailer, and does nothing for items
     * without options. The option's title is what goes under the uri key, and the image falls back
     * to an empty string rather than null.
     */
    protected void watchTrailer(SFRVodItem item) {
        if(item.hasOptions()) {
            VodDetails stream = item.getOptions().get(0);
            Bundle bundle = new Bundle();
            bundle.putBoolean("BZS.SA", true);
            bundle.putString("title", item.getTitle());
            bundle.putString("subtitle", this.activity.getString(R.string.tv_detailed_content_trailer));
            bundle.putString("image", item.getImageInfo() != null ? item.getImageInfo().getUri() : "");
            bundle.putString("protocol", SFRStream.Protocol.HLS.name());
            bundle.putString("type", SFRStream.ContentType.SVOD_TRAILER.name());
            bundle.putString("DESCRIPTION", item.getDescription());

            if (item.hasPeople()) {
                bundle.putString("DIRECTORS", CastRoleFilter.joinNames(CastRoleFilter.filterDirectors(item.getPeople())));
                bundle.putString("ACTORS", CastRoleFilter.joinNames(CastRoleFilter.filterActors(item.getPeople())));
            }
            if (((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()) {
                bundle.putString("target", SFRStream.SourceType.GOOGLECAST.name());
            }
            bundle.putString("protection", SFRStream.DrmType.NONE.name());
            bundle.putString("uri", stream.getTitle());

            getRouter().navigate("/mediaplayer", bundle);
        }
    }

    /**
     * Ten listed offer types add the favourite directly. Every other offer type opens the account
     * overlay with the add-favourite texts and adds nothing.
     */
    protected void addFavorite(SFRVodItem item) {
        // Check account status
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_RED_FIBRE_SFR:
            case BOX_FTTB_SFR:
            case BOX_FTTB_MB:
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case MOBILE_SFR:
            case MOBILE_SRR: {
                // Direct access
                favoriteRepository.loadContentAsync(item, true, this);
            }
            break;
            default: {
                // Launch account screen
                Bundle bundle = new Bundle();
                bundle.putBoolean("BZS.SA", true);
                bundle.putBoolean("in_overlay", true);
                bundle.putBoolean("tca_bkb_dtu", true);

                bundle.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                bundle.putString("account_screen_title", this.activity.getResources().getString(R.string.account_header_title_vod_add_favorite));
                bundle.putString("account_screen_description", this.activity.getResources().getString(R.string.account_header_description_vod_add_favorite_all_accounts));
                bundle.putBoolean("tca_bkb_nf",useSfrBackground);

                this.getRouter().navigate("/account", bundle);
            }
            break;
        }
    }

    /**
     * Finds the first offer of type PACK and opens it by id; with no pack offer nothing happens.
     * The new screen receives item_id and item_catalog instead of a parcelled item, so its
     * createScreen takes the load-by-id branch.
     */
    protected void openAvailableInPack(){
        String packId = null;
        for(VodAsset asset : item.getOffers()) {
            if(asset.getOfferType() == VodTypes.OfferType.PACK) {
                packId = asset.getId();
                break;
            }
        }
        if(!TextUtils.isEmpty(packId)) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", packId);
            // The catalog is passed by its enum name, the form that Provider.valueOf expects on
            // the receiving side.
            bundle.putString("item_catalog", item.getCatalog().name());
            bundle.putString("title", "");
            bundle.putBoolean("tca_bkb_eau",true);
            if (!TextUtils.isEmpty(passCategoryId)) {
                bundle.putString("pass_category_id", passCategoryId);
            }
            if (!TextUtils.isEmpty(passCategoryTitle)) {
                bundle.putString("pass_category_title", passCategoryTitle);
            }
            bundle.putBoolean("tca_bkb_nf",useSfrBackground);

            getRouter().navigate("/vod/sfr/item/" + packId, bundle);

        }
    }

    protected void openAvailableInPass() {
        // Loads the category keyed by the item's catalog and passCategoryId. catalogCallback then
        // navigates with the result or falls back to displayCatalog.
        vodItemLoader.loadCategoryItems(((SFRTvApplication)app).getServiceProvider().getVodCatalogService().getCategoryByKey(this.item.getCatalog(), this.passCategoryId), catalogCallback);
    }

    /**
     * Opens the category keyed by the current item's id, and hands that category's id and title on
     * as the new pass category.
     */
    protected void displayCatalog() {
        VodCategory category = ((SFRTvApplication)app).getServiceProvider().getVodCatalogService().getCategoryByKey(this.item.getCatalog(), this.item.getId());
        Bundle bundle = new Bundle();
        bundle.putSerializable("category", category);
        bundle.putString("pass_category_id", category.getId());
        bundle.putString("pass_category_title", category.getTitle());
        bundle.putParcelable("tca_bkp_bii", item.getImageInfo());
        // Logo choice, checked in order: two catalog providers have their own logos. Otherwise an
        // item whose title equals the purchased category's title gets one pass logo, and every
        // other item gets the other.
        if(this.item.getCatalog().equals(VodTypes.Provider.ZIVE)) {
            bundle.putInt("spotlight_logo_res_id", R.drawable.zive_devient_sfr_play_h);
        } else if (this.item.getCatalog().equals(VodTypes.Provider.CANALPLAY)) {
            bundle.putInt("spotlight_logo_res_id", R.drawable.vod_canal_play);
        } else if (this.item.getTitle().equals(((SFRTvApplication)app).getServiceProvider().getVodCatalogService().getPurchasedCategory().getTitle())) {
            bundle.putInt("spotlight_logo_res_id", R.drawable.vod_pass_kids);
        } else {
            bundle.putInt("spotlight_logo_res_id", R.drawable.vod_pass_cinema);
        }
        bundle.putBoolean("bkfd", true);
        bundle.putBoolean("tca_bkb_nf",useSfrBackground);

        getRouter().navigate("/vod/tab/category/" + category.getId(), bundle);
    }

    /**
     * Only a rented item opens the generic list of the default category; for other items nothing
     * happens.
     */
    protected void displayPack() {
        if (((SFRTvApplication)app).getServiceProvider().getVodCatalogService().isRented(item)) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("category", ((SFRTvApplication)app).getServiceProvider().getVodCatalogService().getDefaultCategory());
            bundle.putInt("spotlight_logo_res_id", R.drawable.picto_packvod);
            bundle.putBoolean("bkfd", false);

            getRouter().navigate("/vod/generic/items", bundle);
        }
    }

    /**
     * Shows the account overlay with texts formatted with the title of the category keyed by the
     * item's id. Unlike the other account launches, it sets no screen type.
     */
    protected void showAlreadySubscribed() {
        VodCategory category = ((SFRTvApplication)app).getServiceProvider().getVodCatalogService().getCategoryByKey(item.getCatalog(), item.getId());
        Bundle bundle = new Bundle();
        bundle.putBoolean("in_overlay", true);
        bundle.putString("account_screen_title", activity.getString(R.string.account_header_title_pass,category.getTitle()));
        bundle.putString("account_screen_description", activity.getString(R.string.account_header_description_pass_no_account,category.getTitle()));
        bundle.putBoolean("tca_bkb_nf",useSfrBackground);

        getRouter().navigate("/account", bundle);
    }

    /**
     * Kinds of download failure; playOnTv passes NO_STB_DETECTED for decoder types it cannot play
     * on.
     */
    public enum DownloadError {
        NO_NETWORK_AVAILABLE,
        ALREADY_DOWNLOADED,
        UNKNOWN_DOWNLOAD_ERROR,
        NO_MOVIE_AVAILABLE,
        NO_STB_DETECTED
    }
}
