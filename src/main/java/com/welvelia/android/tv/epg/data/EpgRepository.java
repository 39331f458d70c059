/*
 * Serves electronic program guide data from two sources: listings come from a local database file
 * that EpgDbDownloader fetches and installs, and full program details come one at a time from a
 * remote detail API built with Retrofit. The constructor picks a storage directory first, then
 * builds the downloader and the database helper over the same directory and the same lock object.
 * Listing methods turn channels into their numNc numbers, query the database in one batch, then
 * walk the channels in order and fill gaps with SFREpgProgram.UNAVAILABLE. Single-program lookups
 * find an id in the database, call the API, and convert the reply in toProgram. scheduleUpdate
 * downloads a new database only when the stored last version-check time is more than an hour old.
 */
package com.welvelia.android.tv.epg.data;

import android.text.TextUtils;

import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EpgPreferences;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.epg.cache.DatabaseAccessLock;
import com.welvelia.android.tv.epg.cache.DatabaseException;
import com.welvelia.android.tv.epg.cache.EpgDatabaseHelper;
import com.welvelia.android.tv.epg.DetailResponse;
import com.welvelia.android.tv.epg.DiffusionDetailApi;
import com.welvelia.android.tv.epg.EpgDbDownloader;
import com.welvelia.android.tv.epg.ProgramDetail;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * EpgService implementation backed by a downloaded EPG database and a remote detail API.
 */
public class EpgRepository implements EpgService {
    private static final Logger LOG = LoggerFactory.getLogger(EpgRepository.class);

    /**
     * Thrown when no directory is available for the EPG database storage.
     */
    public static class EpgException extends Exception {

        /**
         * Carries only a message, which names the directory that could not be used or says that
         * neither files directory exists.
         */
        public EpgException(String detailMessage) {
            super(detailMessage);
        }

    }

    private final AppEventListenerRegistry tracker;
    private final AppContext config;
    private final AccountService2 session;
    private final ChannelService2 channelRepository;
    private final String dbDirectory;
    private final ApiEndpoints environment;
    /**
     * Made from the secondary Retrofit instance; every detail request in fetchDiffusionDetail goes
     * through it.
     */
    private DiffusionDetailApi epgApi;
    /**
     * Given the same directory, lock and endpoints as the database helper, so a database it
     * installs lands where epgDb reads.
     */
    private EpgDbDownloader syncManager;

    private EpgDatabaseHelper epgDb;

    /**
     * This single instance is handed to both syncManager and epgDb, so the downloader and the
     * query helper share one lock object.
     */
    private DatabaseAccessLock epgCache = new DatabaseAccessLock();

    public EpgRepository(AppEventListenerRegistry tracker, AppContext conf,
            AccountService2 session, ChannelService2 channels, ApiEndpoints environment, EsgRepositories repositories) throws EpgException {
        this.tracker = tracker;
        this.config = conf;
        this.session = session;
        this.environment = environment;
        this.channelRepository = channels;

        epgApi = repositories.getSecondaryRetrofit().create(DiffusionDetailApi.class);

        // Initialize database
        dbDirectory = resolveEpgDirectory(conf);

        syncManager = new EpgDbDownloader(this.config.getApplication(), epgCache, tracker, dbDirectory, environment);

        // dbDirectory always ends with "/ncepg/", so this concatenation gives a proper file path
        // inside that folder.
        String dbPath = dbDirectory + "epgDB.sqlite";
        epgDb = new EpgDatabaseHelper(this.environment, epgCache, dbPath);
    }

