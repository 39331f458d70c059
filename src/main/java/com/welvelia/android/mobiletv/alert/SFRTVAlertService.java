/*
 * Alert service on top of BaseAlertService whose only own step is createAlert, which builds a
 * plain Alert from the given bundle.
 */
package com.welvelia.android.mobiletv.alert;

import android.os.Bundle;

import com.welvelia.android.alerting.ip.Alert;
import com.welvelia.android.theme.alert.service.BaseAlertService;

import org.slf4j.LoggerFactory;

public class SFRTVAlertService extends BaseAlertService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRTVAlertService.class);

    @Override
    protected Alert createAlert(final Bundle bundle) {
        return new Alert(bundle);
    }

}
