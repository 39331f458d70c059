/*
 * Implements EpgService by running each request as an AsyncTask on Executors2.defaultExecutor. The
 * task calls the channel or EPG service reached through ConfigProvider.getServiceProvider() in
 * doInBackground, then reports to the listener in onPostExecute. Each task keeps a caught
 * ServiceException in its own error field, and deliver checks that field before isCancelled, so
 * failure callbacks still fire after cancellation everywhere except subscribeProgram.
 * loadChannelPrograms shares one EpgRange cache that joins adjacent time windows; every access to
 * it synchronizes on the cache object, and setRefreshInterval resets it. loadPrograms and
 * loadChannelPrograms return their started task so callers can cancel it.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel service proxy.
 * <p/>
 * Fetch channels and epg data asynchronously.
 */
public class ChannelDataLoader implements EpgService {
    /**
     * Logging
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ChannelDataLoader.class);

    /**
     * Cached window. programs holds per-channel lists in the order of the last stored result and
     * spans startTime to endTime; a null programs means the cache is empty. It is locked on itself
     * because mergeCache runs on executor threads.
     */
    private EpgRange cache = new EpgRange();

    /**
     * Service to relay to
     */
    private ConfigProvider service;

    /**
     * The provider is looked up again on every call through getServiceProvider() rather than being
     * kept here.
     */
    public ChannelDataLoader(ConfigProvider service) {
        this.service = service;
    }

    @Override
    public void setRefreshInterval(long intervalMS) {
        // Clearing programs makes the next mergeCache take its null branch and store a fresh
        // window, which overwrites both bounds set here.
        synchronized (this.cache) {
            this.cache.programs = null;
            cache.startTime = intervalMS;
            cache.endTime = intervalMS;
        }
    }

