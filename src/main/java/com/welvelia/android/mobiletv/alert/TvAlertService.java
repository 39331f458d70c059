/*
 * Push alert handler: a SessionAlert that uses the application's notification icon and name, and
 * sets a notification type and a foreground type on each push message before the base class
 * configures it.
 */
package com.welvelia.android.mobiletv.alert;

import com.welvelia.android.alerting.push.PushMessage;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.alerts.loader.SessionAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvAlertService extends SessionAlert {

    private static final Logger log = LoggerFactory.getLogger(TvAlertService.class);

    public TvAlertService() {
        super(R.drawable.icn_notification_sfrtv);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvelia.android.theme.alerts.loader.SessionAlert#getDefaultTitle()
     */
    @Override
    protected String getDefaultTitle() {
        // The default title is the application name string.
        return getString(R.string.app_name);
    }

    /* (non-Javadoc)
     * @see com.welvelia.android.theme.alerts.loader.SessionAlert#configureAlert(com.welvelia.android.alerting.push.PushMessage)
     */
    @Override
    protected void configureAlert(PushMessage pMessage) {
        // Both types are set before super.configureAlert runs, so the base class configures the
        // message with these values.
        pMessage.setNotificationType(1);

        pMessage.setForegroundType(2);

        super.configureAlert(pMessage);
    }

}
