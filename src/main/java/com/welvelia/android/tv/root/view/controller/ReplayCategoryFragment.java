/*
 * Shows the episode list of one replay category in a GenericScreen. buildView reads the title and
 * category from the bundle, starts the episode request through ReplayRepository, tracks a view
 * report and fills the header through updateCategoryInfo. The answers to that request arrive in
 * onItems or onItemsEmpty, which fill or clear the list. An episode click opens the "/replay/item"
 * route. A watch click either opens the account screen or asks for streams, which come back in
 * onItem and open "/mediaplayer". onTitleChanged drops the screen and its adapter, so the next
 * buildView starts from scratch.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.Report.ReportKey;
import com.welvelia.android.tv.model.report.Report.ReportType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.helpers.CastRoleFilter;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.EpisodeViewHolder;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Affichage de la liste des publications pour une catégorie de replay
 */
public class ReplayCategoryFragment extends BaseTvScreen implements ReplaySource.ReplayItemsCallback, ReplaySource.ReplayDetailCallback, EpisodeViewHolder.EpisodeListener, ContentActionListener<SFRReplayCategory> {

    /*-------------*
     * Constantes *
     *------------*/

    private static final Logger LOG = LoggerFactory.getLogger(ReplayCategoryFragment.class);

    /*-----------*
     * Attributs *
     *----------*/

    /**
     * Source de données
     */
    private final ReplaySource streamRepository;

    /**
     * Catégorie de l'item de programme de Replay
     */
    private SFRReplayCategory category;

    /**
     * Item de programme de replay
     */
    private SFRReplayItem item;

    /**
     * Adapter de l'écran de détail
     */
    protected DetailAdapter<SFRReplayCategory> listAdapter;

    /**
     * Requête en cours sur la source d'informations
     */
    private Refreshable pendingRequest;