    /**
     * Channels are refreshed first when not UP_TO_DATE, and a refresh failure skips the listing.
     * On error the listener gets onThematicChannelsFailed even after cancellation. On success a null
     * list also gets onThematicChannelsFailed.
     */
    @Override
    public void loadThematic(final SFRChannelThematic thematic, final ThematicListener listener) {
        new AsyncTask<Void, Void, List<SFRChannel>>() {
            private Exception error;

            @Override
            protected List<SFRChannel> doInBackground(Void... params) {
                return load(params);
            }

            @Override
            protected void onPostExecute(List<SFRChannel> res) {
                deliver(res);
            }

            protected List<SFRChannel> load(Void... params) {
                List<SFRChannel> result = null;

                // Try to refresh
                if (service.getServiceProvider().getChannelService().getChannelUpdateInfo().getState() != ChannelService2.ChannelUpdateInfo.ChannelUpdateState.UP_TO_DATE) {
                    // If the refresh fails, the task returns null with error set, so the thematic
                    // listing is never attempted.
                    try {
                        service.getServiceProvider().getChannelService().refreshChannels();
                    } catch (ServiceException e) {
                        this.error = e;
                        return null;
                    }
                }

                try {
                    result = service.getServiceProvider().getChannelService().listChannelsByThematic(thematic, true);
                } catch (ServiceException e) {
                    this.error = e;
                }

                return result;
            }

            protected void deliver(List<SFRChannel> result) {
                // Failure is checked before cancellation, so onThematicChannelsFailed reaches the
                // listener even for a cancelled task.
                if (error != null) {
                    if (listener != null) {
                        listener.onThematicChannelsFailed(thematic);
                    }
                } else if (!isCancelled()) {
                    if (result != null) {
                        if (listener != null) {
                            listener.onThematicChannels(thematic, result);
                        }
                    } else if (listener != null) {
                        listener.onThematicChannelsFailed(thematic);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void loadChannelThematics(final Long startTime, final ProgramTimeSlot timeSlot, final List<SFRChannel> filteredChannels, final ThematicListener listener) {
        // With a null or empty list no task is started, and the listener gets onChannelsFiltered
        // at once on the caller's thread with that same list.
        if (filteredChannels == null
                || filteredChannels.size() == 0) {
            if (listener != null) {
                listener.onChannelsFiltered(timeSlot, filteredChannels);
            }
        } else {
            new AsyncTask<Void, Void, List<EpgChannelPrograms>>() {
                private Exception error;

                @Override
                protected List<EpgChannelPrograms> doInBackground(Void... voids) {
                    return load(voids);
                }

                @Override
                protected void onPostExecute(List<EpgChannelPrograms> result) {
                    deliver(result);
                }

                protected List<EpgChannelPrograms> load(Void... params) {
                    List<EpgChannelPrograms> result = null;
                    try {
                        result = service.getServiceProvider().getEpgService().getEpgUpdateInfos(startTime, timeSlot, filteredChannels);
                    } catch (ServiceException e) {
                        this.error = e;
                    }

                    return result;
                }

                protected void deliver(List<EpgChannelPrograms> result) {
                    // A failure reuses the empty-input callback, onChannelsFiltered with the
                    // original list.
                    if (error != null) {
                        if (listener != null) {
                            listener.onChannelsFiltered(timeSlot, filteredChannels);
                        }
                    } else if (!isCancelled()) {
                        // filteredChannels was checked non-null before the task started, so this
                        // branch is taken whenever there is no error. result is passed on exactly
                        // as the service returned it.
                        if (filteredChannels != null) {
                            if (listener != null) {
                                listener.onThematicPrograms(timeSlot, result);
                            }
                        } else if (listener != null) {
                            listener.onChannelsFiltered(timeSlot, filteredChannels);
                        }
                    }
                }
            }.executeOnExecutor(Executors2.defaultExecutor);

        }
    }

    @Override
    public void loadThematics(final ThematicListener listener) {
        new AsyncTask<Void, Void, List<SFRChannelThematic>>() {

            private Exception error;

            @Override
            protected List<SFRChannelThematic> doInBackground(Void... params) {

                return load(params);
            }

            @Override
            protected void onPostExecute(List<SFRChannelThematic> res) {
                deliver(res);
            }

            protected List<SFRChannelThematic> load(Void... params) {
                List<SFRChannelThematic> result = null;

                // Fetch channel service
                ChannelService2 chService = service.getServiceProvider().getChannelService();

                // Try to refresh
                if (chService.getChannelUpdateInfo().getState() != ChannelService2.ChannelUpdateInfo.ChannelUpdateState.UP_TO_DATE) {
                    try {
                        chService.refreshChannels();
                    } catch (ServiceException e) {
                        this.error = e;
                        return null;
                    }
                }

                try {
                    // Get channel thematics
                    result = service.getServiceProvider().getChannelService().listThematics();
                } catch (ServiceException e) {
                    this.error = e;
                }

                return result;
            }

            protected void deliver(List<SFRChannelThematic> result) {
                // A failure is reported as onDone. On success, even a null result goes to
                // onThematicsLoaded.
                if (error != null) {
                    if (listener != null) {
                        listener.onDone();
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onThematicsLoaded(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void subscribeProgram(final SFREpgProgram program, final ProgramListener listener) {
        // A null program gets onProgramEnded(null), and a program already in full detail gets
        // onProgramStarted. Both happen synchronously, without a task.
        if (program != null) {
            if (program.isFullDetail()) {
                if (listener != null) {
                    listener.onProgramStarted(program);
                }
            } else {
                new AsyncTask<SFREpgProgram, Void, SFREpgProgram>() {
                    private Exception error;

                    @Override
                    protected SFREpgProgram doInBackground(SFREpgProgram... params) {
                        return load(params);
                    }

                    @Override
                    protected void onPostExecute(SFREpgProgram result) {
                        deliver(result);
                    }

                    protected SFREpgProgram load(SFREpgProgram... params) {
                        // params[0] is the program handed to executeOnExecutor below.
                        SFREpgProgram result = params[0];

                        // Try to refresh program details
                        try {
                            result = service.getServiceProvider().getEpgService().refreshProgram(result);
                        } catch (ServiceException e) {
                            this.error = e;
                            return null;
                        }

                        return result;
                    }

                    protected void deliver(SFREpgProgram result) {
                        // Unlike the other loaders, the failure callback is also suppressed once
                        // the task is cancelled. On failure the listener gets the original,
                        // unrefreshed program.
                        if (error != null) {
                            if (!isCancelled() && listener != null) {
                                listener.onProgramEnded(program);
                            }
                        } else if (!isCancelled() && listener != null) {
                            listener.onProgramStarted(result);
                        }
                    }
                }.executeOnExecutor(Executors2.defaultExecutor, program);
            }
        } else {
            if (listener != null) {
                listener.onProgramEnded(program);
            }
        }
    }

    @Override
    public AsyncTask<Void, Void, List<EpgChannelPrograms>> loadPrograms(final Long startTime, final ProgramTimeSlot timeSlot, final SFRChannelThematic thematic, final ProgramLoadListener listener) {
        // The task is already running when returned; cancelling it suppresses only the success
        // callback.
        return new AsyncTask<Void, Void, List<EpgChannelPrograms>>() {
            private Exception error;

            @Override
            protected List<EpgChannelPrograms> doInBackground(Void... voids) {
                return load(voids);
            }

            @Override
            protected void onPostExecute(List<EpgChannelPrograms> result) {
                deliver(result);
            }

            protected List<EpgChannelPrograms> load(Void... params) {
                List<EpgChannelPrograms> result = null;

                try {
                    // A failure to schedule is swallowed and does not set error, so the listing
                    // below still runs.
                    service.getServiceProvider().getEpgService().scheduleUpdate(0L, 0);
                } catch (ServiceException e) {
                }

                try {
                    // The second argument is false here, while loadThematic passes true.
                    List<SFRChannel> channels = service.getServiceProvider().getChannelService().listChannelsByThematic(thematic, false);
                    result = service.getServiceProvider().getEpgService().getEpgUpdateInfos(startTime, timeSlot, channels);
                } catch (ServiceException e) {
                    this.error = e;
                }

                return result;
            }

            protected void deliver(List<EpgChannelPrograms> result) {
                if (error != null) {
                    if (listener != null) {
                        // onLoaded without programs is how a failed load is reported.
                        listener.onLoaded(startTime, timeSlot, thematic);
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onLoadedWithPrograms(startTime, timeSlot, thematic, result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public AsyncTask<Void, Void, List<EpgChannelPrograms>> loadChannelPrograms(final List<SFRChannel> channels, final long startTime, final long endTime, final ProgramLoadListener listener) {
        return new AsyncTask<Void, Void, List<EpgChannelPrograms>>() {
            private Exception error;

            @Override
            protected List<EpgChannelPrograms> doInBackground(Void... voids) {
                return load(voids);
            }

            @Override
            protected void onPostExecute(List<EpgChannelPrograms> result) {
                deliver(result);
            }

            protected List<EpgChannelPrograms> load(Void... params) {
                List<EpgChannelPrograms> result = null;

                try {
                    // Schedule update
                    int dayIndex = computeDayIndex(startTime, endTime);
                    service.getServiceProvider().getEpgService().scheduleUpdate(0L, dayIndex);
                } catch (ServiceException e) {
                }

                try {
                    // Get pending updates
                    result = service.getServiceProvider().getEpgService().getEpgUpdateInfosInRange(channels, startTime, endTime);
                    if (result != null) {
                        int nbPrograms = 0;
                        for (EpgChannelPrograms listPrograms : result) {
                            nbPrograms += listPrograms.getProgramCount();
                        }

                        // The returned list can cover a wider window than startTime to endTime
                        // when the request touches the cached window, so the listener may receive
                        // more programs than it asked for.
                        result = mergeCache(result, startTime, endTime);
                        nbPrograms = 0;
                        for (EpgChannelPrograms listPrograms : result) {
                            nbPrograms += listPrograms.getProgramCount();
                        }
                    }
                } catch (ServiceException e) {
                    this.error = e;
                }

                return result;
            }

            protected void deliver(List<EpgChannelPrograms> result) {
                if (error != null) {
                    if (listener != null) {
                        // onChannelsLoaded without programs signals failure; the requested
                        // channels and bounds are echoed back.
                        listener.onChannelsLoaded(channels, startTime, endTime);
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onChannelsLoadedWithPrograms(channels, startTime, endTime, result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void search(final String searchText, final ProgramsCallback callback) {
        new AsyncTask<String, Void, List<SFREpgProgram>>() {
            private Exception error;

            @Override
            protected List<SFREpgProgram> doInBackground(String... strings) {
                return load(strings);
            }

            @Override
            protected void onPostExecute(List<SFREpgProgram> result) {
                deliver(result);
            }

            protected List<SFREpgProgram> load(String... query) {
                List<SFREpgProgram> result = null;

                // Search for programs
                try {
                    // query[0] is the searchText passed to executeOnExecutor.
                    List<SFREpgProgram> progs = service.getServiceProvider().getEpgService().listPrograms(query[0], true, 100);

                    result = new ArrayList<>();
                    for (SFREpgProgram prog : progs) {
                        // The logo lookup is per program. Any exception, such as a null channel
                        // from findChannel, is ignored, and the program is added without a logo.
                        try {
                            // Add channel logo
                            SFRChannel ch = service.getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_EPG_ID, prog.getEpgId() + "");
                            prog = prog.toBuilder().withProviderImageInfo(ch.getLogo()).build();
                        } catch (Exception ignored) {
                        }
                        result.add(prog);
                    }
                } catch (ServiceException e) {
                    this.error = e;
                }

                return result;
            }

            protected void deliver(List<SFREpgProgram> result) {
                // A failure is reported as onComplete with no results; success calls onPrograms.
                if (error != null) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onPrograms(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor, searchText);
    }

    /**
     * Returns the first iDays in [0, nbDays) whose 5 am boundary (fiveAmToday plus iDays days) is
     * at or after startTime, or 0 when none matches or nbDays is 0. Example: startTime today at
     * 10:00 with nbDays 3 fails at iDays 0 (05:00 today) and matches at iDays 1 (05:00 tomorrow),
     * giving 1. A startTime later than every boundary also gives 0.
     */
    private int computeDayIndex(long startTime, long endTime) {
        int dayIndex = 0;
        long fiveAm = DateUtils.fiveAmToday();
        int nbDays = service.getServiceProvider().getEpgService().getPendingUpdateCount();
        for (int iDays = 0; iDays < nbDays; ++iDays) {
            if (startTime <= (fiveAm + iDays * 24L * 3600 * 1000)) {
                dayIndex = iDays;
                break;
            }
        }
        return dayIndex;
    }

    /**
     * Decides what the caller receives and what stays cached. A null cache or a different channel
     * count replaces the cache with the new window. With the cache at 08:00–10:00, a request for
     * 10:00–12:00 appends and yields 08:00–12:00, and 06:00–08:00 prepends and yields 06:00–10:00.
     * A request inside the cache replaces it with the narrower window. Any other request returns
     * only the new results and leaves the cache untouched.
     */
    private List<EpgChannelPrograms> mergeCache(List<EpgChannelPrograms> currentResults, long startTime, long endTime) {
        synchronized (cache) {
            List<EpgChannelPrograms> cacheResults;
            if (cache.programs == null) {
                cacheResults = currentResults;
                cache.programs = cacheResults;
                cache.startTime = startTime;
                cache.endTime = endTime;
            } else if (cache.programs.size() != currentResults.size()) {
                cacheResults = currentResults;
                cache.programs = cacheResults;
                cache.startTime = startTime;
                cache.endTime = endTime;
            } else {
                // For a prepend the new results go first in mergeLists; for an append, further
                // down, the cached lists go first.
                if (endTime == cache.startTime) {
                    cacheResults = mergeLists(currentResults, cache.programs);
                    cache.programs = cacheResults;
                    cache.startTime = startTime;
                } else {
                    if (startTime == cache.endTime) {
                        cacheResults = mergeLists(cache.programs, currentResults);
                        cache.programs = cacheResults;
                        cache.endTime = endTime;
                    } else {
                        if (startTime >= cache.startTime && endTime <= cache.endTime) {
                            cacheResults = currentResults;
                            cache.programs = cacheResults;
                            cache.startTime = startTime;
                            cache.endTime = endTime;
                        } else {
                            // For windows that overlap partly or are not adjacent, the cache is
                            // left as it was and only the fresh lists are returned.
                            cacheResults = currentResults;
                        }
                    }
                }
            }

            return cacheResults;
        }
    }

    /**
     * Joins two lists channel by channel, matched by index. The size check in mergeCache ensures
     * both have the same count. For each channel the second list's programs go after the first's.
     * When the first's last id equals the second's first id, and that id is not "-1", the repeated
     * program is dropped: [A,B] joined with [B,C] gives [A,B,C], while [A,B] with [C,D] gives
     * [A,B,C,D].
     */
    private static List<EpgChannelPrograms> mergeLists(List<EpgChannelPrograms> currentResults, List<EpgChannelPrograms> cacheResults) {
        // result.set below replaces entries only in this copy, so the list passed in is not
        // modified.
        List<EpgChannelPrograms> result = new ArrayList<>(currentResults);
        int count = result.size();

        for (int i = 0; i < count; ++i) {
            EpgChannelPrograms newChannelPrograms = cacheResults.get(i);
            EpgChannelPrograms channelPrograms = result.get(i);

            EpgChannelPrograms.Builder mergedPrograms = EpgChannelPrograms.builderOf(channelPrograms);
            if (channelPrograms.getProgramCount() > 0 && newChannelPrograms.getProgramCount() > 0
                    && TextUtils.equals(channelPrograms.getProgram(channelPrograms.getProgramCount() - 1).getId(), newChannelPrograms.getProgram(0).getId())
                    && !TextUtils.equals(newChannelPrograms.getProgram(0).getId(), "-1")) {
                mergedPrograms.addAllPrograms(newChannelPrograms.getPrograms().subList(1, newChannelPrograms.getProgramCount()));
            } else {
                mergedPrograms.addAllPrograms(newChannelPrograms.getPrograms());
            }
            result.set(i, mergedPrograms.build());
        }
        return result;
    }
}
