/*
 * Keeps one timestamp per provider in preferences to tell whether a PIMS notification was already
 * sent since the threshold returned by DateUtils.fiveAmToday.
 */
package com.welvelia.android.tv.pims;

import android.content.Context;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PimsNotifyState {
    private static final Logger log = LoggerFactory.getLogger(PimsNotifyState.class);

    public static boolean wasPimsNotified(Context context, VodTypes.Provider provider) {
        return wasNotifiedSince(context,"com.welvelia.android.tv.libvod.LAST_PIMS_NOTIFY_"+provider.name());
    }

    public static void markPimsNotified(Context context, VodTypes.Provider provider) {
        saveNotifyTime(context,"com.welvelia.android.tv.libvod.LAST_PIMS_NOTIFY_"+provider.name());
    }

    /**
     * A stored time at or after the threshold counts as notified. The default of 0 for a key never
     * written reads as not notified while the threshold is positive. The two provider methods
     * build keys that differ only by provider name.
     */
    public static boolean wasNotifiedSince(Context context,String key) {
        final long morning = DateUtils.fiveAmToday();
        final long lastNotify = Prefs.getLong(context,key,0);
        return (lastNotify>=morning);
    }

    private static void saveNotifyTime(Context context, String key) {
        Prefs.putLong(context,key,DateUtils.now());
    }
}