    /*--------------------------------*
     * Implémentation ViewController *
     *-------------------------------*/

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String extra, Bundle data) {
        // Goes through buildView, which runs the base inflateScreen first, so the base setup is
        // done before this screen builds its own view.
        return buildView(inflater, container, extra, data);
    }

    /*-------------------*
     * Cycle de vie Ecran *
     *------------------*/

    /**
     * Constructeur
     *
     * @param host   hôte UI
     * @param extras données complémentaires
     */
    public ReplayCategoryFragment(ActivityHost host, Bundle extras) {
        super(host, extras);
        // The repository is built once per controller from the application object held by the base
        // class. Both episode lists and stream requests go through it.
        streamRepository = new ReplayRepository((SFRTvApplication) app);
    }

    /**
     * The override is empty, so calling this hook does nothing for this screen.
     */
    @Override
    protected void applyDefaultBackground() {
    }

    /*---------------------------*
     * Implémentation ViewHost *
     *--------------------------*/

    @Override
    public String[] requiredPermissions() {
        // This is the same path that reportError passes to the menu helper.
        return new String[]{"/replay/leaf_category"};
    }

    @Override
    public void onTitleChanged(String extra) {
        super.onTitleChanged(extra);
        if (null != pendingRequest) {
            pendingRequest.refresh();
        }
        // Releasing the screen, clearing the adapter listeners and setting screen to null makes
        // the next buildView create a new GenericScreen and DetailAdapter. While screen is null,
        // reportError, onItems and onItemsEmpty do nothing.
        if (null != screen) {
            ((GenericScreen) screen).release();
            listAdapter.clearListeners();
            screen = null;
        }
    }

    public GenericScreen buildView(LayoutInflater inflater, ViewGroup container, String extra, Bundle data) {
        super.inflateScreen(inflater, container, extra, data);
        // The background image is cleared on every build, not only when the screen is first
        // created.
        backgroundImage = null;

        // The screen and its adapter are created only once and then reused by later buildView
        // calls, until onTitleChanged sets screen back to null.
        if (null == screen) {
            screen = new GenericScreen(((MainView) activity).getThemeHelper(), inflater, container, activity, autoUpdateEnabled);
            listAdapter = new DetailAdapter<>(false, false, false);
            // The adapter sends episode clicks to the EpisodeListener methods below, and header
            // actions such as sharing to onAction.
            listAdapter.setEpisodeListener(this);
            listAdapter.setContentListener(this);
            ((GenericScreen) screen).setAdapter(listAdapter);
        }

        Toolbar toolbar = getToolbar();
        if (null != toolbar) {
            // The toolbar is hidden on every build; the title goes into the screen through
            // setTitleText instead.
            toolbar.setVisibility(View.GONE);
        }

        if (null != data) {
            // The report is sent only when a bundle is given. Its message is the bundle title,
            // replaced by the category title when a category is read; with title "A" and a
            // category titled "B", the message sent is "B".
            Report.ReportBuilder report = Report.builder().setType(ReportType.VIEW).setKey(ReportKey.VIEW_REPLAY_LEAF);
            if (data.containsKey("title")) {
                ((GenericScreen) screen).setTitleText(data.getString("title"));
                report.setMessage(data.getString("title"));
            }
            if (data.containsKey("category")) {
                // The category field keeps its previous value when the bundle has no "category"
                // key, and becomes null when that key maps to null.
                category = data.getParcelable("category");
                // Progress stays visible until onItems receives items or onItemsEmpty
                // runs. The request is kept in pendingRequest.
                if (null != category) {
                    if (null != screen) {
                        ((GenericScreen) screen).setProgressVisible(true);
                    }
                    pendingRequest = streamRepository.loadItems(category, this);
                    onQualitySelected(category.getContent(), null);

                    report.setMessage(category.getTitle());
                }
            }
            ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(report.build());
        }

        // This also runs when data is null, so the header is redrawn with whatever category an
        // earlier build stored.
        updateCategoryInfo();

        return (GenericScreen) screen;
    }

    /**
     * Affichage d'une erreur dans l'interface
     *
     * @param e exception
     */
    private void reportError(Exception e) {
        if (null != screen) {
            // Nothing is shown once the screen has been released.
            getMenuHelper().handleError("/replay/leaf_category", e);
        }
    }

    /**
     * Mise à jour des informations de cette catégorie
     */
    private void updateCategoryInfo() {
        // Without a category the method does nothing. This is the case when no bundle has provided
        // one yet.
        if (null != screen && null != category) {

            SFRImageInfo imageInfo = null;
            try {
                // The category is looked up again by its bundle id only to get its image. Any
                // exception, including a failed lookup, leaves imageInfo null, and the header is
                // still set.
                imageInfo = ((SFRTvApplication) app).getServiceProvider().getReplayService().findReplayCategory(category.getBundleId()).getImageInfo();
            } catch (Exception ignore) {
            }

            listAdapter.setContent(category, imageInfo);
            listAdapter.notifyDataSetChanged();
        }
    }

    /*--------------------------------*
     * Implémentation EpisodeListener *
     *-------------------------------*/

    @Override
    public void onDetailsClick(SFRContent content) {
        // affichage de la description
        if (null != screen && null != listAdapter) {
            // The adapter expands or collapses the description of the clicked episode in place.
            listAdapter.toggleDescriptionView(content);
        }
    }

    /**
     * Ouverture du détail de la publication
     */
    @Override
    public void onEpisodeClick(SFRContent content) {
        // Episodes are only listed after a category has been read, so category is set here. It
        // goes into the bundle together with its title and the clicked item for the detail screen.
        Bundle data = new Bundle();
        data.putParcelable("item", content);
        data.putBoolean("tca_bkb_eau", true);
        data.putString("title", category.getTitle());
        data.putParcelable("category", category);
        getRouter().navigate("/replay/item", data);
    }

    @Override
    public void onWatchClick(SFRContent content) {
        // The offer id of the default channel page decides, on every click, whether playback is
        // offered at all.
        switch (((SFRTvApplication) app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
            // For this offer id the user is sent to the account screen, shown as an overlay, and
            // no stream is requested.
            case "profil_fusion_default":
                Bundle data = new Bundle();
                data.putBoolean("BZS.SA", true);
                data.putBoolean("in_overlay", true);
                data.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                data.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_replay));
                data.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_replay));
                getRouter().navigate("/account", data);
                break;
            default:
                // The clicked content is kept so that onItem can match the answer.
                // Episodes come from onItems as SFRReplayItem.
                this.item = (SFRReplayItem) content;
                // When a cast session is connected, streams are asked for GOOGLECAST, otherwise
                // for DEVICE. The answer comes back in onItem or in onStreamError.
                if (((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()) {
                    streamRepository.loadStream(item, this, SFRStream.SourceType.GOOGLECAST);
                } else {
                    streamRepository.loadStream(item, this, SFRStream.SourceType.DEVICE);
                }
                break;
        }
    }

    @Override
    public void onDownloadClick(SFRContent content) {
    }

    @Override
    public void onCancelDownload(SFRContent content) {
    }

    @Override
    public void onRetryDownload(SFRContent content) {
    }

    @Override
    public void onQualitySelected(SFRContent content, OTGQuality quality) {
    }

    @Override
    public void onRemoveDownload(SFRContent content) {
    }

    @Override
    public void onDownloadToggle(SFRContent content) {
    }

    /*------------------------------------*
     * Implémentation ReplayItemsCallback *
     *-----------------------------------*/

    @Override
    public void onItems(List<SFRReplayItem> items, boolean error, boolean valid) {
        // A null list keeps the progress visible. A non-null list hides it even when the list is
        // not valid, in which case the episodes already shown stay as they are.
        if (null != screen && null != items) {
            ((GenericScreen) screen).setProgressVisible(false);
            if (valid) {
                // Shown episodes are replaced only when the result is marked valid.
                listAdapter.setEpisodes(items, true);
            }
        }
    }

    @Override
    public void onItemsEmpty() {
        if (null != screen) {
            ((GenericScreen) screen).setProgressVisible(false);
            // An empty result hides the progress and removes any episodes still shown from an
            // earlier answer.
            listAdapter.clearEpisodes();
        }
    }

    /*---------------------------------------*
     * Implémentation ReplayDetailCallback *
     *--------------------------------------*/

    @Override
    public void onItem(SFRReplayItem item, StreamGroup streams) {
        // Streams are used only for the last clicked episode, so an answer for an earlier click is
        // dropped.
        if (null != this.item && this.item.equals(item)) {
            final Bundle data = new Bundle();

            data.putBoolean("BZS.SA", true);
            data.putString("title", this.item.getTitle());
            // A missing duration counts as 0, so the end time computed below equals the start
            // time.
            int duration = this.item.getDurationInSeconds() == null ? 0 : this.item.getDurationInSeconds();
            data.putInt("duration", duration);
            if (!TextUtils.isEmpty(this.item.getBroadcastDate())) {
                // The subtitle is the formatted broadcast date followed by a start–end time range.
                // The end is the start in ms plus duration × 1000; for a 1800 s episode it is
                // 1,800,000 ms, so 30 minutes, after the start. The 1000L factor keeps the product
                // in long arithmetic.
                String subtitle = TimeFormatter.formatDateString(activity, this.item.getBroadcastDate()) +
                        activity.getString(R.string.tv_detailed_content_time, TimeFormatter.formatHourMinute(Long.valueOf(this.item.getBroadcastDateInMs())), TimeFormatter.formatHourMinute(Long.valueOf(duration * 1000L + this.item.getBroadcastDateInMs())));
                if (!TextUtils.isEmpty(subtitle)) {
                    data.putString("subtitle", subtitle);
                }
            }
            // The "image" key is always written, holding null when the episode has no image info.
            if (null != this.item.getImageInfo()) {
                data.putString("image", this.item.getImageInfo().getUri());
            } else {
                data.putString("image", null);
            }

            // The full stream list from the group goes to the player unchanged.
            data.putParcelableArrayList("sfr-streams", streams.getStreams());

            // The target, description and credits are added only for cast streams. Directors and
            // actors are filtered from the same people list and joined into single strings.
            if (streams.getType() == SFRStream.SourceType.GOOGLECAST) {
                data.putString("target", SFRStream.SourceType.GOOGLECAST.name());
                data.putString("DESCRIPTION", item.getLongDescription());
                if (item.hasPeople()) {
                    data.putString("DIRECTORS", CastRoleFilter.joinNames(CastRoleFilter.filterDirectors(item.getPeople())));
                    data.putString("ACTORS", CastRoleFilter.joinNames(CastRoleFilter.filterActors(item.getPeople())));
                }
            }

            getRouter().navigate("/mediaplayer", data);
        }
    }

    @Override
    public void onStreamError(ServiceException error) {
        reportError(error);
    }

    /*---------------------------------*
     * Implémentation ContentListener *
     *--------------------------------*/

    @Override
    public void onAction(ContentActionListener.ContentAction action, SFRReplayCategory content, Object... args) {
        // Actions carrying any other category are ignored. The switch handles only SHARE and
        // SHARE_DONE.
        if (content.equals(category)) {
            switch (action) {
                case SHARE:
                    final Resources res = activity.getResources();
                    final String subject = String.format(res.getString(R.string.tv_social_sharing_subject_replay), category.getTitle(), res.getText(R.string.app_name));
                    final String body;
                    // The body template is always filled with three values; an empty description
                    // is replaced by "" so that the format arguments keep their positions.
                    if (null != content.getDescription() && !TextUtils.isEmpty(content.getDescription())) {
                        body = String.format(res.getString(R.string.tv_social_sharing_text_replay), category.getTitle(), category.getDescription(), res.getText(R.string.app_name));
                    } else {
                        body = String.format(res.getString(R.string.tv_social_sharing_text_replay), category.getTitle(), "", res.getText(R.string.app_name));
                    }
                    // toggleCastingDialog returns the adapter position of the sharing row, and
                    // only that row is redrawn.
                    int pos = listAdapter.toggleCastingDialog(activity, false, subject, body);
                    ((GenericScreen) screen).refreshItemAt(pos);
                    break;
                case SHARE_DONE:
                    // SHARE_DONE only closes the sharing dialog opened by SHARE.
                    listAdapter.dismissCastingDialog();
                    break;
            }
        }
    }
}
