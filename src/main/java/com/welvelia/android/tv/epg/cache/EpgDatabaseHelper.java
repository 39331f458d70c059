/*
 * Reads EPG programs and titles from a read-only SQLite file and turns rows into SFREpgProgram
 * objects. All instances share one static database handle and a static open counter. The first
 * open() opens the file and marks the DatabaseAccessLock in use, and the close() that brings the
 * count back to zero ends that use and closes the file. Each query method calls open(), runs a raw
 * query built by BroadcastQueryBuilder and loops over the cursor, then closes the cursor and calls
 * close() in finally. prepareDatabase is a separate static step that adds an index through a
 * read-write connection.
 */
package com.welvelia.android.tv.epg.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read-only access. Each query method opens the database, reads, and calls close() in finally, so
 * opens and closes stay paired.
 */
public class EpgDatabaseHelper extends BroadcastQueryBuilder {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
            .getLogger(EpgDatabaseHelper.class);

    /**
     * Supplies imageBaseUrl, which toProgram puts in front of each row's Picture path.
     */
    private ApiEndpoints config;
    private DatabaseAccessLock lock;
    private String dbPath;
    /**
     * Shared by every instance. It is opened when openCount goes from 0 to 1 and closed, but not
     * cleared, when the count returns to 0.
     */
    private static SQLiteDatabase database = null;
    /**
     * Counts open() calls not yet matched by close(). It is static, so it is shared by every
     * helper instance.
     */
    private static AtomicInteger openCount = new AtomicInteger();
    /**
     * Set on the calling thread when open() was interrupted before counting.
     */
    private static final ThreadLocal<Boolean> openInterrupted = new ThreadLocal<Boolean>();

    /**
     * Opens nothing; the file at dbPath is opened on the first open() call across all instances.
     */
    public EpgDatabaseHelper(final ApiEndpoints config, DatabaseAccessLock lock, String dbPath) {
        this.config = config;
        this.lock = lock;
        this.dbPath = dbPath;
    }

    public synchronized SQLiteDatabase open() throws SQLException {
        // Clears a flag left by an earlier interrupted open() on this thread, so that this call's
        // close() is not skipped.
        openInterrupted.remove();
        try {
            // Waits for the writer before counting, so a blocked thread is not counted. The method
            // is synchronized, so close() on this instance waits too.
            lock.awaitIfLocked();

            synchronized (EpgDatabaseHelper.class) {
                // Only the caller that raises the count to 1 opens the file and begins use; later
                // callers get the same handle. If openDatabase throws here, the count is already
                // incremented, and the caller's close() in finally brings it back down.
                if (openCount.incrementAndGet() == 1) {
                    database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    lock.beginUse();
                }

                return database;
            }
        } catch (InterruptedException ex) {
            // The counter was not incremented on this path, so the following close() skips it.
            openInterrupted.set(Boolean.TRUE);
            throw new SQLException("openDatabase() - Wait interrupted", ex);
        }
    }

    public synchronized void close() {
        if (Boolean.TRUE.equals(openInterrupted.get())) {
            openInterrupted.remove();
            return;
        }
        synchronized (EpgDatabaseHelper.class) {
            // database is null only while no openDatabase call has yet succeeded, for example
            // after the first open() failed. In that case the counter is reset to zero and the use
            // is released instead of being decremented.
            if (database == null) {
                openCount.set(0);
                lock.endUse();
            } else {
                // Only the last close() ends the use and closes the file. With two open() calls
                // outstanding, the first close() leaves the count at 1 and the handle open.
                if (openCount.decrementAndGet() == 0) {
                    lock.endUse();
                    database.close();
                }
            }
        }

    }

    /**
     * Maps a row in the fourteen-column layout to a LIGHT program; columns 0, 1, 4 and 12 are not
     * read. The broadcast id is used as the program id and as both the PLURIMEDIA_ID and UNIQUE_ID
     * extras, while the PlurimediaId column sets the EPG id.
     */
    private SFREpgProgram toProgram(final Cursor c, final SFRImageInfo channelLogo) {
        final SFREpgProgram.ProgramBuilder pb = SFREpgProgram.newBuilder();

        /* Colonnes : c.NcId, c.Name, c.PlurimediaId, b.BroadcastId, c.ZappingId,
         * b.Title, b.StartTimestamp, b.EndTimestamp, (b.EndTimestamp - b.StartTimestamp), b.Category, b.Picture,
         * b.IsStartover, b.IsPrimeTime1, b.NextBroadcastId
         */

        // channel id
        pb.withEpgId(c.getInt(2));

        // broadcast id
        int id = c.getInt(3);
        pb.withId(id);
        pb.addExtra(SFREpgProgram.ExtraKeys.PLURIMEDIA_ID, String.valueOf(id));
        pb.addExtra(SFREpgProgram.ExtraKeys.UNIQUE_ID, String.valueOf(id));
        pb.addExtra(SFREpgProgram.NextBroadcastKeys.NEXT_BROADCAST_ID, String.valueOf(c.getInt(13)));
        // The subtitle set next comes from the Category column, index 9.
        pb.withTitle(c.getString(5));

        // sub title
        pb.withSubtitle(c.getString(9));

        // image info
        final String imageUrl = c.getString(10);
        // A null or empty Picture leaves the program without image info; otherwise the path is
        // appended to imageBaseUrl.
        if (!TextUtils.isEmpty(imageUrl)) {
            pb.withImageInfo(SFRImageInfo.builder().setUri(config.imageBaseUrl + imageUrl).build());
        }
        if (channelLogo != null) {
            pb.withProviderImageInfo(channelLogo);
        }

        // start date / end date / rank
        pb.withStartDate(c.getLong(6) * 1000);
        // Timestamps are stored in seconds and turned into milliseconds. The rank is the duration
        // column in seconds, so a broadcast from 60 to 120 gets rank 60.
        pb.withEndDate(c.getLong(7) * 1000);
        pb.withRank(c.getInt(8));

        // restart mode
        pb.withRestartActive(c.getInt(11) == 1);
        // Every program read from the cache is marked recordable, whatever the row holds.
        pb.withRecordable(true);

        pb.withDetailLevel(SFREpgProgram.DetailLevel.LIGHT);

        return pb.build();
    }

