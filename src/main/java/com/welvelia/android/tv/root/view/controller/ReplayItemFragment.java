/*
 * Shows the detail of one replay item and lets the user play it on the device, cast it, or start
 * it on a TV decoder by remote control. buildView reads the item from the bundle and asks
 * ReplayRepository for a fresh copy, which arrives in onItem(SFRReplayItem). updatePlayTarget uses
 * the category's remote JSON and the decoder type to decide whether a TV PlayTarget exists, and
 * shows or hides the watch-on-TV action. The content actions handle sharing and TV playback, where
 * DSL decoders play the stored target and the fibre box first looks the item up through
 * RemoteReplayRepository. They also handle device or cast playback, whose streams come back in
 * onItem(item, streams) and open "/mediaplayer". Casting and tag clicks start a search.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.viewpagerindicator.PageIndicatorItem;
import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.RemoteReplayRepository;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.source.VodNcItemSource;
import com.welvelia.android.tv.root.helpers.CastRoleFilter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.root.view.widget.detail.CastingPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.TagsViewHolder;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voir {@link SFRReplayItem}
 */
public class ReplayItemFragment extends BaseTvScreen implements PageIndicatorItem, ReplaySource.ReplayItemCallback, ReplaySource.ReplayDetailCallback, CastingPanelViewHolder.CastingClickListener, ContentActionListener<SFRReplayItem>, TagsViewHolder.TagListener {

    /*-------------*
     * Constantes *
     *------------*/

    private static final Logger LOG = LoggerFactory.getLogger(ReplayItemFragment.class);

    /*-----------*
     * Attributs *
     *----------*/

    private ImageInfoListener navigator;

    /**
     * Source de données (publications du replay)
     */
    private ReplaySource streamRepository;

    /**
     * Source de données (media VOD)
     */
    private VodNcItemSource vodRepository;

    /**
     * Item de programme de replay
     */
    private SFRReplayItem item;

    /**
     * Descriptif de la cible possible
     */
    private PlayTarget playTarget;

    /**
     * Adapter de l'écran de détail
     */
    protected DetailAdapter<SFRReplayItem> listAdapter;

    /**
     * Tâche en cours manipulant le média
     */
    private AsyncTask pendingTask;

    /**
     * Catégorie de l'item de programme de Replay
     */
    private SFRReplayCategory category;

