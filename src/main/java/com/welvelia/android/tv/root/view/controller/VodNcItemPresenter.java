/*
 * Runs the detail screen for one VOD item and its episodes, with favourites, playback on the
 * device or the decoder, offline downloads, sharing and remote-control keys. createScreen builds a
 * GenericScreen and an anonymous VodNCItemAdapter whose action hooks call back into this
 * presenter, restores the saved item and asks vodLoader to refresh it, which returns through
 * onItem and updateScreen. Download actions mark a row busy with markDlInProgress, query or change
 * downloadRepository, then push the result with updateOtgContent and clear the busy mark. Every
 * async callback checks screen (and usually adapter) first, because onTitleChanged releases the
 * screen and sets it to null while requests may still be pending.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.source.VodNcSource;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.view.content.adapter.VodNCItemAdapter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.root.view.widget.detail.EpisodeViewHolder;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.util.executor.Executors2;
import com.welvelia.android.util.network.NetworkHelper;

import java.util.List;

/**
 * VOD Non Customisé - Item Screen
 */
public class VodNcItemPresenter extends BaseTvScreen implements VodNcSource.VodNcItemCallback, VodNcSource.VodNcItemActionCallback, EpisodeViewHolder.EpisodeListener {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(VodNcItemPresenter.class);

    /**
     * Created once, with the screen, in createScreen; its row actions are routed to presenter
     * methods, and it stays in this field even after onTitleChanged nulls the screen, which is why
     * most callbacks test both references.
     */
    protected VodNCItemAdapter adapter;

    /**
     * Fetches full item details and applies favourite changes; each request it starts is kept in
     * loadTask so a newer one can cancel it.
     */
    private final VodNcSource vodLoader;
    /**
     * Reads and changes the offline download state of items; downloadObserver is registered on it
     * in createScreen and unregistered in onTitleChanged.
     */
    private final OtgContentSource downloadRepository;

    /**
     * Item shown on screen and the target of every action that takes no item argument; it is
     * restored from the "item" bundle entry and replaced by onItem and onFavorite.
     */
    private VodNCItem currentItem;
    /**
     * Node list of the loaded item, kept null when the list is missing or empty, and passed to the
     * adapter with every updateScreen call.
     */
    private List<VodNCItem> episodes;
    /**
     * Set true when an item is restored from the bundle; onItem passes this value on, while
     * onFavorite and onDownloadDeleted pass true directly.
     */
    private boolean itemLoaded = false;
    /**
     * Read from the "showRemote" bundle flag and handed to the adapter on every updateScreen call.
     */
    private boolean showRemote = false;
    /**
     * Chosen from the "cio" bundle entry before the adapter is built, so it only affects the
     * adapter created the first time a screen is made.
     */
    private boolean portrait = true;
    /**
     * Becomes true when a download-state query in onItem returns running, paused, complete or
     * prepared, and false on that query's error or after a delete; because that query answers
     * asynchronously, the value only reaches the adapter on a later updateScreen call.
     */
    private boolean downloadActive = false;
    /**
     * At most one vodLoader request is tracked here; restoring, favourite changes and episode
     * resolution all cancel it before starting their own.
     */
    private AsyncTask loadTask;

    /**
     * Receives download updates from the repository and patches the matching row by content id;
     * updates that arrive after the screen was released or before the adapter exists are dropped.
     */
    private final OtgService.OtgCallback<OTGContent> downloadObserver = new OtgService.OtgCallback<OTGContent>(true) {
        @Override
        public void onResult(OTGContent item) {
            if (screen != null && item!= null && adapter != null) {
                adapter.updateOtgContentFor(item.getId(), item);
            }
        }
    };



    /**
     * Only builds the two repositories from the application object; views, adapter and observer
     * registration wait until the screen is inflated.
     */
    public VodNcItemPresenter(final ActivityHost activity, final Bundle args) {
        super(activity, args);

        this.vodLoader = new VodNCRepository((SFRTvApplication) app);
        this.downloadRepository = new OtgRepositoryImpl((SFRTvApplication) app);

    }

