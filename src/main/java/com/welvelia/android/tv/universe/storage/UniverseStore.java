/*
 * Stores universes (EditoGroup) and their editorials (Edito) in the Universe and Editorial tables,
 * and reads them back. saveUniverse is the entry point for writes. It checks whether a row exists,
 * then inserts or updates, and writes the universe's editorial rows after the universe row.
 * findUniverse rebuilds a universe and fills in its editorials through findEditorials, sorted by
 * editorial_order. An SQLException is caught and becomes a false, null or empty result rather than
 * being thrown. open() and close() put a batch of these calls inside one helper transaction.
 */
package com.welvelia.android.tv.universe.storage;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.home.EditoGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class UniverseStore {

    private static final Logger LOG = LoggerFactory.getLogger(UniverseStore.class);

    /**
     * Supplies the writable and readable database handles and the transaction calls used by open()
     * and close().
     */
    private WsaeDatabaseHelper helper;

    /**
     * @param helper the database helper to use
     */
    public UniverseStore(WsaeDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Binds one universe for both the INSERT and the UPDATE statement. Both list the same seven
     * value columns in the same order and put universe_id in slot 8 (the last insert column, or
     * the WHERE argument), so one routine serves both. The align column in slot 6 gets a null
     * Integer. The logo info must be non-null because its URI is read directly.
     */
    private static void bindUniverse(SQLiteStatement statement, EditoGroup universe) throws SQLException {
        // universe_id is bound with the statement's own bindString, which rejects null;
        // saveUniverse checks the id before any call reaches here.
        statement.bindString(8, universe.getId());
        SqlUtils.bindString(statement, 1, universe.getName());
        statement.bindLong(2, universe.getOrder());
        SqlUtils.bindString(statement, 3, universe.getLogoInfo().getUri());
        SqlUtils.bindInteger(statement, 4, universe.getX());
        SqlUtils.bindInteger(statement, 5, universe.getY());
        SqlUtils.bindInteger(statement, 6, (Integer) null);
        SqlUtils.bindInteger(statement, 7, universe.getBackgroundColor());
    }

    /**
     * Inserts the universe row, then its editorials when the list is non-null. The result of
     * insertEditorials is not checked, so true means only that the universe row was written. On an
     * SQLException the statement is closed if it was compiled, and false is returned.
     */
    private boolean insertUniverse(EditoGroup universe) {
        boolean success;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "INSERT INTO Universe (name, universe_order, image_name, x, y, align, background_color, universe_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            bindUniverse(statement, universe);
            // Execute and close the statement.
            statement.executeInsert();
            statement.close();

            if (universe.getEditos() != null) {
                insertEditorials(universe.getEditos());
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
     * Rewrites the row that matches universe_id, then replaces its editorials as a whole. Every
     * Editorial row with that universe id is deleted before the current list is inserted, so
     * editorials removed from the universe disappear, and a null list leaves the universe with
     * none.
     */
    private boolean updateUniverse(EditoGroup universe) {
        boolean success;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "UPDATE Universe SET name=?, universe_order=?, image_name=?, x=?, y=?, align=?, background_color=? WHERE universe_id=?");
            bindUniverse(statement, universe);
            // Execute and close the statement.
            statement.executeInsert();
            statement.close();

            deleteEditorials(universe.getId());
            if (universe.getEditos() != null) {
                insertEditorials(universe.getEditos());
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
     * Returns true when at least one Universe row has the id. An SQLException is swallowed and
     * gives false, which makes saveUniverse fall back to an insert.
     */
    private boolean universeExists(String universeId) {
        boolean exists = false;
        String[] selectionArgs = {universeId};
        Cursor cursor = null;
        try {
        	cursor = helper.getReadableDatabase().rawQuery("SELECT 1 FROM Universe WHERE universe_id=?", selectionArgs);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
            }
        } catch (SQLException e) {
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }

        return exists;
    }

    /**
     * Returns false without touching the database when the universe or its id is null. Otherwise
     * the result of universeExists chooses between update and insert. The check and the write are
     * separate statements.
     */
    public boolean saveUniverse(EditoGroup universe) {
        boolean success = false;
        if (universe != null && universe.getId() != null) {
            if (universeExists(universe.getId())) {
                success = updateUniverse(universe);
            } else {
                success = insertUniverse(universe);
            }
        }
        return success;
    }

    /**
     * Empties Universe and then Editorial. Only a failure in the Universe delete shows in the
     * result, because the boolean from deleteAllEditorials is discarded.
     */
    public boolean deleteAllUniverses() {
        boolean success;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "DELETE FROM Universe");
            statement.execute();
            statement.close();

            deleteAllEditorials();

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
     * Returns null when no row matches or the query throws. The id is taken from the argument
     * rather than from column 0, and align (column 6) is selected but not read. x, y and
     * background colour are checked with isNull, so an absent value stays null. Editorials come
     * from a second query run while this cursor is still open.
     */
    public EditoGroup findUniverse(String universeId) {
        EditoGroup universe = null;
        String[] selectionArgs = {universeId};
        Cursor cursor = null;
        try {
        	cursor = helper
                    .getReadableDatabase().rawQuery("SELECT universe_id, name, universe_order, image_name, x, y, align, background_color FROM Universe WHERE universe_id=?", selectionArgs);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    universe = EditoGroup.newBuilder()
                            .setId(universeId)
                            .setName(cursor.getString(1))
                            .setOrder(cursor.getInt(2))
                            .setLogoInfo(SFRImageInfo.builder()
                                    .setUri(cursor.getString(3))
                                    .build())
                            .setX(cursor.isNull(4) ? null : cursor.getInt(4))
                            .setY(cursor.isNull(5) ? null : cursor.getInt(5))
                            .setBackgroundColor(cursor.isNull(7) ? null : cursor.getInt(7))
                            .setEditos(findEditorials(universeId))
                            .build();
                }
            }
        } catch (SQLException e) {
            //Ignored
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }

        return universe;
    }

    /**
     * Inserts one editorial. Bind indices follow the column list, not the order of the calls:
     * image_name is the seventh column, so it takes slot 7 even though it is bound before
     * description (5) and link (6). Universe id and editorial id use the statement's bindString,
     * which rejects null.
     */
    private boolean insertEditorial(Edito edito) {
        boolean success;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "INSERT INTO Editorial (universe_id, editorial_id, title, editorial_order, description, link, image_name, frequency, background_color) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );
            statement.bindString(1, edito.getUniverseId());
            statement.bindString(2, edito.getId());
            SqlUtils.bindString(statement, 3, edito.getTitle());
            statement.bindLong(4, edito.getOrder());
            SqlUtils.bindString(statement, 7, edito.getImageInfo().getUri());
            SqlUtils.bindString(statement, 5, edito.getDescription());
            SqlUtils.bindString(statement, 6, edito.getLink());
            statement.bindLong(8, edito.getFrequency());
            SqlUtils.bindInteger(statement, 9, edito.getBackgroundColor());

            // Execute and close the statement.
            statement.executeInsert();
            statement.close();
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
     * Returns true only if every insert succeeded, false for a null list, and true for an empty
     * one. The && short-circuits, so after the first failure the remaining items are skipped. For
     * example, with three items where the second fails, the third is never inserted and the result
     * is false.
     */
    private boolean insertEditorials(List<Edito> editorials) {
        boolean success = false;
        if (editorials != null) {
            success = true;
            for (Edito edito : editorials) {
                success = success && insertEditorial(edito);
            }
        }
        return success;
    }

    /**
     * Deletes every editorial of one universe. success starts true and turns false only on an
     * SQLException.
     */
    private boolean deleteEditorials(String universeId) {
        boolean success = true;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "DELETE FROM Editorial WHERE universe_id=?");
            statement.bindString(1, universeId);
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

    private boolean deleteAllEditorials() {
        boolean success;
        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().compileStatement(
                    "DELETE FROM Editorial");
            statement.execute();
            statement.close();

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
     * Returns a universe's editorials sorted by editorial_order. The list is never null: it is
     * empty when nothing matches or the query throws. Column indices follow the SELECT list, and
     * the universe id comes from the argument. Only background_color is checked with isNull.
     */
    public List<Edito> findEditorials(String universeId) {
        List<Edito> editorials = new ArrayList<Edito>();
        String[] selectionArgs = {universeId};
        Cursor cursor = null;
        try {
        	cursor = helper.getReadableDatabase().rawQuery(
                    "SELECT universe_id, editorial_id, title, editorial_order, description, link, image_name, frequency, background_color FROM Editorial WHERE universe_id=? ORDER BY editorial_order", selectionArgs);

            if (cursor != null) {
                int count = cursor.getCount();
                Edito edito;
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    edito = Edito.newBuilder()
                            .setUniverseId(universeId)
                            .setId(cursor.getString(1))
                            .setTitle(cursor.getString(2))
                            .setOrder(cursor.getInt(3))
                            .setImageInfo(SFRImageInfo.builder()
                                    .setUri(cursor.getString(6))
                                    .build())
                            .setDescription(cursor.getString(4))
                            .setLink(cursor.getString(5))
                            .setFrequency(cursor.getInt(7))
                            .setBackgroundColor(cursor.isNull(8) ? null : cursor.getInt(8))
                            .build();
                    if (edito != null) {
                        editorials.add(edito);
                    }
                }
            }

        } catch (SQLException e) {
            //Ignored
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }
        return editorials;
    }

    /**
     * Starts a transaction through the helper; close() commits it, so writes issued between the
     * two calls share that transaction.
     */
    public void open() {
        helper.beginTransaction();
    }

    public void close() {
        helper.commitTransaction();
    }

}
