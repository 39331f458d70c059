/*
 * Keeps a local electronic program guide in step with a remote web service and answers guide
 * queries from it. Sync runs per channel set and per 24-hour broadcast day starting at 5 a.m.:
 * remote program details are fetched, written to the program store between resetDatabase and
 * reopenDatabase calls, and the window is recorded as fresh in the preferences update state. Reads
 * go first to a two-slot memory cache (today and tomorrow), then to a database cursor, and
 * single-program lookups fall back to a remote fetch when the store reports no program. A separate
 * "tonight" table is rebuilt whenever its last update predates 5 a.m. today.
 */
package com.welvelia.android.tv.e.options;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.epg.cache.parser.EpgRow;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;
import com.welvelia.android.tv.epg.cache.state.EpgUpdateState;
import com.welvelia.android.tv.epg.cache.util.EpgPreferences;
import com.welvelia.android.tv.epg.cache.util.ListUtils;
import com.welvelia.android.tv.database.ProgramStore;
import com.welvelia.android.tv.data.guide.request.ProgramRequest;
import com.welvelia.android.tv.epg.loader.EpgLoader;
import com.welvelia.android.tv.epg.loader.EpgResult;
import com.welvelia.android.tv.epg.webservice.EpgRequests;
import com.welvelia.android.tv.esg.update.dao.LastUpdateDao;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Implements EpgService on top of the program store, the preferences update state, the last-update
 * records and the in-memory ProgramCache, which together decide whether a query needs the network.
 */
public class EpgSyncManager implements EpgService {
    
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(EpgSyncManager.class);

    private final ManagerHub services;
    
    private final AppContext holder;
    
    private final Application application;
    
    /**
     * The constructor casts the application to this type, so construction fails with a
     * ClassCastException unless the application implements ConfigProvider.
     */
    private final ConfigProvider appDelegate;

    private ProgramStore epgDatabase;
    
    /**
     * Holds at most one today list and one tomorrow list, and only for the channel set taken from
     * the settings.
     */
    private final ProgramCache cache = new ProgramCache();
    
    public EpgSyncManager(final ManagerHub services, final AppContext holder) {
        this.services = services;
        this.holder = holder;
        this.application = holder.getApplication();
        this.appDelegate = (ConfigProvider) application;
        // The program store is built on the same access manager that refreshEpg and the
        // last-update DAO use for their transactions.
        this.epgDatabase = new ProgramStore(this.services.getAccessManager());
    }
    
    /**
     * Returns the configured prefetch day count, the same value syncChannels uses as its loop
     * bound, not a count of queued work.
     */
    @Override
    public int getPendingUpdateCount() {
        return EpgPreferences.getEpgPrefetchDays(application);
    }
    
    @Override
    public void refreshEpg() throws ServiceException {
        // Programs and people are deleted first, in one transaction. A failed delete rolls it back
        // and throws before the last-update records and the memory cache are cleared.
        epgDatabase.resetDatabase();
        if (! epgDatabase.deleteAllPrograms()) {
            // Ends the transaction opened by resetDatabase before throwing, so the store is not
            // left inside an open transaction.
            services.getAccessManager().getWritableDatabase().endTransaction();
            throw new ServiceException(ServiceException.dbError, "cleanupEpgSync() - Error deleting programs");
        }
        if (! epgDatabase.deleteAllPeople()) {
            services.getAccessManager().getWritableDatabase().endTransaction();
            throw new ServiceException(ServiceException.dbError, "cleanupEpgSync() - Error deleting peoples");
        }
        // Reached only when both deletes succeed; the last-update records below are cleared only
        // after that.
        epgDatabase.reopenDatabase();
        final LastUpdateDao dao = new LastUpdateDao(services.getAccessManager());
        dao.delete(UpdateInfo.UpdateType.EPG_TODAY);
        dao.delete(UpdateInfo.UpdateType.EPG_TOMORROW);
        dao.delete(UpdateInfo.UpdateType.EPG_OTHER);
        dao.delete(UpdateInfo.UpdateType.TONIGHT_PROGRAM);
        
        // Clearing both slots keeps later reads from returning program lists whose rows have just
        // been deleted.
        cache.clearAll();
    }
    
