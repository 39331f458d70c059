package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.lookup.RecordTag;
import com.welvelia.android.tv.model.lookup.TypeNotFoundException;

/**
 * Gives access to each service of the TV application
 */
public interface ServiceProvider {

    /**
     * The list of supported offers
     */
    enum OfferType {
        /**
         * Each offer maps to a fixed label, which getLabel returns. Not every label has the MP_
         * prefix (DEFAULT_MB, BOX_ADSL_MB and BOX_FTTB_MB do not), so never build or parse a label
         * from the constant name.
         */
        BOX_ADSL("MP_BOX_ADSL_SFR"),
        BOX_FTTB_SFR("MP_BOX_FTTB_SFR"),
        BOX_FTTB_RED_FIBRE_SFR("MP_BOX_FTTB_RED"),
        BOX_FTTB_NUMERICABLE("MP_BOX_FTTB_NUMERICABLE"),
        MOBILE_SFR("MP_MOBILE_SFR"),
        MOBILE_SRR("MP_MOBILE_SRR"),
        BOX_2P_SFR("MP_BOX_2P_SFR"),
        BOX_2P_STARBUCK_SFR("MP_BOX_2PS_SFR"),
        DEFAULT("MP_DEFAULT"),
        DEFAULT_MB("DEFAULT_MB"),
        BOX_ADSL_MB("BOX_ADSL_MB"),
        BOX_FTTB_MB("BOX_FTTB_MB"),
        OTT("MP_OTT");

        private String label;

        /**
         * label is assigned only here, once per constant, and no setter exists.
         */
        OfferType(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Returns the service of the given type.
     *
     * @param clazz The Java type of the Service to return.
     * @param <T>   The Java type of the Service to return.
     * @return The service instance.
     * @throws TypeNotFoundException If the given type does not represent a registered service.
     */
    <T extends RecordTag> T getService(Class<T> clazz) throws TypeNotFoundException;

    ServiceProvider.OfferType getOfferType();

    AppContext getAppContext();

    AccountService2 getAccountService();

    TvService getTvService();

    AppEventListenerRegistry getEventDispatcher();

    MediaService getMediaService();

    ChannelService2 getChannelService();

    EpgService getEpgService();

    PassportService getPassportService();

    ReplayService getReplayService();

    RecordService getRecordService();

    RadioService2 getRadioService();

    VodService getVodCatalogService();

    VodNcCategoryService getVodNcCategoryService();

    VodNcItemService getVodNcItemService();

    OtgService getOtgService();

    DeviceDiscovery getDeviceDiscovery();

    VodService2 getVodService();

    RemoteControl getRemoteControl();

    StreamPlayer getStreamProtection();

    CastService getCastService();

    PlayerController getPlaybackService();

    DeviceChannelService getDeviceService();

    ChannelService getFeatureConfig();

    NetworkService getNetwork();

    void release();
}
