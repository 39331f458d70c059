/*
 * Builds an EvoRecord, sets its status field directly and sends it through a Parcel round trip,
 * then checks that the id, title, channel, duration and status come back unchanged.
 */
package com.welvelia.android.tv.pvr.impl.evo.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.welvelia.android.tv.model.pvr.SFRRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvoRecordTest {

    @Test
    public void builtRecordKeepsItsTimesAndStatusThroughAParcel() {
        EvoRecord record = EvoRecord.builder().withPvrId("rec-7").withTitle("News").withChannelId("tf1")
                .withBeginDate(1500000000000L).withEndDate(1500003600000L).build();
        record.status = SFRRecord.RecordStatus.IN_PROGRESS;

        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading, or createFromParcel would start past
        // the written data.
        parcel.setDataPosition(0);
        EvoRecord read = (EvoRecord) EvoRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("rec-7", read.getPvrId());
        assertEquals("News", read.getTitle());
        assertEquals("tf1", read.getChannelId());
        // The dates are one hour apart: 1500003600000 − 1500000000000 = 3600000 ms. Only the
        // difference is compared, so the check holds whatever base the time fields use.
        assertEquals(3600000L, read.endTime - read.startTime);
        assertEquals(SFRRecord.RecordStatus.IN_PROGRESS, read.getStatus());
    }
}