    /**
     * Callers of the base API get a ViewProvider while createScreen returns the concrete
     * GenericScreen for internal use.
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater viewInflater, ViewGroup parent, String name, Bundle config) {
        return this.createScreen(viewInflater, parent, name, config);
    }

    /**
     * Steps run in a fixed order: base inflation, reading layout flags, building screen and
     * adapter if none exist, hiding the toolbar, restoring and refreshing the saved item, and
     * finally registering the download observer; the flags must be read before the adapter is
     * constructed because portrait is passed to its constructor.
     */
    public GenericScreen createScreen(LayoutInflater layoutInflater, ViewGroup parent, String name, Bundle savedInstanceState) {

        super.inflateScreen(layoutInflater, parent, name, savedInstanceState);

        // Use columns or rows ?
        if (savedInstanceState != null) {
            // Any orientation name other than portrait gives a column layout; for example a value
            // resolving to a landscape orientation leaves portrait false, while a missing key
            // keeps the default true.
            if (savedInstanceState.containsKey("cio")) {
                portrait = VodTypes.Orientation.fromName(savedInstanceState.getString("cio")) == VodTypes.Orientation.PORTRAIT;
            }

            // Force showing remote video
            if (savedInstanceState.containsKey("showRemote")) {
                showRemote = savedInstanceState.getBoolean("showRemote");
            }
        }

        // Init layout
        if (screen == null) {

            // Create screen
            screen = new GenericScreen(((MainView) activity).getThemeHelper(), layoutInflater, parent, activity, autoUpdateEnabled);

            // Create adapter
            adapter = new VodNCItemAdapter((SFRTvApplication) app, activity, portrait) {
                // Each hook below turns an adapter event into a presenter call, so the adapter
                // only raises events and all network, routing and state work stays in this class.
                @Override
                protected void onAddFavorite(VodNCItem item) {
                    addToFavorites(item);
                }

                @Override
                protected void onRemoveFavorite(VodNCItem item) {
                    removeFromFavorites(item);
                }

                @Override
                protected void onWatch(VodNCItem item) {
                    playContent(item);
                }

                @Override
                protected void onWatchTrailer(VodNCItem item) {
                    showTrailer(item);
                }

                // Sends the current item to the decoder rather than playing it on the device.
                @Override
                protected void onWatchOnTv() {
                    playMovie();
                }

                @Override
                protected void onWatchTrailerOnTv() {
                    playTrailer();
                }

                @Override
                protected void onRent(VodNCItem item) {
                    rentItem(item);
                }

                @Override
                protected void onBuy(VodNCItem item) {
                    buyItem(item);
                }

                @Override
                protected void onRentOnTv(VodNCItem item) {
                    requestVodAccess(item);
                }

                @Override
                protected void onSettingsDownload() {
                    openDownloadSettings();
                }

                // The qualifier makes the call resolve to the presenter's no-argument method even
                // if the adapter type declares a member of the same name.
                @Override
                protected void onDownloadOnDevice() {
                    VodNcItemPresenter.this.onDownloadToggle();
                }

                @Override
                protected void onPauseDownload() {
                    onDownloadUpdate();
                }

                @Override
                protected void onResumeDownload() {
                    onDownloadRemoved();
                }

                @Override
                protected void onDeleteDownload() {
                    onDownloadDeleted();
                }

                @Override
                protected void onAddDownload(OTGQuality downloadQuality) {
                    downloadWithQuality(downloadQuality);
                }

                // Sharing text always uses currentItem's title and description, not the item
                // passed in; one offer type gets its own subject and body strings and every other
                // type gets the default pair.
                @Override
                protected void onShare(VodNCItem item) {

                    // Prepare data for sharing
                    String subject;
                    String body;

                    // Get resources
                    final Resources res = activity.getResources();

                    // Prepare text
                    switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                        // Subject is formatted with the title; body with the title then the
                        // description.
                        case BOX_FTTB_NUMERICABLE:
                            subject = String.format(res.getString(R.string.tv_social_sharing_subject_fttb_numericable), currentItem.getTitle());
                            body = String.format(res.getString(R.string.tv_social_sharing_text_fttb_numericable), currentItem.getTitle(), currentItem.getDescription());
                            break;

                        // Any other offer type, including an unknown one, falls back to these
                        // strings, so subject and body are always assigned before use.
                        default:
                            subject = String.format(res.getString(R.string.tv_social_sharing_subject_fttb_sfr), currentItem.getTitle());
                            body = String.format(res.getString(R.string.tv_social_sharing_text_fttb_sfr), currentItem.getTitle(), currentItem.getDescription());
                    }

                    // Show social sharing dialog
                    final int index = adapter.toggleCastingDialog(activity, false, subject, body);
                    ((GenericScreen) screen).refreshItemAt(index);
                }

                // Closes the casting dialog opened by onShare; the item argument is not used.
                @Override
                protected void onShareDone(VodNCItem item) {
                    adapter.dismissCastingDialog();
                }

                // Each remote hook sends one key with a release press to the decoder; a
                // RemoteControlException becomes a short error snackbar instead of propagating to
                // the adapter.
                @Override
                protected void onRemoteBackward() {
                    try {
                        ((SFRTvApplication) app).getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.BACKWARD,
                                RcCommand.RcPressType.RELEASE));
                    } catch (RemoteControl.RemoteControlException e) {
                        showSnackbar(activity.getText(R.string.default_snackbar_error), Snackbar.LENGTH_SHORT);
                    }
                }

