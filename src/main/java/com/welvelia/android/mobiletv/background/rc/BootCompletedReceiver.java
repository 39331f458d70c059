/*
 * Starts remote control when a broadcast arrives, using the application's own remote-control
 * instance, so nothing depends on the intent's contents.
 */
package com.welvelia.android.mobiletv.background.rc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.mobiletv.SFRTVApplication;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast assumes the application object is an SFRTVApplication; otherwise a
        // ClassCastException escapes onReceive.
        SFRTVApplication app = (SFRTVApplication) context.getApplicationContext();
        app.startRemoteControl(app.getServiceProvider().getRemoteControl());
    }

}