    private String resolveEpgDirectory(AppContext conf) throws EpgException {
        // Resolve database location
        String dbDirectory = null;
        boolean validDirectory = false;
        // On Android, getExternalFilesDir returns null when shared storage is not available, which
        // sends control to the internal fallback below.
        File extDirFile = conf.getApplication().getExternalFilesDir(null);
        if (extDirFile != null) {
            dbDirectory = extDirFile.getAbsolutePath() + "/ncepg/";
            File dbDirFile = new File(dbDirectory);
            // The directory counts as usable if it already exists or mkdirs succeeds. If external
            // storage is present but the folder can't be created, validDirectory stays false and
            // the internal files directory is tried instead.
            if (dbDirFile.exists() || dbDirFile.mkdirs()) {
                validDirectory = true;
            }
        }
        if (!validDirectory) {
            File intDirFile = conf.getApplication().getFilesDir();
            if (intDirFile == null) {
                // Reached only when external storage failed and the app has no internal files
                // directory either, so the repository cannot be built.
                throw new EpgException("Implementation issue : Unable to get nor external, nor application files directory for DB storage");
            } else {
                dbDirectory = intDirFile.getAbsolutePath() + "/ncepg/";
                File dbDirFile = new File(dbDirectory);
                if (dbDirFile.exists() || dbDirFile.mkdirs()) {
                    validDirectory = true;
                } else {
                    throw new EpgException("Implementation issue : Unable to create  " + dbDirectory + " for DB storage");
                }
            }
        }
        // The returned path is absolute and ends with a slash, for example "<filesDir>/ncepg/".
        return dbDirectory;
    }

    @Override
    public int getPendingUpdateCount() {
        // Returns the same constant on every call and reads no state.
        return 6;
    }

    @Override
    public void refreshEpg() throws ServiceException {
        // Only clears the downloader's directory; no download or install starts here.
        syncManager.clearDirectory(true);
    }

    @Override
    public void scheduleUpdate(long time, int reason) throws ServiceException {
        // Both arguments go unread here. The call reduces to the hourly staleness check, which may
        // download and install a new database on the calling thread.
        refreshIfStale();
    }

