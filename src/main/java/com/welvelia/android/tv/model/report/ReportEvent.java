/*
 * Records one timed result of an outgoing service or device call for reporting, typed by a
 * ServiceCall constant and an Outcome constant. Callers get a Builder from builder(), whose
 * constructor stamps the start time. They then set the type, key, optional value and throwable,
 * and call build(), which stamps the end time unless one is already set. The builder owns a single
 * ReportEvent and hands it out from build() without copying, so the duration that toString reports
 * runs from builder creation, or the last reset(), to the first build() after it. Each enum
 * constant carries a string resource id, which ServiceCall turns into display text through a
 * Context.
 */
package com.welvelia.android.tv.model.report;

import android.content.Context;

import com.welvelia.android.tv.R;
import com.welvelia.android.tv.model.common.SFRCommonType;

/**
 * Fixes the inherited type and key to ServiceCall and Outcome; because the constructor is private,
 * the nested Builder is the only way to create one.
 */
public class ReportEvent extends TrackingEvent<ReportEvent.ServiceCall, ReportEvent.Outcome> {

    /**
     * Epoch milliseconds from System.currentTimeMillis(), taken when the builder was created or
     * last reset.
     */
    private long startTime;

    /**
     * Epoch milliseconds set by the first build() after creation or reset; 0 means the event has
     * not been ended yet.
     */
    private long endTime;

    private SFRCommonType.NetworkType commonType;

    /**
     * Optional cause attached through the builder; toString shows only its message, never the
     * stack trace.
     */
    private Throwable throwable;

