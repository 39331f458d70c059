/*
 * Supplies a fixed feature configuration. Most switches return constants, and the methods that
 * take an OfferType choose providers, actions, sort flags, labels and icons by switching on that
 * offer. The class has no instance fields, so its only state is the two shared static flag objects
 * and the subscriber id constant, and the offer-based methods give the same answer for the same
 * offer on every call. getActions reads isCartAllowed, and getThematics falls back to
 * getThematicArray when no channel service is given.
 */
package com.welvelia.android.mobiletv;

import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService.ChannelFlags;
import com.welvelia.android.tv.service.ChannelService.FavoriteMode;
import com.welvelia.android.tv.service.ChannelService.ProductType;
import com.welvelia.android.tv.service.ChannelService.ProviderType;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider.OfferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feature configuration of the application.
 *
 */
public class MobileTvConfig implements ChannelService {
    /**
     * Class logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MobileTvConfig.class);

    public MobileTvConfig() {}

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int getSize() {
        return 5380;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public int getMaxCount() {
        // Returns a drawable resource id from the generated R class, not a computed count.
        return R.drawable.theme_bg;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int getTotal() {
        // This is also a drawable resource id from R, not a computed total.
        return R.drawable.icn_notification_sfrtv;
    }

    @Override
    public boolean isChromecastEnabled() {
        return true;
    }

    @Override
    public boolean isCatchupEnabled() {
        return true;
    }

    /**
     * Mobile-network (AGS) sign-in is kept to collaborator subscriptions.
     */
    @Override
    public boolean isAgsEnabled() {
        return true;
    }

    @Override
    public boolean isOfferEnabled(final OfferType profile) {
        // Only the five ADSL and FTTB box offers are enabled. Every other offer falls to false,
        // including MOBILE_SFR, MOBILE_SRR, both 2P offers, BOX_FTTB_RED_FIBRE_SFR, DEFAULT and
        // OTT. A null profile throws NullPointerException from the enum switch.
        switch(profile) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_FTTB_SFR:
            case BOX_FTTB_MB:
            case BOX_FTTB_NUMERICABLE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isSvodEnabled() {
        return true;
    }

    @Override
    public boolean isVodEnabled() {
        return true;
    }

    @Override
    public boolean isReplayEnabled() {
        return true;
    }

    @Override
    public boolean isPvrEnabled() {
        return true;
    }

    @Override
    public boolean isNotificationsEnabled() {
        return true;
    }

    /**
     * Every offer except MOBILE_SRR gets this object, and getSortOrder hands out this same
     * instance to every caller, not a copy.
     */
    private final static ChannelFlags defaultOptions = new ChannelFlags(true);
    /**
     * All six flags are false. Only MOBILE_SRR receives this instance.
     */
    private final static ChannelFlags restrictedOptions = new ChannelFlags(false, false, false, false, false, false);

    @Override
    public ChannelFlags getSortOrder(final OfferType profile) {
        switch(profile) {
            case MOBILE_SRR:
                return restrictedOptions;
            default:
                return defaultOptions;
        }
    }

    @Override
    public List<ProviderType> getProviders(final OfferType profile) {
        // Each call builds a new list in a fixed order: TV, then NEO, then at most one VOD
        // provider, then REPLAY, so callers may modify it. For example, MOBILE_SRR gives [TV] and
        // BOX_ADSL gives [TV, NEO, VOD_SFR, REPLAY]. BOX_2P_SFR gives [TV, NEO, REPLAY], and
        // BOX_FTTB_SFR falls to the defaults and gives [TV, NEO, VOD_NC, REPLAY].
        final List<ProviderType> providers = new ArrayList<>();

        // Always enable TV
        providers.add(ProviderType.TV);

        // No NEO on MOBILE_SRR
        switch(profile) {
            case MOBILE_SRR:
                break;
            default:
                providers.add(ProviderType.NEO);
                break;
        }

        // VOD SFR on ADSL and 2P starbuck boxes, no VOD on some offers, VOD NC otherwise
        switch(profile) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_STARBUCK_SFR:
                providers.add(ProviderType.VOD_SFR);
                break;
            case MOBILE_SRR:
            case BOX_2P_SFR:
            case BOX_FTTB_RED_FIBRE_SFR:
                break;
            // Any offer not listed above gets VOD_NC, for example the FTTB boxes, MOBILE_SFR,
            // DEFAULT and OTT.
            default:
                providers.add(ProviderType.VOD_NC);
                break;
        }

        // REPLAY TV
        switch(profile) {
            case MOBILE_SRR:
                break;
            default:
                providers.add(ProviderType.REPLAY);
                break;
        }

        return providers;
    }

    @Override
    public boolean isParentalLocked() {
        return true;
    }

    @Override
    public String getLabel(OfferType profile) {
        // Only MOBILE_SRR gets its own label, and every other offer shares the default string.
        switch(profile) {
            case MOBILE_SRR:
                return "<2000><2001><2><3>";
            default:
                return "<363><263><266>";
        }
    }

    @Override
    public String getIcon(OfferType profile) {
        // The split matches getLabel: MOBILE_SRR on one side, every other offer on the other.
        switch(profile) {
            case MOBILE_SRR:
                return "2";
            default:
                return "363";
        }
    }