    public void cleanupObsoleteEpg() throws ServiceException {
        // 5 a.m. today is the start of the current broadcast day, so every program that finished
        // before today's guide began is removed.
        if (!epgDatabase.deleteProgramsEndedBefore(DateUtils.fiveAmToday())) {
            throw new ServiceException(ServiceException.dbError, "cleanupObsoleteEpgSync() - Error");
        }
    }
    
    @Override
    public void scheduleUpdate(long maxDurationMillis, int todayPrefetchSkipped) throws ServiceException {
        
        // Obsolete programs are purged before new days are fetched, so the sync never has to
        // re-fetch past days.
        cleanupObsoleteEpg();

        List<Integer> channelIds;
        
        // The channel ids come from the settings and are resolved through the cache manager before
        // being synced.
        channelIds = services.getCacheManager().getChannelIds(
                PassportService.PassportChannels.getChannelIds(services.getSettings()));

        syncChannels(channelIds, maxDurationMillis, todayPrefetchSkipped);
    }
   
    public void syncChannels(final List<Integer> channelIds, final long maxDurationMillis,
            final int todayPrefetchSkipped) throws ServiceException {
        // A null or empty list returns at once, so no fetch and no freshness record happens.
        if (channelIds == null || channelIds.size() < 1) {
            return;
        }
        
        String channelIdsString = joinIds(channelIds);

        // With prefetchDays 3 and todayPrefetchSkipped 1, days run in the order 1, 0, 2; with
        // todayPrefetchSkipped -1 they run 0, 1, 2.
        final int prefetchDays = EpgPreferences.getEpgPrefetchDays(application);

        final long startTime = DateUtils.now();
        
        
        // The first pass handles the given day, which is then skipped in the regular order
        for (int dayOffset = -1; dayOffset < prefetchDays; dayOffset++) {

            int currentOffsetDay;
            if (dayOffset == -1) {
                if (todayPrefetchSkipped <= -1) {
                    // The continue skips the break check below, so with a zero budget and no
                    // priority day the loop goes on to day 0 and stops after it.
                    continue;
                } else {
                    currentOffsetDay = todayPrefetchSkipped;
                }
            } else if (dayOffset == todayPrefetchSkipped) {
                continue;
            } else {
                currentOffsetDay = dayOffset;
            }

            // A budget of zero or less means no time limit. Once a positive budget is used up,
            // later days are not synced, but the loop still runs to its end.
            if (maxDurationMillis <= 0
                    || ((DateUtils.now() - startTime) <= maxDurationMillis)) {
                
                // Each day is a 24-hour window from 5 a.m.; for offset 2 it runs from 5 a.m. two
                // days ahead until 5 a.m. three days ahead.
                final long timeStart = DateUtils.fiveAmToday() + (currentOffsetDay * 86400000L);
                final long timeEnd = DateUtils.fiveAmToday() + (currentOffsetDay + 1) * 86400000L;
                
                // The freshness is looked up by the joined id string and the window, so it only
                // matches state recorded by updateEpgCache with that same string.
                EpgUpdateInfo.EpgUpdateState state = EpgPreferences
                        .loadUpdateState(holder.getApplication()).getFreshness(channelIdsString, timeStart, timeEnd);
                
                // Any state other than UP_TO_DATE triggers a fetch with full details.
                switch (state) {
                case UP_TO_DATE:
                    break;
                default:
                    syncChannelEpg(channelIdsString, timeStart, true);
                    break;
                }
            }

            // A zero budget means only the first day handled is synced. For getProgramsByMode's
            // call with 0 and 0, that is day 0 only, taken in the first pass.
            if (maxDurationMillis == 0) {
                break;
            }
        }

    }
    
    /**
     * Turns [3, 7, 12] into "3,7,12", the form used both as the remote request parameter and as
     * the freshness key.
     */
    private String joinIds(List<Integer> channelIds) {
        List<String> ids = new ArrayList<String>();
        for (Integer i : channelIds) {
            ids.add(String.valueOf(i));
        }
        return TextUtils.join(",", ids);
    }

