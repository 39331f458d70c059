/*
 * Holds the action buttons of a content detail screen, from watch, rent, buy and subscribe to
 * download, favourite, alert and remote control. Every button is looked up once and hidden at
 * construction. Callers show or hide buttons with the dedicated show and hide methods or with
 * setActionVisible. These all go through applyAction, which picks the view for a ContentAction,
 * sets the title and icon where two actions share a view, and installs a click listener. That
 * listener reports the action and the current content to the ContentActionListener. setContent
 * resets every button only when the bound content changes to one that is not equal.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.ContentActionBuyView;
import com.welvelia.android.tv.root.view.widget.ContentActionRecordOrScheduleView;
import com.welvelia.android.tv.root.view.widget.ContentActionRemoteView;
import com.welvelia.android.tv.root.view.widget.ContentActionRentView;
import com.welvelia.android.tv.root.view.widget.ContentActionView;
import com.welvelia.android.tv.root.view.widget.DownloadContentActionView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;

public class ContentActionsViewHolder extends RecyclerView.ViewHolder {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ContentActionsViewHolder.class);

    /**
     * Read at click time by all the click handlers. The applyAction and download handlers ignore
     * clicks while it is null.
     */
    private SFRContent content;
    private ContentActionListener listener;
    private final Context context;


    private ContentActionRemoteView remoteView;
    private ContentActionView watchView;
    private ContentActionRentView rentView;
    private ContentActionBuyView buyView;
    private ContentActionRentView subscribeOptionView;
    private ContentActionRentView unsubscribeOptionView;
    private ContentActionView availableInPackView;
    private ContentActionView availableInPassView;
    private DownloadContentActionView downloadView;
    private ContentActionView displayCatalogView;
    private ContentActionView alreadySubscribedView;
    private ContentActionRecordOrScheduleView recordOrScheduleView;
    private ContentActionView restartView;
    private ContentActionView rentOnTvView;
    private ContentActionView subscribePassOnTvView;
    private ContentActionView buyOnTvView;
    private ContentActionView watchOnTvView;
    private ContentActionView watchTrailerOnTvView;
    private ContentActionView favoriteView;
    private ContentActionView alertView;

    public ContentActionsViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        remoteView = (ContentActionRemoteView) itemView.findViewById(R.id.action_remote);
        watchView = (ContentActionView) itemView.findViewById(R.id.action_watch);
        rentView = (ContentActionRentView) itemView.findViewById(R.id.action_rent);
        buyView = (ContentActionBuyView) itemView.findViewById(R.id.action_buy);
        subscribeOptionView = (ContentActionRentView) itemView.findViewById(R.id.action_subscribe_tv_option);
        unsubscribeOptionView = (ContentActionRentView) itemView.findViewById(R.id.action_unsubscribe_tv_option);
        availableInPackView = (ContentActionView) itemView.findViewById(R.id.action_available_in_pack);
        availableInPassView = (ContentActionView) itemView.findViewById(R.id.action_available_in_pass);
        downloadView = (DownloadContentActionView) itemView.findViewById(R.id.action_download);
        displayCatalogView = (ContentActionView) itemView.findViewById(R.id.action_display_catalog);
        alreadySubscribedView = (ContentActionView) itemView.findViewById(R.id.action_already_subscribed);
        recordOrScheduleView = (ContentActionRecordOrScheduleView) itemView.findViewById(R.id.action_record_or_schedule);
        restartView = (ContentActionView) itemView.findViewById(R.id.action_restart);
        rentOnTvView = (ContentActionView) itemView.findViewById(R.id.action_rent_on_tv);
        subscribePassOnTvView = (ContentActionView) itemView.findViewById(R.id.action_subscribe_pass_on_tv);
        buyOnTvView = (ContentActionView) itemView.findViewById(R.id.action_buy_on_tv);
        watchOnTvView = (ContentActionView) itemView.findViewById(R.id.action_watch_on_tv);
        watchTrailerOnTvView = (ContentActionView) itemView.findViewById(R.id.action_watch_trailer_on_tv);
        favoriteView = (ContentActionView) itemView.findViewById(R.id.action_favorite);
        alertView = (ContentActionView) itemView.findViewById(R.id.action_alert);
        hideAllActions();
    }

    public void setListener(ContentActionListener listener) {
        this.listener = listener;
    }

    public void setContent(SFRContent content) {
        // The reset only happens when content was already set and the new one is not equal.
        // Binding null after real content also resets, since equals(null) returns false.
        // Re-binding equal content keeps the buttons as they are.
        if (this.content != null && !this.content.equals(content)) {
            // A new content will be shown, reset to default state
            hideAllActions();
        }
        this.content = content;
    }

    public DownloadContentActionView getDownloadView() {
        return downloadView;
    }


    /**
     * The stop button only gets a handler for the DECODEUR_FIBRE_ONE_BOX decoder; for any other
     * decoder null is passed in that slot. These handlers check the listener only, so they can
     * report a null content.
     */
    public void setupRemote(DecoderType preferredDecoder) {
        remoteView.setActions(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(ContentActionListener.ContentAction.REMOTE_BACKWARD, content);
                }
            }
        }, preferredDecoder == DecoderType.DECODEUR_FIBRE_ONE_BOX ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(ContentActionListener.ContentAction.REMOTE_STOP, content);
                }
            }
        } : null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(ContentActionListener.ContentAction.REMOTE_PLAY_PAUSE, content);
                }
            }
        },  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(ContentActionListener.ContentAction.REMOTE_FORWARD, content);
                }
            }
        });
        // Shown directly rather than through applyAction; only hideAllActions hides it again.
        remoteView.setVisibility(View.VISIBLE);
    }

    public void showWatch(boolean useOtherDevice) {
        if (useOtherDevice) {
            if (!SystemBarPadding.isTablet(context))
                watchView.setTitle(R.string.tv_detailed_content_action_watch_on_phone);
            else
                watchView.setTitle(R.string.tv_detailed_content_action_watch_on_phone);
            watchView.setIcon(R.drawable.picto_fiche_regarder_sur_phone);
        } else {
            watchView.setTitle(R.string.tv_detailed_content_action_watch);
            watchView.setIcon(R.drawable.picto_play);
        }
        // Clears any subtitle left by showWatchWithSubtitle when the content is an SFRVodItem.
        if (content instanceof SFRVodItem)
            watchView.setSubtitle("");
        // Showing WATCH through applyAction also stops any loading started by startWatchProgress.
        applyAction(ContentActionListener.ContentAction.WATCH, true);
    }

    public void showWatchWithSubtitle(String subtitle) {
        watchView.setTitle(R.string.tv_detailed_content_action_watch);
        // An empty subtitle leaves whatever subtitle the view already had.
        if (!TextUtils.isEmpty(subtitle))
            watchView.setSubtitle(subtitle);
        watchView.setIcon(R.drawable.picto_play);
        applyAction(ContentActionListener.ContentAction.WATCH, true);
    }

    public void hideWatch() {
        applyAction(ContentActionListener.ContentAction.WATCH, false);
    }

    /**
     * The indicator stays until stopWatchProgress or until the watch action is shown or hidden
     * through applyAction.
     */
    public void startWatchProgress() {
        watchView.startLoading();
    }

    public void stopWatchProgress() {
        watchView.stopLoading();
    }

    /**
     * Example: offert "2,99" and price "3,99" set detail one to "2,99" with its flag set and
     * detail two to "3,99". Equal values, or an empty price, set only the offert. An empty offert
     * with a price sets only the price. With both empty the details keep their previous text.
     */
    public void showRent(String offert, String price) {
        rentView.stopLoading();
        if (!TextUtils.isEmpty(offert)) {
            if (TextUtils.isEmpty(price))
                rentView.setDetailOne(offert, false);
            else if (TextUtils.equals(offert, price))
                rentView.setDetailOne(offert, false);
            else {
                rentView.setDetailOne(offert, true);
                rentView.setDetailTwo(price, false);
            }
        }
        else if (!TextUtils.isEmpty(price)) {
            rentView.setDetailOne(price,false);
        }
        applyAction(ContentActionListener.ContentAction.RENT, true);
    }

    public void hideRent() {
        applyAction(ContentActionListener.ContentAction.RENT, false);
    }

    /**
     * Clears the rent view and shows its loading indicator without changing its visibility.
     * showRent and showRentWithOptions stop the loading.
     */
    public void resetRent() {
        rentView.reset();
        rentView.startLoading();
    }

    /**
     * The three click listeners are passed to the confirmation unchanged. The rent view's own
     * click still reports RENT through applyAction.
     */
    public void showRentWithOptions(String offert, String price, View.OnClickListener onPassClicked, View.OnClickListener onOffertRentClicked, View.OnClickListener onInfoClicked) {
        rentView.stopLoading();
        // The literal "offert" is matched ignoring case and selects the free-rental details text
        // without setting a price. Otherwise both strings must be non-null: "4,99" and "7,99" give
        // the price "4,99/7,99". If either is null, only the loading stops. The rent action is
        // shown as showRent shows it.
        if ("offert".equalsIgnoreCase(offert)) {
            rentView.showConfirmation(context.getString(R.string.tv_detailed_content_action_rent_vod_free_details), onPassClicked, onOffertRentClicked, onInfoClicked);
        } else if (offert != null && price != null) {
            rentView.setDetailOne(offert + "/" + price, false);
            rentView.showConfirmation(context.getString(R.string.tv_detailed_content_action_rent_vod_details, offert, price), onPassClicked, onOffertRentClicked, onInfoClicked);
        }
        applyAction(ContentActionListener.ContentAction.RENT, true);
    }

    /**
     * Uses the same detail rules as showRent, with promo in place of price. Example: "9,99" and
     * "6,99" give "9,99" flagged and "6,99" second.
     */
    public void showBuy(String offert, String promo) {
        buyView.stopLoading();
        if (!TextUtils.isEmpty(offert)) {
            if (TextUtils.isEmpty(promo))
                buyView.setDetailOne(offert, false);
            else if (TextUtils.equals(offert, promo))
                buyView.setDetailOne(offert, false);
            else {
                buyView.setDetailOne(offert, true);
                buyView.setDetailTwo(promo, false);
            }
        }
        else if (!TextUtils.isEmpty(promo)) {
            buyView.setDetailOne(promo,false);
        }
        applyAction(ContentActionListener.ContentAction.BUY, true);
    }

    public void hideBuy() {
        applyAction(ContentActionListener.ContentAction.BUY, false);
    }

    public void showSubscribeOption(String offert, String price) {

        // The option is offered when the application context is not a ConfigProvider, or when its
        // service provider options report subscription as available. Otherwise it is hidden.
        if ((!(context.getApplicationContext() instanceof ConfigProvider)
                || ((ConfigProvider) context.getApplicationContext()).getServiceProvider().getFeatureConfig().isOfferEnabled(((ConfigProvider) context.getApplicationContext()).getServiceProvider().getOfferType()))) {

            subscribeOptionView.stopLoading();
            // Use a comma as decimal separator
            if (offert != null)
                offert = offert.replace(".", ",");
            // Replaces every dot, so "4.99" becomes "4,99". Only this call's parameter copies
            // change.
            if (price != null)
                price = price.replace(".", ",");

            // After conversion, uses the same detail rules as showRent. Example: "1.99" and "2.99"
            // give "1,99" flagged and "2,99" second.
            if (!TextUtils.isEmpty(offert)) {
                if (TextUtils.isEmpty(price))
                    subscribeOptionView.setDetailOne(offert, false);
                else if (TextUtils.equals(offert, price))
                    subscribeOptionView.setDetailOne(offert, false);
                else {
                    subscribeOptionView.setDetailOne(offert, true);
                    subscribeOptionView.setDetailTwo(price, false);
                }
            } else if (!TextUtils.isEmpty(price)) {
                subscribeOptionView.setDetailOne(price, false);
            }
            applyAction(ContentActionListener.ContentAction.SUBSCRIBE_OPTION, true);
        } else {
            // Hiding here clears any subscribe option shown earlier when the offer check now
            // fails.
            hideSubscribeOption();
        }
    }

    public void hideSubscribeOption() {
        applyAction(ContentActionListener.ContentAction.SUBSCRIBE_OPTION, false);
    }

    public void showUnsubscribeOption(String price) {
        unsubscribeOptionView.stopLoading();
        // Reset runs before the price is applied, so an empty price leaves the view as reset
        // leaves it.
        unsubscribeOptionView.reset();
        if (!TextUtils.isEmpty(price)) {
            unsubscribeOptionView.setDetailOne(price,false);
        }
        applyAction(ContentActionListener.ContentAction.UNSUBSCRIBE_OPTION, true);
    }

    /**
     * Like resetRent: clears the view and shows loading, without changing visibility.
     */
    public void resetSubscribeOption() {
        subscribeOptionView.reset();
        subscribeOptionView.startLoading();
    }

    /**
     * Does not go through applyAction, so the view's visibility and click listener stay as they
     * were. The price is set even when empty.
     */
    public void showSubscribeOptionWithDetails(String price, View.OnClickListener onOffertRentClicked, View.OnClickListener onInfoClicked) {
        subscribeOptionView.stopLoading();
        subscribeOptionView.setDetailOne(price,false);
        // The second confirmation listener is null, so that slot has no handler.
        subscribeOptionView.showConfirmation(context.getString(R.string.tv_detailed_content_action_subscribe_tv_option_details), onOffertRentClicked, null, onInfoClicked);
    }

    /**
     * true shows the remove variant and false the add variant, both on the same favoriteView.
     */
    public void setFavorite(boolean favorite) {
        applyAction(favorite ? ContentActionListener.ContentAction.REMOVE_FAVORITE : ContentActionListener.ContentAction.ADD_FAVORITE, true);
    }

    /**
     * Uses ADD_FAVORITE for the shared favoriteView, so the button is hidden whichever variant was
     * showing, and its title and icon are reset to the add form.
     */
    public void hideFavorite() {
        applyAction(ContentActionListener.ContentAction.ADD_FAVORITE, false);
    }

    /**
     * Both variants share alertView. In this class it is hidden only by hideAllActions, since
     * setActionVisible skips the alert actions.
     */
    public void setAlert(boolean alert) {
        applyAction(alert ? ContentActionListener.ContentAction.DELETE_ALERT : ContentActionListener.ContentAction.CREATE_ALERT, true);
    }

    /**
     * Also blanks the detail texts of the four price-bearing views, so a later show call that sets
     * no detail does not show old prices.
     */
    private void hideAllActions() {
        remoteView.setVisibility(View.GONE);
        watchView.setVisibility(View.GONE);
        rentView.setVisibility(View.GONE);
        rentView.setDetailOne("", false);
        rentView.setDetailTwo("", false);
        buyView.setVisibility(View.GONE);
        buyView.setDetailOne("", false);
        buyView.setDetailTwo("", false);
        subscribeOptionView.setVisibility(View.GONE);
        subscribeOptionView.setDetailOne("", false);
        subscribeOptionView.setDetailTwo("", false);
        unsubscribeOptionView.setVisibility(View.GONE);
        unsubscribeOptionView.setDetailOne("", false);
        unsubscribeOptionView.setDetailTwo("", false);
        availableInPackView.setVisibility(View.GONE);
        availableInPassView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
        displayCatalogView.setVisibility(View.GONE);
        recordOrScheduleView.setVisibility(View.GONE);
        restartView.setVisibility(View.GONE);
        watchOnTvView.setVisibility(View.GONE);
        rentOnTvView.setVisibility(View.GONE);
        subscribePassOnTvView.setVisibility(View.GONE);
        watchTrailerOnTvView.setVisibility(View.GONE);
        favoriteView.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
        alreadySubscribedView.setVisibility(View.GONE);
        buyOnTvView.setVisibility(View.GONE);
    }

    /**
     * The actions listed first are skipped because their text, price or state comes from their own
     * show methods. Every other action goes to applyAction. Example: (RESTART, true) shows
     * restartView, while (RENT, false) does nothing.
     */
    public void setActionVisible(ContentActionListener.ContentAction action, boolean visible) {
        switch (action) {
            case BUY :
            case CREATE_ALERT :
            case DELETE_ALERT :
            case ADD_FAVORITE :
            case REMOVE_FAVORITE :
            case RENT :
            case SUBSCRIBE_OPTION :
            case UNSUBSCRIBE_OPTION :
            case WATCH :
                // Manual actions
                break;
            default:
                applyAction(action, visible);
                break;
        }
    }

    /**
     * Paired actions share one view: CREATE_ALERT and DELETE_ALERT use alertView, ADD_FAVORITE and
     * REMOVE_FAVORITE use favoriteView, DISPLAY_CATALOG and DISPLAY_PACK use displayCatalogView.
     * The title and icon are set even when hiding, so the last call decides the label. Actions
     * with no view fall to the default and change nothing.
     */
    private void applyAction(final ContentActionListener.ContentAction action, boolean visible) {
        View actionView = null; // by default no view to process
        switch (action) {
            case BUY :{
                actionView = buyView;
                break;
            }
            case CREATE_ALERT: {
                actionView = alertView;
                alertView.setTitle(R.string.tv_detailed_content_action_create_alert);
                alertView.setIcon(R.drawable.picto_fiche_alerte);
                alertView.setIconSelected(false);
                break;
            }
            case DELETE_ALERT: {
                actionView = alertView;
                alertView.setTitle(R.string.tv_detailed_content_action_delete_alert);
                alertView.setIcon(R.drawable.picto_fiche_alerte_selected);
                alertView.setIconSelected(true);
                break;
            }
            case ADD_FAVORITE: {
                actionView = favoriteView;
                favoriteView.setTitle(R.string.tv_detailed_content_action_add_favorite);
                favoriteView.setIcon(R.drawable.picto_fiche_star);
                favoriteView.setIconSelected(false);
                break;
            }
            case REMOVE_FAVORITE: {
                actionView = favoriteView;
                favoriteView.setTitle(R.string.tv_detailed_content_action_remove_favorite);
                favoriteView.setIcon(R.drawable.picto_fiche_star_selected);
                favoriteView.setIconSelected(true);
                break;
            }
            case RENT :{
                actionView = rentView;
                break;
            }
            case SUBSCRIBE_OPTION :{
                actionView = subscribeOptionView;
                break;
            }
            case UNSUBSCRIBE_OPTION :{
                actionView = unsubscribeOptionView;
                break;
            }
            case WATCH :{
                actionView = watchView;
                // Stops loading whether the watch action is being shown or hidden.
                watchView.stopLoading();
                break;
            }
            case DOWNLOAD_ON_DEVICE :{
                actionView = downloadView;
                // Installed on every call, hides included. Each download event maps to its own
                // ContentAction, and a chosen quality is passed along with ADD_DOWNLOAD.
                downloadView.setOnDownloadContentActionListener(new DownloadContentActionView.DownloadActionListener() {

                    @Override
                    public void onStart() {
                        if (listener != null && content != null) {
                            listener.onAction(ContentActionListener.ContentAction.SETTINGS_DOWNLOAD, content);
                        }
                    }

                    @Override
                    public void onPause() {
                        if (listener != null && content != null) {
                            listener.onAction(ContentActionListener.ContentAction.PAUSE_DOWNLOAD, content);
                        }
                    }

                    @Override
                    public void onResume() {
                        if (listener != null && content != null) {
                            listener.onAction(ContentActionListener.ContentAction.RESUME_DOWNLOAD, content);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null && content != null) {
                            listener.onAction(ContentActionListener.ContentAction.DELETE_DOWNLOAD, content);
                        }
                    }

                    @Override
                    public void onQualitySelected(OTGQuality quality) {
                        if (listener != null && content != null) {
                            listener.onAction(ContentActionListener.ContentAction.ADD_DOWNLOAD, content, quality);
                        }
                    }
                });
                break;
            }
            case RECORD_OR_SCHEDULE :{
                actionView = recordOrScheduleView;
                break;
            }
			case RESTART :{
                actionView = restartView;
                break;
            }
            case RENT_ON_TV :{
                actionView = rentOnTvView;
                break;
            }
            case SUBSCRIBE_ON_TV :{
                // The subscribe-on-TV action is shown on the pass view.
                actionView = subscribePassOnTvView;
                break;
            }
            case BUY_ON_TV :{
                actionView = buyOnTvView;
                break;
            }
            case WATCH_ON_TV :{
                actionView = watchOnTvView;
                break;
            }
            case WATCH_TRAILER_ON_TV :{
                actionView = watchTrailerOnTvView;
                break;
            }
            case AVAILABLE_IN_PASS :{
                actionView = availableInPassView;
                availableInPassView.setTitle(R.string.tv_detailed_content_action_available_in_pass);
                break;
            }
            case AVAILABLE_IN_PACK :{
                actionView = availableInPackView;
                break;
            }
            case DISPLAY_CATALOG :{
                actionView = displayCatalogView;
                displayCatalogView.setTitle(R.string.tv_detailed_content_action_display_catalog);
                break;
            }
            case DISPLAY_PACK :{
                actionView = displayCatalogView;
                displayCatalogView.setTitle(R.string.tv_detailed_content_action_display_pack);
                break;
            }
            case ALREADY_SUBSCRIBED :{
                actionView = alreadySubscribedView;
                break;
            }
            default: // No view manage the action
                break;
        }

        // The handler captures the action, so a shared view reports the variant applied last.
        // Example: after setFavorite(true), a tap reports REMOVE_FAVORITE.
        if (actionView != null) {
            if (visible) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && content != null) {
                            listener.onAction(action, content);
                        }
                    }
                });
                actionView.setVisibility(View.VISIBLE);
            } else {
                // Hiding also removes the click listener, so a hidden view reports nothing.
                actionView.setOnClickListener(null);
                actionView.setVisibility(View.GONE);
            }
        }
    }
}
