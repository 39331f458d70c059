/*
 * Broadcast receiver that passes every intent it receives, together with its context, to
 * AlertDispatcher.dispatch and does no filtering or work of its own.
 */
package com.welvelia.android.alerting.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.alerting.AlertDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards received broadcasts to the alerting module
 */
public class AlertBroadcastReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(AlertBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is handed over unchanged, so any check on its action or extras is left to the
        // dispatcher.
        AlertDispatcher.dispatch(context, intent);
    }
}
