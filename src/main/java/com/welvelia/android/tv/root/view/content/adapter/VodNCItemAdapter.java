package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener.ContentAction;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;
import com.welvelia.android.tv.service.PlayerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Adapter du widget de détail d'un {@link VodNCItem}.
 *
 */
public abstract class VodNCItemAdapter extends DetailAdapter<VodNCItem> {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(VodNCItemAdapter.class);
    /** Visibilité du décodeur TV. */
    private boolean showTvDecoder, inSerieContext, keepSelection;
    /** Jaquette de l'item traité. */
    private SFRImageInfo imageInfo4 = null;
    /** Application. */
    private final SFRTvApplication tvApplication;
    /** Activité. */
    private final Activity activity;

    /** Constructeur. */
    public VodNCItemAdapter(SFRTvApplication tvApplication, Activity activity, boolean hasActions) {
        // hasActions goes to the first DetailAdapter flag. The other two are false, as in
        // OptionAdapter.
        super(hasActions, false, false);
        this.tvApplication = tvApplication;
        this.activity = activity;
    }

    /** Renseigner l'item affiché et, pour une série, ses épisodes. */
    public void setItem(final VodNCItem item, final List<VodNCItem> episodes, final boolean inSerieContext, 
    		final boolean keepSelection, final boolean showTvDecoder) {
        // All three flags are replaced on every call, even when item is null.
        this.inSerieContext = inSerieContext;
        this.keepSelection = keepSelection;
        this.showTvDecoder = showTvDecoder;
        // Poster rule: outside a series context the item's own image is always used. Inside one,
        // the current poster is kept only when an item with the same id is set again, and is
        // cleared otherwise. A null item always clears it.
        if (item != null) {
            if (!inSerieContext) {
                imageInfo4 = item.getImageInfo();
            } else if (!(content != null && TextUtils.equals(content.getId(), item.getId()))) {
                imageInfo4 = null;
            }
        } else {
            imageInfo4 = null;
        }
        // Episodes are listed only for a SERIE in series context. The flag passed reflects whether
        // the series being set is rented or sold.
        if (inSerieContext && item != null && item.getType() == VodTypes.VodKind.SERIE) {
            if (item.isRented() || item.isSold()) {
                setEpisodes(episodes, true);
            } else {
                setEpisodes(episodes, false);
            }
        } else {
            clearEpisodes();
        }
        setContent(item, null);
    }

