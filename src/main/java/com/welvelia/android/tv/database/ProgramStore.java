/*
 * Stores TV guide programs, their credited people and a per-channel pair of evening picks in
 * SQLite, opening a readable or writable database from the helper on each call. Write methods
 * compile a statement, run it and report an SQLException as a false result rather than throwing.
 * Reads of programs throw EpgException with NO_PROGRAM when nothing matches, while the people,
 * tonight and title queries return possibly empty collections instead. saveProgram checks
 * programExists, then inserts or updates through the shared bindProgram, and both paths then
 * rewrite the program's People rows. refreshTonightPrograms must run before the TONIGHT lookup,
 * which reads the TonightProgram rows it rebuilds by clearing the table, inserting one row per
 * channel and then filling empty picks.
 */
package com.welvelia.android.tv.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.EpgSyncManager;
import com.welvelia.android.tv.data.guide.request.ProgramRequest;
import com.welvelia.android.tv.data.guide.request.RequestParams;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every public and private method opens its database through the single helper below, and each
 * closes its own statement or cursor before returning on the normal path and when an SQLException
 * is caught.
 */
public class ProgramStore {

    /**
     * Source of the readable and writable databases and of the transaction calls used by
     * resetDatabase and reopenDatabase; set once in the constructor and never replaced.
     */
    private WsaeDatabaseHelper databaseHelper;

    private static final Logger log = LoggerFactory.getLogger(ProgramStore.class);

    public ProgramStore(WsaeDatabaseHelper dbHelper) {
        databaseHelper = dbHelper;
    }

    /**
     * Builds SELECT text that starts with the FIELDS column list, so column indexes 0 to 21 in
     * every result line up with the indexes readProgram reads; the hard-coded queries in
     * selectProgramAt, the TONIGHT case and searchProgramTitles repeat the same list in the same
     * order.
     */
    private static final class ProgramQueries {

        /**
         * Ends with a space so callers can append "FROM" directly; the order here is the contract
         * with readProgram, so a column added or moved must be matched there.
         */
        private static final String FIELDS = "p.program_id, p.program_uid, p.epg_id, p.title, p.subtitle, p.genre, p.review, p.description, p.image_name, " +
                "p.start_time, p.end_time, p.episode_num, p.episode_quantity, p.season_num, p.year, p.csa, p.rating, p.prime, p.hd, p.vm, " +
                "p.restart_active, p.restart_controls ";

        /**
         * The id is spliced in as text, which is why selectProgram passes "?" and binds the value
         * separately; PROGRAM_UID gives "... WHERE p.program_uid=?", and every other IdType falls
         * through to the program_id filter.
         */
        static final String buildProgramQuery(SFREpgProgram.IdType idType, String id) {
            switch (idType) {
                case PROGRAM_UID:
                    return "SELECT " + FIELDS + "FROM Program p WHERE p.program_uid=" + id;
                default:
                    return "SELECT " + FIELDS + "FROM Program p WHERE p.program_id=" + id;
            }
        }

        /**
         * programIds goes into the IN list verbatim, so selectPrograms passes a string of "?"
         * markers here, never the ids themselves.
         */
        static final String buildProgramsByUidQuery(String programIds) {
            // Rows come back sorted by start_time, not in the order the ids were given.
            return "SELECT " + FIELDS + "FROM Program p WHERE p.program_uid IN (" + programIds + ") ORDER BY p.start_time";
        }
    }

