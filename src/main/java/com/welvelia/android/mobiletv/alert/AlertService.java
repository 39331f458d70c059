package com.welvelia.android.mobiletv.alert;

import android.net.Uri;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.notification.alert.AlertNotificationService;

public class AlertService extends AlertNotificationService {

    /**
     * The notification icon is handed to the base service.
     */
    public AlertService() {
        super(R.drawable.icn_notification_sfrtv);
    }
    
    /**
     * soundId must not be null, since equals is called on it. The result is null for every id.
     */
    @Override
    protected final Uri getAlertSoundUri(String soundId) {
        // Son différent suivant l'ID?
        Uri soundUri = null;

        if (soundId.equals("default")) {
            
        }

        return soundUri;
    }

    /**
     * Le titre de la notification alerte correspond au nom de l'application
     */
    @Override
    protected final String getNotificationTitle() {
        return getString(R.string.app_name);
    }

}