    private List<EpgChannelPrograms> getProgramsByMode(SFRChannel.ChannelType channelType,
            ProgramTimeSlot timeMode, List<String> channelNames) throws ServiceException {

        // Channels from the settings are synced first, then the other requested ones
        ArrayList<Integer> settingsIds = services.getCacheManager().getChannelIds(
                PassportService.PassportChannels.getChannelIds(services.getSettings()));
        syncChannels(settingsIds, 0L, 0);

        @SuppressWarnings("unchecked")
        ArrayList<Integer> otherIds = (ArrayList<Integer>) services.getCacheManager().getChannelIds(channelNames).clone();
        otherIds.removeAll(settingsIds);
        syncChannels(otherIds, 0L, 0);

        List<EpgChannelPrograms> programs;

        switch (timeMode) {
            case NOW: {
                long now = DateUtils.now();
                // A one-millisecond window starting now selects the programs airing at this
                // instant.
                programs = queryPrograms(channelType, channelNames, now, now + 1L);
                break;
            }
            case NNTT2:
                programs = getProgramsForToday(channelType, channelNames).getPrograms();
                break;
            // Any other time slot returns null rather than an empty list.
            default:
                programs = null;
                break;
        }

        return programs;
    }

    /**
     * Reads only from the cache or the database; it never fetches.
     */
    private List<EpgChannelPrograms> queryPrograms(SFRChannel.ChannelType channelType, List<String> channelNames,
            long timeStart, long timeEnd) throws EpgException {
        return getProgramsInRange(channelType, channelNames, timeStart, timeEnd);
    }

    
    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfos(Long updateFreq,
            ProgramTimeSlot timeMode, List<SFRChannel> channels) throws ServiceException {

        final List<String> channelNames = SFRChannel.ChannelUtils.getNames(channels);

        // updateFreq is read as a timestamp. Unless it falls on the current day of the year, the
        // request is refused as not implemented.
        if (updateFreq != null) {
            Calendar today = Calendar.getInstance();
            int dayOfYear = today.get(Calendar.DAY_OF_YEAR);
            today.setTimeInMillis(updateFreq);
            if (dayOfYear != today.get(Calendar.DAY_OF_YEAR)) {
                throw new ServiceException(ServiceException.notImplementedException,
                        "Feature not implemented in the ALibTvWsae case");
            }
        }
        
        // This is the query path that syncs first, through getProgramsByMode, before reading.
        List<EpgChannelPrograms> cp = getProgramsByMode(services.getCacheManager().getChannelType(), timeMode, channelNames);
        
        return cp;
    }
    
    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfosInRange(List<SFRChannel> channels, long startTime,
            long endTime) throws ServiceException {

        final List<String> channelNames = SFRChannel.ChannelUtils.getNames(channels);
        
        // Unlike getEpgUpdateInfos, this path does no sync, so windows that were never fetched
        // come back with whatever the store already holds.
        List<EpgChannelPrograms> cp = queryPrograms(
                services.getCacheManager().getChannelType(),
                SFRChannel.ChannelUtils.getNames(channels), startTime, endTime);
        
        return cp;
    }

    @Override
    public SFREpgProgram findCurrentProgram(SFRChannel.ChannelKey channel, String channelName)
            throws ServiceException {
        // Uses the same lookup and remote fallback as findProgramAt, with the current time.
        return findProgramAt(channel, channelName, DateUtils.now());
    }
    
    @Override
    public SFREpgProgram findProgramAt(SFRChannel.ChannelKey channel, String channelName,
            long timestamp) throws ServiceException {
        
        SFRChannel ch = services.getCacheManager().findChannel(
                channel, channelName);

        SFREpgProgram program;
        
        try {
            // The channel is resolved through the cache manager first, and its EPG id is used for
            // the database lookup.
            program = epgDatabase.selectProgramAt(application, ch.getEpgId(), timestamp, true);
            
        } catch (EpgException err) {
            
            // Only a NO_PROGRAM error triggers a remote fetch; any other error is thrown at once.
            if (err.getErrorType() != EpgException.EpgErrorCode.NO_PROGRAM) {
                throw err;
            }
            
            final String fetchIds = String.valueOf(ch.getEpgId());
    
            // Fetches that one channel's details for the single instant, stores them without
            // deleting anything, and then repeats the query once.
            Map<String, List<ProgramRequest>> progs = EpgRequests.fetchProgramDetails(
                    services.getListener(), holder, fetchIds, true, timestamp, timestamp);

            storePrograms(progs);
            
            
            try {
                program = epgDatabase.selectProgramAt(application, ch.getEpgId(), timestamp, true);
            } catch(EpgException err2) {
                // A second failure reaches the caller unchanged, so there is at most one remote
                // attempt per call.
                throw err2;
            }
            
        }
        
        return program;
    }
    
