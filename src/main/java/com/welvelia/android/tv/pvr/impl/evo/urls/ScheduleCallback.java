/*
 * Receives each scheduled record as ScheduledRecordsHandler parses it.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.model.pvr.SFRRecord;

public interface ScheduleCallback {

    public abstract void onScheduledRecord(final SFRRecord scheduledRecord);

}
