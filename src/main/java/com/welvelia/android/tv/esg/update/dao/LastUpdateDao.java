/*
 * Stores at most one LastUpdate row per update type through the database helper. save first checks
 * whether a row exists, then runs an UPDATE or an INSERT. Both statements go through one binder
 * whose parameter indices fit both SQL texts. find rebuilds an UpdateInfo from the row and parses
 * the stored bytes back into JSON extras. SQL failures come back as false or null instead of being
 * thrown.
 */
package com.welvelia.android.tv.esg.update.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.database.SqlUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LastUpdateDao {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(LastUpdateDao.class);

    private WsaeDatabaseHelper database;

    public LastUpdateDao(WsaeDatabaseHelper database) {
        this.database = database;
    }

    /**
     * Indices 1 to 6 follow start time, end time, version, last modified, etag and data in both
     * the INSERT column list and the UPDATE SET list. Index 7 is update_type, which is the last
     * INSERT column and the WHERE parameter of the UPDATE, so one binder serves both statements.
     * Reordering columns in either SQL text means changing these indices.
     */
    private static void bindUpdateStatement(SQLiteStatement stmt, UpdateInfo info) throws SQLException {
        stmt.bindString(7, info.getType().name());
        stmt.bindLong(1, info.getStartTime());
        stmt.bindLong(2, info.getEndTime());
        stmt.bindLong(3, info.getVersion());

        SqlUtils.bindString(stmt, 4, info.getLastModified());
        SqlUtils.bindString(stmt, 5, info.getEtag());

        // Extras are stored as the bytes of their JSON text in the platform default charset. Null
        // extras become SQL NULL, and find then leaves extras unset.
        byte[] data = null;
        if (info.getExtras() != null) {
            data = info.getExtras().toString().getBytes();
        }

        if (data == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindBlob(6, data);
        }
    }

    /**
     * Failures while compiling or running the statement are caught and reported as false.
     */
    private boolean insertUpdate(final UpdateInfo info) {
        SQLiteStatement stmt = null;
        try {
            stmt = database.getWritableDatabase()
                    .compileStatement("INSERT INTO LastUpdate (" +
                            "update_start_time, update_end_time, update_version, update_last_modified, " +
                            "update_etag, update_data, update_type" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?)");

            bindUpdateStatement(stmt, info);
            stmt.executeInsert();
            stmt.close();
            return true;

        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
            return false;
        }
    }

    /**
     * Rows are matched on update_type; every other column is overwritten with the values in info.
     */
    private boolean updateRow(final UpdateInfo info) {
        SQLiteStatement stmt = null;
        try {
            stmt = database.getWritableDatabase()
                    .compileStatement("UPDATE LastUpdate SET " +
                            "update_start_time=?, update_end_time=?, update_version=?, update_last_modified=?, " +
                            "update_etag=?, update_data=? WHERE update_type=?");

            bindUpdateStatement(stmt, info);
            stmt.executeInsert();
            stmt.close();
            return true;

        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
            return false;
        }
    }

    /**
     * Only a constant is selected, since just the row count matters. A SQL failure yields false,
     * which makes save attempt an insert.
     */
    private boolean existsRow(final UpdateInfo.UpdateType type) {
        Cursor cursor = null;
        final String[] params = {type.name()};
        boolean exists = false;
        try {
            cursor = database.getReadableDatabase()
                    .rawQuery("SELECT 1 FROM LastUpdate WHERE update_type=?", params);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // Silent error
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
     * A null info or type returns false without touching the database. The existence check and the
     * write are two separate statements with no transaction around them.
     */
    public boolean save(UpdateInfo info) {
        if (info == null || info.getType() == null) {
            return false;
        }
        // Inserts or Updates
        if (existsRow(info.getType())) {
            return updateRow(info);
        } else {
            return insertUpdate(info);
        }
    }

    /**
     * Returns true even when no row had that type.
     */
    public boolean delete(final UpdateInfo.UpdateType type) {
        SQLiteStatement stmt = null;
        try {
            stmt = database.getWritableDatabase()
                    .compileStatement("DELETE FROM LastUpdate WHERE update_type=?");

            stmt.bindString(1, type.name());
            stmt.execute();
            stmt.close();

            return true;
        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
            return false;
        }
    }

    /**
     * Returns null when no row matches. If several rows match, only the first is read.
     */
    public UpdateInfo find(final UpdateInfo.UpdateType typeInput) {
        Cursor cursor = null;
        final String[] params = {typeInput.name()};
        UpdateInfo result = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(
                    "SELECT update_type, update_start_time, update_end_time, " +
                            "update_version, update_last_modified, update_etag, update_data " +
                            "FROM LastUpdate WHERE update_type=?", params);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The cursor starts before the first row, so this move is needed before any
                    // column is read.
                    cursor.moveToFirst();
                    // Column indices follow the SELECT order and feed the constructor as type,
                    // start, end, version, last modified, etag. valueOf throws if the stored name
                    // is not an UpdateType constant, and that exception is not caught here.
                    result = new UpdateInfo(
                            UpdateInfo.UpdateType.valueOf(cursor.getString(0)),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            cursor.getInt(3),
                            cursor.getString(4),
                            cursor.getString(5));
                    // Invalid JSON leaves extras null, but the row is still returned.
                    try {
                        // en cas d'erreur JSON, ce n'est pas pris en compte
                        byte[] data = cursor.getBlob(6);
                        if (data != null) {
                            // Decodes with the default charset, mirroring how bindUpdateStatement
                            // encoded the data.
                            String dataString = new String(data);
                            result.setExtras(new JSONObject(dataString));
                        }
                    } catch (JSONException e) {
                        // JSON invalide on n'enregistre donc pas l'objet JSON
                    }
                }
                cursor.close();
                return result;
            } else {
                return null;
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
            // If a SQLException is raised after the object has been built, that object is returned
            // without extras; otherwise this returns null.
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