    @Override
    public void onAction(final ContentAction action, final VodNCItem item, final Object... param) {
        // Actions are accepted for the shown item, and also for episodes while a series is shown.
        // In that second case the handlers below still receive content, meaning the series, not
        // the episode.
        if (item.equals(content) || (content.getType() == VodTypes.VodKind.SERIE && item.getType() == VodTypes.VodKind.EPISODE)) {
            switch (action) {
                case SETTINGS_DOWNLOAD:
                    onSettingsDownload();
                    break;
                case DOWNLOAD_ON_DEVICE:
                    onDownloadOnDevice();
                    break;
                case ADD_DOWNLOAD:
                    // The quality is optional. It is null when param is empty, missing, or its
                    // first element is not an OTGQuality.
                    final OTGQuality quality = (param != null && param.length > 0 && param[0] instanceof OTGQuality) ? (OTGQuality) param[0] : null;
                    onAddDownload(quality);
                    break;
                case PAUSE_DOWNLOAD:
                    onPauseDownload();
                    break;
                case RESUME_DOWNLOAD:
                    onResumeDownload();
                    break;
                case DELETE_DOWNLOAD:
                    onDeleteDownload();
                    break;
                case WATCH:
                    onWatch(content);
                    break;
                case WATCH_TRAILER:
                    onWatchTrailer(content);
                    break;
                case RENT:
                    onRent(content);
                    break;
                case BUY:
                    onBuy(content);
                    break;
                case ADD_FAVORITE:
                    onAddFavorite(content);
                    break;
                case REMOVE_FAVORITE:
                    onRemoveFavorite(content);
                    break;
                case WATCH_ON_TV:
                    onWatchOnTv();
                    break;
                case WATCH_TRAILER_ON_TV:
                    onWatchTrailerOnTv();
                    break;
                // Renting and buying on the TV both go through onRentOnTv.
                case RENT_ON_TV:
                case BUY_ON_TV:
                    onRentOnTv(content);
                    break;
                case SHARE:
                    onShare(content);
                    break;
                case SHARE_DONE: 
                	onShareDone(content);
                	break;
                case REMOTE_BACKWARD:
                    onRemoteBackward();
                    break;
                case REMOTE_PLAY_PAUSE:
                    onRemotePlayPause();
                    break;
                case REMOTE_FORWARD:
                    onRemoteForward();
                    break;
                case REMOTE_STOP:
                    onRemoteStop();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCastingClick(final String text) {
        // Opens the /search route. The bundle carries the clicked text under "sit" and a fixed
        // "vod" under "set".
        final Bundle args = new Bundle();
        args.putBoolean("BZS.SA", true);
        args.putString("sit", text);
        args.putString("set", "vod");
        tvApplication.getDataBus().navigate("/search", args);
    }

    @Override
    public void onSuggestionSelected(final Object info) {
        // Both info callbacks cast to VodNCItem, so any other type throws ClassCastException.
        // onItemSelected does nothing unless a subclass overrides it.
        onItemSelected((VodNCItem) info);
    }

    @Override
    public void notifyInfo(final VodNCItem info) {
        onItemSelected(info);
    }

    /** Redessiner le panneau des actions de l'item. */
    public void refreshActions(final VodNCItem item) {
        // Position 2 is the actions panel, rebound with the item's current state.
        refreshPosition(2);
    }

    /** Arrêter la lecture en cours en arrière-plan. */
    public void pausePlayback() {
        final PlayerController player = tvApplication.getServiceProvider().getPlaybackService();
        if (player.isPlaying()) {
            player.stop();
        }
    }

    /** Indiquer l'item sélectionné. */
    public void onItemSelected(final VodNCItem item) {
    }

    @Override
    protected void bindTopPanel(final DetailedContentViewHolder topPanel, final int position) {
        topPanel.setPosterImage(imageInfo4);
        super.bindTopPanel(topPanel, position);
        // This runs after the base bind, so any visibility set there for WATCH_TRAILER is
        // replaced. The trailer action shows only when a trailer file name exists.
        topPanel.setActionVisible(ContentAction.WATCH_TRAILER, content != null && !TextUtils.isEmpty(content.getTrailerFilename()));
    }

    @Override
    protected void bindActionsPanel(final ContentActionsViewHolder actionsPanel, final int position) {
        super.bindActionsPanel(actionsPanel, position);
        if (content != null) {
            // The box must be present. Its decoder type must be non-null, because switching on a
            // null enum throws.
            final DecoderType decoderType = tvApplication.getServiceProvider().getRemoteControl().getDecoderType();
            switch (decoderType) {
                case DECODEUR_FIBRE_ONE_BOX:
                    // Acheter ou louer ?
                    if (!content.isRented() && !content.isSold()) { // l'item n'a pas été acheté ou loué
                        // PAS de VoDPlayer
                        actionsPanel.setActionVisible(ContentAction.WATCH_ON_TV, false);
                        // This is the purchase-only test: parent id starting with "ESTFRA" or own
                        // id starting with "EST". The NONE branch repeats it, so the two tests
                        // must change together.
                        if ((content.getParentId() != null && content.getParentId().startsWith("ESTFRA")) || content.getId().startsWith("EST")) {
                            // s'il s'agit d'un 'téléchargement à définitif'
                            // n'afficher que l'action Acheter_TV
                            actionsPanel.setActionVisible(ContentAction.RENT_ON_TV, false);
                            actionsPanel.setActionVisible(ContentAction.BUY_ON_TV, true);
                            actionsPanel.setActionVisible(ContentAction.SUBSCRIBE_ON_TV, false);
                        } else { // s'il n'est pas au catalogue SVOD, afficher louer sur TV
                            // If the item is not purchase-only, isInPass chooses subscribe over
                            // rent. Exactly one of the three TV actions is left visible.
                            if (content.isInPass()) {
                                actionsPanel.setActionVisible(ContentAction.RENT_ON_TV, false);
                                actionsPanel.setActionVisible(ContentAction.BUY_ON_TV, false);
                                actionsPanel.setActionVisible(ContentAction.SUBSCRIBE_ON_TV, true);
                            } else {
                                actionsPanel.setActionVisible(ContentAction.RENT_ON_TV, true);
                                actionsPanel.setActionVisible(ContentAction.BUY_ON_TV, false);
                                actionsPanel.setActionVisible(ContentAction.SUBSCRIBE_ON_TV, false);
                            }
                        }
                    } else { // l'item a été acheté ou loué
                        // Lancer sur la VoDPlayer
                        switch (content.getType()) {
                            case FILM:
                            case EPISODE:
                                actionsPanel.setActionVisible(ContentAction.WATCH_ON_TV, true);
                                break;
                            case SERIE:
                            default:
                                // pas de VoDPlayer
                                actionsPanel.setActionVisible(ContentAction.WATCH_ON_TV, false);
                                break;
                        }
                        actionsPanel.setActionVisible(ContentAction.RENT_ON_TV, false);
                        actionsPanel.setActionVisible(ContentAction.BUY_ON_TV, false);
                    }
                    // pas de bouton Bande annonce sur TV s'il n'y a pas de trailer associé
                    actionsPanel.setActionVisible(ContentAction.WATCH_TRAILER_ON_TV, !TextUtils.isEmpty(content.getTrailerFilename()));
                    break;
                case NONE:
                // Any decoder other than the fibre box hides every TV action. The on-device rent,
                // buy and subscribe buttons then follow the same three-way choice as the TV
                // branch.
                default:
                    // ne rien faire TV
                    actionsPanel.setActionVisible(ContentAction.WATCH_ON_TV, false);
                    actionsPanel.setActionVisible(ContentAction.WATCH_TRAILER_ON_TV, false);
                    actionsPanel.setActionVisible(ContentAction.RENT_ON_TV, false);
                    actionsPanel.setActionVisible(ContentAction.BUY_ON_TV, false);
                    if (content == null || (content.isRented() || content.isSold())) {
                        // hider rent & subscribe
                        actionsPanel.hideRent();
                        actionsPanel.hideBuy();
                        actionsPanel.hideSubscribeOption();
                    } else {
                        if ((content.getParentId() != null && content.getParentId().startsWith("ESTFRA")) || content.getId().startsWith("EST")) {
                            // s'il s'agit d'un 'téléchargement à définitif'
                            // n'afficher que l'action Acheter
                            actionsPanel.hideRent();
                            actionsPanel.showBuy("", "");
                            actionsPanel.hideSubscribeOption();
                        } else {
                            if (content.isInPass()) {
                                actionsPanel.hideRent();
                                actionsPanel.hideBuy();
                                actionsPanel.showSubscribeOption("", "");
                            } else {
                                actionsPanel.showRent("", "");
                                actionsPanel.hideBuy();
                                actionsPanel.hideSubscribeOption();
                            }
                        }
                    }
                    break;
            }

            // afficher le téléchargement sur le device pour un film ou un épisode acheté
            final VodTypes.VodKind vodKind = content.getType();
            // Download to device needs series context, a FILM or EPISODE, and a sale. A rental
            // alone is not enough.
            actionsPanel.setActionVisible(
                    ContentAction.DOWNLOAD_ON_DEVICE,
                    inSerieContext && (VodTypes.VodKind.FILM == vodKind || VodTypes.VodKind.EPISODE == vodKind)
                    && content.isSold());

            // Watch is shown only for rented or sold FILM and EPISODE items. It is hidden for
            // series and for anything not yet acquired.
            if (content != null && (content.isRented() || content.isSold())) {
                if (content.getType() == VodTypes.VodKind.FILM || content.getType() == VodTypes.VodKind.EPISODE) {
                    actionsPanel.showWatch(false);
                } else {
                    actionsPanel.hideWatch();
                }
            } else {
                actionsPanel.hideWatch();
            }

            // Favourites appear only in series context for FILM or SERIE. On the listed FTTB boxes
            // a null favourite state shows as not favourite. On other boxes the button always
            // shows not favourite, and outside this case it is hidden.
            if (inSerieContext && (content.getType() == VodTypes.VodKind.FILM || content.getType() == VodTypes.VodKind.SERIE)) {
                // favoris gérés uniquement pour les box fttb
                switch (tvApplication.getServiceProvider().getOfferType()) {
                    case BOX_FTTB_NUMERICABLE:
                    case BOX_FTTB_RED_FIBRE_SFR:
                    case BOX_FTTB_SFR:
                    case BOX_FTTB_MB:
                        if (content.isFavorite() != null) {
                            actionsPanel.setFavorite(content.isFavorite());
                        } else {
                            actionsPanel.setFavorite(false);
                        }
                        break;
                    default:
                        actionsPanel.setFavorite(false);
                        break;
                }
            } else {
                actionsPanel.hideFavorite();
            }
            // Remote controls are set up only when the caller asked for them and the box reports a
            // decoder.
            if (showTvDecoder && decoderType != DecoderType.NONE) {
                actionsPanel.setupRemote(decoderType);
            }
        }
    }

    
    
    /** Traiter l'action 'Ajouter au téléchargement'. */
    protected abstract void onAddDownload(final OTGQuality quality);
    
    /** Traiter l'action 'Ajouter aux favoris'. */
    protected abstract void onAddFavorite(final VodNCItem item);
    
    /** Traiter l'action 'Retirer des favoris'. */
    protected abstract void onRemoveFavorite(final VodNCItem item);
    
    /** Traiter l'action 'Regarder'. */
    protected abstract void onWatch(final VodNCItem item);
    
    /** Traiter l'action 'Voir une bande annonce'. */
    protected abstract void onWatchTrailer(final VodNCItem item);
    
    /** Traiter l'action 'Louer'. */
    protected abstract void onRent(final VodNCItem item);
    
    /** Traiter l'action 'Acheter'. */
    protected abstract void onBuy(final VodNCItem item);
    
    /** Traiter l'action 'Louer sur le téléviseur'. */
    protected abstract void onRentOnTv(final VodNCItem item);
    
    /** Traiter l'action 'Partager'. */
    protected abstract void onShare(final VodNCItem item);
    
    /** Traiter l'action 'Partage effectué'. */
    protected abstract void onShareDone(final VodNCItem item);
    
    /** Traiter l'action 'Regarder sur le téléviseur'. */
    protected abstract void onWatchOnTv();
    
    /** Traiter l'action 'Voir une bande annonce sur le téléviseur'. */
    protected abstract void onWatchTrailerOnTv();
    
    /** Traiter l'action 'Réglages téléchargement'. */
    protected abstract void onSettingsDownload();
    
    /** Traiter l'action 'Téléchargement sur un appareil'. */
    protected abstract void onDownloadOnDevice();
    
    /** Traiter l'action 'Suspendre le téléchargement'. */
    protected abstract void onPauseDownload();
    
    /** Traiter l'action 'Reprendre le téléchargement'. */
    protected abstract void onResumeDownload();
    
    /** Traiter l'action 'Supprimer le téléchargement'. */
    protected abstract void onDeleteDownload();
    
    /** Traiter l'action 'Remonter la diffusion d'un média'. */
    protected abstract void onRemoteBackward();
    
    /** Traiter l'action 'Pause - Lecture d'un média'. */
    protected abstract void onRemotePlayPause();
    
    /** Traiter l'action 'Arrêter la diffusion d'un média'. */
    protected abstract void onRemoteStop();
    
    /** Traiter l'action 'Avancer la diffusion d'un média'. */
    protected abstract void onRemoteForward();
}