                @Override
                protected void onRemotePlayPause() {
                    try {
                        ((SFRTvApplication) app).getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.PLAY_PAUSE,
                                RcCommand.RcPressType.RELEASE));
                    } catch (RemoteControl.RemoteControlException e) {
                        showSnackbar(activity.getText(R.string.default_snackbar_error), Snackbar.LENGTH_SHORT);
                    }
                }

                @Override
                protected void onRemoteStop() {
                    try {
                        ((SFRTvApplication) app).getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.STOP,
                                RcCommand.RcPressType.RELEASE));
                    } catch (RemoteControl.RemoteControlException e) {
                        showSnackbar(activity.getText(R.string.default_snackbar_error), Snackbar.LENGTH_SHORT);
                    }
                }

                @Override
                protected void onRemoteForward() {
                    try {
                        ((SFRTvApplication) app).getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.FORWARD,
                                RcCommand.RcPressType.RELEASE));
                    } catch (RemoteControl.RemoteControlException e) {
                        showSnackbar(activity.getText(R.string.default_snackbar_error), Snackbar.LENGTH_SHORT);
                    }
                }
            };

            // Register included sources callback (Nodelist)
            adapter.setEpisodeListener(this);

            // Set adapter
            ((GenericScreen) screen).setAdapter(adapter);

        }


        // Hide the main toolbar returned by the parent inflate
        final Toolbar toolbar = getToolbar();
        // The parent inflate may return a toolbar; this screen draws its own header, so the shared
        // toolbar is hidden when present.
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        // Load args
        if (savedInstanceState != null) {

            // Retrieve current movie
            currentItem = savedInstanceState.getParcelable("item");
            // A restored item is shown immediately with whatever episodes and download flag are
            // held, which on a fresh instance are null and false, then refreshed from the server;
            // with no saved item nothing is loaded.
            if (currentItem != null) {

                itemLoaded = true;

                // The false here shows the cached item as not yet loaded, even though itemLoaded
                // was just set true.
                updateScreen(currentItem, episodes, false, downloadActive);

                // Cancel previous load task
                if (loadTask != null) {
                    // Cancelled so that a slower earlier request cannot call onItem after the
                    // newer one.
                    loadTask.cancel(true);
                }

                // Watch for current item update
                if (screen != null) {
                    ((GenericScreen) screen).setProgressVisible(true);
                }
                // The result comes back through onItem or onItemEmpty, which both hide the
                // progress indicator shown just above.
                loadTask = vodLoader.performItemAction(currentItem, this);

                // A title passed by the caller, as onEpisodeClick does, replaces the screen title
                // straight away.
                if (savedInstanceState.containsKey("title")) {
                    ((GenericScreen) screen).setTitleText(savedInstanceState.getString("title"));
                }
            }
        }

        // Register download content update receiver
        downloadRepository.registerCallback(downloadObserver);


        // Return screen instance
        return (GenericScreen) screen;
    }


    /**
     * Access to this screen is tied to its own route string.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vod/nc/item"};
    }

    /**
     * Tears the screen down: the pending load is cancelled, the download observer removed and the
     * screen released and nulled, so any callback still in flight finds screen null and skips its
     * UI work, and the next createScreen builds a fresh screen and adapter.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // Cancel previous load task
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        downloadRepository.unregisterCallback(downloadObserver);

        if (screen != null) {
            ((GenericScreen) screen).release();
            screen = null;
        }
    }

    /**
     * Left empty so the base class does not paint its background over this screen.
     */
    @Override
    protected void applyDefaultBackground() {
        // Background should remain transparent
        return;
    }

    /**
     * Does nothing when there is no screen or no item; otherwise hands the whole state to the
     * adapter and redraws every row.
     */
    protected void updateScreen(VodNCItem item, List<VodNCItem> episodes, boolean itemLoaded, boolean downloadActive) {
        if (screen != null && item != null) {
            adapter.setItem(item, episodes, itemLoaded, downloadActive, showRemote);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by vodLoader with fresh details; only series, films and episodes replace the
     * displayed item, so for another type the previous currentItem is redrawn, and a null item or
     * null type only hides the progress indicator.
     */
    @Override
    public void onItem(VodNCItem item) {
        if (screen != null) {
            ((GenericScreen) screen).setProgressVisible(false);
        }

        // Check for nodelist
        if (item != null && item.getType() != null) {
            switch (item.getType()) {
                case SERIE:
                case FILM:
                case EPISODE:
                    // Force display of loaded item
                    this.currentItem = item;
                    // A node list of three episodes is kept as is; an empty or missing list
                    // becomes null so the adapter draws no episode section.
                    this.episodes = ( item.getNodeList() != null && item.getNodeList().size() > 0 ) ? item.getNodeList() : null;
                    break;

                default:
                    break;
            }

            // downloadActive is passed as false on this redraw; its real value is set by the
            // asynchronous query below and is used only by later redraws.
            if (screen != null) {

                // Update display
                updateScreen(currentItem, this.episodes, itemLoaded, false);

                // Download state is looked up only for sold items; unsold items keep the rows
                // drawn by updateScreen.
                if (currentItem.isSold()) {
                    downloadRepository.loadContentPair(currentItem, new OtgContentSource.OtgContentPairCallback() {
                        @Override
                        public void onContentPair(SFRContent contentInfo, OTGContent content) {
                            if (screen != null && adapter != null) {
                                adapter.updateOtgContent(currentItem, content);
                                adapter.clearDlInProgress(currentItem);
                                adapter.refreshActions(currentItem);
                            }

                            // If downloads are ongoing
                            if (content != null) {
                                // These four states count as an active download; any other state
                                // leaves the flag unchanged rather than clearing it.
                                if (content.getDownloadState() != OTGContent.DOWNLOAD_STATE.NONE
                                        && (content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_RUNNING
                                        || content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_PAUSED
                                        || content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_COMPLETE
                                        || content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_PREPARED)) {
                                    downloadActive = true;
                                }
                            }
                        }

                        @Override
                        public void onError(SFRContent contentInfo, Exception exception) {
                            // A failed lookup marks no download as active, but the rows keep the
                            // state drawn above.
                            downloadActive = false;
                        }
                    });
                }

                // Inspect episodes
                if (episodes != null) {
                    // One lookup is started for each sold episode and each result patches only
                    // that episode's row; lookup errors are ignored, leaving the row as drawn.
                    for (final VodNCItem episode : episodes) {
                        if (episode.isSold()) {
                            downloadRepository.loadContentPair(episode, new OtgContentSource.OtgContentPairCallback() {
                                @Override
                                public void onContentPair(SFRContent contentInfo, OTGContent content) {
                                    if (screen != null && adapter != null) {
                                        adapter.updateOtgContent(episode, content);
                                    }
                                }

                                @Override
                                public void onError(SFRContent contentInfo, Exception exception) { }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing new to show: the progress indicator is hidden and the currently displayed item stays
     * as it was.
     */
    @Override
    public void onItemEmpty() {
        if (screen != null) {
            ((GenericScreen) screen).setProgressVisible(false);
        }
    }

    /**
     * The settings route is opened with an empty argument bundle.
     */
    protected void openDownloadSettings() {

        Bundle args = new Bundle();

        // Display download settings screen
        getRouter().navigate("/settings/download", args);
    }


    /**
     * Expands or collapses the description of that one row.
     */
    @Override
    public void onDetailsClick(SFRContent item) {
        if (screen != null && adapter != null) {
            adapter.toggleDescriptionView(item);
        }
    }

    /**
     * Opens another instance of this same route with the episode as "item", so that instance's
     * createScreen restores it, shows the title at once and fetches its full details; image info
     * is passed along with two boolean flags.
     */
    @Override
    public void onEpisodeClick(SFRContent item) {
        // Prepare options
        Bundle options = new Bundle();
        options.putParcelable("item", item);
        options.putBoolean("tca_bkb_eau", true);
        options.putString("title", item.getTitle());
        options.putParcelable("tca_bkp_bii", item.getImageInfo());

        // Open Detailed view
        getRouter().navigate("/vod/nc/item", options);
    }

    /**
     * Episode rows share the same playback rules as the main item.
     */
    @Override
    public void onWatchClick(SFRContent item) {
        playContent(item);
    }

    /**
     * The row is marked busy, then existing download info is looked up: with none, fresh info is
     * fetched and a download starts at the best quality when a network is available, or the
     * add-download view is shown when offline; an existing prepared entry is handled the same way,
     * and any other state just shows the download view.
     */
    @Override
    public void onDownloadClick(final SFRContent vodItem) {

        if (screen != null) {

            // Set it to be "checking-downloads"
            if (screen != null && adapter != null) {
                adapter.markDlInProgress(vodItem);
            }

            // Update current item download status
            downloadRepository.loadContentPair(vodItem, new OtgContentSource.OtgContentPairCallback() {
                @Override
                public void onContentPair(SFRContent contentInfo, OTGContent content) {

                    // No stored download for this item yet, so its download info is requested from
                    // the service.
                    if (content == null) {

                        // No content found, load info
                        downloadRepository.getOtgContent(vodItem, new OtgContentSource.OtgContentResultCallback() {
                            @Override
                            public void onContent(OTGContent content) {
                                // Obtained fresh info on movie
                                if (NetworkHelper.isNetworkAvailable(app)) {
                                    // There is an available network connection
                                    // Start download
                                    startDownload(content, OTGQuality.selectBest(content.getQualities()));
                                } else {
                                    // There is no network connection
                                    // Display add button
                                    if (screen != null && adapter != null) {
                                        adapter.updateOtgContent(vodItem, content);
                                        adapter.toggleDownloadView(vodItem);
                                        adapter.clearDlInProgress(vodItem);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                                // Display default
                                if (downloadRepository != null) {
                                    // Before the row falls back to its default state, the
                                    // repository is asked to create content for the item, with no
                                    // callback, so the result is not waited for.
                                    downloadRepository.createContent(vodItem, null);
                                }
                                if (screen != null && adapter != null) {
                                    adapter.updateOtgContent(vodItem, (OTGContent) null);
                                    adapter.resetEpisodeState(vodItem);
                                    adapter.clearDlInProgress(vodItem);
                                }
                            }
                        });

                    } else {

                        // Handle it by download status
                        if (screen != null && adapter != null) {
                            // A prepared entry means an add request was already sent, so it is
                            // resumed like a fresh download when online.
                            switch (content.getDownloadState()) {

                                case STATE_PREPARED:
                                    // Add request has been previously sent to server, resume it
                                    if (NetworkHelper.isNetworkAvailable(app)) {
                                        // There is an available network connection
                                        // Start download
                                        startDownload(content, OTGQuality.selectBest(content.getQualities()));
                                    } else {
                                        // There is no network connection
                                        // Display add button
                                        adapter.updateOtgContent(vodItem, content);
                                        adapter.toggleDownloadView(vodItem);
                                        adapter.clearDlInProgress(vodItem);
                                    }
                                    break;

                                // Running, paused, complete and none fall through to the default
                                // branch, which shows the row's download controls with the stored
                                // state.
                                case STATE_RUNNING:
                                case STATE_PAUSED:
                                case STATE_COMPLETE:
                                case NONE:

                                default:
                                    // Consider current state
                                    adapter.updateOtgContent(vodItem, content);
                                    adapter.toggleDownloadView(vodItem);
                                    adapter.clearDlInProgress(vodItem);
                                    break;
                            }
                        }
                    }
                }

                // A failed lookup resets the row's download info and episode state and clears the
                // busy mark.
                @Override
                public void onError(SFRContent contentInfo, Exception exception) {

                    // Display default
                    if (screen != null && adapter != null) {
                        adapter.updateOtgContent(vodItem, (OTGContent) null);
                        adapter.resetEpisodeState(vodItem);
                        adapter.clearDlInProgress(vodItem);
                    }
                }
            });
        }
    }

    /**
     * Reloads the item's download info after a cancel from the row; on error the row is reset to
     * its default episode state.
     */
    @Override
    public void onCancelDownload(SFRContent item) {
        final SFRContent vodItem = item;

        if (screen != null && adapter != null) {
            adapter.markDlInProgress(vodItem);
        }

        downloadRepository.loadOtgContent(vodItem, new OtgContentSource.OtgContentCallback() {
            @Override
            public void onContent(OTGContent content) {
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, content);
                    adapter.clearDlInProgress(vodItem);
                }
            }

            @Override
            public void onError(Exception e) {

                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, (OTGContent) null);
                    adapter.resetEpisodeState(vodItem);
                    adapter.clearDlInProgress(vodItem);
                }
            }
        });
    }

    /**
     * Same refresh pattern as onCancelDownload but through getOtgContentError; the row is busy
     * until one of the two callbacks runs.
     */
    @Override
    public void onRemoveDownload(SFRContent item) {
        final SFRContent vodItem = item;

        if (screen != null && adapter != null) {
            adapter.markDlInProgress(vodItem);
        }

        downloadRepository.getOtgContentError(vodItem, new OtgContentSource.OtgContentErrorCallback() {
            @Override
            public void onContent(OTGContent content) {
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, content);
                    adapter.clearDlInProgress(vodItem);
                }
            }

            @Override
            public void onError(Exception e) {

                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, (OTGContent) null);
                    adapter.resetEpisodeState(vodItem);
                    adapter.clearDlInProgress(vodItem);
                }
            }
        });
    }

    /**
     * The item is ignored; this only opens the download settings screen.
     */
    @Override
    public void onDownloadToggle(SFRContent item) {
        openDownloadSettings();
    }

    /**
     * Whether createContent succeeds or fails, the row is cleared to no download info and its
     * default episode state, so the user can start the download again.
     */
    @Override
    public void onRetryDownload(SFRContent item) {

        final SFRContent vodItem = item;
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(vodItem);
        }

        downloadRepository.createContent(vodItem, new OtgContentSource.OtgSfrContentCallback() {
            @Override
            public void onContent(SFRContent content) {

                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, null);
                    adapter.resetEpisodeState(vodItem);
                    adapter.clearDlInProgress(vodItem);
                }
            }

            @Override
            public void onError(Exception e) {

                // Display error
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(vodItem, null);
                    adapter.resetEpisodeState(vodItem);
                    adapter.clearDlInProgress(vodItem);
                }
            }
        });
    }
    /**
     * The row is marked busy before startDownload, whose callbacks clear the mark.
     */
    @Override
    public void onQualitySelected(SFRContent item, OTGQuality quality) {
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(item);
        }

        // Start download
        startDownload(item, quality);
    }

    /**
     * Requests a download stream at the given quality; on success the row gets the new info and
     * the content is handed to playLocally, and on error the row is reset and an error dialog is
     * shown.
     */
    private void startDownload(final SFRContent item, OTGQuality quality) {
        downloadRepository.loadStream(item, quality, null, new OtgContentSource.OtgContentLoadCallback() {
            @Override
            public void onContent(OTGContent content) {
                // Add request has been sent to server
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(item, content);
                    adapter.clearDlInProgress(item);
                }

                playLocally(content);
            }

            @Override
            public void onError(Exception e) {
                // error has occurred
                // display error
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(item, (OTGContent) null);
                    adapter.resetEpisodeState(item);
                    adapter.clearDlInProgress(item);
                }

                // The dialog is titled with currentItem's title even when the failed download
                // belongs to an episode row.
                getMenuHelper().handleErrorWithTitle("/vod/nc/item", currentItem.getTitle(), e);
            }
        });
    }




    /**
     * Result of a favourite change from vodLoader: the returned item replaces currentItem and is
     * redrawn as loaded, then a short snackbar confirms the add or removal with its title.
     */
    @Override
    public void onFavorite(VodNCItem item, boolean added) {

        // Fetch item to be displayed
        currentItem = item;

        if (screen != null) {
            // Update display
            updateScreen(currentItem, episodes, true, downloadActive);
        }

        // Inform the user
        Snackbar snackbar;
        if (added) {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_add_favorite_succeed, currentItem.getTitle()), Snackbar.LENGTH_SHORT);
        } else {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_remove_favorite_succeed, currentItem.getTitle()), Snackbar.LENGTH_SHORT);

        }
        // Shifts the snackbar clear of the system bars before it is shown.
        SystemBarPadding.applySnackbarInset(snackbar);
        snackbar.show();
    }

    @Override
    public void onSuccess(boolean added) {

        Snackbar snackbar;
        if (added) {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_add_favorite_failed, currentItem.getTitle()), Snackbar.LENGTH_SHORT);
        } else {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.tv_detailed_content_action_remove_favorite_failed, currentItem.getTitle()), Snackbar.LENGTH_SHORT);
        }
        SystemBarPadding.applySnackbarInset(snackbar);
        snackbar.show();
    }


    /**
     * Marks the current item busy and reloads its download info; on error the row is cleared but,
     * unlike the episode handlers, its episode state is not reset.
     */
    protected void onDownloadUpdate() {

        // Trigger a refresh
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(currentItem);
        }

        downloadRepository.loadOtgContent(currentItem, new OtgContentSource.OtgContentCallback() {
            @Override
            public void onContent(OTGContent content) {
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, content);
                    adapter.clearDlInProgress(currentItem);
                }
            }

            @Override
            public void onError(Exception e) {
                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.clearDlInProgress(currentItem);
                }
            }
        });
    }

    /**
     * Same refresh as onDownloadUpdate but through getOtgContentError; both callbacks clear the
     * busy mark.
     */
    protected void onDownloadRemoved() {

        // Trigger a refresh
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(currentItem);
        }

        downloadRepository.getOtgContentError(currentItem, new OtgContentSource.OtgContentErrorCallback() {
            @Override
            public void onContent(OTGContent content) {
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, content);
                    adapter.clearDlInProgress(currentItem);
                }
            }

            @Override
            public void onError(Exception e) {
                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.clearDlInProgress(currentItem);
                }
            }
        });
    }

    /**
     * After createContent returns, the item shows no download, its actions are rebuilt so a locked
     * item can show its purchase button again, and on success downloadActive is cleared and the
     * whole screen redrawn.
     */
    protected void onDownloadDeleted() {

        // Trigger a refresh
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(currentItem);
        }

        downloadRepository.createContent(currentItem, new OtgContentSource.OtgSfrContentCallback() {
            @Override
            public void onContent(SFRContent content) {
                // Delete has been triggered
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.clearDlInProgress(currentItem);

                    // Now show purchase button if item is locked
                    adapter.refreshActions(currentItem);

                    downloadActive = false;

                    // Trigger full render
                    updateScreen(currentItem, episodes, true, downloadActive);
                }
            }

            @Override
            public void onError(Exception e) {
                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.clearDlInProgress(currentItem);

                    // Now show purchase button if item is locked
                    adapter.refreshActions(currentItem);
                }
            }
        });
    }

    /**
     * Starts a download of the current item at the chosen quality; on success the content is
     * handed to playLocally, on error the row is cleared and an error dialog is titled with the
     * item.
     */
    protected void downloadWithQuality(OTGQuality quality) {

        // Trigger a refresh
        if (screen != null && adapter != null) {
            adapter.markDlInProgress(currentItem);
        }

        // Start download
        downloadRepository.loadStream(currentItem, quality, null, new OtgContentSource.OtgContentLoadCallback() {
            @Override
            public void onContent(OTGContent content) {
                // Download has been started
                // current Item is now synced with downloads update
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, content);
                    adapter.clearDlInProgress(currentItem);
                }

                playLocally(content);
            }

            @Override
            public void onError(Exception e) {
                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.clearDlInProgress(currentItem);
                }

                getMenuHelper().handleErrorWithTitle("/vod/nc/item", currentItem.getTitle(), e);
            }
        });
    }

    /**
     * Only the four listed offer types may change favourites; for them any pending vodLoader
     * request is cancelled and replaced by the favourite call, which answers through onFavorite,
     * while every other offer type is sent to the account screen instead.
     */
    protected void addToFavorites(VodNCItem item) {

        // Check commercial offer
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_RED_FIBRE_SFR:
            case BOX_FTTB_SFR:
            case BOX_FTTB_MB:

                // Cancel loading tasks due to item update
                if (loadTask != null) {
                    // Cancelling means a detail refresh still in flight will not reach onItem;
                    // onFavorite then shows the item returned by the favourite call.
                    loadTask.cancel(true);
                }

                // Perform favorite operation
                loadTask = vodLoader.setItemFavorite(item, true, this);
                break;

            default:

                // Display account screen
                Bundle args = new Bundle();
                args.putBoolean("BZS.SA", true);
                args.putBoolean("in_overlay", true);
                args.putBoolean("tca_bkb_dtu", true);
                args.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());
                args.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_vod_add_favorite));
                args.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_vod_add_favorite));
                getRouter().navigate("/account", args);
                break;
        }
    }

    /**
     * Same offer check and task handling as addToFavorites, but with the favourite flag false.
     */
    protected void removeFromFavorites(VodNCItem item) {

        // Check commercial offer
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_RED_FIBRE_SFR:
            case BOX_FTTB_SFR:
            case BOX_FTTB_MB:

                // Cancel loading tasks due to item update
                if (loadTask != null) {
                    loadTask.cancel(true);
                }

                // Perform favorite operation
                loadTask = vodLoader.setItemFavorite(item, false, this);
                break;

            default:

                // Display account screen
                Bundle args = new Bundle();
                args.putBoolean("BZS.SA", true);
                args.putBoolean("in_overlay", true);
                args.putBoolean("tca_bkb_dtu", true);
                args.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());
                args.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_vod_add_favorite));
                args.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_vod_add_favorite));
                getRouter().navigate("/account", args);
                break;
        }
    }

    /**
     * Trailers play on the device only when the decoder type is the one-box fibre decoder; other
     * decoder types get an informative dialog, and on that decoder offer types outside the three
     * listed are sent to the account screen.
     */
    protected void showTrailer(VodNCItem item) {

        // Check decoder type
        final DecoderType decoderType = ((SFRTvApplication) app).getServiceProvider().getRemoteControl().getDecoderType();
        if (decoderType.equals(DecoderType.DECODEUR_FIBRE_ONE_BOX)) {

            // Pause video in background
            if (adapter != null) {
                // Any video already playing in the adapter is paused before the player screen
                // opens.
                adapter.pausePlayback();
            }

            // Check commercial offer
            switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                case BOX_FTTB_NUMERICABLE:
                case BOX_FTTB_SFR:
                case BOX_FTTB_MB:
                    // The stream carries the trailer duration in milliseconds as text: a 90-second
                    // trailer gives "90000", and a missing duration gives "0".
                    final SFRStream stream = SFRStream.builder()
                            .setOfferType(ServiceInfo2.Kind.FIXE)
                            .setDrmType(SFRStream.DrmType.DORSAFEN_PRM)
                            .setProtocol(SFRStream.Protocol.DORSAFEN)
                            .putExtra(SFRStream.StreamParams.requestedContentIdKey, item.getId())
                            .setContentType(SFRStream.ContentType.SHARECAST_VOD)
                            .putExtra("FILENAME", item.getTrailerFilename())
                            .putExtra("QUALITY", item.getVideoQuality().name())
                            .putExtra("DURATION_MS", item.getTrailerDuration() != null ? ""+item.getTrailerDuration().intValue()*1000 : "0")
                            .build();

                    Bundle parameters = new Bundle();
                    parameters.putBoolean("BZS.SA", true);
                    parameters.putString("title", item.getTitle());
                    // The player receives the duration in seconds only when it is known; otherwise
                    // the key is left out.
                    if (item.getTrailerDuration() != null) {
                        parameters.putInt("duration", item.getTrailerDuration().intValue());
                    }
                    parameters.putString("subtitle", activity.getString(R.string.tv_detailed_content_trailer));
                    parameters.putString("image", item.getImageInfo() != null ? item.getImageInfo().getUri() : null);
                    parameters.putString("type", SFRStream.ContentType.SHARECAST_VOD.name());
                    parameters.putParcelable("sfr-stream", stream);

                    getRouter().navigate("/mediaplayer", parameters);
                    break;

                // Every other offer type, including the red fibre one, opens the account screen in
                // fibre-only mode.
                default:

                    // Display account screen
                    Bundle args = new Bundle();
                    args.putBoolean("BZS.SA", true);
                    args.putBoolean("in_overlay", true);
                    args.putBoolean("tca_bkb_dtu", true);
                    args.putString("account_screen_type", AccountScreen.Mode.FIX_FTTB_ONLY.name());
                    args.putString("account_screen_title", activity.getString(R.string.account_header_title_vod_trailer));
                    args.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_vod_trailer_fixe_only));
                    getRouter().navigate("/account", args);
                    break;
            }
        } else {

            // Display informative dialog
            showMessage(
                    activity.getString(R.string.tv_vod_watch_a_vodnc_trailer_title, currentItem.getTitle()),
                    activity.getString(R.string.tv_vod_watch_a_vodnc_trailer_description));
        }
    }

    /**
     * Only VodNCItem values of type film or episode are played; other content and other item
     * types, such as a series, do nothing.
     */
    protected void playContent(final SFRContent content) {
        if (content instanceof VodNCItem) {
            final VodNCItem vodItem = (VodNCItem) content;
            switch (vodItem.getType()) {
                case FILM:
                case EPISODE: {

                    // Check if item is sold, then try to play locally
                    if (!vodItem.isSold()) {
                        // An unsold item goes straight to streaming through playVod.
                        playVod(vodItem);
                    } else {

                        // For a sold item a complete, running or paused download is played from
                        // local storage; any other state, no record, or a lookup error falls back
                        // to playVod.
                        downloadRepository.loadContentPair(content, new OtgContentSource.OtgContentPairCallback() {
                            @Override
                            public void onContentPair(SFRContent contentInfo, OTGContent content) {
                                // Check download status
                                if (content != null && (content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_COMPLETE
                                        || content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_RUNNING
                                        || content.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_PAUSED)) {

                                    // Playback downloading media
                                    downloadRepository.getStream(content, new ValueCallback<SFRStream, OtgService.OtgException>() {
                                        @Override
                                        public void onValue(SFRStream sfrStream) {
                                            Bundle args = new Bundle();
                                            args.putBoolean("BZS.SA", true);
                                            args.putString("title", content.getTitle());
                                            if (content.getDurationInSeconds() != null) {
                                                args.putInt("duration", content.getDurationInSeconds().intValue());
                                            }
                                            args.putString("image", vodItem.getImageInfo() != null ? vodItem.getImageInfo().getUri() : null);
                                            args.putString("type", SFRStream.ContentType.OTG_VOD_NMP.name());
                                            args.putParcelable("sfr-stream", sfrStream);

                                            getRouter().navigate("/mediaplayer", args);
                                        }

                                        // When the local stream cannot be built nothing happens
                                        // and no fallback to playVod is made.
                                        @Override
                                        public void onError(OtgService.OtgException exception) {
                                        }
                                    });
                                } else {
                                    playVod(vodItem);
                                }
                            }

                            @Override
                            public void onError(SFRContent contentInfo, Exception exception) {
                                playVod(vodItem);
                            }
                        });

                        break;
                    }
                }
            }
        }
    }

    /**
     * An analytics stop call is made first; then on the one-box fibre decoder with one of the four
     * listed offer types the item opens in the media player, other offer types go to the account
     * screen, and other decoder types get an informative dialog.
     */
    protected void playVod(final VodNCItem item) {

        // Start the playback session
        PlaybackAnalytics.stopSession(
                ((SFRTvApplication) app).getServiceProvider().getService(AppContext.class).getApplication(),
                ((SFRTvApplication) app).getServiceProvider().getEventDispatcher(),
                SFRStream.ContentType.SHARECAST_VOD,
                VodTypes.VodCategory.fromNcItem(item).getLabel());

        // Obtain resource
        final DecoderType decoderType = ((SFRTvApplication) app).getServiceProvider().getRemoteControl().getDecoderType();
        if (decoderType.equals(DecoderType.DECODEUR_FIBRE_ONE_BOX)) {

            // Check commercial offer
            switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                case BOX_FTTB_NUMERICABLE:
                case BOX_FTTB_RED_FIBRE_SFR:
                case BOX_FTTB_SFR:
                case BOX_FTTB_MB:
                    // Ensure playable content is a full item
                    if (item.getType().equals(VodTypes.VodKind.EPISODE) && (item.getDurationInSeconds() == null || item.getDurationInSeconds().intValue() == 0)) {

                        // Cancel loading tasks due to item update
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }

                        // This anonymous callback replaces the presenter for this request, so the
                        // fetched episode opens the player without changing currentItem or the
                        // screen.
                        loadTask = vodLoader.performItemAction(item, new VodNcSource.VodNcItemActionCallback() {

                            // An empty answer leaves the user on this screen with no player
                            // opened.
                            @Override
                            public void onItemEmpty() {

                            }

                            @Override
                            public void onItem(VodNCItem vodItem) {

                                // Obtain stream
                                final SFRStream stream = ((SFRTvApplication) app).getServiceProvider().getVodService().getVodStreamForItem(vodItem);

                                Bundle args = new Bundle();
                                args.putBoolean("BZS.SA", true);
                                args.putString("title", vodItem.getTitle());
                                args.putInt("duration", vodItem.getDurationInSeconds());
                                args.putString("image", vodItem.getImageInfo() != null ? vodItem.getImageInfo().getUri() : null);
                                args.putString("type", SFRStream.ContentType.SHARECAST_VOD.name());
                                args.putParcelable("sfr-stream", stream);

                                getRouter().navigate("/mediaplayer", args);
                            }
                        });
                    } else {

                        // Obtain stream
                        final SFRStream stream = ((SFRTvApplication) app).getServiceProvider().getVodService().getVodStreamForItem(item);

                        Bundle args = new Bundle();
                        args.putBoolean("BZS.SA", true);
                        args.putString("title", item.getTitle());
                        args.putInt("duration", item.getDurationInSeconds());
                        args.putString("image", item.getImageInfo() != null ? item.getImageInfo().getUri() : null);
                        args.putString("type", SFRStream.ContentType.SHARECAST_VOD.name());
                        args.putParcelable("sfr-stream", stream);

                        getRouter().navigate("/mediaplayer", args);
                    }
                    break;

                default:

                    // Display account screen
                    Bundle args = new Bundle();
                    args.putBoolean("BZS.SA", true);
                    args.putBoolean("in_overlay", true);
                    args.putBoolean("tca_bkb_dtu", true);
                    args.putString("account_screen_type", AccountScreen.Mode.FIX_FTTB_ONLY.name());
                    args.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_vod));
                    args.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_vod));
                    getRouter().navigate("/account", args);
                    break;
            }
        } else {

            // Display informative dialog
            showMessage(
                    activity.getString(R.string.tv_vod_watch_a_vodnc_title, currentItem.getTitle()),
                    activity.getString(R.string.tv_vod_watch_a_vodnc_description));
        }
    }

    /**
     * The current item's id, file name, title and duration in seconds are sent to the decoder
     * through playFttbVod.
     */
    protected void playMovie() {

        // Start playing
        playFttbVod(
                currentItem.getContentId(),
                currentItem.getFilename(),
                currentItem.getTitle(),
                currentItem.getDurationInSeconds().intValue());
    }

    /**
     * The trailer is sent without a content id or name, with its duration in seconds or 0 when
     * unknown.
     */
    protected void playTrailer() {

        // Start playing
        playFttbVod(
                null,
                currentItem.getTrailerFilename(),
                null,
                currentItem.getTrailerDuration() != null ? currentItem.getTrailerDuration().intValue() : 0);
    }

    /**
     * Two offer types get an informative rental dialog; every other offer type goes to the account
     * screen, using the rental title text as its header.
     */
    protected void rentItem(VodNCItem item) {

        // Check commercial offer
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_SFR:

                // Display informative dialog
                getMenuHelper().showErrorMessage(
                        "/vod/nc/item",
                        activity.getString(R.string.tv_vod_rent_a_vodnc_title, item.getTitle()),
                        activity.getString(R.string.tv_vod_rent_a_vodnc_description));
                break;

            default:

                // Display account screen
                Bundle args = new Bundle();
                args.putBoolean("BZS.SA", true);
                args.putBoolean("in_overlay", true);
                args.putBoolean("tca_bkb_dtu", true);
                args.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());
                args.putString("account_screen_title", activity.getString(R.string.tv_vod_rent_a_vodnc_title, item.getTitle()));
                args.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_vod_rent));
                getRouter().navigate("/account", args);
                break;
        }
    }

    /**
     * Buying only shows an informative dialog; no purchase request is made here.
     */
    protected void buyItem(VodNCItem item) {

        // Display informative dialog
        getMenuHelper().showErrorMessage("/vod/nc/item",
                activity.getString(R.string.tv_vod_buy_a_vodnc_title, item.getTitle()),
                activity.getString(R.string.tv_vod_buy_a_vodnc_description));
    }

    /**
     * Opens the VOD section on the decoder's home screen; a remote-control failure is ignored and
     * gives the user no feedback.
     */
    protected void requestVodAccess(VodNCItem item) {
        try {
            ((SFRTvApplication) app).getServiceProvider().getRemoteControl().openSection(HomeSection.VOD);
        } catch (RemoteControl.RemoteControlException e) {
            // Ignored
        }
    }

    /**
     * Current-item version of onDownloadClick: the row is marked busy, existing download info is
     * checked, and a download starts at the best quality through downloadWithQuality when online,
     * otherwise the row's expanded state is toggled to show its download options.
     */
    protected void onDownloadToggle() {

        if (adapter != null) {
            adapter.markDlInProgress(currentItem);
        }

        downloadRepository.loadContentPair(currentItem, new OtgContentSource.OtgContentPairCallback() {
            @Override
            public void onContentPair(SFRContent contentInfo, OTGContent content) {
                // Item status is now known
                if (screen != null) {

                    // A record in state none is handled like no record at all, so fresh download
                    // info is requested.
                    if (content != null && content.getDownloadState() != OTGContent.DOWNLOAD_STATE.NONE) {

                        // Known download status, handle it
                        switch (content.getDownloadState()) {

                            case STATE_PREPARED:
                                // Add request has been previously sent to server, resume it

                                if (NetworkHelper.isNetworkAvailable(app)) {
                                    // There is an available network connection
                                    // Start download
                                    final OTGQuality quality = OTGQuality.selectBest(content.getQualities());

                                    downloadWithQuality(quality);
                                } else {
                                    // There is no network connection
                                    // Display add button
                                    adapter.updateOtgContent(currentItem, content);
                                    adapter.toggleExpandState(currentItem);
                                    adapter.clearDlInProgress(currentItem);
                                }
                                break;

                            // Running, paused, complete and none fall through to the default
                            // branch; none cannot arrive here because of the check above.
                            case STATE_RUNNING:
                            case STATE_PAUSED:
                            case STATE_COMPLETE:
                            case NONE:

                            default:
                                // Consider current state
                                adapter.updateOtgContent(currentItem, content);
                                adapter.toggleExpandState(currentItem);
                                adapter.clearDlInProgress(currentItem);
                                break;
                        }

                    } else {

                        // No content found, load info
                        if (adapter != null) {
                            // The row is cleared before fresh info is requested, so no stale state
                            // shows while the request is pending.
                            adapter.updateOtgContent(currentItem, (OTGContent) null);
                        }

                        downloadRepository.getOtgContent(currentItem, new OtgContentSource.OtgContentResultCallback() {
                            @Override
                            public void onContent(OTGContent content) {
                                // Obtained fresh info on movie
                                if (NetworkHelper.isNetworkAvailable(app)) {
                                    // There is an available network connection
                                    // Start download
                                    final OTGQuality quality = OTGQuality.selectBest(content.getQualities());

                                    downloadWithQuality(quality);
                                } else {
                                    // There is no network connection
                                    // Display add button
                                    if (screen != null && adapter != null) {
                                        adapter.updateOtgContent(currentItem, content);
                                        adapter.toggleExpandState(currentItem);
                                        adapter.clearDlInProgress(currentItem);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                                // Display default
                                if (downloadRepository != null) {
                                    // As in onDownloadClick, content is created for the item
                                    // without a callback before the row returns to its default
                                    // actions.
                                    downloadRepository.createContent(currentItem, null);
                                }
                                if (screen != null && adapter != null) {
                                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                                    adapter.clearDlInProgress(currentItem);
                                    adapter.refreshActions(currentItem);
                                }
                            }
                        });
                    }
                }
            }

            // On a failed lookup the row loses its download info and its actions are rebuilt.
            @Override
            public void onError(SFRContent contentInfo, Exception exception) {

                // Display default
                if (screen != null && adapter != null) {
                    adapter.updateOtgContent(currentItem, (OTGContent) null);
                    adapter.refreshActions(currentItem);
                    adapter.clearDlInProgress(currentItem);
                }
            }
        });
    }

    /**
     * Opens a FTTB VOD on the decoder, or shows an informative dialog on other decoders.
     */
    private void playFttbVod(String contentId, String fileName, String name, int durationS) {

        // Check decoder type
        final DecoderType decoderType = ((SFRTvApplication) app).getServiceProvider().getRemoteControl().getDecoderType();
        // Only the one-box fibre decoder can receive the play command; a remote-control failure is
        // ignored, and every other decoder type shows an informative dialog titled with the given
        // name.
        switch (decoderType) {

            case DECODEUR_FIBRE_ONE_BOX:
                try {
                    final RemoteControl remoteControl = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();
                    // The decoder takes the content id, file name, display name and duration in
                    // seconds under fixed keys; the trailer path sends null for id and name.
                    Bundle args = new Bundle();
                    args.putString("BUNDLE_KEY_FTTB_VOD_CONTENT_ID", contentId);
                    args.putString("BUNDLE_KEY_FTTB_VOD_FILE_NAME", fileName);
                    args.putString("BUNDLE_KEY_FTTB_VOD_NAME", name);
                    args.putInt("BUNDLE_KEY_FTTB_VOD_DURATION_S", durationS);
                    remoteControl.play(PlayTarget.PLAY_VOD, args);
                } catch (RemoteControl.RemoteControlException e) {
                    // Nothing
                }
                break;

            default:

                // Display informative dialog
                showMessage(
                        activity.getString(R.string.tv_vod_watch_a_vodnc_title, name),
                        activity.getString(R.string.tv_vod_watch_a_vodnc_description));
        }
    }

    /**
     * Every informative dialog on this screen goes through the menu helper under this screen's
     * route.
     */
    private void showMessage(String title, String message) {
        // Display informative dialog
        getMenuHelper().showErrorMessage(
                "/vod/nc/item",
                title,
                message
        );
    }

    /**
     * Once the downloaded content's stream is obtained, startStream runs on a background executor
     * so it does not block the calling thread; exceptions from it and stream lookup errors are
     * ignored, so playback only follows when both steps succeed.
     */
    private void playLocally(OTGContent content) {
        downloadRepository.getStream(content, new ValueCallback<SFRStream, OtgService.OtgException>() {
            @Override
            public void onValue(final SFRStream stream) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {

                            // Notify player about media
                            ((SFRTvApplication) app).getServiceProvider().getStreamProtection().startStream(stream);

                        } catch (Exception e) {
                            // Ignored
                        }
                        return null;
                    }
                }.executeOnExecutor(Executors2.defaultExecutor);
            }

            @Override
            public void onError(OtgService.OtgException exception) {
            }
        });
    }

    /**
     * Snackbars are anchored to this screen's own view and skipped when the screen has been
     * released.
     */
    private void showSnackbar(CharSequence msg, int duration) {

        if (screen != null) {
            Snackbar snackbar = Snackbar.make(((GenericScreen) screen).getView(), msg, duration);
            SystemBarPadding.applySnackbarInset(snackbar);
            snackbar.show();
        }
    }
}
