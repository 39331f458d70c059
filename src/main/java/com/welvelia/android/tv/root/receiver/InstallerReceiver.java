/*
 * Broadcast receiver that, when DebugFlags.ENABLED is set, logs each broadcast it receives and the
 * string extra stored under "referrer" in the intent's extras.
 */
package com.welvelia.android.tv.root.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerReceiver extends BroadcastReceiver {

    protected static final Logger LOG = LoggerFactory.getLogger(InstallerReceiver.class);

    @Override
    public void onReceive( final Context context, final Intent intent ) {

        if ( DebugFlags.ENABLED ) {
            AppLogger.debug( LOG, "onReceive" );
        }

        final String referrer;
        // Both the intent and its extras bundle are checked first because a broadcast may carry no
        // extras; in that case only the initial message is logged.
        if ( intent != null && intent.getExtras() != null ) {
            referrer = intent.getExtras().getString( "referrer" );
            if ( DebugFlags.ENABLED ) {
                AppLogger.debug( LOG, "onReceive referrer value = " + referrer );
            }
        }
    }
}