    @Override
    public SFREpgProgram refreshProgram(SFREpgProgram program)
            throws ServiceException {
        
        // Returns the given program unchanged, with no database or network access.
        return program;
    }

    @Override
    public SFREpgProgram findNextProgram(SFRChannel.ChannelKey channel, String channelName)
            throws ServiceException {
        
        SFRChannel ch = services.getCacheManager().findChannel(
                channel, channelName);

        // Rebuilds the tonight table when its last update predates 5 a.m. today, so the TONIGHT
        // selection reflects the current day.
        if (services.getUniverseManager().getLastUpdateTime(UpdateInfo.UpdateType.TONIGHT_PROGRAM)
			< DateUtils.fiveAmToday()) {
            refreshTonightProgram();
        }
        
        SFREpgProgram program;
        
        try {
            program = epgDatabase.selectProgram(application, ProgramTimeSlot.TONIGHT,
                    ch.getEpgId(),
                    true);
            
        } catch (EpgException err) {

            if (err.getErrorType() != EpgException.EpgErrorCode.NO_PROGRAM) {
                throw err;
            }
            
            final String fetchIds = String.valueOf(ch.getEpgId());
    
            // On NO_PROGRAM, the window from 9 p.m. today to 2 a.m. tomorrow is fetched and
            // stored. The tonight table is then rebuilt before a single retry, so the new rows are
            // picked up.
            Map<String, List<ProgramRequest>> progs = EpgRequests.fetchProgramDetails(
                    services.getListener(), holder, fetchIds, true, DateUtils.ninePmToday(), DateUtils.twoAmTomorrow());

            storePrograms(progs);
            
            refreshTonightProgram();
            
            
            try {
                program = epgDatabase.selectProgram(application, ProgramTimeSlot.TONIGHT, ch.getEpgId(), true);
            } catch (EpgException err2) {
                throw err2;
            }
        }
        
        return program;
    }
    
    @Override
    public SFREpgProgram findProgram(SFREpgProgram.IdType idType, String id) throws ServiceException {
        
        SFREpgProgram program;
        
        try {
            // Any ServiceException from the database, not only NO_PROGRAM, falls back to the
            // server fetch.
            program = epgDatabase.selectProgram(application, idType, id, true);
            
        } catch (ServiceException err) {
            
            program = fetchProgramFromServer(idType, id);
        }
            
        return program;
    }
    
    @Override
    public List<SFREpgProgram> listPrograms(String keyword, boolean details, int maxSize)
            throws ServiceException {
        
        // The keyword search always goes to the remote service, whether or not details are
        // requested.
        List<EpgRow> programs = EpgRequests.searchProgramsAlternate(
                services.getListener(), holder, keyword, null, maxSize);

        List<SFREpgProgram> epgPrograms;
        
        if (details) {
            
            // With details, the found ids are fetched as WSAE ids and stored. The programs are
            // then read back from the database with the id list built by the other joinIds mode.
            String programIds = EpgRow.EpgRowConverter.joinIds(programs, ",", false);

            Map<String, List<ProgramRequest>> programRequests = EpgRequests
                    .fetchProgramDetailsByParams(services.getListener(), holder,
                            TvServiceClient.PgmIdType.WSAE, programIds, true);

            storePrograms(programRequests);
            
            epgPrograms = epgDatabase.selectPrograms(application,
                    EpgRow.EpgRowConverter.joinIds(programs, ",", true), true);

        } else {

            // Without details, the search rows are converted directly and nothing is written to
            // the store.
            epgPrograms = EpgRow.EpgRowConverter.toEpgPrograms(application, programs);
        }
        
        return epgPrograms;
        
    }
    
