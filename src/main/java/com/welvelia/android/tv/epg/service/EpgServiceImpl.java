/*
 * Serves EPG programs from a local SQLite program cache, which an EpgDbLoader downloads and
 * installs into an "ncepg" directory chosen by the constructor. Channel queries turn each
 * channel's NumNc extra into an integer, ask the ProgramCache by time window, broadcast id or
 * text, and return results in the order of the given channels, with UNAVAILABLE placeholders or
 * empty lists where nothing is found. Single-program lookups end in setDetail, which joins the
 * loader's program with the EPG id held in the cache. Refreshes run from scheduleUpdate through
 * checkUpdate to updateDatabase, and the loader and the cache share one DatabaseGate.
 */
package com.welvelia.android.tv.epg.service;

import com.welvelia.android.tv.epg.cache2.DatabaseGate;
import com.welvelia.android.tv.epg.cache2.EpgCacheException;
import com.welvelia.android.tv.epg.cache2.ProgramCache;
import com.welvelia.android.tv.epg.download.EpgDbLoader;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EPG Service implementation.
 * <p>
 * The EPG Service embbeds all the EPG data stuff, provided by NC server itself.
 *
 */
public class EpgServiceImpl implements com.welvelia.android.tv.service.EpgService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EpgServiceImpl.class);

    /**
     * NC EPG configuration
     */
    private EpgConfig epgSettings;

    /**
     * Downloads and installs the EPG database into the database directory.
     */
    private EpgDbLoader epgDatabase;

    /**
     * Database directory location
     */
    private final String dbDirectory;

    /**
     * The program database.
     * <p>
     * It is used for retrieving programs meta-datas
     * <p>
     * It is stored in prefs application directory (which could be the shared/public external files directory, if available).
     */
    private ProgramCache programDb;

    /**
     * Threshold that defines when we should fetch the data again.
     */
    private static long updateIntervalMs = 60L * 60L * 1000L;

    /**
     * To gate all the database access, in order to avoid concurrent (and then illegal) access to the database.
     */
    private DatabaseGate config = new DatabaseGate();

    /**
     * Collaborators fixed at construction: services supplies the EpgConfig and the Android
     * application, networkManager is handed to the loader, and taskRunner resolves and searches
     * channels.
     */
    private final AppContext services;
    private final AppEventListenerRegistry networkManager;
    private final AccountService2 preferences;
    private final ChannelService2 taskRunner;

    /**
     * Picks the storage directory before building the loader and the cache, because both need its
     * path. It tries "ncepg/" under the external files directory first, then "ncepg/" under the
     * internal files directory if the first is unavailable or cannot be created, and throws
     * InitializationException when neither works.
     */
    public EpgServiceImpl(AppEventListenerRegistry networkManager, AppContext services, AccountService2 preferences,
                      ChannelService2 taskRunner) throws InitializationException {

        this.services = services;
        this.epgSettings = services.getService(EpgConfig.class);
        this.preferences = preferences;
        this.networkManager = networkManager;
        this.taskRunner = taskRunner;


        boolean okDir = false;
        File f;
        {
            f = services.getApplication().getExternalFilesDir(null);
            String ncEpgStorage;
            if (f != null) {
                // The trailing slash is needed because later paths are built by plain
                // concatenation, as in dbDirectory + "epgDB.sqlite".
                ncEpgStorage = f.getAbsolutePath() + "/ncepg/";
                f = new File(ncEpgStorage);
                // okDir becomes true only when the directory already exists or mkdirs succeeds;
                // otherwise control falls through to the internal-storage branch below.
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        okDir = true;
                    }
                } else {
                    okDir = true;
                }
            } else {
                ncEpgStorage = null;
            }
            // Fall back to the application files directory
            if (!okDir) {
                f = services.getApplication().getFilesDir();
                if (f == null) {
                    throw new InitializationException("Implementation issue : Unable to get nor external, nor application files directory for DB storage");
                }
                ncEpgStorage = f.getAbsolutePath() + "/ncepg/";
                f = new File(ncEpgStorage);
                if (!f.exists()) {
                    if (!f.mkdirs()) {
                        throw new InitializationException("Implementation issue : Unable to create  " + ncEpgStorage + " for DB storage");
                    }
                }
            }
            dbDirectory = ncEpgStorage;
        }

        // The loader and the program cache receive the same DatabaseGate instance, so installing a
        // new database and reading the current one pass through one gate.
        epgDatabase = new EpgDbLoader(config, services, networkManager, dbDirectory, epgSettings);
        programDb = new ProgramCache(config, dbDirectory + "epgDB.sqlite");
    }

    @Override
    public int getPendingUpdateCount() {
        return 6;
    }

    /**
     * Delegates to the loader's clearDirectory with true; no download starts here.
     */
    @Override
    public void refreshEpg() throws com.welvelia.android.tv.service.ServiceException {
        epgDatabase.clearDirectory(true);
    }

    /**
     * Runs checkUpdate directly on the calling thread, so a due download finishes before this
     * returns.
     */
    @Override
    public void scheduleUpdate(long deltaT, int retryCount) throws com.welvelia.android.tv.service.ServiceException {
        checkUpdate();
    }

    /**
     * Returns one EpgChannelPrograms per input channel, in input order. NOW gives one program per
     * channel at the reference instant and TONIGHT one from the evening window. NNTT2 gives four:
     * current, next, evening, and the one after the evening program. A null dayTimestampMs means
     * today, and type must not be null because it is switched on.
     */
    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfos(Long dayTimestampMs, ProgramTimeSlot type, List<SFRChannel> channels)
            throws com.welvelia.android.tv.service.ServiceException {

        long now = System.currentTimeMillis();

        List<Integer> neufTvIds = SFRChannel.ChannelUtils.getNumNcList(channels);

        Map<Integer, List<SFREpgProgram>> currentPrograms = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> nextPrograms = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> todayEveningProgram = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> tomorrowEveningProgram = new HashMap<>();

        if (dayTimestampMs == null) {
            dayTimestampMs = DateUtils.now();
        }

        long todayTs = DateUtils.now();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(todayTs);
        int todayNowHour = cal.get(Calendar.HOUR_OF_DAY);
        int todayNowMinute = cal.get(Calendar.MINUTE);

        // typicalTimeMs is the requested day at the current hour and minute, with seconds and
        // milliseconds kept from the day value. For example, a day value at 09:00:30 read at 14:05
        // gives 14:05:30 on that day.
        cal.setTimeInMillis(dayTimestampMs);
        cal.set(Calendar.HOUR_OF_DAY, todayNowHour);
        cal.set(Calendar.MINUTE, todayNowMinute);
        final long typicalTimeMs = cal.getTimeInMillis();

        // The evening window is 18 to 23 o'clock on the requested day. Minutes, seconds and
        // milliseconds are cleared, so a day value at 10:42 gives 18:00 to 23:00.
        cal.setTimeInMillis(dayTimestampMs);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 18);
        long eveningStartTs = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        long eveningEndTs = cal.getTimeInMillis();


        // Only the branch for the requested type queries the cache. The other maps stay empty,
        // which does no harm because the mapping loop reads only the maps that its own type needs.
        switch (type) {
            case NOW:
                currentPrograms = programDb.getProgramsInRangeFiltered(neufTvIds, typicalTimeMs, typicalTimeMs, false);
                break;
            case TONIGHT:
                todayEveningProgram = programDb.getProgramsInRangeFiltered(neufTvIds, eveningStartTs, eveningEndTs, true);
                break;
            case NNTT2:
                // The collecting calls fill the lists passed in, and those lists are then given to
                // getProgramsByBroadcastIds to build the next-program and tonight-next maps.
                ArrayList<Integer> nowCurrentNext = new ArrayList<>();
                currentPrograms = programDb.getProgramsInRangeCollectingIds(neufTvIds, typicalTimeMs, typicalTimeMs, false, nowCurrentNext);
                nextPrograms = programDb.getProgramsByBroadcastIds(nowCurrentNext);
                ArrayList<Integer> tonightNext = new ArrayList<>();
                todayEveningProgram = programDb.getProgramsInRangeCollectingIds(neufTvIds, eveningStartTs, eveningEndTs, true, tonightNext);
                tomorrowEveningProgram = programDb.getProgramsByBroadcastIds(tonightNext);

                break;
            default:
                throw new com.welvelia.android.tv.service.ServiceException(com.welvelia.android.tv.service.ServiceException.notImplementedException, "Query type not implemented : " + type.name());
        }


        // Now let's prepare the response : (just do the right mapping!)
        List<EpgChannelPrograms> result = new ArrayList<>();
        for (SFRChannel chx : channels) {
            List<SFREpgProgram> lsx = new ArrayList<>(1);
            int nxx = -1;
            List<SFREpgProgram> progList;
            // A null or non-numeric extra makes parseInt throw NumberFormatException, which leaves
            // nxx at -1. Any value of zero or less is treated as having no NumNc.
            try {
                nxx = Integer.parseInt(chx.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            } catch (NumberFormatException nfe) {
                // no action
            }
            if (nxx > 0) {
                switch (type) {
                    case NOW:
                        // pickFirst turns a missing or empty map entry into UNAVAILABLE, so every
                        // slot is filled even for channels the cache has nothing for.
                        progList = Collections.singletonList(pickFirst(currentPrograms.get(nxx)));
                        break;
                    case TONIGHT:
                        progList = Collections.singletonList(pickFirst(todayEveningProgram.get(nxx)));
                        break;
                    case NNTT2:
                        // current, next, tonight, tonight next
                        progList = new ArrayList<>(4);
                        progList.add(pickFirst(currentPrograms.get(nxx)));
                        progList.add(pickFirst(nextPrograms.get(nxx)));
                        progList.add(pickFirst(todayEveningProgram.get(nxx)));
                        progList.add(pickFirst(tomorrowEveningProgram.get(nxx)));
                        break;
                    default:
                        throw new com.welvelia.android.tv.service.ServiceException(com.welvelia.android.tv.service.ServiceException.notImplementedException, "Query type not implemented : " + type.name());
                }
            } else {
                // Channel has no NumNc

                switch (type) {
                    case NOW:
                        // Without a NumNc every slot is UNAVAILABLE, so the list size per type
                        // matches that of other channels: one for NOW and TONIGHT, four for NNTT2.
                        progList = Collections.singletonList(SFREpgProgram.UNAVAILABLE);
                        break;
                    case TONIGHT:
                        progList = Collections.singletonList(SFREpgProgram.UNAVAILABLE);
                        break;
                    case NNTT2:
                        // current, next, tonight, tonight next
                        progList = new ArrayList<>(4);
                        progList.add(SFREpgProgram.UNAVAILABLE);
                        progList.add(SFREpgProgram.UNAVAILABLE);
                        progList.add(SFREpgProgram.UNAVAILABLE);
                        progList.add(SFREpgProgram.UNAVAILABLE);
                        break;
                    default:
                        throw new com.welvelia.android.tv.service.ServiceException(com.welvelia.android.tv.service.ServiceException.notImplementedException, "Query type not implemented : " + type.name());
                }

            }

            // Each channel is paired with its own program list, so the result size equals the
            // channel count.
            result.add(EpgChannelPrograms.newBuilder().withChannel(chx).withPrograms(progList).build());
        }

        return result;
    }

    /**
     * Lists every cached program between startDate and endDate for each channel, one result per
     * channel in input order. Channels without a usable NumNc, or with no cached programs, get a
     * new empty list rather than null.
     */
    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfosInRange(List<SFRChannel> channels, long startDate, long endDate)
            throws com.welvelia.android.tv.service.ServiceException {

        List<Integer> neufTvIds = SFRChannel.ChannelUtils.getNumNcList(channels);


        Map<Integer, List<SFREpgProgram>> programsInRange = programDb.getProgramsInRange(neufTvIds, startDate, endDate);

        // Now let's prepare the response : (just do the right mapping!)
        ArrayList<EpgChannelPrograms> result = new ArrayList<>();
        for (SFRChannel chx : channels) {
            List<SFREpgProgram> list;
            int nxx = -1;
            try {
                nxx = Integer.parseInt(chx.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            } catch (NumberFormatException nfe) {
                // no action
            }
            if (nxx > 0) {
                list = programsInRange.get(nxx);
                if (list == null) {
                    list = new ArrayList<>();
                }
            } else {
                list = new ArrayList<>();
            }
            result.add(EpgChannelPrograms.newBuilder().withChannel(chx).withPrograms(list).build());
        }

        return result;
    }

    @Override
    public SFREpgProgram findCurrentProgram(SFRChannel.ChannelKey key, String channelId) throws com.welvelia.android.tv.service.ServiceException {
        return findProgramAt(key, channelId, DateUtils.now());
    }

    /**
     * Resolves the channel, asks the cache for the broadcast id on air at timestamp for its NumNc,
     * and loads that program through setDetail. A missing or non-numeric NumNc returns UNAVAILABLE
     * instead of an exception.
     */
    @Override
    public SFREpgProgram findProgramAt(SFRChannel.ChannelKey key, String channelId, long timestamp) throws com.welvelia.android.tv.service.ServiceException {

        SFRChannel ch = taskRunner.findChannel(key, channelId);
        SFREpgProgram result;
        try {
            int neufTvId = Integer.parseInt(ch.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            String broadcastId = String.valueOf(programDb.selectBroadcastId(neufTvId, timestamp));
            result = setDetail(broadcastId);

        } catch (NumberFormatException nfe) {
            result = SFREpgProgram.UNAVAILABLE;
        }

        return result;
    }

    /**
     * Reloads the program by its id, which setDetail treats as a broadcast id.
     */
    @Override
    public SFREpgProgram refreshProgram(SFREpgProgram program) throws com.welvelia.android.tv.service.ServiceException {
        return setDetail(program.getId());
    }

    /**
     * value is passed to setDetail as a broadcast id; a null value is refused with
     * badMethodParameters before any lookup.
     */
    @Override
    public SFREpgProgram findProgram(SFREpgProgram.IdType identifier, String value) throws com.welvelia.android.tv.service.ServiceException {
        if (value == null) {
            throw new com.welvelia.android.tv.service.ServiceException(EpgException.badMethodParameters, "No ID");
        }

        return setDetail(value);
    }

    /**
     * Merges two groups of results. The first is programs now on air on up to min(3, limit)
     * channels whose name matches the query; the second is text matches from the cache, filling
     * the remaining slots. With limit 10 and two on-air programs found, searchPrograms is asked
     * for 8. query must not be null, because its length is read first.
     */
    @Override
    public List<SFREpgProgram> listPrograms(String query, boolean liveOnly, int limit) throws com.welvelia.android.tv.service.ServiceException {

        List<SFREpgProgram> first;
        List<SFREpgProgram> second;


        // Prepare the type of query : 1. channel title/broadcast (first 3)
        first = new ArrayList<>();
        // Queries of one or two characters skip the channel search and go straight to the text
        // search.
        if (query.length() > 2) {
            List<SFRChannel> channels = taskRunner.searchChannels(query, Math.min(3, limit));
            if (channels != null) {
                List<Integer> neufTvIds = SFRChannel.ChannelUtils.getNumNcList(channels);
                Map<Integer, List<SFREpgProgram>> perProgNow = programDb.getProgramsInRange(neufTvIds, DateUtils.now(), DateUtils.now());
                for (List<SFREpgProgram> val : perProgNow.values()) {
                    // Only the first program of each channel's list is kept, so each channel adds
                    // at most one entry.
                    if (val != null && val.size() > 0) {
                        first.add(val.get(0));
                    }
                }
            }
        }

        // Prepare the type of query : 2. broadcast-or-else
        second = programDb.searchPrograms(query, limit - first.size());
        List<SFREpgProgram> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * Asks the cache for up to 10 broadcast titles that match the query.
     */
    @Override
    public List<String> listProgramIds(String query) throws com.welvelia.android.tv.service.ServiceException {
        return programDb.searchBroadcastTitles(query, 10);
    }

    @Override
    public void release() {
        // Nothing to let go: the program cache opens and closes the database around each query.
    }

    /**
     * Returns the first element of list, or UNAVAILABLE when list is null or empty, so result
     * slots are never null.
     */
    private static SFREpgProgram pickFirst(List<SFREpgProgram> list) {
        if (list == null || list.size() == 0) {
            return SFREpgProgram.UNAVAILABLE;
        } else {
            return list.get(0);
        }
    }

    /**
     * Check if needed to refresh the DB.
     */
    private synchronized void checkUpdate() throws com.welvelia.android.tv.service.ServiceException {
        // An update runs only when more than updateIntervalMs (one hour, 3,600,000 ms) has passed
        // since the stored check time. When no time is stored, getLastVersionCheckTs returns -1,
        // so the first check always updates.
        if (DateUtils.now() - EpgPreferences.getLastVersionCheckTs(services.getApplication()) > updateIntervalMs) {
            updateDatabase();
        }
    }

    /**
     * Progress callback handed to the download. It only records the last percentage reported,
     * starting at 100.
     */
    private EpgDbLoader.DownloadProgressListener dbListener = new EpgDbLoader.DownloadProgressListener() {

        int lastNotifPercent = 100;

        @Override
        public void onProgress(String step, int soFar, int total, int percents) {
            if (percents != lastNotifPercent) {
                lastNotifPercent = percents;
            }
        }
    };


    /**
     * Downloads the database archive, then unzips and installs it from the returned path; the
     * order is needed because installing reads the downloaded file. An aborted download or a cache
     * error is swallowed, so the existing database stays in use and callers see no exception. The
     * method is synchronized on this service, like checkUpdate, so updates through this instance
     * never overlap.
     */
    private synchronized void updateDatabase() throws com.welvelia.android.tv.service.ServiceException {
        try {
            String zipFilePath = epgDatabase.downloadEpgDb(dbListener);
            epgDatabase.unzipAndInstall(zipFilePath);

        } catch (EpgDbLoader.DownloadAbortedException ex) {
            // Update failed, nothing else to do
        } catch (EpgCacheException ex) {
            // Update failed, nothing else to do
        }
    }


    /**
     * Starts from the loader's fetchProgram result, then copies the EPG id from the first cache
     * row with the same broadcast id. No matching row raises a ServiceException with NO_PROGRAM;
     * with several rows, only the first one is used.
     */
    private SFREpgProgram setDetail(String broadcastId) throws com.welvelia.android.tv.service.ServiceException {

        SFREpgProgram program = epgDatabase.fetchProgram(broadcastId);

        List<SFREpgProgram> sfrEpgId = programDb.getProgramsById(broadcastId);
        switch (sfrEpgId.size()) {
            case 0:
                throw new com.welvelia.android.tv.service.ServiceException(EpgException.EpgErrorCode.NO_PROGRAM, "Program broadcastId=" + broadcastId + " not found in DB");
            case 1:
                program = program.toBuilder().withEpgId(sfrEpgId.get(0).getEpgId()).build();
                break;
            default:
                program = program.toBuilder().withEpgId(sfrEpgId.get(0).getEpgId()).build();
                break;
        }

        return program;
    }

    /**
     * Returns the first program found in today's evening window, 18:00 to 23:00, for the single
     * resolved channel, or UNAVAILABLE when the window holds nothing. The current time is used
     * only to pick today.
     */
    @Override
    public SFREpgProgram findNextProgram(SFRChannel.ChannelKey chxKey, String chxId) throws com.welvelia.android.tv.service.ServiceException {

        SFRChannel ch = taskRunner.findChannel(chxKey, chxId);
        SFREpgProgram realNext = SFREpgProgram.UNAVAILABLE;
        int nxx = -1;
        List<Integer> neufTvIds;
        List<SFRChannel> newList = new ArrayList<>();
        newList.add(ch);
        neufTvIds = SFRChannel.ChannelUtils.getNumNcList(newList);

        Map<Integer, List<SFREpgProgram>> nextProgram = new HashMap<>();
        List<SFREpgProgram> list;

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(DateUtils.now());
            // Minutes, seconds and milliseconds are cleared, so the window is 18:00 to 23:00.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 18);
            long eveningStartTs = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            long eveningEndTs = cal.getTimeInMillis();
            nextProgram = programDb.getProgramsInRangeFiltered(neufTvIds, eveningStartTs, eveningEndTs, true);

            // The loop stops at the first non-empty list, so exactly one program or UNAVAILABLE is
            // returned.
            for (List<SFREpgProgram> list2 : nextProgram.values()) {
                Iterator<SFREpgProgram> it = list2.iterator();
                if (it.hasNext()) {
                    realNext = it.next();
                    break;
                }

            }
        } catch (NumberFormatException nfe) {
            realNext = SFREpgProgram.UNAVAILABLE;
        }

        return realNext;
    }

    /**
     * Thrown by the constructor when no directory for the EPG database can be found or created.
     */
    public static class InitializationException extends Exception {

        /**
         * Constructor.
         *
         * @param msg message
         */
        public InitializationException(String msg) {
            super(msg);
        }
    }
}
