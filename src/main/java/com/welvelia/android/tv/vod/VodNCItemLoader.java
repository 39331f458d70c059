/*
 * Fetches the playback details of a VOD/NC item from VodNCRepository, passing an id and token read
 * from the account's FIXE offer. The constructor also fills VodConfig's shared static fields,
 * which VodUrls reads in its static initializers, so a loader must be built before VodUrls is
 * first used.
 */
package com.welvelia.android.tv.vod;

import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.vodnc.VodNCItem;

public class VodNCItemLoader implements VodNcItemService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VodNCItemLoader.class);

    private final AppContext config;
    private AccountService2 deviceInfo;
    private AppEventListenerRegistry profile;

    public VodNCItemLoader(AppContext config, AppEventListenerRegistry profile, AccountService2 accountService2) {
        this.config = config;
        this.deviceInfo = accountService2;
        this.profile = profile;

        // These statics are shared by the whole process, so each new loader overwrites the values
        // every other caller sees.
        VodConfig.endpoints = config.getAccountProfile();
        VodConfig.catalogConfig = config.getAssetInfo();
    }

    /**
     * A null dbItem fails at once with NO_VOD_NC_CONTENT; otherwise the repository's result is
     * returned unchanged.
     */
    @Override
    public VodNCItem getItemForPlayback(VodNCItem dbItem, boolean forceFirstEpisode) throws VodNcException {
        VodNCItem item = null;
        if (dbItem == null) {
            throw new VodNcException(VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);
        } else {
            try {
                item = VodNCRepository.getItemDetails(getPlatformId(), getPlatformLabel(), config, profile, dbItem, forceFirstEpisode);
            } catch (VodNcException e) {
                // Repository failures are passed on with their original error code.
                throw e;
            }
        }
        return item;

    }

    /**
     * Each helper looks up the FIXE offer again, so one playback request looks it up twice.
     */
    private String getPlatformId() {
        return ProfileUserData.ProfileUserDataHelper.getNcIdOf(deviceInfo.findOffer(ServiceInfo2.Kind.FIXE));
    }

    private String getPlatformLabel() {
        return ProfileUserData.ProfileUserDataHelper.getBestProfileTokenOf(deviceInfo.findOffer(ServiceInfo2.Kind.FIXE));
    }
}
