package com.welvelia.android.tv.root.data.source;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;

import java.util.List;

public interface EpgService {

    /**
     * Epg data range class containing the programs of a time range.
     */
    class EpgRange {
        /* Program data. */
        public List<EpgChannelPrograms> programs = null;
        /* The start of data time range. */
        public long startTime = 0;
        /* The end of data time range. */
        public long endTime = 0;

        @Override
        public String toString() {
            // Reports only whether program data exists, not the list itself. A fresh range prints
            // "data=false startTime=0 endTime=0".
            return "data=" + (programs != null) + " startTime=" + startTime + " endTime=" + endTime;
        }
    }

    interface ProgramListener {

        void onProgramStarted(final SFREpgProgram program);

        void onProgramEnded(final SFREpgProgram program);
    }

    /**
     * Thematic listener interface.
     */
    interface ThematicListener {

        /**
         * Thematic loading reports through several callbacks on one listener, and onDone marks
         * that no more are coming.
         */
        void onThematicPrograms(final ProgramTimeSlot programTimeSlot, final List<EpgChannelPrograms> programs);

        void onThematicChannelsFailed(final SFRChannelThematic thematic);

        void onThematicChannels(final SFRChannelThematic thematic, final List<SFRChannel> channels);

        void onThematicsLoaded(final List<SFRChannelThematic> thematics);

        void onChannelsFiltered(final ProgramTimeSlot programTimeSlot, final List<SFRChannel> channels);

        void onDone();
    }

    /**
     * A callback for asynchronous program loading.
     */
    interface ProgramLoadListener {
        /**
         * Each load result comes in two forms. The plain form reports only the slot and thematic,
         * and the WithPrograms form also carries the loaded programs.
         */
        void onLoaded(final Long requestTime, final ProgramTimeSlot timeSlot, final SFRChannelThematic currentThematic);

        void onLoadedWithPrograms(final Long requestTime, final ProgramTimeSlot timeSlot, final SFRChannelThematic currentThematic, final List<EpgChannelPrograms> programs);

        void onChannelsLoaded(final List<SFRChannel> channels, final long ts0, final long ts1);

        /**
         * This is the channel-based counterpart of onLoadedWithPrograms. The time bounds are
         * delivered with the programs loaded for them.
         */
        void onChannelsLoadedWithPrograms(final List<SFRChannel> channels, final long minStartTs, final long maxEndTs, final List<EpgChannelPrograms> programs);
    }

    /**
     * A callback used for asynchronous search.
     */
    interface ProgramsCallback {
        /**
         * A search may report programs and then signals its end separately through onComplete.
         */
        void onPrograms(final List<SFREpgProgram> programList);
        void onComplete();
    }

    void setRefreshInterval(final long interval);

    void subscribeProgram(final SFREpgProgram program, final ProgramListener programListener);
    /**
     * The returned AsyncTask lets the caller cancel a load that is no longer needed. Results
     * arrive through the ProgramLoadListener, not through the task.
     */
    AsyncTask<Void, Void, List<EpgChannelPrograms>> loadPrograms(final Long timeSlot, final ProgramTimeSlot programTimeSlot, final SFRChannelThematic thematic, final ProgramLoadListener callback);

    /**
     * Asycn task program loader starts a request for programs related to the range.
     * @param channels the channels to be loaded
     * @param startTime the minimum start time expeced
     * @param endTime the maximum end time expected
     * @param programLoadListener listener to be notified when programs are loaded
     * @return the async task launched
     */
    AsyncTask<Void, Void, List<EpgChannelPrograms>> loadChannelPrograms (final List<SFRChannel> channels, final long startTime, final long endTime,  final ProgramLoadListener programLoadListener);


    void search(final String propName, final ProgramsCallback callback);


    void loadThematics(final ThematicListener thematicListener);
    void loadThematic(final SFRChannelThematic sfrChannelThematic, final ThematicListener thematicListener);
    void loadChannelThematics(final Long timeSlot, final ProgramTimeSlot programTimeSlot, final List<SFRChannel> channels, final ThematicListener listener);
}
