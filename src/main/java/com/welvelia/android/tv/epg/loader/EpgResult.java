package com.welvelia.android.tv.epg.loader;

import com.welvelia.android.tv.model.epg.EpgChannelPrograms;

import java.util.List;

/**
 * EPG Result.
 */
public class EpgResult {
    
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EpgResult.class);

    /** Program list. */
    private final List<EpgChannelPrograms> programs;
    
    /** Result date. */
    private final long startTime;

    /**
     * True only for the empty result selectCurrentPrograms builds when there are no unlocked
     * programs.
     */
    private final boolean fromCache;

    /**
     * Set together with fromCache; both are false for a filled result.
     */
    private final boolean expired;
    
    /**
     * Constructor.
     * 
     * @param pStartTime 
     *            EPG date.
     * @param pPrograms
     *            Channel programs.
     * @param pFromCache
     *            First flag.
     * @param pExpired
     *            Second flag. 
     */
    public EpgResult(long pStartTime, List<EpgChannelPrograms> pPrograms, boolean pFromCache, boolean pExpired) {
        super();
        startTime = pStartTime;
        // The list reference is stored as given, so later changes to it show through getPrograms.
        programs = pPrograms;
        fromCache = pFromCache;
        expired = pExpired;
    }

    public List<EpgChannelPrograms> getPrograms() {
        return programs;
    }

    @Override
    public String toString() {
        return "";
    }
}
