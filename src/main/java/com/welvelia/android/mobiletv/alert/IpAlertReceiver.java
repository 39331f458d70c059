/*
 * Passes the AlertService class to the inherited IpReceiver constructor.
 */
package com.welvelia.android.mobiletv.alert;

import com.welvelia.android.alerting.ip.IpReceiver;

public class IpAlertReceiver extends IpReceiver {

    public IpAlertReceiver() {
        super(AlertService.class);
    }

}