    public SFREpgProgram fetchProgramFromServer(SFREpgProgram.IdType idType, String id)
            throws ServiceException {
        
        // A null or empty id is rejected before any request is made.
        if (TextUtils.isEmpty(id)) {
            throw new ServiceException(EpgException.badMethodParameters, "No id in parameters");
        }
        
        try {

            Map<String, List<ProgramRequest>> fetchedKo;
            
            // Only PROGRAM_PLURIMEDIA_ID is requested with the PLURIMEDIA id kind; every other id
            // type is sent as a WSAE id.
            switch (idType) {
            	case PROGRAM_PLURIMEDIA_ID:
            		fetchedKo = EpgRequests.fetchProgramDetailsByParams(services.getListener(),
                    	holder, TvServiceClient.PgmIdType.PLURIMEDIA, id, true);
            		break;
            	default:
            		fetchedKo = EpgRequests.fetchProgramDetailsByParams(services.getListener(),
                        holder, TvServiceClient.PgmIdType.WSAE, id, true);
            }
            
            if (fetchedKo == null) {
                throw new ServiceException(EpgException.EpgErrorCode.NO_PROGRAM,
                        "Unable to fetchEpgProgram(idType=" + idType.name() + ", id=" + id + "))");
            }


            int saved = 0;

            
            // Every fetched program, whatever its channel, is saved without first deleting
            // existing rows. The result is then read back from the store by the same id.
            epgDatabase.resetDatabase();
            
            for (List<ProgramRequest> eachChannel : fetchedKo.values()) {
                for (ProgramRequest ko : eachChannel) {
                    epgDatabase.saveProgram(ko);
                    saved++;
                }
            }
            
            epgDatabase.reopenDatabase();
            
            
            return epgDatabase.selectProgram(application, idType, id, true);

        } catch (ServiceException err) {
            throw err;
            
        } catch (Exception err) {
            throw new ServiceException(ServiceException.unknown, err);
        }

    }

    public boolean syncChannelEpg(String channelIdsString, long startTime, boolean details)
            throws ServiceException {

        // Any time of day is moved to 5 a.m. of its day, so the fetch and the freshness record
        // always cover one whole broadcast day.
        long timeStart = DateUtils.atFiveAm(startTime);
        long timeEnd = timeStart + 86400000L;

        // An empty id string returns false with no fetch; every path that returns normally returns
        // true.
        if (TextUtils.isEmpty(channelIdsString)) {
            return false;
        }

        try {
            Map<String, List<ProgramRequest>> progs = EpgRequests.fetchProgramDetails(
                    services.getListener(), holder, channelIdsString, details, timeStart, timeEnd);

            // The store is written before the freshness state is recorded, so a failed fetch or
            // write leaves the window stale and it is retried on the next sync.
            storeEpgPrograms(channelIdsString, progs, timeStart);

            updateEpgCache(channelIdsString, timeStart, timeEnd);

            return true;

        } catch (ServiceException err) {

            throw err;

        } catch (Exception err) {

            throw new ServiceException(ServiceException.unknown, err);

        } catch (OutOfMemoryError err) {
            
            throw new ServiceException(ServiceException.outOfMemory, err);
        }

    }

    private void updateEpgCache(String channelIdsString, long timeStart, long timeEnd) {
        // Loads the state, records the window for this id string and saves it back as one
        // read-modify-write on the preferences.
        EpgUpdateState state = EpgPreferences.loadUpdateState(holder.getApplication());
        state.record(channelIdsString, timeStart, timeEnd);
        EpgPreferences.saveUpdateState(holder.getApplication(), state);
    }



    /**
     * A null map writes nothing and deletes nothing.
     */
    public void storeEpgPrograms(String channelIdsString, Map<String, List<ProgramRequest>> programsMap,
            long timeOffset) {

        if (programsMap != null) {
         
            
            epgDatabase.resetDatabase();
            

            // Clears these channels' stored programs for the given start time before inserting, so
            // a re-synced day does not sit next to its old rows.
            epgDatabase.deleteProgramsOfChannels(timeOffset, channelIdsString);

            
            for (List<ProgramRequest> dayList : programsMap.values()) {

                // Null day lists are skipped rather than failing the whole store.
                if (dayList != null) {

                    for (ProgramRequest programRequest : dayList) {

                        epgDatabase.saveProgram(programRequest);
                    }
                }
            };

            epgDatabase.reopenDatabase();
        }

    }
    
