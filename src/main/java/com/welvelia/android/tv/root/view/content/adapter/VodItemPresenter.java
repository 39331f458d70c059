/*
 * Binds a VOD item into the panels of a detail view. The top panel gets a backdrop, badges and a
 * trailer action. The actions panel decides which watch, rent, subscribe, favorite and
 * availability actions appear. The info panel shows an unsubscribe date or a remaining duration.
 * bindItem stores the content, the detail and pack-context flags and the backdrop image; in detail
 * mode it also loads a series pack's related items as episodes when they are not seasons. The
 * bind*Panel overrides read that state when the base adapter binds each panel. Outside detail mode
 * the actions and info panels keep only what the base class binds. Whether an action can be done
 * on the TV depends on the decoder type reported by the remote control.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodAsset;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vod.VodTypes.OfferType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.Formatter2;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.OtherInfoViewHolder;
import com.welvelia.android.tv.service.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VodItemPresenter extends DetailAdapter<SFRVodItem> {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(VodItemPresenter.class);

    /** Tv application */
    private final SFRTvApplication app;

    private AppContext appContext;

    /** Detail mode flag */
    private boolean detailMode = false;
    private boolean fromPack = false;

    private String label = null;

    private SFRImageInfo image = null;

    /**
     * Passes both panel flags and a fixed false to the base adapter. The application gives access
     * to services and strings; the context is used for date formats.
     */
    public VodItemPresenter(final SFRTvApplication app, AppContext ctx, final boolean topPanelEnabled, final boolean directActionsEnabled) {
        super(topPanelEnabled, directActionsEnabled, false);

        this.app = app;
        appContext = ctx;
    }

    public void bindItem(final SFRVodItem vod, final boolean detailed, final boolean packContext) {
        // The old content is captured before setContent replaces it, because the id comparison
        // below needs the previous item.
        final SFRVodItem previous = content;
        super.setContent(vod, null);
        this.detailMode = detailed;
        this.fromPack = packContext;

        // List mode always takes the item's own image. Detailed mode keeps the image already held
        // only when the previous content has the same id as vod, and clears it otherwise. A null vod clears it.
        if (vod != null) {
            if (!detailed) {
                image = vod.getImageInfo();
            } else if ((previous == null) || !TextUtils.equals(previous.getId(), vod.getId())) {
                image = null;
            }
        } else {
            image = null;
        }

        // Episodes are handled only in detail mode, for a PACK whose category is SERIE or SAISON
        // and that has related items. Other items leave the episode list as it was.
        if (detailMode && content != null && content.getType() == VodTypes.OfferType.PACK &&
                (content.getCategory() == VodTypes.SeriesLevel.SERIE || content.getCategory() == VodTypes.SeriesLevel.SAISON) &&
                content.hasRelated()) {

            boolean hasSubSeries = false;
            // Only a SERIE pack is checked for sub-seasons; a SAISON pack always treats its
            // related items as episodes. For example, a series whose first related item is a
            // SAISON pack gets its episodes cleared.
            if (content.getCategory() == VodTypes.SeriesLevel.SERIE && content.getRelated() != null && !content.getRelated().isEmpty()) {
                // Only the first related item decides the kind of the whole related list.
                SFRVodItem firstRelated = content.getRelated().get(0);

                hasSubSeries = firstRelated.getType() == VodTypes.OfferType.PACK && firstRelated.getCategory() == VodTypes.SeriesLevel.SAISON;
            }

            if (!hasSubSeries) {
                // Related are episodes
                setEpisodes(content.getRelated(), true);
            } else {
                // Related are seasons
                clearEpisodes();
            }
        }
    }

    public void setLabel(final String info) {
        label = info;
    }

    /**
     * Only three actions are ever available. RENT_ON_TV only needs one of the two listed DSL
     * decoders. Watching and trailers on the TV also need PlayTarget.supportsDecoder to accept
     * PLAY_VOD for that decoder. Any other decoder, or any other action, gives false.
     */
    private boolean isActionAvailable(ContentActionListener.ContentAction action) {
        switch (action) {
            case WATCH_ON_TV: {
                final boolean available;
                // The decoder type is read fresh from the service provider on each call, so the
                // result follows the current remote control.
                switch (app.getServiceProvider().getRemoteControl().getDecoderType()) {
                    case DECODEUR_DSL_EVOLUTION:
                    case DECODEUR_DSL_NETGEM:
                       available = PlayTarget.supportsDecoder(PlayTarget.PLAY_VOD, app.getServiceProvider().getRemoteControl().getDecoderType());
                       break;
                    default:
                       available = false;
                }
                return available;
            }
            case RENT_ON_TV: {
                final boolean available;
                switch (app.getServiceProvider().getRemoteControl().getDecoderType()) {
                    case DECODEUR_DSL_EVOLUTION:
                    case DECODEUR_DSL_NETGEM:
                        available = true;
                        break;
                    default:
                        available = false;
                }
                return available;
            }
            case WATCH_TRAILER_ON_TV: {
                final boolean available;
                switch (app.getServiceProvider().getRemoteControl().getDecoderType()) {
                    case DECODEUR_DSL_EVOLUTION:
                    case DECODEUR_DSL_NETGEM:
                        available = PlayTarget.supportsDecoder(PlayTarget.PLAY_VOD, app.getServiceProvider().getRemoteControl().getDecoderType());
                        break;
                    default:
                        available = false;
                }
                return available;
            }
            default:
                return false;
        }
    }

    @Override
    public void setContent(final SFRVodItem vod, final SFRImageInfo image) {
        // Binds in list mode outside a pack context, so the item's own image becomes the backdrop.
        // vod must be non-null here, because isPurchasable is called on it next.
        bindItem(vod, false, false);

        final boolean newTopPanel = vod.isPurchasable();
        // The top panel follows whether the item can be purchased, and that position is refreshed
        // only when the flag actually changes.
        if (newTopPanel != topEnabled) {
            topEnabled = newTopPanel;
            refreshPosition(2);
        }

    }

    @Override
    protected void bindTopPanel(final DetailedContentViewHolder vh, final int position) {
        // The image is the one bindItem chose, so in detail mode it can be null for a newly bound
        // item.
        vh.setBackdropImage(image);
        super.bindTopPanel(vh, position);

        final OfferType t = content.getType();

        // Badges are only set for types other than SVOD and PACK, and only when the playback info
        // has an asset; otherwise the badges already on the holder stay.
        if (!(t == OfferType.SVOD || t == OfferType.PACK)) {
            final VodAsset asset = app.getServiceProvider().getVodCatalogService().getPlaybackInfo(content).getAsset();
            if (asset != null) {
                vh.setBadges(asset.isAvailable(), asset.getQuality(), asset.getProvider());
            }
        }

        // The trailer action is shown only for SVOD or VOD items that have options.
        vh.setActionVisible(ContentActionListener.ContentAction.WATCH_TRAILER, (t == OfferType.SVOD || t == OfferType.VOD) && content.hasOptions());
    }

    @Override
    protected void bindActionsPanel(ContentActionsViewHolder vh, int position) {
        super.bindActionsPanel(vh, position);

        if (detailMode && content != null) {

            final OfferType t = content.getType();
            // Same rule as the top panel trailer, plus the decoder must support VOD playback.
            vh.setActionVisible(ContentActionListener.ContentAction.WATCH_TRAILER_ON_TV,
                    (t == OfferType.SVOD || t == OfferType.VOD) && content.hasOptions() && isActionAvailable(ContentActionListener.ContentAction.WATCH_TRAILER_ON_TV));

            if (t == OfferType.SVOD) {
                // Subscribe option
                // Check subscribable option
                switch (content.getCatalog()) {
                    case SFR:
                        if (content.isNew()) {
                            vh.hideSubscribeOption();
                        } else {
                            // SFR option
                            if (singleAction != null) {
                                vh.showSubscribeOptionWithDetails(
                                        singleAction.label, singleAction.onClick, singleAction.onSecondaryClick);
                            } else {
                                // SFR option
                                vh.showSubscribeOption(
                                        app.getString(R.string.euro_price_by_month, content.getSummary()),
                                        app.getString(R.string.euro_price_by_month, content.getDirectors()));
                                // With the right panel open, the freshly shown subscribe option is
                                // reset at once.
                                if (rightPanelOpen) {
                                    vh.resetSubscribeOption();
                                }
                            }
                        }
                        // Catalog button
                        vh.setActionVisible(ContentActionListener.ContentAction.DISPLAY_CATALOG, true);
                        break;
                    case CANALPLAY:
                    case ZIVE:
                        if (content.isNew()) {
                            vh.hideSubscribeOption();
                        } else {
                            // For these catalogs a non-new item also gets the already-subscribed
                            // action, and singleAction is not consulted.
                            vh.showSubscribeOption(
                                    app.getString(R.string.euro_price_by_month, content.getSummary()),
                                    app.getString(R.string.euro_price_by_month, content.getDirectors()));
                            vh.setActionVisible(ContentActionListener.ContentAction.ALREADY_SUBSCRIBED, true);
                        }
                        // Catalog button
                        vh.setActionVisible(ContentActionListener.ContentAction.DISPLAY_CATALOG, true);
                        break;
                }
                // No favorite
                vh.hideFavorite();
            } else if (content.getType() == OfferType.PACK) {
                // Series
                vh.setFavorite(content.isSeries());
                // Watch
                vh.hideWatch();
                // No pack or pass option
                vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PACK, false);
                vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PASS, false);
                // Pack not downloadable
                vh.setActionVisible(ContentActionListener.ContentAction.DOWNLOAD_ON_DEVICE, false);

                // A new pack hides rent. An HD or live pack that is not new leaves the rent
                // controls as the base class bound them. Only other packs get rent on the TV, and
                // a rent control only when the item is rented and the catalog service can play it.
                if (content.isNew() || content.isHd() || content.isLive()) {
                    if (content.isNew()) {
                        // Rent hidden
                        vh.hideRent();
                    }
                } else {
                    // Action rent
                    vh.setActionVisible(ContentActionListener.ContentAction.RENT_ON_TV, isActionAvailable(ContentActionListener.ContentAction.RENT_ON_TV));

                    if (content.isRented() && app.getServiceProvider().getVodCatalogService().canPlay(content)) {
                        // Rent option
                        if (actionsInfo != null) {
                            // Show with options
                            vh.showRentWithOptions(
                                    actionsInfo.title,
                                    actionsInfo.subtitle,
                                    actionsInfo.leftClick, actionsInfo.centerClick, actionsInfo.rightClick
                            );
                        } else {
                            final String label1;
                            final String label2;

                            label1 = content.getSummary();
                            // Prices are formatted unless empty or equal to "offert" ignoring
                            // case; those values pass through unchanged, so "offert" is shown as
                            // is.
                            if (StringUtils.isNotEmpty(label1) && !StringUtils.equalsIgnoreCaseSafe(label1, "offert")) {
                                label2 = Formatter2.formatPrice(app, label1);
                            } else {
                                label2 = label1;
                            }
                            final String label3;

                            label3 = content.getDirectors();
                            final String label4;

                            if (StringUtils.isNotEmpty(label3) && !StringUtils.equalsIgnoreCaseSafe(label3, "offert")) {
                                label4 = Formatter2.formatPrice(app, label3);
                            } else {
                                label4 = label3;
                            }

                            // With default options
                            vh.showRent(
                                    label2,
                                    label4
                            );
                            // While a download is active, the rent control just shown is reset.
                            if (downloadActive) {
                                vh.resetRent();
                            }
                        }
                    }
                }

                // The pack button is only ever turned on here, never hidden, based on the catalog
                // service's own rented check.
                if (app.getServiceProvider().getVodCatalogService().isRented(content)) {
                    // Pack button
                    vh.setActionVisible(ContentActionListener.ContentAction.DISPLAY_PACK, true);
                }

            } else {
                // Series
                vh.setFavorite(content.isSeries());

                // Local playability from the catalog service decides whether the watch control
                // appears in the branches below.
                final boolean watchLocal = app.getServiceProvider().getVodCatalogService().getPlaybackInfo(content).isPlayable();

                // Action download
                vh.setActionVisible(ContentActionListener.ContentAction.DOWNLOAD_ON_DEVICE, content.isAdult());

                if (content.isNew() || content.isHd() || content.isLive()) {
                    // Action watch on TV
                    vh.setActionVisible(ContentActionListener.ContentAction.WATCH_ON_TV, isActionAvailable(ContentActionListener.ContentAction.WATCH_ON_TV));
                    // Action watch
                    final String label;
                    final Integer discount;

                    // The discount is only computed for non-live items. A null or zero duration
                    // gives an empty subtitle; otherwise it is formatted as remaining time.
                    if (!content.isLive() && (discount = getDiscount(content)) != null && discount != 0) {
                        label = Formatter2.formatRemainingTime(app, discount);
                    } else {
                        label = "";
                    }
                    // Watch is shown only when the item is locally playable, and its progress
                    // starts only while the description is visible.
                    if (watchLocal) {
                        vh.showWatchWithSubtitle(label);
                        if (descriptionVisible) {
                            vh.startWatchProgress();
                        }
                    } else {
                        vh.hideWatch();
                    }
                    // Option button available
                    if (content.isHd() && content.isSubscribed()) {
                        vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PACK, true);
                    }
                } else {
                    // Three cases follow: rented but not downloadable, rented and downloadable,
                    // and everything else, which only gets rent on the TV.
                    if (content.isRented() && !content.isDownloadable()) {
                        // Rented but not downloadable
                        if (fromPack && content.isFavorite()) {
                            // Action watch
                            vh.showWatch(false);
                            vh.setActionVisible(ContentActionListener.ContentAction.WATCH_ON_TV, isActionAvailable(ContentActionListener.ContentAction.WATCH_ON_TV));
                        } else {
                            // Action rent
                            vh.setActionVisible(ContentActionListener.ContentAction.RENT_ON_TV, isActionAvailable(ContentActionListener.ContentAction.RENT_ON_TV));
                            // Rent option
                            if (actionsInfo != null) {
                                // Show with options
                                vh.showRentWithOptions(
                                        actionsInfo.title,
                                        actionsInfo.subtitle,
                                        actionsInfo.leftClick, actionsInfo.centerClick, actionsInfo.rightClick
                                );
                            } else {
                                final String label1;
                                final String label2;

                                label1 = content.getSummary();
                                if (StringUtils.isNotEmpty(label1) && !StringUtils.equalsIgnoreCaseSafe(label1, "offert")) {
                                    label2 = Formatter2.formatPrice(app, label1);
                                } else {
                                    label2 = label1;
                                }
                                final String label3;

                                label3 = content.getDirectors();
                                final String label4;

                                if (StringUtils.isNotEmpty(label3) && !StringUtils.equalsIgnoreCaseSafe(label3, "offert")) {
                                    label4 = Formatter2.formatPrice(app, label3);
                                } else {
                                    label4 = label3;
                                }

                                // With default options
                                vh.showRent(
                                        label2,
                                        label4
                                );
                                if (downloadActive) {
                                    vh.resetRent();
                                }
                            }
                            // In the rent case, the subscription and pass hints are added
                            // independently of each other.
                            if (content.isSubscribed()) {
                                // Available in SVOD subscription
                                vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PACK, true);
                            }
                            if (content.isFavorite()) {
                                // Available in pass
                                vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PASS, true);
                            }
                        }
                    } else if (content.isRented() && content.isDownloadable()){
                        // Rented and downloadable
                        vh.setActionVisible(ContentActionListener.ContentAction.RENT_ON_TV, isActionAvailable(ContentActionListener.ContentAction.RENT_ON_TV));
                        // Watch needs both favorite and local playability. The subscription hint
                        // is skipped in a pack context.
                        if (content.isFavorite()) {
                            if (watchLocal) {
                                vh.showWatch(false);
                            }
                            if (!fromPack && content.isSubscribed()) {
                                // Available in subscription
                                vh.setActionVisible(ContentActionListener.ContentAction.AVAILABLE_IN_PACK, true);
                            }
                        }
                    } else {
                        // Action rent
                        vh.setActionVisible(ContentActionListener.ContentAction.RENT_ON_TV, isActionAvailable(ContentActionListener.ContentAction.RENT_ON_TV));
                    }
                }
            }
        }
    }

    @Override
    protected void bindInfoPanel(final OtherInfoViewHolder vh, final int position) {
        super.bindInfoPanel(vh, position);

        if (detailMode && content != null) {

            final OfferType t = content.getType();
            // SVOD items only show a disclaimer when new. Both listed catalogs use the date form
            // when the bundle id parses as a date, and the generic form otherwise. An unlisted
            // catalog leaves the info unchanged.
            if (t == OfferType.SVOD && content.isNew()) {
                // Unsubscription Date
                final String dateStr = formatDate(content.getBundleId());
                switch (content.getCatalog()) {
                    case SFR:
                        if (content.isNew()) {
                            if (!TextUtils.isEmpty(dateStr)) {
                                vh.setOtherInformation(
                                        app.getString(R.string.options_offer_view_unsubscribe_disclaimer_3, dateStr));
                            } else {
                                vh.setOtherInformation(
                                        app.getString(R.string.options_offer_view_unsubscribe_disclaimer_2));
                            }
                        }
                        break;
                    case CANALPLAY:
                    case ZIVE:
                        if (content.isNew()) {
                            if (!TextUtils.isEmpty(dateStr)) {
                                vh.setOtherInformation(
                                        app.getString(R.string.options_offer_view_unsubscribe_disclaimer_3, dateStr));
                            } else {
                                vh.setOtherInformation(
                                        app.getString(R.string.options_offer_view_unsubscribe_disclaimer_2));
                            }
                        }
                        break;
                }
            } else if (t == OfferType.PACK && (content.isNew() || content.isHd())) {
                // PACK remaining duration
                final Integer durationSeconds = getDiscount(content);
                if (durationSeconds != null && durationSeconds != 0) {
                    final String durationStr = Formatter2.formatRemainingTimeLong(app, durationSeconds);
                    if (!TextUtils.isEmpty(durationStr)) {
                        vh.setOtherInformation(durationStr);
                    }
                }
            } else {
                // Every other item clears the info text, including SVOD items that are not new.
                vh.setOtherInformation(null);
            }
        }
    }

    /**
     * Returns the item's duration in seconds unchanged, which may be null; callers treat null and
     * zero alike as nothing to show.
     */
    public static Integer getDiscount(SFRVodItem vodItem) {
        return vodItem.getDurationSeconds();
    }


    /**
     * Parses the input with the parse format resource, then re-renders it with the display format
     * resource. Null input or a ParseException gives null, which bindInfoPanel treats as no date.
     * Both formatters are created on each call with the default locale.
     */
    private String formatDate(String input) {
        String result = null;

        if (input != null) {
            try {
                final Date date = new SimpleDateFormat(appContext.getApplication().getString(R.string.vod_parse_date_format)).parse(input);
                result = new SimpleDateFormat(appContext.getApplication().getString(R.string.vod_display_date_format)).format(date);
            } catch (ParseException e) {
                // Not parsable date
            }
        }

        return result;
    }
}
