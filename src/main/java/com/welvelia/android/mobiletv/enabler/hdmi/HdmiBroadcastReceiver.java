/*
 * Works out an HDMI connected state from broadcasts whose shape differs by action. The two HDMI
 * plug actions carry a "state" extra that is either Boolean or Integer. The Motorola action
 * carries an integer "hdmi" extra. The two Sony Ericsson actions are read from the action alone:
 * attached means plugged, detached means not. The local hdmiPlugged starts false and stays false
 * for unknown actions or a missing bundle.
 */
package com.welvelia.android.mobiletv.enabler.hdmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HdmiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        Bundle bundle;
        try {

            if (intent != null) {
                bundle = intent.getExtras();
            } else {
                bundle = null;
            }

            boolean hdmiPlugged = false;

            if (action.equals("android.intent.action.HDMI_AUDIO_PLUG") || action.equals("android.intent.action.HDMI_PLUGGED")) {

                if (bundle != null) {
                    // The extra's type is checked before reading because it may be a Boolean or an
                    // Integer. For an integer, 1 means plugged, 0 means unplugged, and any other
                    // value leaves false.
                    if (bundle.get("state") instanceof Boolean) {
                        hdmiPlugged = bundle.getBoolean("state");
                    } else if (bundle.get("state") instanceof Integer) {
                        final int hdmiPlugCode = bundle.getInt("state");
                        if (hdmiPlugCode == 0) {
                            hdmiPlugged = false;
                        } else if (hdmiPlugCode == 1) {
                            hdmiPlugged = true;
                        }
                    }
                    bundle.getInt("state");
                }

            } else if (action.equals("com.motorola.intent.action.externaldisplaystate")) {

                if (bundle != null) {
                    // Bundle.getInt returns 0 when the key is absent, so a missing "hdmi" extra
                    // counts as unplugged.
                    if (bundle.getInt("hdmi") == 1) {
                        hdmiPlugged = true;
                    } else {
                        hdmiPlugged = false;
                    }
                }

            } else if (action.equals("com.sonyericsson.extras.ATTACHED")) {

                hdmiPlugged = true;

            } else if (action.equals("com.sonyericsson.extras.DETACHED")) {

                hdmiPlugged = false;

            }
        } catch (final ClassCastException e) {
            // unexpected extra type, ignored
        }
    }
}