    /**
     * Any entries after the first are ignored, and a null or empty list yields the UNAVAILABLE
     * placeholder, so callers never get null.
     */
    private static SFREpgProgram firstOrEmpty(List<SFREpgProgram> programs) {
        return (programs == null || programs.size() == 0
                ? SFREpgProgram.UNAVAILABLE
                : programs.get(0));
    }

    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfos(Long startTime, ProgramTimeSlot slot, List<SFRChannel> channels) throws ServiceException {
        long start = System.currentTimeMillis();

        List<Integer> nums = SFRChannel.ChannelUtils.getNumNcList(channels);
        Map<Integer, List<SFREpgProgram>> nowPrograms = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> nextPrograms = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> tonightPrograms = new HashMap<>();
        Map<Integer, List<SFREpgProgram>> tonightNextPrograms = new HashMap<>();

        // A null startTime means today.
        if (startTime == null) {
            startTime = DateUtils.now();
        }
        long fetchTime = DateUtils.now();

        // Adjust startTime with now's timeStamp
        Calendar fetchTimeCal = Calendar.getInstance();
        // The current hour and minute replace those of startTime, while its date, seconds and
        // milliseconds stay. With startTime on some day at 09:15:30 and the clock at 14:42, sTime
        // is that same day at 14:42:30. Calendar.getInstance uses the default time zone, so these
        // are local hours.
        fetchTimeCal.setTimeInMillis(fetchTime);
        int hours = fetchTimeCal.get(Calendar.HOUR_OF_DAY);
        int minutes = fetchTimeCal.get(Calendar.MINUTE);
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTimeInMillis(startTime);
        startTimeCal.set(Calendar.HOUR_OF_DAY, hours);
        startTimeCal.set(Calendar.MINUTE, minutes);
        long sTime = startTimeCal.getTimeInMillis();
        // Set tonight boundaries
        Calendar startTimeCalTonight = Calendar.getInstance();
        // The tonight window runs from 18:00 to 23:00 on startTime's date; minutes, seconds and
        // milliseconds are cleared. A startTime at 09:15 gives 18:00 to 23:00.
        startTimeCalTonight.setTimeInMillis(startTime);
        startTimeCalTonight.set(Calendar.MINUTE, 0);
        startTimeCalTonight.set(Calendar.SECOND, 0);
        startTimeCalTonight.set(Calendar.MILLISECOND, 0);
        startTimeCalTonight.set(Calendar.HOUR_OF_DAY, 18);
        long stTonight = startTimeCalTonight.getTimeInMillis();
        startTimeCalTonight.set(Calendar.HOUR_OF_DAY, 23);
        long endTonight = startTimeCalTonight.getTimeInMillis();

        // Only the maps a slot needs are queried; the rest stay as empty HashMaps, so get() on
        // them returns null and firstOrEmpty turns that into UNAVAILABLE. A null slot throws
        // NullPointerException here, before any query runs.
        switch (slot) {
            case NOW:
                // Passing sTime as both bounds asks for programs on air at that instant.
                nowPrograms = epgDb.selectFilteredProgramsInTimeRange(nums, sTime, sTime, false);
                break;
            case TONIGHT:
                tonightPrograms = epgDb.selectFilteredProgramsInTimeRange(nums, stTonight, endTonight, true);
                break;
            // Each pass runs two queries. The first fills a map and collects broadcast ids into
            // the list passed in, and the second looks those ids up to fill the matching next map.
            // That is done once for now and once for the tonight window.
            case NNTT2:
                List<Integer> nowBroadcastIds = new ArrayList<>();
                nowPrograms = epgDb.selectProgramsAndCollectIds(nums, sTime, sTime, false, nowBroadcastIds);
                nextPrograms = epgDb.selectProgramsByBroadcastIds(nowBroadcastIds);

                List<Integer> tonightBroadcastIds = new ArrayList<>();
                tonightPrograms = epgDb.selectProgramsAndCollectIds(nums, stTonight, endTonight, true, tonightBroadcastIds);
                tonightNextPrograms = epgDb.selectProgramsByBroadcastIds(tonightBroadcastIds);
                break;
            default:
                throw new ServiceException(ServiceException.notImplementedException, "Query type not implemented : " + slot.name());
        }


        List<EpgChannelPrograms> channelProgramsList = new ArrayList<>();
        // One result is built for each input channel, in input order, so the output lines up index
        // for index with channels.
        for (SFRChannel channel : channels) {

            List<SFREpgProgram> programs = new ArrayList<>(1);

            int numNc = -1;
            try {
                // A missing extra makes parseInt receive null, which also throws
                // NumberFormatException. Either way numNc becomes -1, and zero or negative values
                // fall to the placeholder branch.
                numNc = Integer.parseInt(channel.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            } catch (NumberFormatException nfe) {
                numNc = -1;
            }
            if (numNc > 0) {
                switch (slot) {
                    case NOW:
                        // singletonList returns an immutable list, so NOW and TONIGHT results
                        // cannot be added to later.
                        programs = Collections.singletonList(firstOrEmpty(nowPrograms.get(numNc)));
                        break;
                    case TONIGHT:
                        programs = Collections.singletonList(firstOrEmpty(tonightPrograms.get(numNc)));
                        break;
                    case NNTT2:
                        // The four positions are always, in order: now, next, tonight,
                        // tonight-next. Callers can index them by position because missing entries
                        // are filled with UNAVAILABLE rather than left out.
                        programs = new ArrayList<>(4);
                        programs.add(firstOrEmpty(nowPrograms.get(numNc)));
                        programs.add(firstOrEmpty(nextPrograms.get(numNc)));
                        programs.add(firstOrEmpty(tonightPrograms.get(numNc)));
                        programs.add(firstOrEmpty(tonightNextPrograms.get(numNc)));
                        break;
                    default:
                        throw new ServiceException(ServiceException.notImplementedException, "Query type not implemented : " + slot.name());
                }
            } else {
                // Channels without a usable number still get the same list shape as numbered
                // channels, made only of placeholders.
                switch (slot) {
                    case NOW:
                        programs = Collections.singletonList(SFREpgProgram.UNAVAILABLE);
                        break;
                    case TONIGHT:
                        programs = Collections.singletonList(SFREpgProgram.UNAVAILABLE);
                        break;
                    case NNTT2:
                        programs = new ArrayList<>(4);
                        programs.add(SFREpgProgram.UNAVAILABLE);
                        programs.add(SFREpgProgram.UNAVAILABLE);
                        programs.add(SFREpgProgram.UNAVAILABLE);
                        programs.add(SFREpgProgram.UNAVAILABLE);
                        break;
                    default:
                        throw new ServiceException(ServiceException.notImplementedException, "Query type not implemented : " + slot.name());
                }
            }
            EpgChannelPrograms res = EpgChannelPrograms.newBuilder()
                    .withChannel(channel)
                    .withPrograms(programs)
                    .build();
            channelProgramsList.add(res);
        }

        return channelProgramsList;
    }

    @Override
    public List<EpgChannelPrograms> getEpgUpdateInfosInRange(List<SFRChannel> channels, long timeStampFrom, long timeStampTo) throws ServiceException {
        long start = System.currentTimeMillis();

        List<Integer> nums = SFRChannel.ChannelUtils.getNumNcList(channels);

        // The bounds are passed as given, with no hour adjustment or tonight window, unlike
        // getEpgUpdateInfos.
        Map<Integer, List<SFREpgProgram>> programs = epgDb.selectProgramsInTimeRange(nums, timeStampFrom, timeStampTo);

        List<EpgChannelPrograms> channelProgramsList = new ArrayList<>();
        for (SFRChannel channel : channels) {
            List<SFREpgProgram> programList = null;
            int numNc = -1;
            try {
                numNc = Integer.parseInt(channel.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            } catch (NumberFormatException nfe) {
                numNc = -1;
            }
            // Each channel gets a non-null list, left empty when the number is unusable or the
            // database returned nothing for it. No UNAVAILABLE placeholder is used here.
            if (numNc > 0) {
                programList = programs.get(numNc);
                if (programList == null) programList = new ArrayList<>();
            } else {
                programList = new ArrayList<>();
            }
            EpgChannelPrograms res = EpgChannelPrograms.newBuilder()
                    .withChannel(channel)
                    .withPrograms(programList)
                    .build();
            channelProgramsList.add(res);
        }

        return channelProgramsList;
    }

    @Override
    public SFREpgProgram findCurrentProgram(SFRChannel.ChannelKey key, String channelNumber) throws ServiceException {

        // Same as findProgramAt at the current time, so it also makes a network call.
        return findProgramAt(key, channelNumber, DateUtils.now());
    }

    @Override
    public SFREpgProgram findProgramAt(SFRChannel.ChannelKey key, String channelNumber, long timeStamp) throws ServiceException {
        SFREpgProgram res = null;
        // If findChannel returns null, the getExtra call below throws NullPointerException, which
        // the NumberFormatException handler does not catch.
        SFRChannel channel = channelRepository.findChannel(key, channelNumber);
        try {
            int nc = Integer.parseInt(channel.getExtra(SFRChannel.ExtraKeys.numNcExtra));
            // The id stored for this channel and instant is sent to the API as the diffusion id,
            // while the channel's own epg id is stamped on the result. Only a bad numNc yields
            // UNAVAILABLE; network failures propagate as ServiceException.
            int id = epgDb.selectBroadcastId(nc, timeStamp);
            res = fetchDiffusionDetail(channel.getEpgId(), String.valueOf(id));
        } catch (NumberFormatException nfe) {
            res = SFREpgProgram.UNAVAILABLE;
        }
        return res;
    }

    @Override
    public SFREpgProgram refreshProgram(SFREpgProgram srcProg) throws ServiceException {
        // Fetches the detail again with the program's own ids, so the result reflects the API's
        // current data rather than the passed object.
        return fetchDiffusionDetail(srcProg.getEpgId(), srcProg.getId());
    }

    @Override
    public SFREpgProgram findNextProgram(SFRChannel.ChannelKey key, String channelNumber) throws ServiceException {
        SFREpgProgram res = null;
        SFRChannel channel = channelRepository.findChannel(key, channelNumber);
        List<SFRChannel> channels = new ArrayList<>();
        channels.add(channel);
        List<Integer> numNcList = SFRChannel.ChannelUtils.getNumNcList(channels);

        try {
            // Set tonight boundaries
            long start = DateUtils.now();
            // The window is 18:00 to 23:00 on today's date, taken from the current time. Called at
            // 21:30, it still starts at 18:00, so the program returned can be one that already
            // started.
            Calendar startTimeCalTonight = Calendar.getInstance();
            startTimeCalTonight.setTimeInMillis(start);
            startTimeCalTonight.set(Calendar.MINUTE, 0);
            startTimeCalTonight.set(Calendar.SECOND, 0);
            startTimeCalTonight.set(Calendar.MILLISECOND, 0);
            startTimeCalTonight.set(Calendar.HOUR_OF_DAY, 18);
            long stTonight = startTimeCalTonight.getTimeInMillis();
            startTimeCalTonight.set(Calendar.HOUR_OF_DAY, 23);
            long endTonight = startTimeCalTonight.getTimeInMillis();
            Map<Integer, List<SFREpgProgram>> programMap = new HashMap<>();
            // The third argument is true, as in the TONIGHT query of getEpgUpdateInfos.
            programMap = epgDb.selectFilteredProgramsInTimeRange(numNcList, stTonight, endTonight, true);

            // First program of the first channel having one
            Iterator<List<SFREpgProgram>> it = programMap.values().iterator();
            // HashMap iteration order is not defined, so if several channel entries are present,
            // which one wins is not fixed. The program comes straight from the database, with no
            // detail API call.
            while (it.hasNext()) {
                Iterator<SFREpgProgram> progs = it.next().iterator();
                if (progs.hasNext()) {
                    return progs.next();
                }
            }
            res = SFREpgProgram.UNAVAILABLE;
        } catch (NumberFormatException nfe) {
            res = SFREpgProgram.UNAVAILABLE;
        }
        return res;
    }

    @Override
    public SFREpgProgram findProgram(SFREpgProgram.IdType type, String id) throws ServiceException {

        if (id == null) {
            throw new ServiceException(ServiceException.badMethodParameters, "No ID");
        }

        // The database only confirms the id exists and supplies the epg id of the first matching
        // row; the returned details come from the API.
        List<SFREpgProgram> programs = epgDb.selectProgramById(id);
        if (programs == null || programs.size() <= 0) {
            throw new ServiceException(ServiceException.badMethodParameters, "BAD EPG ID:" + id);
        }
        return fetchDiffusionDetail(programs.get(0).getEpgId(), id);
    }

    @Override
    public List<SFREpgProgram> listPrograms(String keywords, boolean browseMode, int maxNc) throws ServiceException {
        List<SFRChannel> chans = null;
        // Only keywords longer than two characters try a channel-name match, and at most three
        // channels (fewer if maxNc is smaller) are taken. A null keywords throws
        // NullPointerException here.
        if (keywords.length() > 2) {
            chans = channelRepository.searchChannels(keywords, Math.min(3,maxNc));
        }
        List<Integer> numNcList;

        List<SFREpgProgram> channelProgs = new ArrayList<>();
        if (chans != null) {
            numNcList = SFRChannel.ChannelUtils.getNumNcList(chans);
            Map<Integer, List<SFREpgProgram>> programs;

            // Passing now as both bounds asks for what each matched channel is airing right now.
            // The two now() calls may differ by a few milliseconds.
            programs = epgDb.selectProgramsInTimeRange(numNcList, DateUtils.now(), DateUtils.now());

            for (List<SFREpgProgram> pgList : programs.values()) {
                if (pgList!= null && pgList.size() > 0) {
                    channelProgs.add(pgList.get(0));
                }
            }
        }

        // The text search gets only what is left of the budget. With maxNc 10 and two matched
        // channels airing something, channelProgs holds 2 and the search asks for 8. Channel
        // matches come first in the returned list, followed by search results.
        List<SFREpgProgram> searchResults = epgDb.searchPrograms(keywords, maxNc - channelProgs.size());
        List<SFREpgProgram> allPrograms = new ArrayList<>(channelProgs);
        allPrograms.addAll(searchResults);
        return allPrograms;
    }

    @Override
    public List<String> listProgramIds(String constraint) throws ServiceException {
        // At most ten titles are returned for the constraint.
        return epgDb.searchTitles(constraint, 10);
    }

    /**
     * Minimum delay between two EPG database version checks
     */
    private static long cacheTimeoutMs = 1000 * 60 * 60;

    /**
     * Synchronized, like forceRefresh, so two callers cannot run the check and the download at the
     * same time on this instance. With a last check at 10:00, a call at 10:59 is 3,540,000 ms
     * later, which is not above the limit, so nothing is downloaded.
     */
    private synchronized void refreshIfStale() throws ServiceException {

        long curTime = DateUtils.now();
        long lastFetch = EpgPreferences.getLastFetchTime(config.getApplication(), EpgPreferences.FetchKey.EPG_DB_VERSION_CHECK);
        if (curTime - lastFetch > cacheTimeoutMs) {
            forceRefresh();
        }
    }

    private EpgDbDownloader.ProgressListener syncListener = new EpgDbDownloader.ProgressListener() {
        // Holds the most recent percent reported during a download; nothing else in this class
        // reads it.
        int current = 100;

        @Override
        public void onProgress(String dest, int sent, int total, int percent) {
            if (percent != current) {
                current = percent;
            }
        }
    };

    private synchronized void forceRefresh() throws ServiceException {
        try {
            // The download must finish first because install needs the path it returns. A
            // VersionUpToDateException skips install entirely.
            String downloadPath = syncManager.download(syncListener);
            syncManager.install(downloadPath);
        } catch(EpgDbDownloader.VersionUpToDateException ue) {
            // OK to be in sync, nothing to do
            return;
        } catch (DatabaseException dbe) {
            // Download or install failure is ignored
        }
    }

    private SFREpgProgram fetchDiffusionDetail(int broadcastId, String diffusionId) throws ServiceException {
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_NCTV_GET_DIFFUSION_DETAIL);
        // Call.execute below blocks the calling thread until the response arrives, so every caller
        // of this method waits on the network.
        Call<DetailResponse> diffusionDetailCall = epgApi.fetchDetail(environment.versionString, diffusionId);

        try {
            Response<DetailResponse> detailTextResponse = diffusionDetailCall.execute();
            // isSuccessful is true only for HTTP 2xx codes. Each outcome is reported through the
            // tracker before the method returns or throws.
            if (!detailTextResponse.isSuccessful()) {
                tracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).build());
                throw new ServiceException(ServiceException.networkGetError);
            } else {
                tracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            }
            // A successful reply can still have a null body; toProgram then returns a program
            // built with no fields set.
            return toProgram(broadcastId, detailTextResponse.body());

        } catch (IOException ioe) {
            // Transport failures are reported with their throwable attached and rethrown wrapped
            // in a networkGetError ServiceException, so callers see only ServiceException.
            tracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ioe).build());
            throw new ServiceException(ServiceException.networkGetError, ioe);
        }
    }

    public SFREpgProgram toProgram(int broadcastId, DetailResponse detail) {
        SFREpgProgram.ProgramBuilder builder = SFREpgProgram.newBuilder();
        // If the reply or its data is missing, every setter is skipped and an empty program is
        // built.
        if (detail != null && detail.getData() != null) {
            ProgramDetail programInfo = detail.getData();

            // Get data used by broadcast representation
            builder.withId(programInfo.getId());
            builder.withEpgId(broadcastId);


            // Rating
            builder.withIndex(programInfo.getRating());
            // CSA
            builder.withType(parseAgeRating(programInfo.getCsa()));
            // Definition
            builder.withVideoQuality(parseVideoQuality(programInfo.getDefinition()));
            builder.withStatus(parseAudioVersion(programInfo.getVersion()));
            // Duration NC in minutes => Rank in seconds
            builder.withRank(programInfo.getDuration() * 60);
            // Startoverable Y/N
            builder.withRestartActive(programInfo.isStartoverable());
            // Recordable = true
            builder.withRecordable(true);
            // Year => Priority (non zero/1900)
            int year = programInfo.getYear();
            // A year of 0 or 1900 leaves the priority unset.
            if (year != 0 && year != 1900) {
                builder.withPriority(year);
            }
            // Category => SubTitle
            builder.withSubtitle(programInfo.getCategory());

            String description = programInfo.getSynopsis();
            // The literal string "null" is treated the same as a missing synopsis, so the
            // description is never null.
            if (description == null || description.equals("null")) description = "";
            builder.withDescription(description);
            // Critic => Summary (If not empty)
            String summary = programInfo.getCritic();
            if (summary == null || summary.equals("null")) summary = "";
            // Unlike the description, the summary is left unset when the critic text is empty.
            if (!TextUtils.isEmpty(summary)) builder.withSummary(summary);


            // creddits
            List<ServiceInfo2> knowledges = new ArrayList<>();
            List<String> directors = programInfo.getDirectors();
            if (directors != null) {
                for (String director : directors) {
                    knowledges.add(ServiceInfo2.builder()
                            .setFunction("REALISATEUR")
                            .setRealName(director)
                            .build());
                }
            }

            List<String> actors = programInfo.getActors();
            if (actors != null) {
                for (String actor : actors) {
                    knowledges.add(ServiceInfo2.builder()
                            .setFunction("ACTEUR")
                            .setRealName(actor)
                            .build());
                }
            }

            builder.withCategories(knowledges);

            // The API's timestamps are in seconds. Multiplying by 1000L makes the arithmetic long
            // and turns them into milliseconds, so 3,600 becomes 3,600,000.
            builder.withStartDate(programInfo.getStartTimeStamp() * 1000L);
            builder.withEndDate(programInfo.getEndTimeStamp() * 1000L);
            // Title
            builder.withTitle(programInfo.getTitle());
            String imageUrl = programInfo.getPicture();
            // The relative picture path is appended to the endpoint's image base URL. Empty values
            // and "null" in any case leave the program without image info.
            if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null")) {
                SFRImageInfo imageInfos = SFRImageInfo.builder()
                        .setUri(environment.imageBaseUrl + imageUrl)
                        .build();
                builder.withImageInfo(imageInfos);
            }

            // Season number => channel number, episode number => sort order
            builder.withChannelNumber(programInfo.getSeasonNumber());
            builder.withSortOrder(programInfo.getEpisodeNumber());
        }

        return builder.build();
    }


    /**
     * Matching ignores case, so "vost" maps to VOST; null and any unrecognized value fall back to
     * VF.
     */
    private SFRCommonType.AudioVersion parseAudioVersion(String sfrRating) {
        if (sfrRating == null) {
            return SFRCommonType.AudioVersion.VF;
        } else if (sfrRating.equalsIgnoreCase("VF")) {
            return SFRCommonType.AudioVersion.VF;
        } else if (sfrRating.equalsIgnoreCase("VM")) {
            return SFRCommonType.AudioVersion.VM;
        } else if (sfrRating.equalsIgnoreCase("VO")) {
            return SFRCommonType.AudioVersion.VO;
        } else if (sfrRating.equalsIgnoreCase("VOST")) {
            return SFRCommonType.AudioVersion.VOST;
        }
        return SFRCommonType.AudioVersion.VF;
    }

    /**
     * Only "SD" in any case gives SD; null and every other value, including unknown ones, give HD.
     */
    private SFRCommonType.VIDEO_QUALITY parseVideoQuality(String definition) {
        if (definition == null) {
            return SFRCommonType.VIDEO_QUALITY.HD;
        } else if (definition.equalsIgnoreCase("SD")) {
            return SFRCommonType.VIDEO_QUALITY.SD;
        }
        return SFRCommonType.VIDEO_QUALITY.HD;
    }

    /**
     * Only TP, 10, 12, 16 and 18 are recognized. Null or any other value, such as "14", falls back
     * to TOUS_PUBLIC.
     */
    private SFRCommonType.AgeRating parseAgeRating(String rating) {

        if (rating == null) {
            return SFRCommonType.AgeRating.TOUS_PUBLIC;
        } else if (rating.equalsIgnoreCase("TP")) {
            return SFRCommonType.AgeRating.TOUS_PUBLIC;
        } else if (rating.equalsIgnoreCase("10")) {
            return SFRCommonType.AgeRating.MOINS_10;
        } else if (rating.equalsIgnoreCase("12")) {
            return SFRCommonType.AgeRating.MOINS_12;
        } else if (rating.equalsIgnoreCase("16")) {
            return SFRCommonType.AgeRating.MOINS_16;
        } else if (rating.equalsIgnoreCase("18")) {
            return SFRCommonType.AgeRating.MOINS_18;
        }
        return SFRCommonType.AgeRating.TOUS_PUBLIC;
    }

    @Override
    public void release() {
        // Closes only the database helper.
        epgDb.close();
    }
}
