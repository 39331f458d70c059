/*
 * Receives each finished record as RecordListHandler parses it.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.model.pvr.SFRRecord;

public interface RecordCallback {

    public abstract void onRecord(final SFRRecord record);

}
