/*
 * Reads EPG programs, broadcast ids and titles from a read-only SQLite file through one static
 * connection shared by all instances. Each query method calls open(), runs a string built by
 * BroadcastQueries, reads the rows, closes its cursor and then calls close() once on every path. A
 * static count tracks these pairs. The first open() opens the file and marks the DatabaseGate in
 * use, and the close() that brings the count back to zero releases the gate and closes the file.
 * open() waits while the gate is locked, and prepareDatabase is a separate static step that
 * indexes a file before it is used.
 */
package com.welvelia.android.tv.epg.cache2;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.welvelia.android.tv.epg.download.EpgUrls;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProgramCache extends BroadcastQueries {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ProgramCache.class);
    /**
     * Counts open() calls not yet matched by close() across all instances, changed only under the
     * class monitor.
     */
    private static AtomicInteger openCount = new AtomicInteger();
    private String dbPath;
    private DatabaseGate lock;
    /**
     * Shared handle opened by the first user. After the last close() it keeps the closed handle
     * until an open() that brings the count back to 1 replaces it.
     */
    private static SQLiteDatabase database = null;
    /**
     * Set on the calling thread when open() was interrupted before counting.
     */
    private static final ThreadLocal<Boolean> openInterrupted = new ThreadLocal<Boolean>();

    public ProgramCache(DatabaseGate lock, String dbPath) {
        this.lock = lock;
        this.dbPath = dbPath;
    }

    /**
     * The instance monitor alone does not serialize callers of different instances, so the count
     * and the shared handle change under the class monitor. awaitUnlock runs first, so a locked
     * gate holds the caller back before it is counted. Callers after the first get the
     * already-open handle and leave the gate alone.
     */
    public synchronized SQLiteDatabase open() throws SQLException {
        // Clears a flag left by an earlier interrupted open() on this thread, so that this call's
        // close() is not skipped.
        openInterrupted.remove();
        try {
            this.lock.awaitUnlock();
            // The database is opened read-only by the first user only
            synchronized (ProgramCache.class) {
                if (openCount.incrementAndGet() == 1) {
                    database = SQLiteDatabase.openDatabase(this.dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    this.lock.acquire();
                }
                return database;
            }
        } catch (InterruptedException e) {
            // The count was not incremented on this path, so the following close() skips it.
            openInterrupted.set(Boolean.TRUE);
            throw new SQLException("openDatabase() - Wait interrupted", e);
        }
    }

    public synchronized void close() {
        // After an interrupted open() there is no count to undo, so close() only clears the flag.
        if (Boolean.TRUE.equals(openInterrupted.get())) {
            openInterrupted.remove();
            return;
        }
        synchronized (ProgramCache.class) {
            // With no handle ever opened, the count is reset to zero and the gate is released
            // instead of the count being decremented.
            if (database == null) {
                openCount.set(0);
                this.lock.release();
            } else if (openCount.decrementAndGet() == 0) {
                this.lock.release();
                database.close();
            }
        }
    }

    /**
     * Reads columns by position in the ProgramQueries select: 1 is the channel EPG id, 2 the
     * broadcast id, 4 the title, 5 and 6 the start and end, 7 the duration, 8 the category, 9 the
     * picture, 10 the startover flag and 12 the next broadcast id. The broadcast id serves as the
     * id and as two extras.
     */
    private SFREpgProgram toProgram(Cursor c, SFRImageInfo pProviderInfo) {
        SFREpgProgram.ProgramBuilder builder = SFREpgProgram.newBuilder();
        builder.withEpgId(c.getInt(1));
        int programId = c.getInt(2);
        builder.withId(programId);
        builder.addExtra(SFREpgProgram.ExtraKeys.PLURIMEDIA_ID, String.valueOf(programId));
        builder.addExtra(SFREpgProgram.ExtraKeys.UNIQUE_ID, String.valueOf(programId));
        builder.addExtra(SFREpgProgram.NextBroadcastKeys.NEXT_BROADCAST_ID, String.valueOf(c.getInt(12)));
        builder.withTitle(c.getString(4));
        // The category column is stored as the subtitle, and further down the duration is stored
        // as the rank.
        builder.withSubtitle(c.getString(8));
        String imagePath = c.getString(9);
        // A picture path becomes an image URL only when it is non-empty, so rows without one carry
        // no image info.
        if (!TextUtils.isEmpty(imagePath)) {
            builder.withImageInfo(SFRImageInfo.builder().setUri(EpgUrls.getImageUrl(imagePath)).build());
        }
        if (pProviderInfo != null) {
            builder.withProviderImageInfo(pProviderInfo);
        }
        // Stored timestamps are seconds, and multiplying by 1000 gives milliseconds, so 90 becomes
        // 90000.
        builder.withStartDate(c.getLong(5) * 1000);
        builder.withEndDate(c.getLong(6) * 1000);
        builder.withRank(Integer.valueOf(c.getInt(7)));
        // Only the value 1 turns restart on; any other value leaves it off.
        builder.withRestartActive(c.getInt(10) == 1);
        builder.withRecordable(true);
        builder.withDetailLevel(SFREpgProgram.DetailLevel.LIGHT);
        return builder.build();
    }

    /**
     * Returns the broadcast id airing on the channel at timeMs. No matching row throws a
     * ServiceException with NO_PROGRAM, which the Throwable branch passes on after cleanup. A
     * SQLException, including one from an interrupted open(), leaves the result at -1. When
     * several rows match, the first one wins.
     */
    public int selectBroadcastId(int zappingId, long timeMs) throws ServiceException {
        int broadcastId = -1;
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(buildBroadcastIdQuery(zappingId, timeMs), null);
                if (c != null) {
                    switch (c.getCount()) {
                        case 0:
                            throw new ServiceException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "Unable to selectBroadcastId(zappingId=" + zappingId + ", " + timeMs + ")");
                        case 1:
                            c.moveToFirst();
                            broadcastId = c.getInt(0);
                            break;
                        default:
                            c.moveToFirst();
                            broadcastId = c.getInt(0);
                            break;
                    }
                }
            }
            // The cursor is closed before close(), so the shared handle is never closed under an
            // open cursor. Each catch branch repeats the same two steps.
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the default result
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            // Rethrows after cleanup; only unchecked throwables and ServiceException can reach
            // this point.
            throw th;
        }
        return broadcastId;
    }

    public Map<Integer, List<SFREpgProgram>> getProgramsInRange(List<Integer> ids, Long minDate, Long maxDate) {
        return getProgramsInRangeFiltered(ids, minDate, maxDate, false);
    }

    public Map<Integer, List<SFREpgProgram>> getProgramsInRangeFiltered(List<Integer> ids, Long minDate, Long maxDate, boolean primeTimeOnly) {
        return getProgramsInRangeCollectingIds(ids, minDate, maxDate, primeTimeOnly, null);
    }

    /**
     * Returns programs per zapping id for the given channels, optionally limited to the window and
     * to prime time. When pollNextBroadcastIdHolder is non-null, it also appends each row's
     * positive next broadcast id to that list.
     */
    public Map<Integer, List<SFREpgProgram>> getProgramsInRangeCollectingIds(List<Integer> ids, Long minDate, Long maxDate, boolean primeTimeOnly, List<Integer> pollNextBroadcastIdHolder) {
        Map<Integer, List<SFREpgProgram>> results = new HashMap();
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramsByChannels(ids, minDate, maxDate, primeTimeOnly), null);
                if (c != null) {
                    int total = c.getCount();
                    int zappingId = -1;
                    List<SFREpgProgram> programs = null;
                    // Rows arrive sorted by zapping id, so a change of id closes the current
                    // group. For rows on channels 5, 5 and 7, channel 5 is stored with two
                    // programs when the third row is reached, and channel 7 is stored after the
                    // loop.
                    for (int index = 0; index < total; index++) {
                        c.moveToPosition(index);
                        int rowZappingId = c.getInt(3);
                        if (zappingId != rowZappingId) {
                            // The starting value -1 marks that no group is open yet.
                            if (!(zappingId < 0 || programs == null)) {
                                results.put(zappingId, programs);
                            }
                            programs = new ArrayList();
                            zappingId = rowZappingId;
                        }
                        programs.add(toProgram(c, null));
                        if (pollNextBroadcastIdHolder != null) {
                            int nextBroadcastId = c.getInt(12);
                            // Ids of 0 or less are skipped. Duplicates are kept here, and
                            // IdListJoiner drops them if the list is passed to
                            // getProgramsByBroadcastIds.
                            if (nextBroadcastId > 0) {
                                pollNextBroadcastIdHolder.add(Integer.valueOf(nextBroadcastId));
                            }
                        }
                    }
                    // Stores the last group, which no change of id follows. With no rows nothing
                    // is stored, and the map stays empty.
                    if (!(zappingId < 0 || programs == null)) {
                        results.put(zappingId, programs);
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the results gathered so far
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            throw th;
        }
        return results;
    }

    /**
     * Groups the programs of the given broadcast ids by zapping id, using the same loop as
     * getProgramsInRangeCollectingIds and relying on the query's ORDER BY zapping id.
     */
    public Map<Integer, List<SFREpgProgram>> getProgramsByBroadcastIds(List<Integer> broadcastIds) {
        Map<Integer, List<SFREpgProgram>> results = new HashMap();
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramsByBroadcastIds(broadcastIds), null);
                if (c != null) {
                    int total = c.getCount();
                    int zappingId = -1;
                    List<SFREpgProgram> programs = null;
                    for (int index = 0; index < total; index++) {
                        c.moveToPosition(index);
                        int rowZappingId = c.getInt(3);
                        if (zappingId != rowZappingId) {
                            if (!(zappingId < 0 || programs == null)) {
                                results.put(zappingId, programs);
                            }
                            programs = new ArrayList();
                            zappingId = rowZappingId;
                        }
                        programs.add(toProgram(c, null));
                    }
                    if (!(zappingId < 0 || programs == null)) {
                        results.put(zappingId, programs);
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the results gathered so far
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            throw th;
        }
        return results;
    }

    /**
     * Returns every row for this broadcast id in cursor order; an unknown or null id gives an
     * empty list.
     */
    public List<SFREpgProgram> getProgramsById(String idToFind) {
        List<SFREpgProgram> programs = new ArrayList();
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramByBroadcastId(idToFind), null);
                if (c != null) {
                    int total = c.getCount();
                    for (int idx = 0; idx < total; idx++) {
                        c.moveToPosition(idx);
                        SFREpgProgram program = toProgram(c, null);
                        AppLogger.debug(LOG, "selectProgram(...) -  [" + idx + "] " + program);
                        programs.add(program);
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the results gathered so far
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            throw th;
        }
        return programs;
    }

    /**
     * Returns at most limit programs that match the title search, with at most one per channel and
     * none that has already ended.
     */
    public List<SFREpgProgram> searchPrograms(String strToFind, int limit) {
        List<SFREpgProgram> programs = new ArrayList();
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramSearchQuery(strToFind, limit), null);
                if (c != null) {
                    int total = c.getCount();
                    for (int idx = 0; idx < total; idx++) {
                        c.moveToPosition(idx);
                        SFREpgProgram program = toProgram(c, null);
                        AppLogger.debug(LOG, "searchPrograms(...) -  [" + idx + "] " + program);
                        programs.add(program);
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the results gathered so far
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            throw th;
        }
        return programs;
    }

    /**
     * Returns the distinct matching titles from column 0, at most limit of them.
     */
    public ArrayList<String> searchBroadcastTitles(String strToFind, int limit) {
        ArrayList<String> titles = new ArrayList();
        Cursor c = null;
        try {
            SQLiteDatabase db = open();
            if (db != null) {
                c = db.rawQuery(buildSearchQuery(strToFind, limit), null);
                if (c != null) {
                    int total = c.getCount();
                    for (int idx = 0; idx < total; idx++) {
                        c.moveToPosition(idx);
                        titles.add(c.getString(0));
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            close();
        } catch (SQLException e) {
            // A database error yields the results gathered so far
            if (c != null) {
                c.close();
            }
            close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            close();
            throw th;
        }
        return titles;
    }

    /**
     * Opens the file read-write, since the flags omit OPEN_READONLY, and indexes
     * Channels.ZappingId, the column the channel queries filter on. The statement has no IF NOT
     * EXISTS, so a second run on the same file fails with SQLiteException, which is reported as
     * EpgCacheException. The handle is closed in every case.
     */
    public static void prepareDatabase(Context ctx, File dbFile) throws EpgCacheException {
        SQLiteDatabase tmpdb = null;
        // A null or missing file is rejected before any open is tried.
        if (dbFile == null || !dbFile.exists()) {
            throw new EpgCacheException("Bad DB file " + dbFile);
        }
        try {
            tmpdb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            tmpdb.execSQL("CREATE INDEX idx_ZappingId ON Channels (ZappingId)");
        } catch (SQLiteException e) {
            throw new EpgCacheException("Unable to prepare and test", e);
        } finally {
            if (tmpdb != null) {
                tmpdb.close();
            }
        }
    }
}
