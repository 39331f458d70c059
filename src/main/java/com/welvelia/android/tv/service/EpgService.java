package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

import java.util.List;

/**
 * EPG lookups and refreshes. Every query reports failure as ServiceException, and EpgException
 * carries the EPG-specific codes.
 */
public interface EpgService {
    public enum EpgDay {
       EPG_TODAY, EPG_TOMORROW, EPG_OTHER
    }

    public enum ProgramTimeSlot {
        NOW, NEXT, TONIGHT, TONIGHT2, NNTT2
    }

    /**
     * Find one program according to its identifier
     *
     * @param idType is the type of the given identifier for this program
     * @param programId is the identifier for this program
     */
    public SFREpgProgram findProgram(SFREpgProgram.IdType idType, String programId) throws ServiceException;

    public SFREpgProgram findProgramAt(SFRChannel.ChannelKey channelKey, String channelId, long time) throws ServiceException;
    public SFREpgProgram findCurrentProgram(SFRChannel.ChannelKey channelKey, String channelId) throws ServiceException;
    public SFREpgProgram findNextProgram(SFRChannel.ChannelKey channelKey, String channelId) throws ServiceException;


    public void refreshEpg() throws ServiceException;
    public int getPendingUpdateCount();
    /**
     * timeWeek is a boxed Long, so null is a legal argument here, unlike the primitive timestamps
     * taken by getEpgUpdateInfosInRange.
     */
    public List<EpgChannelPrograms> getEpgUpdateInfos(Long timeWeek, ProgramTimeSlot timeSlot, List<SFRChannel> channels) throws ServiceException;
    public List<EpgChannelPrograms> getEpgUpdateInfosInRange(List<SFRChannel> channels, long startTimestamp, long endTimestamp) throws ServiceException;
    public void scheduleUpdate(long date, int percent) throws ServiceException;

    public SFREpgProgram refreshProgram(SFREpgProgram p) throws ServiceException;



    /**
     * Get the list of programs available for this channel
     *
     * @param externalId is the id of the channel
     * @return the list of programs for this channel
     */
    public List<SFREpgProgram> listPrograms(String externalId, boolean withDays, final int maxPrograms) throws ServiceException;

    /**
     * Get the list of program IDS only available for this channel
     *
     * @param externalId is the external id of the channel
     * @return the list of programs IDs
     */
    List<String> listProgramIds(String externalId) throws ServiceException;

    /**
     * Let go of what the service holds, when the app's services are released.
     */
    void release();


    /**
     * Holds the last update time of each EPG day bucket and of the tonight slot. All dates start
     * at 0 and state starts null, and no method here assigns them.
     */
    public static class EpgUpdateInfo {
        public enum EpgUpdateState {
            INVALID, OUT_OF_DATE, UP_TO_DATE
        }
        private EpgUpdateState state;
        private long epgTodayLastUpdateDate;
        private long epgTomorrowLastUpdateDate;
        private long epgOtherLastUpdateDate;
        private long epgTonightProgramLastUpdateDate;

        /**
         * state may still be null, in which case it is printed as null.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(this.getClass().getSimpleName()).append("=");
            sb.append("{");
            sb.append("epgTodayState=").append(this.state == null ? null : this.state.name()).append(", ");
            sb.append("epgTodayLastUpdateDate=").append(this.epgTodayLastUpdateDate).append(", ");
            sb.append("epgTomorrowLastUpdateDate=").append(this.epgTomorrowLastUpdateDate).append(", ");
            sb.append("epgOtherLastUpdateDate=").append(this.epgOtherLastUpdateDate).append(", ");
            sb.append("epgTonightProgramLastUpdateDate=").append(this.epgTonightProgramLastUpdateDate);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     *
     * Implement some EPG exception error codes
     *
     */
    public static class EpgException extends ServiceException {
        /**
         * Each code is built from a string equal to its constant name. The constructor is public,
         * so more codes can be defined the same way.
         */
        public static class EpgErrorCode extends ServiceException.ErrorType {
            public static final EpgErrorCode NO_PROGRAM = new EpgErrorCode("NO_PROGRAM");
            public static final EpgErrorCode NO_PROGRAMS = new EpgErrorCode("NO_PROGRAMS");
            public EpgErrorCode(String code) {
                super(code);
            }
        }
        /**
         * Every EpgException carries an EPG code, with either a text detail or a wrapped
         * Throwable.
         */
        public EpgException(EpgErrorCode code, String detail) {
            super(code, detail);
        }
        public EpgException(EpgErrorCode code, Throwable throwable) {
            super(code, throwable);
        }
    }
}