    /**
     * Retourne l'identifiant du programme à l'instant {@code ts} sur la chaine {@code channelID}
     *
     * @param channelID ID de la chaine (zapping)
     * @param ts        Timestamp concerné
     * @return l'ID du programme
     * @throws ServiceException
     */
    public int selectBroadcastId(final int channelID, final long ts) throws ServiceException {
        // Stays -1 when an SQLException ends the read before a row is taken.
        int result = -1;
        Cursor c = null;
        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                c = db.rawQuery(buildBroadcastIdQuery(channelID, ts), null);

                if (c != null) {
                    int count = c.getCount();
                    // Zero rows throws NO_PROGRAM. With two or more rows, for example at a
                    // boundary where one broadcast ends at the instant the next starts, the first
                    // row is kept in whatever order SQLite returns, since the query has no ORDER
                    // BY.
                    switch (count) {
                        case 0:
                            throw new ServiceException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "Unable to selectBroadcastId(zappingId=" + channelID + ", " + ts + ")");
                        case 1:
                            c.moveToFirst();
                            result = c.getInt(0);
                            break;
                        default:
                            // plusieurs résultats : le premier est retenu
                            c.moveToFirst();
                            result = c.getInt(0);
                            break;
                    }
                }
            }

        } catch (final SQLException sqle) {
            // ignorée : la valeur par défaut est retournée
        } finally {
            if (null != c) {
                c.close();
            }
            // Runs even after the ServiceException or an interrupted open(), so this call's open
            // and close stay paired.
            this.close();
        }

        return result;
    }


    /**
     * Retrieve programs in time range
     *
     * @param channelIds list of requested channel IDs
     * @param startDate  start of selected period in milliseconds
     * @param endDate    end of selected period in milliseconds
     * @return a map of list of programs by channel id
     */
    public Map<Integer, List<SFREpgProgram>> selectProgramsInTimeRange(List<Integer> channelIds, final Long startDate, final Long endDate) {
        return selectFilteredProgramsInTimeRange(channelIds, startDate, endDate, false);
    }

    public Map<Integer, List<SFREpgProgram>> selectFilteredProgramsInTimeRange(List<Integer> channelIds, final Long startDate, final Long endDate, final boolean isPrimeTimeOnly) {
        return selectProgramsAndCollectIds(channelIds, startDate, endDate, isPrimeTimeOnly, null);
    }

    /**
     * Groups rows into lists keyed by NcId. When nextBroadcastIds is not null, it receives the
     * positive NextBroadcastId of each row in cursor order, duplicates included.
     */
    public Map<Integer, List<SFREpgProgram>> selectProgramsAndCollectIds(List<Integer> channelIds, final Long startDate, final Long endDate, final boolean isPrimeTimeOnly, List<Integer> nextBroadcastIds) {
        Map<Integer, List<SFREpgProgram>> result = new HashMap<Integer, List<SFREpgProgram>>();

        Cursor c = null;
        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramsInTimeRangeQuery(channelIds, startDate, endDate, isPrimeTimeOnly), null);

                if (c != null) {
                    final int count = c.getCount();
                    int previousChannel = -1;
                    List<SFREpgProgram> pl = null;
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);
                        int channelId = c.getInt(0);
                        // A new list starts when NcId differs from the previous row. A channel
                        // whose rows reappear after another channel's rows starts a fresh list,
                        // and put then replaces its earlier list.
                        if (previousChannel != channelId) {
                            if (previousChannel >= 0 && pl != null) {
                                result.put(previousChannel, pl);
                            }
                            pl = new ArrayList<SFREpgProgram>();
                            previousChannel = channelId;
                        }
                        pl.add(this.toProgram(c, null));

                        if (nextBroadcastIds != null) {
                            int nextBroadcastId = c.getInt(13);
                            if (nextBroadcastId > 0) {
                                nextBroadcastIds.add(nextBroadcastId);
                            }
                        }
                    }
                    // Stores the last channel's list, which no later channel change would store.
                    if (previousChannel >= 0 && pl != null) {
                        result.put(previousChannel, pl);
                    }
                }
            }
        } catch (final SQLException sqle) {
            // ignorée : les programmes déjà lus sont retournés
        } finally {
            if (null != c) {
                c.close();
            }

            this.close();
        }

        return result;
    }


    /**
     * Retrieve programs by broadcast Ids
     *
     * @param broadcastIds list of requested broadcast IDs
     * @return a map of list of programs by channel id
     */
    public Map<Integer, List<SFREpgProgram>> selectProgramsByBroadcastIds(List<Integer> broadcastIds) {
        // Uses the same grouping by NcId as selectProgramsAndCollectIds, but over rows ordered by
        // ZappingId only.
        Map<Integer, List<SFREpgProgram>> result = new HashMap<Integer, List<SFREpgProgram>>();

        Cursor c = null;
        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildProgramsByBroadcastIdsQuery(broadcastIds), null);

                if (c != null) {
                    final int count = c.getCount();
                    int previousChannel = -1;
                    List<SFREpgProgram> pl = null;
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);
                        int channelId = c.getInt(0);
                        if (previousChannel != channelId) {
                            if (previousChannel >= 0 && pl != null) {
                                result.put(previousChannel, pl);
                            }
                            pl = new ArrayList<SFREpgProgram>();
                            previousChannel = channelId;
                        }
                        pl.add(this.toProgram(c, null));
                    }
                    if (previousChannel >= 0 && pl != null) {
                        result.put(previousChannel, pl);
                    }
                }
            }
        } catch (final SQLException sqle) {
            // ignorée : les programmes déjà lus sont retournés
        } finally {
            if (null != c) {
                c.close();
            }

            this.close();
        }

        return result;
    }

    public List<SFREpgProgram> selectProgramById(String programId) {
        Cursor c = null;
        ArrayList<SFREpgProgram> l = new ArrayList<SFREpgProgram>();
        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                // programId is bound to the query's ? parameter; a null id is bound as the text
                // null.
                c = db.rawQuery(ProgramQueries.buildProgramByIdQuery(programId), new String[]{String.valueOf(programId)});

                if (c != null) {
                    final int count = c.getCount();
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);
                        SFREpgProgram p = this.toProgram(c, null);
                        AppLogger.debug(log, "selectProgram(...) -  [" + i + "] " + p);
                        l.add(p);
                    }
                }
            }
        } catch (final SQLException sqle) {
            // ignorée : les programmes déjà lus sont retournés
        } finally {
            if (null != c) {
                c.close();
            }

            this.close();
        }

        return l;
    }

    /**
     * Returns only broadcasts not yet ended, at most one per PlurimediaId and at most nb in total,
     * in the order SQLite produces.
     */
    public List<SFREpgProgram> searchPrograms(final String query, final int nb) {
        Cursor c = null;
        ArrayList<SFREpgProgram> l = new ArrayList<SFREpgProgram>();
        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                c = db.rawQuery(ProgramQueries.buildTitleSearchWithLimitQuery(query, nb), null);

                if (c != null) {
                    final int count = c.getCount();
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);
                        SFREpgProgram p = this.toProgram(c, null);
                        AppLogger.debug(log, "searchPrograms(...) -  [" + i + "] " + p);
                        l.add(p);
                    }
                }
            }
        } catch (final SQLException sqle) {
            // ignorée : les programmes déjà lus sont retournés
        } finally {
            if (null != c) {
                c.close();
            }
            this.close();
        }

        return l;
    }

    /**
     * Returns up to nb distinct titles, including titles of ended broadcasts.
     */
    public ArrayList<String> searchTitles(final String query, final int nb) {
        Cursor c = null;
        ArrayList<String> l = new ArrayList<String>();

        try {
            SQLiteDatabase db = this.open();
            if (db != null) {
                c = db.rawQuery(buildTitleSearchQuery(query, nb), null);

                if (c != null) {
                    final int count = c.getCount();
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);
                        l.add(c.getString(0));
                    }
                }
            }
        } catch (final SQLException sqle) {
            // ignorée : les titres déjà lus sont retournés
        } finally {
            if (null != c) {
                c.close();
            }
            this.close();
        }

        return l;
    }

    /**
     * Opens the file read-write, adds an index on Channels.ZappingId, and closes the connection in
     * finally. A null or missing file, or any SQLiteException, becomes DatabaseException; this
     * includes the CREATE INDEX failure when the index already exists.
     */
    public static void prepareDatabase(final Context ctx, final File dbFile) throws DatabaseException {
        SQLiteDatabase db = null;
        if (dbFile == null || !dbFile.exists()) {
            throw new DatabaseException("Bad DB file " + dbFile);
        } else {
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                db.execSQL("CREATE INDEX idx_ZappingId ON Channels (ZappingId)");
            } catch (SQLiteException sqle) {
                throw new DatabaseException("Unable to prepare and test", sqle);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