    /**
     * Splits a comma list, trims each entry and strips one enclosing pair of single quotes, so
     * "'12', 34 ,'x'" becomes ["12", "34", "x"]; null gives an empty array, and a lone quote
     * character is left unchanged because it is shorter than two characters.
     */
    private static String[] splitIds(String ids) {
        if (ids == null) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1);
            }
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Builds a bound-parameter list of the given length, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string; callers pair it with the array from splitIds so marker count and argument count
     * match.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Clears every person row regardless of programs; returns false only when compiling or
     * executing throws SQLException.
     */
    public boolean deleteAllPeople() {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM People");
            statement.execute();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Empties the evening picks; refreshTonightPrograms calls this first and stops if it returns
     * false.
     */
    public boolean deleteAllTonightPrograms() {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM TonightProgram");
            statement.execute();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Removes every program but leaves People rows in place, unlike deleteProgramsEndedBefore, so
     * person rows remain until deleteAllPeople or an orphan sweep runs.
     */
    public boolean deleteAllPrograms() {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM Program");
            statement.execute();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Compares against end_time with a strict less-than, so a program ending exactly at date is
     * kept; the result of the orphan sweep that follows is ignored.
     */
    public boolean deleteProgramsEndedBefore(final long date) {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM Program WHERE end_time<?");
            statement.bindLong(1, date);
            statement.execute();
            statement.close();
            // Must run after the program delete, since it removes person rows whose program_id no
            // longer exists in Program.
            deleteOrphanPeople();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Removes programs of the listed channels that lie wholly inside the 24 hours starting at
     * date: start_time >= date and end_time <= date + 86400000; a program crossing either edge is
     * kept, and the method returns true whatever delete does.
     */
    public boolean deleteProgramsOfChannels(final long date, final String channelIds) {
        boolean success = true;
        String[] ids = splitIds(channelIds);
        String whereClause = "epg_id IN (" + placeholders(ids.length) + ") " + "AND start_time >=? AND end_time<=? ";
        // Arguments follow the marker order in the clause, ids first and then the two times, so
        // "'5','7'" with date 1000 gives ["5", "7", "1000", "86401000"].
        String[] whereArgs = new String[ids.length + 2];
        System.arraycopy(ids, 0, whereArgs, 0, ids.length);
        whereArgs[ids.length] = Long.toString(date);
        // 86400000 ms is 24 hours.
        whereArgs[ids.length + 1] = Long.toString(date + 86400000L);
        SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
        // The deleted row count returned here is not used.
        mWsaeDb.delete("Program", whereClause, whereArgs);
        deleteOrphanPeople();
        return success;
    }

    // Binding order follows the INSERT column list; index 23 is program_id (last column / UPDATE WHERE clause)
    private static void bindProgram(SQLiteStatement statement, ProgramRequest request) throws SQLException {
        // getProgramId supplies the program_id key. saveProgram, programExists and deletePeopleOf all
        // key on this same value, and saveProgram rejects a null one before this point.
        statement.bindString(23, request.getProgramId());
        // The channel id goes into epg_id, the column readProgram and the channel queries use to
        // tie a program to its channel.
        statement.bindLong(2, request.getChannelId());
        SqlUtils.bindString(statement, 1, request.getUniqueId());
        SqlUtils.bindString(statement, 3, request.getTitle());
        SqlUtils.bindString(statement, 4, request.getSubTitle());
        SqlUtils.bindString(statement, 5, request.getGenre());
        SqlUtils.bindString(statement, 6, request.getReview());
        SqlUtils.bindString(statement, 7, request.getSummary());
        SqlUtils.bindString(statement, 8, request.getImageName());
        statement.bindLong(9, request.getStartTime());
        statement.bindLong(10, request.getEndTime());
        SqlUtils.bindInteger(statement, 11, request.getEpisodeNumber());
        SqlUtils.bindInteger(statement, 12, request.getEpisodeQuantity());
        SqlUtils.bindInteger(statement, 13, request.getSeasonNumber());
        SqlUtils.bindInteger(statement, 14, request.getYear());
        SqlUtils.bindInteger(statement, 15, request.getCsa());
        SqlUtils.bindInteger(statement, 16, request.getMovieRating());
        SqlUtils.bindInteger(statement, 17, request.getPrimeTime());
        // Flags are stored as 1 or 0, and readProgram treats only 1 as true.
        statement.bindLong(18, request.isHd() ? 1l : 0l);
        statement.bindLong(19, request.isVm() ? 1l : 0l);
        statement.bindLong(20, request.isStartOverActive() ? 1l : 0l);
        statement.bindLong(21, request.isStartOverControls() ? 1l : 0l);
        // The people column holds the serialized request, separate from the rows insertPeople
        // writes into People.
        SqlUtils.bindString(statement, 22, request.serialize());
    }

    /**
     * Writes the program row first, then its person rows; the result of insertPeople is not
     * checked, so true means only that the program row went in.
     */
    private boolean insertProgram(ProgramRequest request) {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("INSERT INTO Program (program_uid, epg_id, title, subtitle, " +
                            "genre, review, description, image_name, start_time, end_time, " +
                            "episode_num, episode_quantity, season_num, year, csa, rating, prime, " +
                            "hd, vm, restart_active, restart_controls, people, program_id) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            bindProgram(statement, request);
            // If this throws SQLException, no person rows are written and the method returns
            // false.
            statement.executeInsert();
            statement.close();

            // Person rows are skipped when the list is null, since insertPeople would return false
            // for it.
            if (request.getPeoples() != null) {
                insertPeople(request.getPeoples());
            }
            success = true;
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Overwrites the row matched by program_id with every bound value, then replaces the person
     * rows as a set.
     */
    private boolean updateProgram(ProgramRequest request) {
        boolean success = false;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("UPDATE Program SET program_uid=?, epg_id=?, title=?, subtitle=?, " +
                            "genre=?, review=?, description=?, image_name=?, start_time=?, end_time=?, " +
                            "episode_num=?, episode_quantity=?, season_num=?, year=?, csa=?, rating=?, " +
                            "prime=?, hd=?, vm=?, restart_active=?, restart_controls=?, people=? " +
                            "WHERE program_id=?");
            bindProgram(statement, request);
            statement.executeInsert();
            statement.close();

            // Clearing first is what keeps people dropped from the request from lingering and
            // keeps repeated names from doubling; the insert below must follow, not precede, this
            // delete.
            deletePeopleOf(request.getProgramId());
            if (request.getPeoples() != null) {
                insertPeople(request.getPeoples());
            }
            success = true;
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * The parameter holds the program id; returns true when at least one row has it, and false on
     * SQLException, which sends saveProgram down the insert path.
     */
    private boolean programExists(String sessionId) {
        boolean exists = false;
        Cursor cursor = null;
        String[] whereArgs = {sessionId};
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            // Only the row count matters, so the query selects a constant instead of columns.
            cursor = mWsaeDb.rawQuery("SELECT 1 FROM Program WHERE program_id=?", whereArgs);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
                cursor.close();
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Upsert keyed by getProgramId. A null request, program id or unique id returns false without touching
     * the database.
     */
    public boolean saveProgram(ProgramRequest request) {
        boolean success = false;
        if (request != null && request.getProgramId() != null && request.getUniqueId() != null) {
            if (programExists(request.getProgramId())) {
                success = updateProgram(request);
            } else {
                success = insertProgram(request);
            }
        }
        return success;
    }

    /**
     * Maps the current row of a cursor built from the FIELDS column order into a program; the
     * caller must have positioned the cursor, and withPeople adds one selectPeople query per row.
     */
    private SFREpgProgram readProgram(Context cntxt, Cursor cursor, boolean withPeople) {
        SFREpgProgram.ProgramBuilder builder = SFREpgProgram.newBuilder();

        // Read first because the channel logo lookup below needs the same value.
        int epgId = cursor.getInt(2);
        builder.withEpgId(epgId);

        builder.withId(cursor.getInt(0));
        // Column 0 is read both as the numeric id and as a string extra, so the two stay equal.
        builder.addExtra(SFREpgProgram.ExtraKeys.PLURIMEDIA_ID, cursor.getString(0));
        builder.addExtra(SFREpgProgram.ExtraKeys.UNIQUE_ID, cursor.getString(1));
        builder.withTitle(cursor.getString(3));
        builder.withUrl(cursor.getString(4));
        builder.withSubtitle(cursor.getString(5));
        builder.withSummary(cursor.getString(6));
        builder.withDescription(cursor.getString(7));
        builder.withImageInfo(EpgSyncManager.buildImageInfo(cntxt, cursor.getString(8), cursor.getString(5)));
        builder.withProviderImageInfo(ChannelService.getChannelLogo(cntxt, epgId));

        builder.withStartDate(cursor.getLong(9));
        builder.withEndDate(cursor.getLong(10));
        builder.withRank((cursor.getInt(10) - cursor.getInt(9)) / 1000);
        builder.withSortOrder(cursor.getInt(11));
        builder.withDisplayIndex(cursor.getInt(12));
        builder.withChannelNumber(cursor.getInt(13));
        builder.withPriority(cursor.getInt(14));
        builder.withType(AgeRatingMapper.fromLevelCode(cursor.getInt(15)));
        builder.withIndex(cursor.getInt(16));
        // Only a stored 1 gives HD or VM; 0 or any other value gives SD or VF.
        builder.withVideoQuality(cursor.getInt(18) == 1 ? SFRCommonType.VIDEO_QUALITY.HD : SFRCommonType.VIDEO_QUALITY.SD);
        builder.withStatus(cursor.getInt(19) == 1 ? SFRCommonType.AudioVersion.VM : SFRCommonType.AudioVersion.VF);
        builder.withRestartActive(cursor.getInt(20) == 1);
        builder.withRecordable(cursor.getInt(21) == 1);

        if (withPeople) {
            // The people query keys on column 0, the program_id, read as an int.
            builder.withCategories(selectPeople(cursor.getInt(0)));
        }

        return builder.build();
    }

    /**
     * Looks programs up by a comma list of program_uid values, each bound as its own parameter,
     * and returns them ordered by start time; returns a non-empty list or throws EpgException with
     * NO_PROGRAM.
     */
    public List<SFREpgProgram> selectPrograms(Context cntxt, String programIds, boolean withPeople) throws ServiceException {
        List<SFREpgProgram> programs = null;
        Cursor cursor = null;
        String[] idArgs = splitIds(programIds);
        // For "'a','b'" this gives idArgs ["a", "b"] and a query ending "IN (?,?) ORDER BY
        // p.start_time".
        String query = ProgramQueries.buildProgramsByUidQuery(placeholders(idArgs.length));
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery(query, idArgs);
            if (cursor != null) {
                programs = new ArrayList<>();
                for (int i = 0, nb = cursor.getCount(); i < nb; i++) {
                    cursor.moveToPosition(i);
                    programs.add(readProgram(cntxt, cursor, withPeople));
                }
                // An empty result is treated as an error, the same as a null cursor.
                if (programs.size() <= 0) {
                    throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectPrograms" +
                            "(programIds=" + programIds + ") - No program found");
                }
            } else {
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectPrograms" +
                        "(programIds=" + programIds + ") - No program found");
            }
        } catch (SQLException e) {
            // A database error is rethrown with the same NO_PROGRAM code, so callers cannot tell
            // it from an empty result by code alone.
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return programs;
    }

    public SFREpgProgram selectProgram(Context cntxt, SFREpgProgram.IdType idType, String id, boolean withPeople) throws ServiceException {
        SFREpgProgram program = null;
        Cursor cursor = null;
        // A null id becomes the text "null" through String.valueOf, not SQL NULL.
        String query = ProgramQueries.buildProgramQuery(idType, "?");
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery(query, new String[]{String.valueOf(id)});
            if (cursor == null) {
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgram" +
                        "(idType=" + idType.name() + ", id=" + id + ")");
            }
            // With several matches only the first row is used, in whatever order SQLite returns
            // since the query has no ORDER BY.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                program = readProgram(cntxt, cursor, withPeople);
            } else {
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgram" +
                        "(idType=" + idType.name() + ", id=" + id + ")");
            }
        } catch (SQLException e) {
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return program;
    }

    /**
     * Finds the program on a channel airing at time, with start_time <= time <= end_time inclusive
     * at both ends; with A 20:00-21:00 and B 21:00-22:00, a time of 21:00 matches both and the
     * first row returned wins.
     */
    public SFREpgProgram selectProgramAt(Context context, int epgId, long time, boolean withPeople) throws ServiceException {
        SFREpgProgram program = null;
        Cursor cursor = null;
        // time is bound twice, once for each bound of the interval.
        String[] whereArgs = {Integer.toString(epgId), Long.toString(time), Long.toString(time)};
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery("SELECT p.program_id, p.program_uid, p.epg_id, p.title, p.subtitle, " +
                    "p.genre, p.review, p.description, p.image_name, p.start_time, p.end_time, " +
                    "p.episode_num, p.episode_quantity, p.season_num, p.year, p.csa, p.rating, " +
                    "p.prime, p.hd, p.vm, p.restart_active, p.restart_controls " +
                    "FROM Program p " +
                    "WHERE p.epg_id=? AND p.start_time<=? AND p.end_time>=?", whereArgs);
            if (cursor == null) {
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgramAt" +
                        "(startTime=" + time + ", channelEpgId=" + epgId + ", withPeople=" + withPeople + ")");
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                program = readProgram(context, cursor, withPeople);
            } else {
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgramAt" +
                        "(startTime=" + time + ", channelEpgId=" + epgId + ", withPeople=" + withPeople + ")");
            }
        } catch (SQLException e) {
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return program;
    }

    /**
     * NOW delegates to selectProgramAt with the current time; TONIGHT joins TonightProgram on
     * tonight_program_id, so it returns only the first evening pick and needs
     * refreshTonightPrograms to have filled the table; any other slot throws
     * notImplementedException.
     */
    public SFREpgProgram selectProgram(Context cntxt, EpgService.ProgramTimeSlot type, int epgId, boolean withPeople) throws ServiceException {
        SFREpgProgram program = null;
        switch (type) {
            case NOW:
                program = selectProgramAt(cntxt, epgId, DateUtils.now(), withPeople);
                break;

            case TONIGHT:
                Cursor cursor = null;
                try {
                    String[] whereArgs = {Integer.toString(epgId)};
                    SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
                    cursor = mWsaeDb.rawQuery("SELECT p.program_id, p.program_uid, p.epg_id, p.title, p.subtitle, " +
                            "p.genre, p.review, p.description, p.image_name, p.start_time, p.end_time, " +
                            "p.episode_num, p.episode_quantity, p.season_num, p.year, p.csa, p.rating, " +
                            "p.prime, p.hd, p.vm, p.restart_active, p.restart_controls " +
                            "FROM Program p, TonightProgram tp " +
                            "WHERE p.epg_id=? AND p.epg_id=tp.channel_epg_id AND p.program_id=tp.tonight_program_id", whereArgs);
                    if (cursor == null) {
                        throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgram" +
                                "(type=" + type.name() + ", channelEpgId=" + epgId + ", withPeople=" + withPeople + ")");
                    }
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        program = readProgram(cntxt, cursor, withPeople);
                    } else {
                        throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "selectProgram" +
                                "(type=" + type.name() + ", channelEpgId=" + epgId + ", withPeople=" + withPeople + ")");
                    }
                } catch (SQLException e) {
                    throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            default:
                throw new ServiceException(ServiceException.notImplementedException,
                        "selectProgram(type=" + type.name() + ")");
        }
        return program;
    }

    /* ProgramPerson */

    private boolean deleteOrphanPeople() {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM People WHERE program_id NOT IN " +
                            "(SELECT program_id FROM Program)");
            statement.execute();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Deletes all person rows of one program; the parameter holds the program id that
     * updateProgram passes.
     */
    private boolean deletePeopleOf(String sessionId) {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("DELETE FROM People WHERE program_id=?");
            statement.bindString(1, sessionId);
            statement.execute();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Links the person to the program id the person itself carries, not the one in the program
     * request; that id goes through SQLiteStatement.bindString, which rejects null with
     * IllegalArgumentException, not caught by the SQLException handler here.
     */
    private boolean insertPerson(RequestParams person) {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("INSERT INTO People (program_id, first_name, last_name, function, role) " +
                            "VALUES (?, ?, ?, ?, ?)");
            statement.bindString(1, person.getProgramId());
            SqlUtils.bindString(statement, 2, person.getFirstName());
            SqlUtils.bindString(statement, 3, person.getLastName());
            SqlUtils.bindString(statement, 4, person.getFunction());
            SqlUtils.bindString(statement, 5, person.getRole());
            statement.executeInsert();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Once one insert fails, success is false and the && skips insertPerson for the rest, so with
     * three people where the second fails the third is never written; a null list returns false.
     */
    private boolean insertPeople(List<RequestParams> people) {
        boolean success = true;
        if (people != null) {
            for (RequestParams person : people) {
                success = success && insertPerson(person);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Joins first and last name with a space and keeps only rows whose builder passes isValid; an
     * SQLException ends the loop and returns what was collected so far instead of throwing.
     */
    public List<ServiceInfo2> selectPeople(int programId) {
        List<ServiceInfo2> people = new ArrayList<>();
        Cursor cursor = null;
        String[] whereArgs = {String.valueOf(programId)};
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery("SELECT program_id, first_name, last_name, function, role " +
                    "FROM People " +
                    "WHERE program_id=?", whereArgs);
            if (cursor != null) {
                for (int i = 0, nb = cursor.getCount(); i < nb; i++) {
                    cursor.moveToPosition(i);
                    ServiceInfo2.Builder builder = ServiceInfo2.builder();
                    builder.setRealName(cursor.getString(1) + " " + cursor.getString(2));
                    builder.setFunction(cursor.getString(3));
                    builder.setDescription(cursor.getString(4));
                    if (builder.isValid()) {
                        people.add(builder.build());
                    }
                }
                cursor.close();
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return people;
    }

    /* Tonight */

    private boolean insertTonightPrograms() {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("INSERT INTO TonightProgram (channel_epg_id, tonight_program_id, tonight2_program_id) " +
                            "SELECT Channel.epg_id, tprogram.tprogram_id, t2program.program_id " +
                            "FROM Channel " +
                            "LEFT JOIN (" +
                            "  SELECT P2.epg_id as channelEsgId, min(P2.start_time) as m, t.tprogram_id as tprogram_id" +
                            "   FROM Program as P2" +
                            "   LEFT JOIN (" +
                            "    SELECT P1.epg_id as channelEsgId, P1.program_id as tprogram_id, P1.title as ttitle, P1.end_time as tend" +
                            "     FROM Program as P1" +
                            "     LEFT JOIN (" +
                            "      SELECT epg_id, min(start_time) as m" +
                            "       FROM Program as P0" +
                            "       WHERE end_time >= ? AND end_time - start_time >= 30*60*1000 AND start_time <= ?" +
                            "      GROUP BY epg_id" +
                            "     ) p ON p.epg_id = P1.epg_id" +
                            "     WHERE P1.start_time = p.m" +
                            "     GROUP BY P1.program_id" +
                            "  ) t ON P2.epg_id = channelEsgId" +
                            "   WHERE P2.start_time >= tend AND P2.end_time - P2.start_time >= 30*60*1000" +
                            "   GROUP BY P2.epg_id" +
                            " ) tprogram ON (Channel.epg_id = channelEsgId)" +
                            "LEFT JOIN ProgramPeople t2program ON (Channel.epg_id = t2program.epg_id AND t2program.start_time = tprogram.m)" +
                            "WHERE Channel.epg_id IN (SELECT DISTINCT Program.epg_id FROM Program)");
            // The first bound value filters end_time >= ? in the innermost subquery and the second
            // start_time <= ?; the innermost query keeps programs of at least 30*60*1000 = 1800000
            // ms and takes the earliest start per channel, and the middle query takes the earliest
            // such long program starting at or after that pick ends. With 20:30-21:15, 21:15-21:25
            // and 21:25-23:00, the pick is the 20:30 program and the next start is 21:25, since
            // the 10-minute slot is too short.
            statement.bindLong(1, DateUtils.ninePmToday());
            statement.bindLong(2, DateUtils.twoAmTomorrow());
            statement.executeInsert();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Overwrites both picks of one channel's row; only fillMissingTonightPrograms calls it, and
     * its result is ignored there.
     */
    private boolean updateTonightProgram(int epgId, int tonightId, int tonight2Id) {

        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = databaseHelper.getWritableDatabase()
                    .compileStatement("UPDATE TonightProgram SET tonight_program_id=?, " +
                            "tonight2_program_id=? WHERE channel_epg_id=?");
            statement.bindLong(1, tonightId);
            statement.bindLong(2, tonight2Id);
            statement.bindLong(3, epgId);
            statement.executeInsert();
            statement.close();
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * For channels whose first pick is NULL or 0, takes the program on air at nine tonight
     * (start_time <= 9 pm < end_time) and the program starting exactly when it ends, and stores
     * them; it returns true in every case, even on SQLException.
     */
    private boolean fillMissingTonightPrograms() {
        long ninePm = DateUtils.ninePmToday();
        String[] whereArgs = {Long.toString(ninePm), Long.toString(ninePm)};
        Cursor cursor = null;
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            // The LEFT JOIN keeps a channel whose aired program has no directly following one.
            cursor = mWsaeDb.rawQuery("SELECT tonight.epg_id, tonight.program_id, tonight2.program_id " +
                    "FROM Program tonight " +
                    "LEFT JOIN Program tonight2 ON tonight2.epg_id = tonight.epg_id AND tonight2.start_time = tonight.end_time " +
                    "WHERE tonight.epg_id IN (" +
                    "  SELECT channel_epg_id" +
                    "   FROM TonightProgram" +
                    "   WHERE tonight_program_id IS NULL OR tonight_program_id=0" +
                    " ) " +
                    "AND tonight.start_time <= ? AND tonight.end_time > ?", whereArgs);
            if (cursor != null) {
                for (int i = 0, nb = cursor.getCount(); i < nb; i++) {
                    cursor.moveToPosition(i);
                    updateTonightProgram(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                }
                cursor.close();
            }
        } catch (SQLException e) {
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Order matters: clearing must precede the insert, which adds a row per channel, and filling
     * only finds rows the insert left empty; each step runs only if the one before returned true.
     */
    public boolean refreshTonightPrograms() {
        boolean succeeded = deleteAllTonightPrograms();
        if (succeeded) {
            succeeded = insertTonightPrograms();
        }
        if (succeeded) {
            succeeded = fillMissingTonightPrograms();
        }
        return succeeded;
    }

    /**
     * Maps each channel epg id to a two-element list of its first and second pick; the HashMap
     * does not keep the ORDER BY order, a repeated channel id keeps the last row read, and errors
     * yield what was read so far.
     */
    public Map<Integer, List<Integer>> selectTonightPrograms() {
        Map<Integer, List<Integer>> programs = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery("SELECT channel_epg_id, tonight_program_id, tonight2_program_id " +
                    "FROM TonightProgram " +
                    "ORDER BY channel_epg_id", null);
            if (cursor != null) {
                for (int i = 0, nb = cursor.getCount(); i < nb; i++) {
                    cursor.moveToPosition(i);
                    List<Integer> ids = new ArrayList<>(2);
                    ids.add(cursor.getInt(1));
                    ids.add(cursor.getInt(2));
                    programs.put(cursor.getInt(0), ids);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return programs;
    }

    /* Search */

    public ArrayList<String> searchProgramTitles(String query) {
        ArrayList<String> programTitles = new ArrayList<>();
        Cursor cursor = null;
        String[] whereArgs = {query + "%"};
        try {
            SQLiteDatabase mWsaeDb = databaseHelper.getReadableDatabase();
            cursor = mWsaeDb.rawQuery("SELECT p.program_id, p.program_uid, p.epg_id, p.title, p.subtitle, " +
                    "p.genre, p.review, p.description, p.image_name, p.start_time, p.end_time, " +
                    "p.episode_num, p.episode_quantity, p.season_num, p.year, p.csa, p.rating, " +
                    "p.prime, p.hd, p.vm, p.restart_active, p.restart_controls " +
                    "FROM Program p " +
                    "WHERE p.title LIKE ? " +
                    "LIMIT 10", whereArgs);
            if (cursor != null) {
                for (int i = 0, nb = cursor.getCount(); i < nb; i++) {
                    cursor.moveToPosition(i);
                    String title = cursor.getString(3);
                    // Keeps the first spelling seen: rows "News", "news", "Newsroom" give ["News",
                    // "Newsroom"]; the inner loop scans the whole list rather than stopping at the
                    // first match.
                    if (programTitles.size() > 0) {
                        Boolean add = true;
                        for (int j = 0; j < programTitles.size(); j++) {
                            if (title.toLowerCase().equals(programTitles.get(j).toLowerCase())) {
                                add = false;
                            }
                        }
                        if (add) {
                            programTitles.add(title);
                        }
                    } else {
                        programTitles.add(title);
                    }
                }
            }
            cursor.close();
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return programTitles;
    }

    /**
     * Starts a transaction on the helper; reopenDatabase commits it, so the two calls go in pairs,
     * this one first.
     */
    public void resetDatabase() {
        databaseHelper.beginTransaction();
    }

    /**
     * Commits the transaction opened by resetDatabase.
     */
    public void reopenDatabase() {
        databaseHelper.commitTransaction();
    }

}
