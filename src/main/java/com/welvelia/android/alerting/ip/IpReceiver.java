/*
 * Turns an incoming broadcast whose extras carry a url into an alert intent aimed at the class
 * given to the constructor, and hands that intent to startWakefulService. The view, alert, url and
 * sound strings are copied under the alert's own extra keys, together with a parsed end time and a
 * flag marking the alert as pushed. The receiver's result code is set one way when an alert was
 * launched and another way when the broadcast had no url.
 */
package com.welvelia.android.alerting.ip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class IpReceiver extends IpRawReceiver {

    private final Class<?> alertClass;

    public IpReceiver(Class<?> alertClass) {
        this.alertClass = alertClass;
    }

    @Override
    protected final void handleReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing url ends handling here with result code 0; no other extra is checked, so an
        // absent view, alert or sound string is passed on as null.
        if (extras.getString("url") != null) {
            Intent alertIntent = new Intent("com.welvelia.android.applicationmanager.ALERT", Uri.parse(extras.getString("url")));
            alertIntent.setClass(context, this.alertClass);
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.id", extras.getString("view"));
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.message", extras.getString("alert"));
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.uri", extras.getString("url"));
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.sound", extras.getString("sound"));
            long endTime = 0;
            try {
                endTime = Long.parseLong(extras.getString("endtime"));
            } catch (NumberFormatException e) {
                // missing or malformed end time: keep 0
            }
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.end_time", endTime);
            alertIntent.putExtra("com.welvelia.android.applicationmanager.alert.push_ip", true);
            startWakefulService(context, alertIntent);
            setResultCode(-1);
            return;
        }
        setResultCode(0);
    }
}
