/*
 * Forwards every broadcast it receives, unchanged, to SFRTVAlertActionService as background work,
 * using that service class's hash code as the job id, so the alert action is handled outside
 * onReceive.
 */
package com.welvelia.android.mobiletv.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.LoggerFactory;

public class SFRTVAlertActionBroadcastReceiver extends BroadcastReceiver {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRTVAlertActionBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // We have received an event ...
        SFRTVAlertActionService.enqueueWork(context, SFRTVAlertActionService.class, SFRTVAlertActionService.class.hashCode(), intent);
    }
}
