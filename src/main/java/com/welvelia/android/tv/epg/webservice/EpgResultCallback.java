/*
 * Receives parsed guide data as lists of channel bundles, program records and person records; the
 * bundles fetch hands it to its handler to deliver results.
 */
package com.welvelia.android.tv.epg.webservice;

import com.welvelia.android.tv.data.guide.model.ChannelProgram;
import com.welvelia.android.tv.data.guide.model.ChannelSchedule;
import com.welvelia.android.tv.data.guide.model.ProgramSummary;

import java.util.List;

public interface EpgResultCallback {
   void onChannelBundlesReceived(List<ProgramSummary> bundles);
   void onProgramRecordsReceived(List<ChannelSchedule> records);
   void onPersonRecordsReceived(List<ChannelProgram> persons);
}
