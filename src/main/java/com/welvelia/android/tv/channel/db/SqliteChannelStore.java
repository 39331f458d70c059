/*
 * Stores TV channels, their categories and their access rights in three SQLite tables (Channel,
 * channel_category, ChannelRights) and reads them back as SFRChannel and ChannelRights objects.
 * Write paths replace all channels and categories in one helper transaction, while rights are
 * upserted row by row and survive a channel refresh. Read paths build SQL in the nested
 * ChannelStatements helpers, run it on the helper's readable database, and turn each cursor row
 * into a channel through readChannel. All queries except the category list share one column
 * layout, with Channel columns at indices 0 to 6 and ChannelRights columns at 7 to 13, so
 * readChannel can read any of their cursors.
 */
package com.welvelia.android.tv.channel.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.tv.channels.ChannelRights;
import com.welvelia.android.tv.api.tv.model.Channel;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every method catches android.database.SQLException and returns zero, an empty list, null or
 * false instead. The only method that throws is findChannelsByThematics, which raises
 * ServiceException when the grouped result is empty.
 */
public class SqliteChannelStore implements ChannelDao {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SqliteChannelStore.class);

    /**
     * Supplies the readable and writable databases and the begin and commit transaction calls that
     * every method goes through.
     */
    private EsgDatabase helper;

    public SqliteChannelStore(EsgDatabase db) {
        this.helper = db;
    }

    @Override
    public void clearChannels() {
        // Empties all three tables, so rights go as well. insertChannels only empties the first
        // two.
        deleteChannels();
        deleteChannelCategories();
        deleteChannelRights();
    }

    @Override
    public int countChannels() {
        // Stays 0 if the query fails or returns no row.
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // COUNT(*) always yields exactly one row, so the cursor check below only guards
            // against a null or failed cursor.
            cursor = db.rawQuery("SELECT COUNT(*) FROM Channel", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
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
        return count;
    }

    @Override
    public void insertChannels(List<Channel> channels) {
        // A null list is ignored entirely, so the existing channels are kept. An empty list still
        // wipes both tables.
        if (channels != null) {
            helper.beginTransaction();
            // Remove all previous data
            deleteChannels();
            deleteChannelCategories();
            for (Channel channel : channels) {
                // Channels with a zero or negative id are skipped, and so are their categories.
                if (channel.getChannelId() > 0) {
                    insertChannel(channel);
                    // A channel with no categories is still inserted, because
                    // insertChannelCategories swallows the empty-categories case and returns
                    // false.
                    insertChannelCategories(channel);
                }
            }
            helper.commitTransaction();
        }
    }

    @Override
    public void insertChannelThematics(List<com.welvelia.android.tv.api.tv.model.ChannelRights> thematics) {
        // Rights are merged per channel rather than replaced, so channels missing from this list
        // keep their earlier rights.
        if (thematics != null) {
            helper.beginTransaction();
            for (com.welvelia.android.tv.api.tv.model.ChannelRights theme : thematics) {
                // Entries with a channel id of 0 or less are dropped here, and upsertChannelRights
                // repeats the same check.
                if (theme.getChannelId() > 0) {
                    upsertChannelRights(theme.getChannelId(), theme);
                }
            }
            helper.commitTransaction();
        }
    }

    @Override
    public List<SFRChannelThematic> getThematics() {
        List<SFRChannelThematic> thematics = new ArrayList<SFRChannelThematic>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Lists each distinct category of channels whose rights row has has_access set to '1'.
            // RightsBinder stores has_access as 1 or 0. Channels without a rights row are excluded
            // by the inner join.
            cursor = db.rawQuery("SELECT DISTINCT channel_category.category FROM " +
                    "channel_category, ChannelRights " +
                    "WHERE ChannelRights.channel_id=channel_category.channel_id " +
                    "AND ChannelRights.has_access='1'", null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    String channelThematic = cursor.getString(0);
                    // Null or empty category strings give no thematic, so the result can be
                    // shorter than the cursor.
                    if (!StringUtils.isEmpty(channelThematic)) {
                        SFRChannelThematic thematic = SFRChannelThematic.newBuilder()
                                .setLabel(channelThematic).build();
                        thematics.add(thematic);
                    }
                }
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thematics;
    }

    /**
     * Get the rights of the channel whose id is {@code query}; {@code key} is not used.
     */
    @Override
    public ChannelRights findChannel(SFRChannel.ChannelKey key, String query) {
        // The id is wrapped in a one-element list so the generic IN-clause query can be reused. It
        // produces "channel_id IN (?)" bound to the given id.
        List<String> channelRightIds = new ArrayList<>();
        channelRightIds.add(query);
        List<ChannelRights> results = getChannelRightsByIds(channelRightIds);
        // Only the first row is returned. The result is null when there is no rights row for that
        // id or when the query failed.
        if (results != null && results.size() > 0) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Load the detailed Channel info for a channel, including its rights.
     */
    @Override
    public SFRChannel findChannelDetail(SFRChannel.ChannelType type, SFRChannel.ChannelKey key, String value) {
        SFRChannel loaded = null;

        // buildDetailQuery always ends in a single "?" placeholder, so value is the only bound
        // argument.
        String[] queryVars = {value};
        Cursor mCursor = null;
        try {
            String query = ChannelStatements.ChannelQueries.buildDetailQuery(key, value);
            SQLiteDatabase db = helper.getReadableDatabase();
            mCursor = db.rawQuery(query, queryVars);
            if (mCursor != null) {
                // Only the first matching row is read. For example, if several channels shared a
                // plurimedia_id under CHANNEL_EPG_ID, only one would be returned.
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    loaded = ChannelStatements.ChannelQueries.readChannel(mCursor, type);
                }
                mCursor.close();
            }
        } catch (SQLException sfE) {
            if (mCursor != null) {
                mCursor.close();
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return loaded;
    }

    @Override
    public List<SFRChannel> findChannelsByIds(SFRChannel.ChannelType type, List<String> channelIds, boolean filterDisplay, boolean filterStream) {

        int count = 0;
        Cursor mCursor = null;
        List<SFRChannel> channels = new ArrayList<SFRChannel>();
        try {
            final String query;
            // With null ids the query has no IN clause and selects every channel that passes the
            // type and rights filters.
            if (channelIds == null) {
                query = ChannelStatements.ChannelQueries.buildByIdsQuery(type, null, filterDisplay, filterStream);
            } else {
                query = ChannelStatements.ChannelQueries.buildByIdsQuery(type, channelIds, filterDisplay, filterStream);
            }
            // The ids are bound in list order, one per "?" in the IN clause. For example,
            // ["3","7"] yields "IN (?,?)" bound to 3 and 7.
            final String[] args = channelIds == null ? null : channelIds.toArray(new String[channelIds.size()]);
            SQLiteDatabase db = helper.getReadableDatabase();
            mCursor = db.rawQuery(query, args);

            if (mCursor != null) {
                count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    // Rows are read in cursor order, which for non-SFR types is the ORDER BY
                    // op_zapping_id, zapping_id set in buildByIdsQuery.
                    channels.add(ChannelStatements.ChannelQueries.readChannel(mCursor, type));
                }
                mCursor.close();
            }
        } catch (SQLException sfE) {
            if (mCursor != null) {
                mCursor.close();
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return channels;
    }

    @Override
    public List<SFRChannel> findChannelsByThematics(SFRChannel.ChannelType type, SFRChannelThematic[] thematics, boolean filterStream, int limit) throws ServiceException {
        // The labels become both the LIKE placeholders and their bound arguments. Each label is
        // used as a LIKE pattern, so it matches exactly unless it holds % or _.
        String[] thematicsLabel = SFRChannelThematic.ThematicUtils.toLabels(thematics);
        // Only displayed channels are considered, because groupChannelsByThematic always asks
        // buildThematicQuery for onlyDisplay.
        Map<SFRChannelThematic, List<SFRChannel>> channelsByThematic = groupChannelsByThematic(type, thematicsLabel, filterStream, limit);
        // This triggers only if the query failed or no cursor came back. Once a cursor is read, at
        // least one entry is always put in the map.
        if (channelsByThematic.size() == 0) {
            throw new ServiceException(ServiceException.badMethodParameters,
                    "selectChannelsByThematic(thematic=" + thematics + ") - Implementation Issue : size is " + channelsByThematic.size());
        }

        List<SFRChannel> channels = new ArrayList<>();
        // The values come in the TreeMap's key order, so the channels are concatenated group by
        // group in that order. A channel listed under two categories appears twice.
        Collection<List<SFRChannel>> values = channelsByThematic.values();
        for (List<SFRChannel> channelsInSameThematic : values) {
            channels.addAll(channelsInSameThematic);
        }
        // An empty result is reported as an error rather than an empty list. This is the case when
        // no row matched, because the final put then stores an empty list.
        if (channels.size() <= 0) {
            throw new ServiceException(ServiceException.badMethodParameters,
                    "selectChannelsByThematic(thematic=" + thematics + ") - Implementation Issue (size=" + channelsByThematic.size() + ")");

        }

        return channels;
    }

    /**
     * Groups channels by category in a single pass over rows that buildThematicQuery sorts by
     * category. Each run of consecutive rows with the same category, compared ignoring case,
     * becomes one list. For example, rows tagged A, A, B give {A: [c1, c2], B: [c3]}. The TreeMap
     * orders its keys by their natural ordering.
     */
    public Map<SFRChannelThematic, List<SFRChannel>> groupChannelsByThematic(SFRChannel.ChannelType type, String[] channelThematicStrings, boolean filterStream, int limit) {
        String currentThematic = null;
        Cursor mCursor = null;
        // A TreeMap keeps one list per equal key, so a later put with an equal thematic replaces
        // the earlier list.
        Map<SFRChannelThematic, List<SFRChannel>> channelsByThematic = new TreeMap<>();
        List<SFRChannel> currentThematicChannels = new ArrayList<>();

        try {
            final String query = ChannelStatements.ChannelQueries.buildThematicQuery(type, true, filterStream, channelThematicStrings, limit);
            // A null or empty array matches the query built without placeholders (category IS NOT
            // NULL), so no arguments are passed then.
            final String[] args = (channelThematicStrings == null || channelThematicStrings.length == 0) ? null : channelThematicStrings;

            SQLiteDatabase db = helper.getReadableDatabase();
            mCursor = db.rawQuery(query, args);

            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    // Index 14 is channel_category.category, the column appended after the 14
                    // channel and rights columns (0 to 13).
                    final String thematic = mCursor.getString(14);
                    // Rows with an empty category are skipped and do not break the current run.
                    if (!StringUtils.isEmpty(thematic)) {

                        // A new category closes the current run. The finished list is stored under
                        // its label only if it is non-empty, and a fresh list is started.
                        if (currentThematic == null || !(thematic.equalsIgnoreCase(currentThematic))) {
                            if (currentThematicChannels.size() > 0) {
                                SFRChannelThematic channelThematic = SFRChannelThematic.newBuilder().setLabel(currentThematic).build();
                                channelsByThematic.put(channelThematic, currentThematicChannels);
                            }
                            currentThematicChannels = new ArrayList<>();
                            currentThematic = thematic;
                        }
                        currentThematicChannels.add(ChannelStatements.ChannelQueries.readChannel(mCursor, type));
                    }
                }
                // The last run is never closed inside the loop, so it is stored here. With zero
                // usable rows this stores an empty list under a null label.
                SFRChannelThematic channelThematic = SFRChannelThematic.newBuilder().setLabel(currentThematic).build();
                channelsByThematic.put(channelThematic, currentThematicChannels);

                mCursor.close();
            }
        } catch (SQLException sfE) {
            if (mCursor != null) {
                mCursor.close();
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return channelsByThematic;
    }

    @Override
    public List<SFRChannel> findChannelsByGroup(SFRChannel.ChannelType type, String channelName, int limit) {
        int count = 0;
        Cursor mCursor = null;
        List<SFRChannel> channels = new ArrayList<SFRChannel>();
        try {
            // The display filter is always applied and the stream filter never is. LIMIT is
            // appended unconditionally, and SQLite returns no rows for LIMIT 0 and treats a
            // negative limit as no limit.
            final String query = ChannelStatements.ChannelQueries.buildSearchQuery(type, true, false, limit);
            SQLiteDatabase db = helper.getReadableDatabase();
            // The searched name is bound as an argument instead of being written into the SQL
            mCursor = db.rawQuery(query, new String[]{"%" + channelName + "%"});
            if (mCursor != null) {
                count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    channels.add(ChannelStatements.ChannelQueries.readChannel(mCursor, type));
                }
            }
        } catch (SQLException sfE) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return channels;
    }

    /**
     * Returns one ChannelRights per matching row, in cursor order. With null ids the query has no
     * WHERE clause and returns the rights of every channel.
     */
    public List<ChannelRights> getChannelRightsByIds(List<String> channelIds) {
        int count = 0;
        Cursor mCursor = null;
        List<ChannelRights> result = new ArrayList<ChannelRights>();
        try {
            final String query = ChannelStatements.RightsQueries.selectRightsByIds(channelIds);
            // Each id fills one placeholder of the IN clause built by selectRightsByIds, in the
            // same order.
            final String[] args = channelIds == null ? null : channelIds.toArray(new String[channelIds.size()]);
            SQLiteDatabase db = helper.getReadableDatabase();
            mCursor = db.rawQuery(query, args);
            if (mCursor != null) {
                count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    // readRights drops the channel id, so callers cannot tell which row belongs to
                    // which id except by order.
                    result.add(ChannelStatements.RightsQueries.readRights(mCursor));
                }
                mCursor.close();
            }
        } catch (SQLException sfE) {
            if (mCursor != null) {
                mCursor.close();
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return result;
    }


    /***************************************************************************
     * CHANNELS
     ***************************************************************************/
    private boolean deleteChannels() {
        // Returns true only when the DELETE ran without SQLException. insertChannels ignores the
        // result.
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            // compileStatement is used because DELETE returns no rows. execute() runs it without
            // creating a cursor.
            stmt = helper.getWritableDatabase().compileStatement("DELETE FROM Channel");
            stmt.execute();
            stmt.close();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }

    private boolean deleteChannelCategories() {
        // Same pattern as deleteChannels, applied to channel_category.
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            stmt = helper.getWritableDatabase().compileStatement("DELETE FROM channel_category");
            stmt.execute();
            stmt.close();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }

    /**
     * Inserts one Channel row. The seven placeholders are filled by ChannelBinder in the listed
     * column order, with update_ts set to the time of binding.
     */
    private boolean insertChannel(Channel channel) {
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            // The column order in this statement must stay aligned with ChannelBinder's
            // placeholder indices 1 to 7.
            stmt = helper.getWritableDatabase().compileStatement("INSERT INTO Channel (name, image, plurimedia_id, replay_catalog_id, " +
                    "zapping_id, update_ts, channel_id" +
                    ") VALUES (?, ?, ?, ?, " +
                    "?, ?, " +
                    "?)");
            ChannelStatements.ChannelBinder.bind(stmt, channel);

            stmt.executeInsert();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }


    /***************************************************************************
     * CATEGORIES
     ***************************************************************************/

    private boolean insertChannelCategories(Channel channel) {
        // Inserts all categories of one channel with a single multi-row INSERT. Returns false when
        // the channel has no categories or the insert fails.
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            // build throws EmptyCategoriesException for a null or empty category list before any
            // statement is compiled, so stmt stays null in that case.
            stmt = helper.getWritableDatabase().compileStatement(ChannelStatements.CategoryInsertQuery.build(channel));
            // bind must receive the same channel as build, so that the number of bound pairs
            // equals the number of "(?, ?)" groups.
            ChannelStatements.CategoryInsertQuery.bind(stmt, channel);
            stmt.executeInsert();
            success = true;
        } catch (SQLException e) {
        } catch (ChannelStatements.EmptyCategoriesException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }

    /***************************************************************************
     * RIGHTS
     ***************************************************************************/
    private boolean upsertChannelRights(int channelId, com.welvelia.android.tv.api.tv.model.ChannelRights rights) {
        // Only positive ids with non-null rights are written. Any other input returns false
        // without touching the database.
        if (channelId > 0 && rights != null) {
            // The existence check and the write are two separate statements, run inside the
            // caller's transaction when called from insertChannelThematics.
            if (hasChannelRights(channelId)) {
                return updateChannelRights(channelId, rights);
            } else {
                return insertChannelRights(channelId, rights);
            }
        }
        return false;
    }

    /**
     * Returns true when at least one ChannelRights row has this channel_id, and false when there
     * is none or the query fails.
     */
    private boolean hasChannelRights(int channelId) {
        Cursor cursor = null;
        try {
            // The id is an int concatenated into the SQL, so no arguments are bound.
            final String singleQuery = ChannelStatements.RightsQueries.existsQuery(channelId);
            cursor = helper.getReadableDatabase().rawQuery(singleQuery, null);
            // The cursor is closed in the finally block even on the early return.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The value passed as zappingId is bound by RightsBinder at placeholder 10, which is the
     * channel_id column.
     */
    private boolean insertChannelRights(int zappingId, com.welvelia.android.tv.api.tv.model.ChannelRights rights) {
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            // The ten columns appear in the order of RightsBinder's indices 1 to 10, with
            // channel_id last.
            stmt = helper.getWritableDatabase().compileStatement("INSERT INTO ChannelRights (has_access, display, " +
                    "diffusion_right, fttb_restricted, startover, " +
                    "has_stream, op_zapping_id, offset, update_ts, channel_id" +
                    ") VALUES (?, ?, " +
                    "?, ?, ?, " +
                    "?, ?, ?, ?, ?)");
            ChannelStatements.RightsBinder.bind(stmt, zappingId, rights);

            stmt.executeInsert();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }

    /**
     * Overwrites every rights column of the row whose channel_id equals channelId. RightsBinder
     * binds channel_id at index 10, which here is the WHERE placeholder.
     */
    private boolean updateChannelRights(int channelId, com.welvelia.android.tv.api.tv.model.ChannelRights rights) {
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            // SET lists the same nine columns in the same order as the INSERT, so the one
            // RightsBinder serves both statements.
            stmt = helper.getWritableDatabase().compileStatement("UPDATE ChannelRights SET has_access=?, display=?, " +
                    "diffusion_right=?, fttb_restricted=?, startover=?, " +
                    "has_stream=?, op_zapping_id=?, offset=?, update_ts=? WHERE channel_id=?");
            ChannelStatements.RightsBinder.bind(stmt, channelId, rights);

            stmt.executeInsert();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }

    private boolean deleteChannelRights() {
        // Removes every rights row. It is called only from clearChannels.
        boolean success = false;
        SQLiteStatement stmt = null;
        try {
            stmt = helper.getWritableDatabase().compileStatement("DELETE FROM ChannelRights");
            stmt.execute();
            stmt.close();
            success = true;
        } catch (SQLException e) {
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return success;
    }


    /**
     * Builds the SQL text, binds statement arguments and maps cursor rows for the outer store.
     * Column and placeholder indices in these helpers must agree with each other and with the
     * store's statements.
     */
    public static class ChannelStatements {

        /**
         * Returns count "?" marks separated by commas. For example, 3 gives "?,?,?" and 0 or a
         * negative count gives an empty string.
         */
        private static String placeholders(int count) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append("?");
            }
            return builder.toString();
        }

        private static final class ChannelQueries {

            /**
             * Selects one channel joined with its rights, filtered on the column chosen by key.
             * The value itself is not written into the SQL and is bound by the caller to the
             * single "?".
             */
            static final String buildDetailQuery(SFRChannel.ChannelKey key, String mValue) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT ").append(" ");
                query.append("Channel.channel_id, Channel.name, Channel.image, Channel.plurimedia_id, Channel.replay_catalog_id, Channel.zapping_id, Channel.update_ts, ").append(" ");
                query.append("ChannelRights.has_access, ChannelRights.display, ChannelRights.diffusion_right, ChannelRights.fttb_restricted, ChannelRights.startover, ChannelRights.has_stream, ChannelRights.update_ts").append(" ");
                query.append("FROM Channel LEFT JOIN ChannelRights ON Channel.channel_id=ChannelRights.channel_id").append(" ");
                query.append("WHERE").append(" ");

                // CHANNEL_ID and CHANNEL_NUM_NC both filter on Channel.channel_id.
                switch (key) {
                    case CHANNEL_ID:
                        query.append("Channel.channel_id=?");
                        break;
                    case CHANNEL_TECH_ID:
                        query.append("Channel.tech_id=?");
                        break;
                    case CHANNEL_EPG_ID:
                        query.append("Channel.plurimedia_id=?");
                        break;
                    case CHANNEL_NUM_NC:
                        query.append("Channel.channel_id=?");
                        break;
                    case CHANNEL_REMOTE_CONTROL_ID:
                        query.append("Channel.remote_control_id=?");
                        break;
                }

                return query.toString();
            }

            /**
             * Return select statement to select a list of {@link SFRChannel} using {@code ids} values
             * as channel ids.
             */
            static final String buildByIdsQuery(SFRChannel.ChannelType type, List<String> ids, boolean onlyDisplay, boolean onlyStream) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT ").append(" ");
                query.append("Channel.channel_id, Channel.name, Channel.image, Channel.plurimedia_id, Channel.replay_catalog_id, Channel.zapping_id, Channel.update_ts, ").append(" ");
                query.append("ChannelRights.has_access, ChannelRights.display, ChannelRights.diffusion_right, ChannelRights.fttb_restricted, ChannelRights.startover, ChannelRights.has_stream, ChannelRights.update_ts").append(" ");
                // The LEFT JOIN keeps channels that have no rights row, with null values in
                // columns 7 to 13.
                query.append("FROM Channel LEFT JOIN ChannelRights ON Channel.channel_id=ChannelRights.channel_id ").append(" ");
                query.append("WHERE ").append(" ");

                // For a null list the IN clause and its trailing AND are left out, so the type
                // condition follows WHERE directly.
                if (ids != null) {
                    query.append("Channel.channel_id IN (")
                            .append(placeholders(ids.size()))
                            .append(") ")
                            .append(" ");
                    query.append("AND ").append(" ");
                }

                // For SFR, the always-true "1=1" gives WHERE a condition to end on. Other types
                // keep only channels with a positive zapping_id.
                switch (type) {
                    case SFR:
                        query.append("1=1 ").append(" ");
                        break;
                    default:
                        query.append("Channel.zapping_id > 0 ").append(" ");
                        break;
                }

                if (onlyDisplay) {
                    query.append("AND ChannelRights.display='1'");
                }

                if (onlyStream) {
                    query.append("AND ChannelRights.has_stream='1'");
                }

                // Only non-SFR types are ordered, first by the rights' op_zapping_id and then by
                // zapping_id. SFR rows come back in SQLite's unspecified order.
                switch (type) {
                    case SFR:
                        break;
                    default:
                        query.append("ORDER BY ChannelRights.op_zapping_id, Channel.zapping_id");
                        break;
                }

                return query.toString();
            }

            /**
             * Return select statement to select a list of {@link SFRChannel} whose name matches
             * the LIKE pattern given as the statement's single argument.
             */
            static final String buildSearchQuery(SFRChannel.ChannelType type, boolean onlyDisplay, boolean onlyStream, int numLimit) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT ").append(" ");
                query.append("Channel.channel_id, Channel.name, Channel.image, Channel.plurimedia_id, Channel.replay_catalog_id, Channel.zapping_id, Channel.update_ts, ").append(" ");

                query.append("ChannelRights.has_access, ChannelRights.display, ChannelRights.diffusion_right, ChannelRights.fttb_restricted, ChannelRights.startover, ChannelRights.has_stream, ChannelRights.update_ts").append(" ");
                query.append("FROM Channel LEFT JOIN ChannelRights ON Channel.channel_id=ChannelRights.channel_id").append(" ");
                query.append("WHERE ").append(" ");
                // The stored name is lowercased, while the bound pattern is used as given.
                query.append("LOWER(Channel.name) LIKE ?").append(" ");

                if (onlyDisplay) {
                    query.append("AND ChannelRights.display='1'");
                }

                if (onlyStream) {
                    query.append("AND ChannelRights.has_stream='1' ");
                }

                switch (type) {
                    case SFR:
                        break;
                    default:
                        query.append("ORDER BY ChannelRights.op_zapping_id, Channel.zapping_id ");
                        break;
                }

                // numLimit is written into the SQL as a number and is not bound.
                query.append("LIMIT ").append(numLimit);

                return query.toString();
            }

            /**
             * Selects channels with their rights and one category per row. A channel with several
             * categories therefore yields one row per category, and DISTINCT removes fully
             * identical rows. The category is at column index 14.
             */
            static final String buildThematicQuery(SFRChannel.ChannelType type, boolean onlyDisplay, boolean onlyStream, String[] thematics, int limit) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT DISTINCT ").append(" ");
                query.append("Channel.channel_id, Channel.name, Channel.image, Channel.plurimedia_id, Channel.replay_catalog_id, Channel.zapping_id, Channel.update_ts, ").append(" ");
                query.append("ChannelRights.has_access, ChannelRights.display, ChannelRights.diffusion_right, ChannelRights.fttb_restricted, ChannelRights.startover, ChannelRights.has_stream, ChannelRights.update_ts").append(" ");
                query.append(", channel_category.category ");

                query.append("FROM Channel ");
                query.append("LEFT JOIN ChannelRights ON Channel.channel_id=ChannelRights.channel_id ");
                query.append("LEFT JOIN channel_category ON Channel.channel_id=channel_category.channel_id ");
                query.append("WHERE ");
                // Each optional filter ends in "AND ", so the category condition written next
                // always closes the chain.
                if (onlyDisplay) {
                    query.append("ChannelRights.display='1' AND ");
                }

                if (onlyStream) {
                    query.append("ChannelRights.has_stream='1' AND ");
                }

                // With no thematics, any channel that has at least one category matches.
                if (thematics == null || thematics.length == 0) {
                    query.append("channel_category.category IS NOT NULL ");
                } else {

                    query.append("(");
                    boolean single = true;
                    // One "LIKE ?" is written per thematic and they are joined by OR. For example,
                    // two labels give "(channel_category.category LIKE ? OR
                    // channel_category.category LIKE ? ) ". The loop variable only counts the
                    // placeholders.
                    for (String thematiqueString : thematics) {
                        if (!single) {
                            query.append("OR ");
                        }
                        query.append("channel_category.category LIKE ? ");
                        single = false;
                    }
                    query.append(") ");
                }
                switch (type) {
                    case SFR:
                        break;
                    default:
                        query.append("AND Channel.zapping_id > 0 ");
                        break;
                }

                // Sorting by category first is what lets groupChannelsByThematic split the rows
                // into runs in one pass.
                query.append("ORDER BY channel_category.category ");
                switch (type) {
                    case SFR:
                        break;
                    default:
                        query.append(", ChannelRights.op_zapping_id, Channel.zapping_id ");
                        break;
                }

                // The limit applies to the total number of rows, not to each category. A limit of
                // 0 or less adds no LIMIT.
                if (limit > 0) {
                    query.append("LIMIT ").append(Integer.toString(limit));
                }

                return query.toString();
            }

            /**
             * Maps one cursor row laid out as columns 0 to 13 into an SFRChannel. The channel
             * fields come from 0 to 5, and the rights come from 7 to 12 and are set as the
             * channel's group.
             */
            private static SFRChannel readChannel(Cursor cursor, SFRChannel.ChannelType type) {

                SFRChannel.ChannelBuilder cBuilder = SFRChannel.newBuilder();
                String channelId = cursor.getString(0);
                int channelNumber;
                // Every type takes its number from zapping_id, because the switch has only a
                // default branch.
                switch (type) {
                    default:
                        channelNumber = cursor.getInt(5);
                        break;
                }
                cBuilder.setId(channelId)
                        .setTitle(cursor.getString(1))
                        .setLogo(SFRImageInfo.builder().setUri(cursor.getString(2)).build())
                        // Save Channel Info within [Extra] values
                        .putExtra(SFRChannel.ExtraKeys.channelIdExtra, cursor.getString(0))
                        .putExtra(SFRChannel.ExtraKeys.numNcExtra, String.valueOf(cursor.getInt(0)))
                        .putExtra(SFRChannel.GaiaIds.channelIdKey, String.valueOf(cursor.getInt(0)))
                        .putExtra(SFRChannel.GaiaIds.plurimediaIdKey, String.valueOf(cursor.getInt(3)))
                        .putExtra(SFRChannel.GaiaIds.zappingIdKey, String.valueOf(cursor.getInt(5)))
                        // [numberAndType] : the zapping_id column
                        .setNumberAndType(channelNumber, type)
                                // [tag] : the replay_catalog_id column
                        .setTag(cursor.getString(4))
                                // [epgId] : Equivalent to plurimedia_id field
                        .setEpgId(cursor.getInt(3));


                // Save rights
                cBuilder.setGroup(ChannelRights.builder()
                        .setSubscribed(cursor.getInt(7) == 1)
                        .setVisible(cursor.getInt(8) == 1)
                        .setDiffusionRights(cursor.getString(9))
                        .setFttbRestricted(cursor.getInt(10) == 1)
                        .setStartover(cursor.getInt(11) == 1)
                        .setAvailable(cursor.getInt(12) == 1)
                        .build());


                return cBuilder.build();
            }

        }


        /**
         * Builds and binds one INSERT that adds a row for every category of a channel.
         * EmptyCategoriesException signals that there is nothing to insert.
         */
        private static final class CategoryInsertQuery {
            static String build(Channel channel) throws EmptyCategoriesException {
                StringBuffer buffer = new StringBuffer();
                List<String> categoryList = channel.getCategories();
                if (categoryList == null || categoryList.size() < 1) {
                    throw new EmptyCategoriesException();
                }
                // Only the array's length is used, to decide how many value groups to write.
                String[] tabThematiques = categoryList.toArray(new String[categoryList.size()]);

                buffer.append("INSERT INTO channel_category ");
                buffer.append("(channel_id, category) ");
                buffer.append("VALUES ");
                // Writes one "(?, ?)" group per category, separated by commas. For example, three
                // categories give "(?, ?), (?, ?), (?, ?)".
                for (int idx = 0; idx < tabThematiques.length; idx++) {
                    buffer.append("(?, ?)");
                    if ((idx + 1) < tabThematiques.length) {
                        buffer.append(", ");
                    }
                }
                return buffer.toString();
            }

            /**
             * Fills the pairs in list order, with the channel id at odd indices and the category
             * at even ones. For example, category index 1 is bound at positions 3 and 4. The
             * category list must not change between build and bind.
             */
            static void bind(SQLiteStatement statement, Channel channel) {
                List<String> categoryList = channel.getCategories();
                for (int idx = 0; idx < categoryList.size(); idx++) {
                    statement.bindLong(2 * idx + 1, channel.getChannelId());
                    SqlUtils.bindString(statement, 2 * idx + 2, categoryList.get(idx));
                }
            }
        }

        private static final class RightsQueries {

            /**
             * The returned query yields one row per rights entry of the channel. Only the row
             * count is inspected by hasChannelRights.
             */
            static final String existsQuery(int channelId) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT 1 FROM ChannelRights WHERE channel_id=").append(channelId);
                return query.toString();
            }

            /**
             * Reads the rights columns in the fixed order that readRights expects, with channel_id
             * at index 0. A null list selects all rows.
             */
            static final String selectRightsByIds(List<String> ids) {
                StringBuffer query = new StringBuffer();
                query.append("SELECT ")
                        .append("channel_id, has_access, display, diffusion_right, fttb_restricted, startover, has_stream, update_ts")
                        .append(" ");
                query.append("FROM ChannelRights ");
                if (ids != null) {
                    query.append("WHERE ");
                    query.append("channel_id IN (")
                            .append(placeholders(ids.size()))
                            .append(") ");
                }
                return query.toString();
            }

            /**
             * Reads rights columns 1 to 6 from a selectRightsByIds cursor. A flag is true only
             * when its stored value is 1, and column 7 (update_ts) is ignored.
             */
            static ChannelRights readRights(Cursor cursor) {
                // channel_id is read but not kept in the rights
                cursor.getString(0);
                return ChannelRights.builder()
                        .setSubscribed(cursor.getInt(1) == 1)
                        .setVisible(cursor.getInt(2) == 1)
                        .setDiffusionRights(cursor.getString(3))
                        .setFttbRestricted(cursor.getInt(4) == 1)
                        .setStartover(cursor.getInt(5) == 1)
                        .setAvailable(cursor.getInt(6) == 1)
                        .build();
            }

        }

        private static final class ChannelBinder {

            /**
             * Binds the seven placeholders of the Channel insert. The channel's text fields go
             * through SqlUtils.bindString and its numeric ids through bindLong.
             */
            public static void bind(SQLiteStatement statement, Channel mChannel) {
                SqlUtils.bindString(statement, 1, mChannel.getName());
                SqlUtils.bindString(statement, 2, mChannel.getImage());
                SqlUtils.bindString(statement, 3, mChannel.getPlurimediaId());
                SqlUtils.bindString(statement, 4, mChannel.getReplayCatalogId());
                statement.bindLong(5, mChannel.getZappingId());
                // update_ts records the time of this insert in milliseconds since the epoch.
                statement.bindLong(6, System.currentTimeMillis());
                statement.bindLong(7, mChannel.getChannelId());

            }
        }


        private static final class RightsBinder {

            /**
             * Binds the ten placeholders shared by the rights insert and update. The boolean
             * fields are stored as 1 or 0, and channelId goes last.
             */
            public static void bind(SQLiteStatement statement, int channelId, com.welvelia.android.tv.api.tv.model.ChannelRights rights) {
                statement.bindLong(1, rights.hasAccess ? 1 : 0);
                statement.bindLong(2, rights.display ? 1 : 0);
                SqlUtils.bindString(statement, 3, rights.diffusionRights);
                statement.bindLong(4, rights.fttbRestricted ? 1 : 0);
                statement.bindLong(5, rights.startover ? 1 : 0);

                statement.bindLong(6, rights.hasStream ? 1 : 0);
                statement.bindLong(7, rights.opZappingId);
                statement.bindLong(8, rights.offset);
                // update_ts is refreshed to the current time on every insert and every update.
                statement.bindLong(9, System.currentTimeMillis());
                statement.bindLong(10, channelId);
            }
        }


        /**
         * A checked exception thrown by CategoryInsertQuery.build for a channel without
         * categories. insertChannelCategories catches it and returns false.
         */
        static class EmptyCategoriesException extends Exception {
        }

    }


}