    /**
     * Same write path as storeEpgPrograms but with no deletion, for one-off fetches where the rest
     * of the channel's stored day must stay.
     */
    public void storePrograms(Map<String, List<ProgramRequest>> programsMap) {

        if (programsMap != null) {
         
            epgDatabase.resetDatabase();
            
            
            for (List<ProgramRequest> dayList : programsMap.values()) {

                if (dayList != null) {

                    for (ProgramRequest programRequest : dayList) {

                        epgDatabase.saveProgram(programRequest);
                    }
                }
            };

            epgDatabase.reopenDatabase();
        }

    }
    

    
    public void pauseSync() {
        // Only drops the today slot; database rows and freshness state are untouched.
        cache.clearToday();
    }
    
    public void resumeSync() {
        cache.clearTomorrow();
    }
    
    
    public boolean refreshTonightProgram() {
		
		UpdateInfo updateInfo = new UpdateInfo(UpdateInfo.UpdateType.TONIGHT_PROGRAM);
		// The last-update record is saved only when the rebuild succeeds; on failure nothing is
		// saved and false is returned.
		boolean result = epgDatabase.refreshTonightPrograms();
		
		if (result) {
		    LastUpdateDao lastUpdateDao = new LastUpdateDao(services.getAccessManager());
		    updateInfo.setEndTime(DateUtils.now());
		    lastUpdateDao.save(updateInfo);
		}
		
		return result;
	}

    public List<EpgChannelPrograms> getProgramsInRange(
            final SFRChannel.ChannelType channelType, final List<String> channelNames,
            final long timeStart, final long timeEnd) throws EpgException {
        
        // The cache is consulted first; a hit skips the database query entirely.
        List<EpgChannelPrograms> result = cache.getCached(channelNames, timeStart, timeEnd);

        if (result == null) {
        
            // An empty or null name list yields a new empty list, and that result is not cached.
            if (ListUtils.isEmpty(channelNames)) {
                
                result = new ArrayList<EpgChannelPrograms>();
                
            } else {
    
                final Cursor resultCursor = EpgLoader.EpgQuery.queryChannels(
                        services.getAccessManager(), channelType, channelNames, timeStart, timeEnd);
                
                result = EpgLoader.loadChannelPrograms(application,
                        channelType, resultCursor, timeStart, timeEnd);
    
                // Offered to the cache on every database read, but putCached keeps it only for the
                // settings channel set and a today or tomorrow window.
                cache.putCached(channelNames, timeStart, timeEnd, result);
            }
        }
        
        return result;
    }

    public EpgResult getProgramsForToday(SFRChannel.ChannelType channelType, List<String> channelNames)
            throws EpgException {
        
        // Today's guide is the 24-hour window starting at 5 a.m. today.
        final long timeStart = DateUtils.fiveAmToday();
        final long timeEnd = timeStart + 86400000L;
        
        final List<EpgChannelPrograms> days = getProgramsInRange(channelType, channelNames, timeStart, timeEnd);
        
        final List<EpgChannelPrograms> nights;
        
        // When DateUtils.isBeforeBroadcastDay() holds, the following 24-hour window is also loaded
        // and passed as nights; otherwise nights is null.
        if (DateUtils.isBeforeBroadcastDay()) {
        
            nights = getProgramsInRange(channelType, channelNames, timeStart
                    + 86400000L, timeEnd + 86400000L);
            
        } else {
            
            nights = null;
        }
        
        // The tonight id map is refreshed first if stale, and is used together with both lists to
        // pick the current programs.
        return EpgLoader.selectCurrentPrograms(application, getIdMap(), days, nights);
    }

    private static String setDetail(String identifier) {
        
        // Builds the EPG section image URL for the identifier through EpgRequests.imageUrl.
        return EpgRequests.imageUrl(false, TvServiceClient.ProductSection.EPG, identifier, -1, -1);
    }
    
    /**
     * Prefers the image identifier, falls back to the genre placeholder for the category, and
     * returns null when both are empty.
     */
    public static SFRImageInfo buildImageInfo(Context context, String identifier, String category) {
        SFRImageInfo result;
        if (!TextUtils.isEmpty(identifier)) {
            result = SFRImageInfo.builder().setUri(setDetail(identifier)).build();
        } else if (!TextUtils.isEmpty(category)) {
            result = SFRImageInfo.builder().setUri(PlaceholderImages.cachedPlaceholderPath(context,
                    PlaceholderImages.ImageCategory.GENRE,
                    category)).build();
        } else {
            result = null;
        }
        return result;
    }

