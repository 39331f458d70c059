package com.welvelia.android.alerting;

import android.content.BroadcastReceiver;

/**
 * This is a broadcast receiver used to receive SMS alerts.
 * 
 */
@Deprecated
public abstract class SmsReceiver
        extends BroadcastReceiver {

      private static final String[] shortCodes = { "1111" };
      private static final String[] hotlineNumbers = { "+33600000000" };
}
