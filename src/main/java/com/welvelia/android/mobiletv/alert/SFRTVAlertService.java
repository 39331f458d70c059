package com.welvelia.android.mobiletv.alert;

import android.os.Bundle;

import com.welvelia.android.alerting.ip.Alert;
import com.welvelia.android.theme.alert.service.BaseAlertService;

import org.a.c_2;

/**
 * Alert service that builds each alert directly from the received bundle.
 */
public class SFRTVAlertService extends BaseAlertService {

    private static final org.a.b_2 log = c_2.a(SFRTVAlertService.class);

    @Override
    protected Alert createAlert(final Bundle bundle) {
        return new Alert(bundle);
    }

}
