/*
 * Gives the remote-control service its controller: getRemoteController builds a
 * MobileTVRemoteController from the application object on the first call and returns that same
 * instance on every later call.
 */
package com.welvelia.android.mobiletv.background.rc;

import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.rc.MobileTVRemoteController;
import com.welvelia.android.tv.remote.RemoteController;
import com.welvelia.android.tv.remote.service.RCServiceAbs;

/***
 *
 * Service de prise en charge du protocole de communication
 * avec l'app remote control
 *
 */
public class RCService extends RCServiceAbs {

    RemoteController remoteController;

    @Override
    public final RemoteController getRemoteController() {

        // Created lazily on first use. The cast requires the application object to be an
        // SFRTVApplication.
        if (remoteController == null) {

            remoteController = new MobileTVRemoteController((SFRTVApplication) getApplication());

        }

        return remoteController;

    }

}