    private Map<Integer, List<Integer>> getIdMap() {
        // Uses the same staleness test as findNextProgram, so the map is never built from a
        // tonight table last updated before 5 a.m. today.
        if (services.getUniverseManager().getLastUpdateTime(UpdateInfo.UpdateType.TONIGHT_PROGRAM)
                < DateUtils.fiveAmToday()) {
            refreshTonightProgram();
        }
        return epgDatabase.selectTonightPrograms();
    }

    /**
     * Each slot stores a hash of the channel-name list, the window start time and the program
     * lists. A slot is valid only while its start time matches the current broadcast day.
     */
    private class ProgramCache {
        
        /**
         * The -1 defaults stand for an empty slot; the lists also start null, so getCached misses
         * until putCached fills a slot.
         */
        private int todayKey = -1;
        private long todayTime = -1;
        private List<EpgChannelPrograms> todayPrograms;
        
        private int tomorrowKey = -1;
        private long tomorrowTime = -1;
        private List<EpgChannelPrograms> tomorrowPrograms;

        public List<EpgChannelPrograms> getTodayPrograms() {
            return todayPrograms;
        }

        public List<EpgChannelPrograms> getTomorrowPrograms() {
            return tomorrowPrograms;
        }
        
        public void clearAll() {
            clearToday();
            clearTomorrow();
        }
        
        public void clearToday() {
            todayPrograms = null;
        }
        
        public void clearTomorrow() {
            tomorrowPrograms = null;
        }
        
        /**
         * A hit needs four things at once: the window is recognised as today or tomorrow, the
         * name-list hash matches, the slot is non-null, and the stored start equals 5 a.m. today
         * or 5 a.m. tomorrow.
         */
        public List<EpgChannelPrograms> getCached(
                List<String> channelNames, long startTime,
                long endTime) {
            
            List<EpgChannelPrograms> result = null;
            
            // After the 5 a.m. rollover this value moves a day forward, so slots filled on the
            // previous day stop matching and are reloaded.
            final long today = DateUtils.fiveAmToday();
            
            if (DateUtils.isBroadcastDay(startTime, endTime)) {
                if (SFRChannel.ChannelUtils.computeListHash(channelNames) == todayKey) {
                    result = cache.getTodayPrograms();
                    if (result != null && todayTime == today) {
                        return result;
                    }
                }
            } else if (DateUtils.isNextBroadcastDay(startTime, endTime)) {
                if (SFRChannel.ChannelUtils.computeListHash(channelNames) == tomorrowKey) {
                    result = cache.getTomorrowPrograms();
                    if (result != null && tomorrowTime == today + 86400000L) {
                        return result;
                    }
                }
            }
            
            return null;
        }
        
        public void putCached(List<String> channelNames, long startTime, long endTime,
                List<EpgChannelPrograms> result) {
            
            // Only the channel set from the settings is cached, so other lists always go to the
            // database.
            if (PassportService.PassportChannels.hasSameChannels(services.getSettings(), channelNames)) {
                
                if (DateUtils.isBroadcastDay(startTime, endTime)) {
                    todayKey = SFRChannel.ChannelUtils.computeListHash(channelNames);
                    // The window's start is stored, so a later lookup only hits when that start
                    // was exactly 5 a.m. of the day in question.
                    todayTime = startTime;
                    todayPrograms = result;
                    
                } else if (DateUtils.isNextBroadcastDay(startTime, endTime)) {
                    tomorrowKey = SFRChannel.ChannelUtils.computeListHash(channelNames);
                    tomorrowTime = startTime;
                    tomorrowPrograms = result;
                }
            }
        }
    }

    @Override
    public List<String> listProgramIds(String keyword) throws ServiceException {
        // Searches titles in the local store only, without a remote request.
        return epgDatabase.searchProgramTitles(keyword);
    }

    /**
     * Clears both cache slots, the same effect as clearAll.
     */
    public void release() {
        pauseSync();
        
        resumeSync();
    }

    /**
     * The manager field must be set before the thread starts; run dereferences it directly.
     */
    static class ReleaseThread extends Thread {
        EpgSyncManager manager;

        @Override
        public void run() {
            this.manager.release();
        }
    }
}
