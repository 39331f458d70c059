package com.welvelia.android.tv.nmp.drm;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamPlayer;

/**
 * PRM (Dorsafen) stream protection of the fibre offers: the device is signed on with the profile
 * token of the fibre account, and protected streams may only start while it is signed on.
 */
public class DorsafenPlayer implements StreamPlayer {

    private final AccountService2 accounts;

    /** Profile token the device is signed on with, null when signed off. */
    private String profileToken;

    public DorsafenPlayer(AppContext environment, AccountService2 accounts, AppEventListenerRegistry events) {
        this.accounts = accounts;
    }

    @Override
    public synchronized void load() throws ServiceException {
        refresh();
    }

    /**
     * Signs on with the profile token of the fibre account; without one the sign-on fails.
     */
    @Override
    public synchronized void refresh() throws ServiceException {
        String token = null;
        for (Subscription subscription : accounts.listAccounts()) {
            if (subscription.getType() == ServiceInfo2.Kind.FIXE) {
                String best = ProfileUserData.ProfileUserDataHelper.getBestProfileTokenOf(subscription);
                if (best != null) {
                    token = best;
                }
            }
        }
        if (token == null) {
            profileToken = null;
            throw new PrmException(PrmException.PrmErrorCode.MISSING_PROFILE_TOKEN, "No fibre profile token to sign on with");
        }
        profileToken = token;
    }

    @Override
    public synchronized void resume() throws ServiceException {
        if (profileToken == null) {
            refresh();
        }
    }

    @Override
    public synchronized void reset() throws ServiceException {
        release();
    }

    @Override
    public synchronized void release() throws ServiceException {
        profileToken = null;
    }

    @Override
    public synchronized boolean isActive() throws ServiceException {
        return profileToken != null;
    }

    @Override
    public synchronized void startStream(SFRStream stream) throws ServiceException {
        if (profileToken == null) {
            throw new PrmException(PrmException.PrmErrorCode.NO_ENTITLEMENT_FOUND, "Not signed on");
        }
    }

    @Override
    public void stopStream(SFRStream stream) throws ServiceException {
    }
}