    @Override
    public SFRChannelThematic getSelectedThematic() {
        return SFRChannelThematic.all;
    }

    @Override
    public SFRChannelThematic[] getThematicArray() {
        // A new array is built on each call, in display order search, all, favorites.
        // getSelectedThematic returns all, which is the second entry.
        return new SFRChannelThematic[] {
                SFRChannelThematic.search,
                SFRChannelThematic.all,
                SFRChannelThematic.favorites
        };
    }

    @Override
    public List<SFRChannelThematic> getThematics(final ChannelService2 service) throws ServiceException {
        // With a channel service, the list comes from that service and may differ from
        // getThematicArray. Only a null service gives the fixed three entries, wrapped by
        // Arrays.asList as a fixed-size list that rejects add and remove.
        if (service != null) {
            return service.listThematics();
        }

        return Arrays.asList(getThematicArray());
    }

    @Override
    public boolean isAutoPlay() {
        return true;
    }

    @Override
    public boolean isSubtitlesEnabled() {
        return true;
    }

    @Override
    public boolean isAudioDescription() {
        return true;
    }

    @Override
    public boolean isHd() {
        return true;
    }

    @Override
    public boolean isPinEnabled() {
        return true;
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public boolean isCompanionEnabled() {
        return true;
    }

    @Override
    public boolean isChannelSelectorFabEnabled() {
        return true;
    }

    @Override
    public boolean isDownloadAllowed() {
        return true;
    }

    @Override
    public boolean isRestartAllowed() {
        return true;
    }

    @Override
    public boolean isLiveAllowed() {
        return true;
    }

    @Override
    public boolean isPassAllowed() {
        return true;
    }

    @Override
    public boolean isBookmarkAllowed() {
        return true;
    }

    @Override
    public boolean isCartAllowed() {
        return true;
    }

    @Override
    public List<ProductType> getActions(final OfferType profile) {
        // Each call builds a new list. The three FTTB offers get BOOKMARK, RENT, CART, PASS,
        // DOWNLOADS in that order. The second group gets the same actions without CART, and
        // DEFAULT, OTT and any other offer get an empty list.
        final List<ProductType> actions = new ArrayList<>();

        switch(profile) {
            case BOX_FTTB_SFR:
            case BOX_FTTB_MB:
            case BOX_FTTB_NUMERICABLE:

                actions.add(ProductType.BOOKMARK);
                actions.add(ProductType.RENT);

                // This reads the cart switch of this same object, which returns true, so CART is
                // added for every FTTB offer.
                if(isCartAllowed()) {
                    actions.add(ProductType.CART);
                }

                actions.add(ProductType.PASS);
                actions.add(ProductType.DOWNLOADS);
                break;
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case MOBILE_SRR:
            case BOX_2P_STARBUCK_SFR:
            case BOX_FTTB_RED_FIBRE_SFR:
            case BOX_2P_SFR:

            case MOBILE_SFR:

                actions.add(ProductType.BOOKMARK);
                actions.add(ProductType.RENT);

                actions.add(ProductType.PASS);
                actions.add(ProductType.DOWNLOADS);
                break;
            default:
                break;
        }

        return actions;
    }

    @Override
    public boolean isCatchupAllowed() {
        return true;
    }

    @Override
    public String getSubscriberId() {
        // Returns the constant declared at the end of the class.
        return SUBSCRIBER_ID;
    }

    @Override
    public boolean isNeoEnabled() {
        return true;
    }

    @Override
    public boolean isTvEnabled() {
        // This false value is also written into the message that countChannels throws.
        return false;
    }

    @Override
    public int countChannels(final Subscription abonnement) {
        // Every call throws, whatever the subscription. The message embeds the current
        // isTvEnabled() value, which is false here.
        throw new RuntimeException("Never used when overrideAccountDrawable()=false (currently overrideAccountDrawable()="+isTvEnabled()+")");
    }

    @Override
    public FavoriteMode getFavoriteAction() {
        return FavoriteMode.MANAGE;
    }

    @Override
    public boolean isDownloadEnabled() {
        // This switch is separate from isDownloadAllowed, which returns true.
        return false;
    }

    @Override
    public boolean isRestartEnabled() {
        return true;
    }

    @Override
    public boolean isLiveEnabled() {
        return true;
    }

    @Override
    public boolean isPassEnabled() {
        return true;
    }

    @Override
    public boolean isCartEnabled() {
        return true;
    }

    @Override
    public String getPlatformCode() {
        // No platform code is configured, so callers receive null.
        return null;
    }

    /**
     * 15 minutes, the choice the alert settings screen falls back to.
     */
    @Override
    public int getAlertAdvance() {
        return 15;
    }

    @Override
    public boolean isRadioZappingEnabled() {
        return true;
    }

    @Override
    public boolean isBookmarkEnabled() {
        return true;
    }

    @Override
    public boolean isSfrAppsEnabled() {
        return true;
    }

    @Override
    public boolean isUnstableWarningEnabled() {
        return true;
    }

    /**
     * No address is configured, so the terms of use open in the app's own legal screen.
     */
    @Override
    public String getLegalUrl() {
        return null;
    }

    /**
     * The constant is declared after its use in getSubscriberId. Static constants are set when the
     * class loads, so the order of declaration has no effect.
     */
    private final static String SUBSCRIBER_ID = "SHOWWELCOME";
}
