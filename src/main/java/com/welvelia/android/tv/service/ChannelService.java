package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.esg.SFRChannel.ChannelType;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.esg.SFRChannel.ChannelType;
import com.welvelia.android.tv.model.subscription.Subscription;

import java.util.List;

public interface ChannelService {

    String getSubscriberId();

    /**
     * Total service channel count
     *
     * @return the service channel count
     */
    int getTotal();

    /**
     * Displayable channel count
     *
     * @return the service channel count
     */
    int getSize();

    /**
     * Offer channel count
     *
     * @return the offer channel count
     */
    int countChannels(Subscription offer);

    /**
     * Get channel max count
     *
     * @return the channel max count
     */
    int getMaxCount();

    /**
     * Loaded state
     */
    boolean isLoaded();

    /**
     * Empty collection state
     */
    boolean isEmpty();

    /**
     * Check all offers
     */
    boolean isAvailable();

    /**
     * Check for an offer
     */
    boolean isOfferEnabled(ServiceProvider.OfferType offerType);

    /**
     * Check for tv offer
     */
    boolean isTvEnabled();

    /**
     * Check for neo offer
     */
    boolean isNeoEnabled();

    /**
     * Check for vod offer
     */
    boolean isVodEnabled();

    /**
     * Check for replay offer
     */
    boolean isReplayEnabled();

    /**
     * Check for svod offer
     */
    boolean isSvodEnabled();

    /**
     * Check for pvr offer
     */
    boolean isPvrEnabled();

    /**
     * Check for notifications offer
     */
    boolean isNotificationsEnabled();

    /**
     * Check for parental lock
     */
    boolean isParentalLocked();

    /**
     * Check for autoplay
     */
    boolean isAutoPlay();

    /**
     * Check for audio description
     */
    boolean isAudioDescription();

    /**
     * Check for subtitles activation
     */
    boolean isSubtitlesEnabled();

    /**
     * Check for hd activation
     */
    boolean isHd();
    /**
     * Check for the guide's genre filter button
     */
    boolean isPinEnabled();

    /**
     * Check for the search menu
     */
    boolean isSearchEnabled();

    /**
     * Check for the set-top box companion
     */
    boolean isCompanionEnabled();

    /**
     * Check for the live channel selector's floating button
     */
    boolean isChannelSelectorFabEnabled();

    /**
     * Get the providers of an offer
     */
    List<ProviderType> getProviders(ServiceProvider.OfferType offerType);

    /**
     * Get the flags of an offer
     */
    ChannelFlags getSortOrder(ServiceProvider.OfferType offerType);

    /**
     * Get the actions of an offer
     */
    List<ProductType> getActions(ServiceProvider.OfferType offerType);

    /**
     * Get the label of an offer
     */
    String getLabel(ServiceProvider.OfferType offerType);

    /**
     * Get the icon of an offer
     */
    String getIcon(ServiceProvider.OfferType offerType);

    /**
     * Check for chromecast offer
     */
    boolean isChromecastEnabled();

    boolean isAgsEnabled();

    /**
     * Check for catchup offer
     */
    boolean isCatchupEnabled();

    /**
     * Check for pass offer
     */
    boolean isPassEnabled();

    /**
     * Check for bookmark offer
     */
    boolean isBookmarkEnabled();

    /**
     * Check for cart offer
     */
    boolean isCartEnabled();

    /**
     * Check for download offer
     */
    boolean isDownloadEnabled();

    /**
     * Check for live offer
     */
    boolean isLiveEnabled();

    /**
     * Check for restart offer
     */
    boolean isRestartEnabled();

    /**
     * Get thematics for a channel type
     */
    List<SFRChannelThematic> getThematics(final ChannelService2 service) throws ServiceException;

    /**
     * Selected thematic
     */
    SFRChannelThematic getSelectedThematic();

    /**
     * Thematic array
     */
    SFRChannelThematic[] getThematicArray();

    /**
     * Check for bookmark action
     */
    boolean isBookmarkAllowed();

    /**
     * Check for live action
     */
    boolean isLiveAllowed();

    /**
     * Check for pass action
     */
    boolean isPassAllowed();

    /**
     * Check for restart action
     */
    boolean isRestartAllowed();

    /**
     * Check for cart action
     */
    boolean isCartAllowed();

    /**
     * Check for download action
     */
    boolean isDownloadAllowed();

    /**
     * Get favorite action
     */
    FavoriteMode getFavoriteAction();

    /**
     * Check for catchup action
     */
    boolean isCatchupAllowed();

    /**
     * Whether the settings hub offers the operator's other apps.
     */
    boolean isSfrAppsEnabled();

    /**
     * Whether the settings hub warns when the network reports an unstable connection.
     */
    boolean isUnstableWarningEnabled();

    /**
     * Address of the terms of use page; empty or null opens the legal screen the app carries.
     */
    String getLegalUrl();

    /**
     * Get platform code
     */
    String getPlatformCode();

    /**
     * Default lead time of a programme alert, in minutes
     */
    int getAlertAdvance();

    /**
     * Whether the radio notification offers next and previous station
     */
    boolean isRadioZappingEnabled();

    /**
     * Values returned by getFavoriteAction.
     */
    enum FavoriteMode {
        MANAGE, ADD_FIX
    }

    /**
     * Values listed by getActions for an offer; declaration order fixes ordinal().
     */
    enum ProductType {
        BOOKMARK, RENT, CART, PASS, DOWNLOADS
    }

    /**
     * Values listed by getProviders for an offer.
     */
    enum ProviderType {
        TV, NEO, VOD_SFR, VOD_NC, CANAL_PLAY, REPLAY
    }

    /**
     * The flag set returned by getSortOrder for an offer. The fields are public and mutable, so
     * changing one affects every holder of the same instance.
     */
    class ChannelFlags {

        public boolean liveEnabled;
        public boolean replayEnabled;
        public boolean vodEnabled;
        public boolean svodEnabled;
        public boolean passEnabled;
        public boolean downloadEnabled;

        /**
         * Shorthand where only svod is chosen: ChannelFlags(false) gives live, replay, vod, pass
         * and download true, and svod false.
         */
        public ChannelFlags(boolean pSvodEnabled) {
            this(pSvodEnabled, true);
        }

        /**
         * Only svod and pass are chosen here; live, replay, vod and download are always true.
         */
        public ChannelFlags(boolean pSvodEnabled, boolean pPassEnabled) {
            this(true, true, true, pSvodEnabled, pPassEnabled, true);
        }

        /**
         * Argument order is live, replay, vod, svod, pass, download. All six are booleans, so a
         * swapped pair still compiles.
         */
        public ChannelFlags(boolean pLiveEnabled, boolean pReplayEnabled, boolean pVodEnabled, boolean pSvodEnabled, boolean pPassEnabled, boolean pDownloadEnabled) {
            liveEnabled = pLiveEnabled;
            replayEnabled = pReplayEnabled;
            vodEnabled = pVodEnabled;
            svodEnabled = pSvodEnabled;
            passEnabled = pPassEnabled;
            downloadEnabled = pDownloadEnabled;

        }
    }
}
