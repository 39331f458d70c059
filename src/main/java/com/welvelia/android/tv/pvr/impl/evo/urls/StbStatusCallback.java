/*
 * Receives the parsed box status from EvoPvrService.getStbList, with -1 for numeric values that
 * were missing or unparsable.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

public interface StbStatusCallback {

    public abstract void onStbStatus(final int hdd, final int powerState, final long availableDiskSpace, final String hw, final String offer);

}