    /**
     * Private so events come only from Builder, which passes the current time as the start.
     */
    private ReportEvent(long pStartTime) {
        startTime = pStartTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public SFRCommonType.NetworkType getCommonType() {
        return commonType;
    }

    @Override
    public String toString() {
        // Example: type WS_VOD_SEARCH, key SUCCESS, start 1000 and end 1250 give
        // "ReportEvent={type=WS_VOD_SEARCH, key=SUCCESS, duration=250, }". Enum constants print
        // their names because neither enum overrides toString.
        StringBuffer lBuf = new StringBuffer();
        lBuf.append(this.getClass().getSimpleName()).append("={");

        if (type != null) {
            lBuf.append("type=").append(this.type).append(", ");
        }
        if (key != null) {
            lBuf.append("key=").append(this.key).append(", ");
        }
        if (value != null) {
            lBuf.append("value=").append(this.value).append(", ");
        }
        // Duration appears only when both stamps are positive, so an event whose endTime is still
        // 0 prints no duration.
        if (this.startTime > 0 && this.endTime > 0) {
            lBuf.append("duration=").append(this.endTime - this.startTime).append(", ");
        }
        // Appended last with no separator after it; a throwable whose message is null prints
        // "throwable=null".
        if (this.throwable != null) {
            lBuf.append("throwable=").append(this.throwable.getMessage());
        }

        lBuf.append("}");

        return lBuf.toString();
    }

    /**
     * Each call returns a fresh builder with its own event and its own start time, so separate
     * timed calls need separate builders or a reset() in between.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The constructor is protected, so code outside the package and its subclasses must start from
     * ReportEvent.builder().
     */
    public static class Builder {

        /**
         * The one event this builder fills. Setters write straight into it and build() returns
         * this same object, so setter calls made after build() also change the event already
         * handed out.
         */
        private ReportEvent event;

        /**
         * Creating the builder starts the clock, so it has to happen just before the call being
         * timed for the duration to be meaningful.
         */
        protected Builder() {
            this.event = new ReportEvent(System.currentTimeMillis());
        }

        public ReportEvent build() {
            // Only the first build() fixes the end; later calls return the same event with that
            // end unchanged. For example, start 1000, a first build at 1250 and a second at 1400
            // still give a duration of 250.
            if (event.endTime == 0) {
                event.endTime = System.currentTimeMillis();
            }
            return this.event;
        }

        /**
         * Restarts timing so the same builder can be reused: the start becomes now and the end 0,
         * so the next build() stamps a fresh end. The type, key and value are left as they were
         * and carry into the next report. Because reset() works on the same event object, an event
         * returned by an earlier build() is overwritten too.
         */
        public Builder reset() {
            event.startTime = System.currentTimeMillis();
            event.endTime = 0;
            event.commonType = null;
            event.throwable = null;

            return this;
        }

        /**
         * Service call being reported, stored in the inherited type field.
         */
        public Builder setType(ReportEvent.ServiceCall pType) {
            this.event.type = pType;
            return this;
        }


        /**
         * Outcome of the call, stored in the inherited key field; setting a throwable does not
         * change it.
         */
        public Builder setKey(ReportEvent.Outcome pKey) {
            this.event.key = pKey;
            return this;
        }

        /**
         * Free-text detail stored in the inherited value field; toString leaves it out when null.
         */
        public Builder setValue(String pValue) {
            this.event.value = pValue;
            return this;
        }

        /**
         * Only records the cause; the outcome still has to be set separately through setKey.
         */
        public Builder setThrowable(Throwable pThrowable) {
            this.event.throwable = pThrowable;
            return this;
        }

    }

    /**
     * Result of a reported call; each constant holds the string resource id of its label, but no
     * method in this enum resolves that id to text.
     */
    public enum Outcome {
        SUCCESS(R.string.tv_report_success), FAILURE(R.string.tv_report_failure);

        /**
         * Package-private, so code in the same package can read the resource id directly.
         */
        int labelRes;

        Outcome(int pLabelRes) {
            this.labelRes = pLabelRes;
        }

    }

    /**
     * Identifies which remote service or device operation an event reports. Each constant maps to
     * its own string resource for display, and constants sharing a name prefix belong to the same
     * service family.
     */
    public enum ServiceCall {
        WS_SEA_UPDATE_APP(R.string.tv_report_ws_sea_updateApp),
        WS_WSAE_GET_APPLICATION_SETTINGS(R.string.tv_report_ws_wsae_getApplicationSettings),
        WS_WSAE_GET_UNIVERSES(R.string.tv_report_ws_wsae_getUniverses),
        WS_WSAE_GET_BUNDLESCHANNELS(R.string.tv_report_ws_wsae_getBundlesChannelsGenres),
        WS_WSAE_GET_STREAMINGTOKEN(R.string.tv_report_ws_wsae_getStreamingToken),
        WS_WSAE_GET_PROGTVDETAILS(R.string.tv_report_ws_wsae_getProgTvDetails),
        WS_WSAE_SUBSCRIBE_OPTION(R.string.tv_report_ws_wsae_subscribeOption),
        WS_WSAE_TERMINATE_OPTION(R.string.tv_report_ws_wsae_terminateOption),
        WS_WSAE_GET_UPS_LIGHT(R.string.tv_report_ws_wsae_getUpsLight),
        WS_WSAE_GET_OPTIONS(R.string.tv_report_ws_wsae_getOptions),
        WS_WSAE_SEARCH(R.string.tv_report_ws_wsae_search),
        WS_WSAE_GET_VOD_CATEGORIES(R.string.tv_report_ws_wsae_getVODCategories),
        WS_WSAE_GET_VOD_CATEGORY_DETAILS(R.string.tv_report_ws_wsae_getVODCategoryDetails),
        WS_WSAE_GET_VOD_DETAILS(R.string.tv_report_ws_wsae_getVODDetails),
        WS_CAS_CREATE_TOKEN(R.string.tv_report_ws_cas_create_token),
        WS_CND_TV_PARTNER_LOAD_CONF(R.string.tv_report_ws_cnd_tv_partner_load_conf),
        WS_GAIA_UPS(R.string.tv_report_ws_gaia_ups),
        WS_GAIA_CHANNELS(R.string.tv_report_ws_gaia_channels),
        WS_GAIA_CHANNEL_RIGHTS(R.string.tv_report_ws_gaia_channel_rights),
        WS_GAIA_CHANNEL_STREAMS(R.string.tv_report_ws_gaia_channel_streams),
        WS_GAIA_REPLAY_CATALOG(R.string.tv_report_ws_gaia_replay_catalog),
        WS_GAIA_REPLAY_CATEGORIES(R.string.tv_report_ws_gaia_replay_categories),
        WS_GAIA_REPLAY_DETAIL(R.string.tv_report_ws_gaia_replay_detail),
        WS_GAIA_REPLAY_STREAMS(R.string.tv_report_ws_gaia_replay_streams),
        WS_PIMS_FEEDBACK_CPLAY(R.string.tv_report_ws_pims_feedback_cplay),
        WS_PIMS_FEEDBACK_ZIVE(R.string.tv_report_ws_pims_feedback_zive),
        WS_PIMS_STATUS_ZIVE(R.string.tv_report_ws_pims_status_zive),
        WS_AGS_AGS_TO_CAS(R.string.tv_report_ws_ags_agsToCas),
        WS_ASGUARD_ACQUIRE_DRM_RIGHTS(R.string.tv_report_ws_asguard_acquire_drm_rights),
        WS_VOD_ROOT_ITEMS(R.string.tv_report_ws_vod_rootItems),
        WS_VOD_REMOVE_FAVORITE(R.string.tv_report_ws_vod_removeFavoriteVOD),
        WS_VOD_GET_FAVORITES(R.string.tv_report_ws_vod_getFavoritesVOD),
        WS_VOD_ADD_FAVORITE(R.string.tv_report_ws_vod_addFavoriteVOD),
        WS_VOD_GET_PRODUCTS(R.string.tv_report_ws_vod_getProductsVOD),
        WS_VOD_GET_PRODUCT_DETAILS(R.string.tv_report_ws_vod_getProductDetailsVOD),
        WS_VOD_GET_ESPOTS(R.string.tv_report_ws_vod_getESpotsVOD),
        WS_VOD_GET_CATALOG(R.string.tv_report_ws_vod_getCatalogVOD),
        WS_VOD_GET_STREAMING(R.string.tv_report_ws_vod_getStreamingVOD),
        WS_VOD_ORDER_PREPARE(R.string.tv_report_ws_vod_orderPrepareVOD),
        WS_VOD_ORDER_ADD(R.string.tv_report_ws_vod_orderAddVOD),
        WS_VOD_RE_ORDER(R.string.tv_report_ws_vod_reOrderVOD),
        WS_VOD_ORDER_CANCEL(R.string.tv_report_ws_vod_orderCancelVOD),
        WS_VOD_COUPON_ADD_REMOVE(R.string.tv_report_ws_vod_couponAddRemoveVOD),
        WS_VOD_GET_BONUS(R.string.tv_report_ws_vod_getBonus),
        WS_VOD_SEARCH(R.string.tv_report_ws_vod_searchVOD),
        WS_VOD_MES_LOCATIONS(R.string.tv_report_ws_vod_mesLocations),
        WS_VOD_MES_OFFRES(R.string.tv_report_ws_vod_mesOffres),
        WS_VOD_UNSUBSCRIBE(R.string.tv_report_ws_vod_unsubscribeSvod),
        WS_VOD_START_PLAY(R.string.tv_report_ws_vod_start_play),
        WS_VOD_GET_DOWNLOAD_TOKEN(R.string.tv_report_ws_vod_getDownloadToken),
        WS_VOD_STOP_PLAY(R.string.tv_report_ws_vod_stop_play),
        WS_VOD_LIST_ATTACHED_DEVICES(R.string.tv_report_ws_vod_listAttachedDevices),
        WS_VOD_DESTROY_DEVICE(R.string.tv_report_ws_vod_destroyDevice),
        WS_PVR_EVO_SCHEDULE_RECORD(R.string.tv_report_ws_pvr_evo_scheduleRecord),
        WS_PVR_EVO_DELETE_SCHEDULED_RECORD(R.string.tv_report_ws_pvr_evo_deleteScheduledRecord),
        WS_PVR_EVO_DELETE_RECORDS(R.string.tv_report_ws_pvr_evo_deleteRecords),
        WS_PVR_EVO_GET_STB_LIST(R.string.tv_report_ws_pvr_evo_getStbList),
        WS_PVR_EVO_GET_SCHEDULED_RECORDS(R.string.tv_report_ws_pvr_evo_getScheduledRecords),
        WS_PVR_EVO_GET_RECORDS(R.string.tv_report_ws_pvr_evo_getRecords),
        WS_PVR_EVO_OPEN_SESSION(R.string.tv_report_ws_pvr_evo_openSession),
        WS_PVR_EVO_CLOSE_SESSION(R.string.tv_report_ws_pvr_evo_closeSession),
        WS_PVR_LABOX_SCHEDULE_RECORD(R.string.tv_report_ws_pvr_labox_scheduleRecord),
        WS_PVR_LABOX_DELETE_SCHEDULED_RECORD(R.string.tv_report_ws_pvr_labox_deleteScheduledRecord),
        WS_PVR_LABOX_DELETE_RECORDS(R.string.tv_report_ws_pvr_labox_deleteRecords),
        WS_PVR_LABOX_GET_STB_LIST(R.string.tv_report_ws_pvr_labox_getStbList),
        WS_PVR_LABOX_GET_SCHEDULED_RECORDS(R.string.tv_report_ws_pvr_labox_getScheduledRecords),
        WS_PVR_LABOX_GET_RECORDS(R.string.tv_report_ws_pvr_labox_getRecords),
        WS_PVR_LABOX_OPEN_SESSION(R.string.tv_report_ws_pvr_labox_openSession),
        WS_PVR_LABOX_CLOSE_SESSION(R.string.tv_report_ws_pvr_labox_closeSession),
        WS_LABOX_PVR_SCHEDULE_RECORD(R.string.tv_report_ws_labox_pvr_scheduleRecord),
        WS_LABOX_PVR_DELETE_SCHEDULED_RECORD(R.string.tv_report_ws_labox_pvr_deleteScheduledRecord),
        WS_LABOX_PVR_DELETE_RECORDS(R.string.tv_report_ws_labox_pvr_deleteRecords),
        WS_LABOX_PVR_GET_STB_LIST(R.string.tv_report_ws_labox_pvr_getStbList),
        WS_LABOX_PVR_GET_SCHEDULED_RECORDS(R.string.tv_report_ws_labox_pvr_getScheduledRecords),
        WS_LABOX_PVR_GET_RECORDS(R.string.tv_report_ws_labox_pvr_getRecords),
        WS_LABOX_PVR_OPEN_SESSION(R.string.tv_report_ws_labox_pvr_openSession),
        WS_LABOX_PVR_CLOSE_SESSION(R.string.tv_report_ws_labox_pvr_closeSession),
        WS_NC_AUTHENTICATE(R.string.tv_report_ws_nc_authenticate),
        WS_NC_PAIR(R.string.tv_report_ws_nc_pair),
        WS_NC_PROFILE_TOKEN_AUTHENTICATE(R.string.tv_report_ws_nc_profiletokenauthenticate),
        WS_NCTV_GET_SVODSHOPPINGCART(R.string.tv_report_ws_nctv_sVodShoppingCart),
        WS_NCTV_GET_TVODSHOPPINGCART(R.string.tv_report_ws_nctv_tVodShoppingCart),
        WS_NCTV_GET_SVODSHOPS(R.string.tv_report_ws_nctv_svodShops),
        WS_NCTV_GET_TVODSHOPS(R.string.tv_report_ws_nctv_tvodShops),
        WS_NCTV_GET_CONTENTBYTHEMATIC(R.string.tv_report_ws_nctv_contentByThematic),
        WS_NCTV_GET_CONTENTBYCATEGORY(R.string.tv_report_ws_nctv_contentByCategory),
        WS_NCTV_GET_CONTENTBYNODE(R.string.tv_report_ws_nctv_contentByNode),
        WS_NCTV_GET_THEMATICS(R.string.tv_report_ws_nctv_thematics),
        WS_NCTV_GET_CATEGORIES(R.string.tv_report_ws_nctv_categories),
        WS_NCTV_GET_VODTILES(R.string.tv_report_ws_nctv_vodTiles),
        WS_NCTV_GET_RECOMMENDATIONBYSMARTCARD(R.string.tv_report_ws_nctv_recommendationBySmartCard),
        WS_NCTV_GET_PURCHASESHOPPINGCART(R.string.tv_report_ws_nctv_purchasesShoppingCart),
        WS_NCTV_GET_SEARCHVOD(R.string.tv_report_ws_nctv_searchVod),
        WS_NCTV_GET_HOMETILES(R.string.tv_report_ws_nctv_homeTiles),
        WS_NCTV_GET_FAVORITECONTENTS(R.string.tv_report_ws_nctv_favoriteContents),
        WS_NCTV_GET_ADDFAVORITECONTENT(R.string.tv_report_ws_nctv_addFavoriteContent),
        WS_NCTV_GET_DELETEFAVORITECONTENT(R.string.tv_report_ws_nctv_deleteFavoriteContent),
        WS_NCTV_GET_DEVICES(R.string.tv_report_ws_nctv_devices),
        WS_NCTV_GET_DEVICESREMOVE(R.string.tv_report_ws_nctv_devices_remove),
        WS_NCTV_GET_CONTENTDETAILS(R.string.tv_report_ws_nctv_contentDetails),
        WS_NCTV_GET_CONTENTDETAILSSHOPPINGCART(R.string.tv_report_ws_nctv_contentDetails_shoppingCart),
        WS_NCTV_GET_EPISODEDETAILS(R.string.tv_report_ws_nctv_episodeDetails),
        WS_NCTV_GET_CONTENTDETAILSFILE(R.string.tv_report_ws_nctv_contentDetailsFile),
        WS_NCTV_GET_EPISODES(R.string.tv_report_ws_nctv_episodes),
        WS_NCTV_GET_DIFFUSION_DETAIL(R.string.tv_report_ws_nctv_diffusionDetail),
        WS_NCTV_DOWNLOAD_EPG_DB(R.string.tv_report_ws_nctv_downloadEpgDb),
        WS_SURCOUF_GET_STREAMS(R.string.tv_report_ws_surcouf_startover),
        WS_CHROMECAST_SCAN(R.string.tv_report_ws_cc_scan),
        WS_CHROMECAST_CONNECT(R.string.tv_report_ws_cc_connect),
        WS_CHROMECAST_CONNECT_APP(R.string.tv_report_ws_cc_connect_app),
        WS_CHROMECAST_DISCONNECT_APP(R.string.tv_report_ws_cc_disconnect_app),
        WS_CHROMECAST_SHOW_WELCOME(R.string.tv_report_ws_cc_show_welcome),
        WS_CHROMECAST_CAST(R.string.tv_report_ws_cc_cast),
        WS_PRM_SIGN_ON(R.string.tv_report_ws_prm_signOn),
        WS_PRM_DEVICE_INITIALIZATION(R.string.tv_report_ws_prm_deviceInitialization),
        WS_PRM_GET_LICENSE(R.string.tv_report_ws_prm_getLicense),
        WS_PRM_CREATE_ENTITLEMENT(R.string.tv_report_ws_prm_createEntitlement),
        WS_PRM_GET_HARDWARE_LICENSE(R.string.tv_report_ws_prm_getHardwareLicense),
        WS_PRM_TRANSFORM_ENTITLEMENT(R.string.tv_report_ws_prm_transformEntitlement),
        WS_LABOX_SHARECAST_START_SESSION(R.string.tv_report_ws_labox_sharecast_startSession),
        WS_LABOX_SHARECAST_STOP_SESSION(R.string.tv_report_ws_labox_sharecast_stopSession),
        WS_LABOX_SHARECAST_PING_SESSION(R.string.tv_report_ws_labox_sharecast_pingSession),
        WS_LABOX_SHARECAST_SEEK_SESSION(R.string.tv_report_ws_labox_sharecast_seekSession);

        /**
         * R.string resource id kept as an int and resolved only at display time, so the label
         * follows the current resource configuration.
         */
        int labelRes;

        ServiceCall(int pLabelRes) {
            this.labelRes = pLabelRes;
        }

        /**
         * Resolves the label through the given Context's resources. The Context must be non-null,
         * and getString throws Resources.NotFoundException if the id is missing from the app's
         * resources.
         */
        public String getLabel(Context pContext) {

            return pContext.getResources().getString(this.labelRes);

        }

    }
}