    /*--------------------------------*
     * Implémentation ViewController *
     *-------------------------------*/

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String extra, Bundle data) {
        // Goes through buildView, which runs the base inflateScreen before building this screen.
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
     * @param dataProvider destinataire des informations images
     */
    public ReplayItemFragment(ActivityHost host, Bundle extras, ImageInfoListener dataProvider) {
        super(host, extras);
        // The listener may be null; navigateToDetails checks for that before use.
        navigator = dataProvider;
        streamRepository = new ReplayRepository((SFRTvApplication) app);
        // The VOD source is used only by the fibre-box branch of WATCH_ON_TV, to resolve the
        // item's cuid into a playable VOD entry.
        vodRepository = new RemoteReplayRepository((SFRTvApplication) app);
    }

    @Override
    protected void applyDefaultBackground() {
    }

    /*---------------------------*
     * Implémentation ViewHost *
     *--------------------------*/

    @Override
    public String[] requiredPermissions() {
        // This is the same path that reportError passes to the menu helper.
        return new String[]{"/replay/item"};
    }

    @Override
    public void onTitleChanged(String extra) {
        super.onTitleChanged(extra);
        // Cancels the VOD lookup started by WATCH_ON_TV, if one is still pending, before the
        // screen goes away.
        if (null != pendingTask) {
            pendingTask.cancel(true);
        }
        // With screen set to null, the next buildView builds a new screen and adapter.
        // reportError, showStreamError and updatePlayTarget do nothing until then.
        if (null != screen) {
            ((GenericScreen) screen).release();
            listAdapter.clearListeners();
            screen = null;
        }
    }

    public GenericScreen buildView(LayoutInflater inflater, ViewGroup container, String extra, Bundle data) {
        super.inflateScreen(inflater, container, extra, data);

        // The screen and adapter are created once and reused until onTitleChanged clears the
        // screen.
        if (null == screen) {
            screen = new GenericScreen(((MainView) activity).getThemeHelper(), inflater, container, activity, autoUpdateEnabled);
            listAdapter = new DetailAdapter<>(false, false, false);
            // The adapter routes content actions, casting clicks and tag clicks back into this
            // controller.
            listAdapter.setContentListener(this);
            listAdapter.setCastingListener(this);
            listAdapter.setTagsListener(this);
            ((GenericScreen) screen).setAdapter(listAdapter);
        }

        Toolbar toolbar = getToolbar();

        if (null != toolbar) {
            toolbar.setVisibility(View.GONE);
        }

        if (null != data) {
            if (data.containsKey("item")) {
                // The item from the bundle is shown at once. loadItem then asks for a fresh copy,
                // which replaces it in onItem(SFRReplayItem).
                item = data.getParcelable("item");
                streamRepository.loadItem(item, this);
            }
            if (data.containsKey("title")) {
                ((GenericScreen) screen).setTitleText(data.getString("title"));
            }
            if (data.containsKey("category")) {
                category = data.getParcelable("category");
            }
        }

        // Runs now with the item from the bundle, and runs again when the fresh item arrives.
        updatePlayTarget();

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
            getMenuHelper().handleError("/replay/item", e);
        }
    }

    /**
     * Mise à jour du descriptif des cibles possibles contextuellement à l'item
     */
    private void updatePlayTarget() {
        // Does nothing until both a screen and an item exist.
        if (null != screen && null != item) {

            SFRImageInfo imageInfo = null;
            JSONObject remoteData;
            try {
                // The item's category is looked up by the item's bundle id. Any exception leaves
                // both imageInfo and remoteData null, so no TV play target can be built.
                SFRReplayCategory category = ((SFRTvApplication) app).getServiceProvider().getReplayService().findReplayCategory(item.getBundleId());
                imageInfo = category.getImageInfo();
                remoteData = category.getRemoteJson();
            } catch (Exception e) {
                remoteData = null;
            }
            // The content is shown with the category image, or with none, and the loading state is
            // turned off.
            listAdapter.setContent(item, imageInfo);
            listAdapter.showLoading(false);

            // The target is reset on every call, so a target from an earlier item or decoder never
            // lingers.
            playTarget = null;
            DecoderType decoder = ((SFRTvApplication) app).getServiceProvider().getRemoteControl().getDecoderType();

            if (null != remoteData) {
                try {
                    // Paramètres propres au type de décodeur
                    JSONObject data = null;
                    // Each decoder type reads its own key from the remote JSON. Any other decoder
                    // type leaves data null, and then no target is built.
                    switch (decoder) {
                        case DECODEUR_DSL_NETGEM:
                            if (remoteData.has("netgem")) {
                                data = remoteData.getJSONObject("netgem");
                            }
                            break;
                        case DECODEUR_DSL_EVOLUTION:
                            if (remoteData.has("evo")) {
                                data = remoteData.getJSONObject("evo");
                            }
                            break;
                        case DECODEUR_FIBRE_ONE_BOX:
                            if (remoteData.has("labox")) {
                                data = remoteData.getJSONObject("labox");
                            }
                            break;
                    }
                    if (null != data) {
                        // An "id" entry takes precedence over "redirect", and always yields
                        // PLAY_CATCHUP with the item's cuid as parameter.
                        if (data.has("id")) {
                            playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP, item.getCuid());
                        }
                        else if (data.has("redirect")) {
                            // A bundle id that matches one of the listed names, ignoring case,
                            // gets its own catch-up target without a parameter. Any other
                            // non-empty bundle id falls back to PLAY_CATCHUP with the cuid; with
                            // an empty bundle id and cuid "abc", the result is PLAY_CATCHUP with
                            // parameter "abc".
                            if (!TextUtils.isEmpty(item.getBundleId())) {
                                if (item.getBundleId().equalsIgnoreCase("tf1_replay")) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP_MYTF1);
                                } else if (item.getBundleId().equalsIgnoreCase("m6_replay")) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP_M6_REPLAY);
                                } else if (item.getBundleId().equalsIgnoreCase("w9_replay")) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP_W9_REPLAY);
                                } else if (item.getBundleId().equalsIgnoreCase("teva_replay")) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP_TEVA_REPLAY);
                                } else if (item.getBundleId().equalsIgnoreCase("ParisPremiere_Replay")) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP_PARIS_PREMIERE_REPLAY);
                                } else if (!TextUtils.isEmpty(item.getCuid())) {
                                    playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP, item.getCuid());
                                }
                            } else if (!TextUtils.isEmpty(item.getCuid())) {
                                // Without a bundle id, a target is built only when a cuid is
                                // present; otherwise playTarget stays null.
                                playTarget = new PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_CATCHUP, item.getCuid());
                            }
                        }
                    }
                } catch (JSONException ignore) {
                }
            }

            // The watch-on-TV action appears only when a target exists and its type supports the
            // current decoder; otherwise it is hidden.
            if (null != playTarget && com.welvelia.android.tv.model.remote.PlayTarget.supportsDecoder(playTarget.type, decoder)) {
                listAdapter.showWatchOnTv();
            } else {
                listAdapter.hideWatchOnTv();
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Transmet l'image de l'item au destinataire des informations images
     */
    private void navigateToDetails() {
        // Passes the item's image, tagged with this controller's sourceId, to the listener. It is
        // called when this page is selected.
        if (null != navigator && null != item) {
            navigator.onImageInfoReceived(sourceId, item.getImageInfo());
        }
    }

    /**
     * Descripteur de l'action de lecture sur la TV
     */
    public class PlayTarget {

        /**
         * Used for targets that need no extra value; parameter stays null.
         */
        public PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget playType) {
            type = playType;
            parameter = null;
        }

        public PlayTarget(com.welvelia.android.tv.model.remote.PlayTarget playType, String param) {
            type = playType;
            parameter = param;
        }

        /**
         * The remote-control play type passed to RemoteControl.play.
         */
        com.welvelia.android.tv.model.remote.PlayTarget type;

        /**
         * The cuid for PLAY_CATCHUP targets, null for targets built without a parameter. It is
         * sent under the DSL key in WATCH_ON_TV.
         */
        String parameter;
    }

    /*-------------------------------------*
     * Implémentation ReplayItemCallback *
     *------------------------------------*/

    @Override
    public void onItem(SFRReplayItem updatedItem) {
        // A null answer is ignored and the current item stays; otherwise the item is replaced and
        // the TV target is worked out again.
        if (null != updatedItem) {
            item = updatedItem;
            updatePlayTarget();
        }
    }

    @Override
    public void onError(ServiceException error) {
    }

    @Override
    public void onPageSelected() {
        // Selecting this page pushes the item's image to the listener.
        navigateToDetails();
    }

    @Override
    public void onPageUnselected() {
    }

    /*---------------------------------*
     * Implémentation ContentListener *
     *--------------------------------*/

    @Override
    public void onAction(ContentActionListener.ContentAction action, SFRReplayItem content, Object... args) {
        // Actions for any other item are ignored.
        if (content.equals(item)) {
            switch (action) {
                case SHARE:
                    final Resources res = activity.getResources();
                    // The body template always gets three values; a missing or empty long
                    // description becomes "".
                    final String subject = String.format(res.getString(R.string.tv_social_sharing_subject_replay), item.getTitle(), res.getText(R.string.app_name));
                    final String body;
                    if (null != item.getLongDescription() && !TextUtils.isEmpty(item.getLongDescription())) {
                        body = String.format(res.getString(R.string.tv_social_sharing_text_replay), item.getTitle(), item.getLongDescription(), res.getText(R.string.app_name));
                    } else {
                        body = String.format(res.getString(R.string.tv_social_sharing_text_replay), item.getTitle(), "", res.getText(R.string.app_name));
                    }
                    // toggleCastingDialog returns the adapter position of the sharing row, and
                    // only that row is redrawn.
                    int pos = listAdapter.toggleCastingDialog(activity, false, subject, body);
                    ((GenericScreen) screen).refreshItemAt(pos);
                    break;
                case SHARE_DONE:
                    listAdapter.dismissCastingDialog();
                    break;
                // The decoder type is read again at click time. Decoder types not listed below do
                // nothing.
                case WATCH_ON_TV:
                    // Lire sur la TV
                    RemoteControl remoteControl = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();
                    // Lire un média catchup on va avoir besoin de l'identifiant du média
                    switch (remoteControl.getDecoderType()) {
                        case DECODEUR_DSL_NETGEM:
                        case DECODEUR_DSL_EVOLUTION:
                            // DSL decoders need a play target; without one nothing happens. The
                            // parameter, which is the cuid or null, goes under the DSL key. Remote
                            // control failures are reported.
                            if (null != playTarget) {
                                try {
                                    final Bundle data = new Bundle();
                                    data.putString("BUNDLE_KEY_DSL_REMOTE_UC_PARAM", playTarget.parameter);
                                    remoteControl.play(playTarget.type, data);
                                } catch (RemoteControl.RemoteControlException e) {
                                    reportError(e);
                                }
                            }
                            break;
                        case DECODEUR_FIBRE_ONE_BOX:
                            // Only one VOD lookup is kept: a new click cancels the previous one
                            // before starting another.
                            if (null != pendingTask) {
                                pendingTask.cancel(true);
                            }
                            // The fibre box plays a VOD entry, not a catch-up id, so the item's
                            // cuid is first resolved through the VOD source.
                            pendingTask = vodRepository.loadItem(item.getCuid(), new VodNcItemSource.VodNcItemCallback() {
                                @Override
                                public void onItem(VodNCItem tvItem) {
                                    try {
                                        // A VOD entry without a file name cannot be played, and
                                        // the stream error snackbar is shown instead. Remote
                                        // control failures on this path are dropped without a
                                        // message.
                                        if (tvItem.getFilename() != null) {
                                            RemoteControl remoteControl = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();
                                            final Bundle data = new Bundle();
                                            data.putString("BUNDLE_KEY_FTTB_VOD_CONTENT_ID", tvItem.getContentId());
                                            data.putString("BUNDLE_KEY_FTTB_VOD_FILE_NAME", tvItem.getFilename());
                                            data.putString("BUNDLE_KEY_FTTB_VOD_NAME", tvItem.getTitle());
                                            data.putInt("BUNDLE_KEY_FTTB_VOD_DURATION_S", tvItem.getDurationInSeconds());
                                            remoteControl.play(com.welvelia.android.tv.model.remote.PlayTarget.PLAY_VOD, data);
                                        } else {
                                            showStreamError();
                                        }
                                    } catch (RemoteControl.RemoteControlException ignore) {
                                    }
                                }

                                @Override
                                public void onEmpty() {
                                    // No VOD entry for the cuid gives the same snackbar as an
                                    // entry without a file name.
                                    showStreamError();
                                }
                            });
                            break;
                    }
                    break;
                case WATCH:
                    // The description is shown before the playback path is chosen.
                    if (null != listAdapter) {
                        listAdapter.showDescription();
                    }
                    // For the listed offer id the user is sent to the account screen as an overlay
                    // and no stream is requested. Otherwise a stream is requested.
                    switch (((SFRTvApplication) app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                        case "profil_fusion_default":
                            Bundle data = new Bundle();
                            data.putBoolean("BZS.SA", true);
                            data.putBoolean("in_overlay", true);
                            data.putBoolean("tca_bkb_dtu", true);
                            data.putString("account_screen_type", AccountScreen.Mode.ALL.name());
                            data.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_replay));
                            data.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_replay));
                            getRouter().navigate("/account", data);
                            break;
                        default:
                            // A connected cast session selects GOOGLECAST streams, otherwise
                            // DEVICE. The answer arrives in onItem(item, streams) or in
                            // onStreamError.
                            if (((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()) {
                                streamRepository.loadStream(item, this, SFRStream.SourceType.GOOGLECAST);
                            } else {
                                streamRepository.loadStream(item, this, SFRStream.SourceType.DEVICE);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    private void showStreamError() {
        if (null != screen) {
            // A short snackbar on the screen's view, with system bar insets applied so it is not
            // hidden under the navigation bar.
            Snackbar snack = Snackbar.make(((GenericScreen) screen).getView(), activity.getText(R.string.error_stream_read_failed), Snackbar.LENGTH_SHORT);
            SystemBarPadding.applySnackbarInset(snack);
            snack.show();
        }
    }

    /*-----------------------------------*
     * Implémentation CastingClickListener *
     *----------------------------------*/

    /**
     * Recherche par personne
     */
    @Override
    public void onCastingClick(String person) {
        Bundle data = new Bundle();
        // Routage
        data.putBoolean("BZS.SA", true);
        // Searches for the clicked person's name. The "set" value names this route for the search
        // screen.
        data.putString("sit", person);
        data.putString("set", "/replay/item");
        ((SFRTvApplication) app).getDataBus().navigate("/search", data);
    }

    /*--------------------------------*
     * Implémentation TagListener *
     *-------------------------------*/

    /**
     * Recherche à partir d'un tag
     */
    @Override
    public void onTagSelected(LabeledItem tag) {
        Bundle data = new Bundle();
        // Routage
        data.putBoolean("BZS.SA", true);
        // Searches for the tag's label, with the same routing keys as a casting click.
        data.putString("sit", tag.getLabel());
        data.putString("set", "/replay/item");
        ((SFRTvApplication) app).getDataBus().navigate("/search", data);
    }

    /*---------------------------------------*
     * Implémentation ReplayDetailCallback *
     *--------------------------------------*/

    @Override
    public void onItem(SFRReplayItem item, StreamGroup streams) {
        // Streams for any other item are ignored. This covers a late answer after onItem
        // replaced the item.
        if (null != this.item && this.item.equals(item)) {
            final Bundle data = new Bundle();

            data.putBoolean("BZS.SA", true);
            data.putString("title", this.item.getTitle());
            // A missing duration is sent as 0.
            data.putInt("duration", null != this.item.getDurationInSeconds() ? this.item.getDurationInSeconds() : 0);

            // The "image" key is always written, holding null when the item has no image info.
            if (null != this.item.getImageInfo()) {
                data.putString("image", this.item.getImageInfo().getUri());
            } else {
                data.putString("image", null);
            }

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
}
