/*
 * Reads and writes the replay cache in SQLite through the shared WsaeDatabaseHelper, keeping
 * categories in ReplayCategory (read joined with Bundle) and items in ReplayItem. Writes compile a
 * statement per call, bind values by position and turn an SQLException into a false result. Reads
 * walk a Cursor by column index and map rows through cursorToCategory or cursorToItem, returning
 * what was collected so far, or null, when a query fails. Column order in each SELECT and
 * parameter order in each bind method are coupled to these mappers, so a column added or moved
 * must change both sides. Items are keyed by the value of getTitle(), which saveItem uses to
 * choose between update and insert, and open() and close() bracket calls in a helper transaction.
 */
package com.welvelia.android.tv.replay.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.epg.cache.util.ListUtils;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;
import com.welvelia.android.tv.replay.data.ReplayCategoryData;
import com.welvelia.android.tv.replay.data.ReplayItemData;
import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.replay.ReplayPerson;
import com.welvelia.android.tv.model.replay.SFRReplayItem;

import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local cache access for replay categories and replay items.
 */
public class ReplayDatabaseRepository {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ReplayDatabaseRepository.class);

    /**
     * Single helper shared by every method; each operation asks it for a readable or writable
     * database instead of keeping one in a field.
     */
    private WsaeDatabaseHelper database;

    /**
     * Instanciation de la classe de mapping Db.
     */
    public ReplayDatabaseRepository(WsaeDatabaseHelper databaseHelper) {
        database = databaseHelper;
    }

    /**
     * Insert a new category.
     */
    public boolean insertCategory(final ReplayCategoryData category) {
        // Compiled anew on each call; closed before returning true, or in the catch block when
        // execution fails, in which case false is returned.
        SQLiteStatement mInsertStatement = null;
        try {
            final SQLiteDatabase db = database.getWritableDatabase();
            // The eleven placeholders follow this column order, which bindCategory fills by
            // position from 1 (id) to 11 (bundle_id).
            mInsertStatement = db.compileStatement(
                    "INSERT INTO ReplayCategory (id, title, summary, genre, image_name, category_type, category_order, has_emphases, is_active, parent_id, bundle_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            bindCategory(mInsertStatement, category);
            // executeInsert returns the new rowid, which is not used; a constraint violation such
            // as a duplicate id surfaces as an SQLException subclass and yields false.
            mInsertStatement.executeInsert();
            mInsertStatement.close();
            return true;
        } catch (SQLException quashed) {
            if (mInsertStatement != null) {
                mInsertStatement.close();
            }
        }
        return false;
    }

    /**
     * Insert categories definitions into local cache.
     *
     * @param categories The list of categories to be stored in local cache.
     */
    public boolean insertCategories(final List<ReplayCategoryData> categories) {
        // Starts true so an empty list reports success; the non-short-circuit &= still calls
        // insertCategory for every element after a failure, and a single false makes the result
        // false.
        boolean success = true;
        for (ReplayCategoryData category : categories) {
            success &= insertCategory(category);
        }
        return success;
    }

    /**
     * Pratical method to bind a category too.
     *
     * @param stmt The statement object.
     * @param c    The category object to bind.
     */
    private void bindCategory(SQLiteStatement stmt, ReplayCategoryData c) {
        // Positions follow the INSERT column list, so getTitle() fills id, getSubtitle() title,
        // getLink() parent_id and getId() bundle_id; cursorToCategory reads the same columns back
        // by index. Only position 1 goes straight to SQLiteStatement.bindString, which rejects
        // null with IllegalArgumentException, so a category needs a non-null title.
        stmt.bindString(1, c.getTitle());
        SqlUtils.bindString(stmt, 2, c.getSubtitle());
        SqlUtils.bindString(stmt, 3, c.getDescription());
        SqlUtils.bindString(stmt, 4, c.getSynopsis());
        SqlUtils.bindString(stmt, 5, c.getCredits());
        SqlUtils.bindString(stmt, 6, c.getGenre());
        stmt.bindLong(7, c.getPosition());
        // Booleans are stored as 1 or 0 and cursorToCategory turns them back by comparing with 1,
        // so hidden lands in has_emphases and playable in is_active.
        stmt.bindLong(8, (c.isHidden() ? 1 : 0));
        stmt.bindLong(9, (!c.isPlayable() ? 0 : 1));
        SqlUtils.bindString(stmt, 10, c.getLink());
        SqlUtils.bindString(stmt, 11, c.getId());
    }

    /**
     * Delete the categories of one bundle.
     */
    public boolean deleteCategoriesByBundle(String bundleId) {
        // The bundle id is bound as parameter 1; a null id makes bindString throw
        // IllegalArgumentException, which the SQLException catch does not handle.
        final String deleteQuery = "DELETE FROM ReplayCategory WHERE bundle_id=?";
        SQLiteStatement mDeleteStatement = null;
        try {
            final SQLiteDatabase writableDb = database.getWritableDatabase();
            mDeleteStatement = writableDb.compileStatement(deleteQuery);

            mDeleteStatement.bindString(1, bundleId);
            mDeleteStatement.execute();
            mDeleteStatement.close();

            return true;
        } catch (SQLException quashed) {
            if (mDeleteStatement != null) {
                mDeleteStatement.close();
            }
        }

        return false;
    }

    /**
     * Delete all categories.
     */
    public boolean deleteAllCategories() {
        // Removes every category row regardless of bundle; deleteCategoriesNotIn falls back to
        // this for an empty list.
        final String deleteQuery = "DELETE FROM ReplayCategory";
        SQLiteStatement mDeleteStatement = null;
        try {
            SQLiteDatabase writableDb = database.getWritableDatabase();
            mDeleteStatement = writableDb.compileStatement(deleteQuery);
            mDeleteStatement.execute();
            mDeleteStatement.close();

            return true;
        } catch (SQLException quashed) {
            if (mDeleteStatement != null) {
                mDeleteStatement.close();
            }
        }

        return false;
    }

    /**
     * Delete the categories whose bundle is not in the given list (all of them if the list is empty).
     */
    public boolean deleteCategoriesNotIn(List<String> bundleIds) {
        boolean success;
        if (ListUtils.isEmpty(bundleIds)) {
            success = deleteAllCategories();
        } else {
            SQLiteStatement mDeleteStatement = null;
            try {
                String identifierList = "";
                for (String bundleId : bundleIds) {
                    if (!TextUtils.isEmpty(identifierList)) {
                        identifierList += ", ";
                    }
                    identifierList += bundleId;
                }
                // The ids are embedded as quoted literals in the SQL text by CategoryQueries, so
                // the compiled statement takes no bind arguments.
                final String deleteQuery = CategoryQueries.buildDeleteCategoriesNotInQuery(bundleIds);
                SQLiteDatabase writableDb = database.getWritableDatabase();
                mDeleteStatement = writableDb.compileStatement(deleteQuery);
                mDeleteStatement.execute();
                mDeleteStatement.close();

                success = true;
            } catch (SQLException quashed) {
                if (mDeleteStatement != null) {
                    mDeleteStatement.close();
                }
                success = false;
            }
        }

        return success;
    }

    /**
     * Retrieve all replay categories from local cache.
     */
    public List<ReplayCategoryData> getCategories() {
        // One entry per Bundle row joined to a top-level category, or to none through the LEFT
        // JOIN, in bundle_order.
        final List<ReplayCategoryData> categories = new ArrayList<>();
        Cursor c = null;
        try {
            final SQLiteDatabase db = database.getReadableDatabase();
            // A null id leaves out the Bundle.id=? clause, which is why rawQuery receives null
            // selection arguments here.
            final String query = BundleQueries.buildBundleCategoryQuery(null);
            c = db.rawQuery(query, null);
            if (c != null) {
                int count = c.getCount();
                // Index loop with moveToPosition visits rows 0 to count-1; an empty result leaves
                // the list empty.
                for (int i = 0; i < count; ++i) {
                    c.moveToPosition(i);
                    ReplayCategoryData category = cursorToCategory(c);
                    // Columns 11 to 14 exist only in the bundle query: mentions_legales,
                    // diffusion_rights_json, remote_json and action_json are copied into director,
                    // writer, producer and cast when they are not NULL.
                    if (!c.isNull(11)) {
                        category.setDirector(c.getString(11));
                    }
                    if (!c.isNull(12)) {
                        category.setWriter(c.getString(12));
                    }
                    if (!c.isNull(13)) {
                        category.setProducer(c.getString(13));
                    }
                    if (!c.isNull(14)) {
                        category.setCast(c.getString(14));
                    }
                    categories.add(category);
                }
                c.close();
            }

        } catch (SQLException quashed) {
        } finally {
            // A failure partway keeps the categories mapped so far; the finally block closes the
            // cursor whether or not the loop finished.
            if (c != null) {
                c.close();
            }
        }

        return categories;
    }

    /**
     * Observe all replay categories; nothing is emitted when there is none.
     */
    public Observable<List<ReplayCategoryData>> observeCategories() {

        // The work runs inside OnSubscribe, so the database is read only when a subscriber
        // subscribes, on that subscribing thread unless a scheduler is applied, and again for each
        // subscription.
        return Observable.create(
                new Observable.OnSubscribe<List<ReplayCategoryData>>() {
                    @Override
                    public void call(Subscriber<? super List<ReplayCategoryData>> subscriber) {
                        try {
                            // getCategories runs twice, once to test for rows and once for the
                            // emitted list, so the emitted list comes from a second read.
                            // SQLException is swallowed inside getCategories, so onError sees only
                            // other exceptions.
                            if (!getCategories().isEmpty()) {
                                subscriber.onNext(getCategories());
                            }

                            // onCompleted follows with or without an emission, so an empty cache
                            // completes without any onNext.
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                });
    }

    /**
     * Get one category from its identifier.
     */
    public ReplayCategoryData getCategory(final String categoryId) {

        // Stays null when no row matches or the query fails.
        ReplayCategoryData category = null;

        final String[] selectionArgs = {
                categoryId
        };
        Cursor c = null;
        try {
            final SQLiteDatabase db = database.getReadableDatabase();

            // A non-empty id adds Bundle.id=?, so categoryId is matched against the bundle id
            // rather than ReplayCategory.id, and only top-level categories qualify.
            final String query = BundleQueries.buildBundleCategoryQuery(categoryId);

            c = db.rawQuery(query, selectionArgs);
            if (c != null) {
                // Only the first row is mapped; when several top-level categories join the same
                // bundle, the remaining rows are ignored.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    category = cursorToCategory(c);
                    if (!c.isNull(11)) {
                        category.setDirector(c.getString(11));
                    }
                    if (!c.isNull(12)) {
                        category.setWriter(c.getString(12));
                    }
                    if (!c.isNull(13)) {
                        category.setProducer(c.getString(13));
                    }
                    if (!c.isNull(14)) {
                        category.setCast(c.getString(14));
                    }
                }
                c.close();
            }
        } catch (SQLException quashed) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return category;
    }

    /**
     * Get all subcategories of one category.
     */
    public List<ReplayCategoryData> getSubCategories(String categoryId, String bundleId, boolean withSubcategories) {
        // Recursive walk: each level queries the children of categoryId ordered by category_order,
        // and with withSubcategories each child's own children are loaded before the child is
        // added.
        final List<ReplayCategoryData> categories = new ArrayList<>();
        Cursor c = null;
        try {
            String[] selectionArgs = {
                    categoryId
            };
            final SQLiteDatabase db = database.getReadableDatabase();
            // Same order as the first eleven columns of the bundle query, so cursorToCategory maps
            // rows from both.
            final String categoryColumns = "id, title, summary, genre, image_name, category_type, category_order, has_emphases, is_active, parent_id, bundle_id";
            String query = "SELECT " + categoryColumns + " FROM ReplayCategory WHERE parent_id=? ORDER BY category_order";

            c = db.rawQuery(query, selectionArgs);

            if (c != null) {
                int count = c.getCount();
                for (int i = 0; i < count; ++i) {
                    c.moveToPosition(i);
                    ReplayCategoryData category = cursorToCategory(c);
                    if (withSubcategories) {
                        // The next level uses the child's getTitle() value as the parent id; the
                        // recursion ends at a category with no stored children, so its depth
                        // follows the parent chain in the table.
                        category.setSubcategories(getSubCategories(category.getTitle(), bundleId, withSubcategories));
                    }
                    if (category != null) {
                        categories.add(category);
                    }
                }
                c.close();
            }
        } catch (SQLException quashed) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * Map cursor to a category object.
     */
    private static ReplayCategoryData cursorToCategory(Cursor cursor) {
        // Columns 0 to 8 go by position into the constructor, with columns 7 and 8 compared to 1
        // for the two flags; both the plain category SELECT and the bundle join supply these
        // positions.
        String title = cursor.getString(1);

        ReplayCategoryData category = new ReplayCategoryData(
                cursor.getString(0),
                title,
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getInt(6),
                cursor.getInt(7) == 1,
                cursor.getInt(8) == 1);
        // parent_id at 9 and bundle_id or Bundle.id at 10 are optional; a NULL skips the setter.
        if (!cursor.isNull(9)) {
            category.setLink(cursor.getString(9));
        }
        if (!cursor.isNull(10)) {
            category.setId(cursor.getString(10));
        }

        return category;
    }

    /**
     * Create or update replay item (episode).
     *
     * @param episode The replay item to save.
     */
    public boolean saveItem(final ReplayItemData episode) {

        // Returns false for null; otherwise an existence check on the same key decides between
        // UPDATE and INSERT, issued as two separate statements.
        boolean success = false;
        if (episode == null) {
            // nothing to save
        } else if (itemExists(episode)) {
            success = updateItem(episode);
        } else {
            success = insertItem(episode);
        }

        return success;
    }

    /**
     * Check if one replay item already exists or not.
     */
    public boolean itemExists(final ReplayItemData episode) {

        // The row key is the item's getTitle() value, the same value bindItem binds to the id
        // placeholder 33.
        boolean success = false;
        if (episode != null) {
            Cursor c = null;
            final String[] selectionArgs = {
                    episode.getTitle()
            };
            try {
                final SQLiteDatabase db = database.getReadableDatabase();

                // SELECT 1 fetches no data; any returned row means the id is already present.
                String query = "SELECT 1 FROM ReplayItem WHERE id=?";
                c = db.rawQuery(query, selectionArgs);
                if (c != null) {
                    if (c.getCount() > 0) {
                        success = true;
                    }
                    c.close();
                }
            } catch (SQLException quashed) {
                if (c != null) {
                    c.close();
                }
            }
        }

        return success;
    }

    private boolean insertItem(final ReplayItemData episode) {

        boolean success;

        SQLiteStatement mInsertStatement = null;
        try {
            final SQLiteDatabase db = database.getWritableDatabase();
            // id is listed last so its placeholder is number 33, matching the position of WHERE
            // id=? in the UPDATE and letting bindItem serve both statements.
            String itemColumns = "bundle_id, parent_id, title, summary, long_summary, genre, image_name, duration, diffusion_date, end_diffusion_date, year, csa, rating, provider, depth, cuid, item_order, season_label, season_number, season_quantity, episode_label, episode_number, episode_quantity, pub_url, is_espot, directors, actors, tags, normalized_title, normalized_season_label, normalized_directors, normalized_actors, id";
            // Thirty-three placeholders, one per column above; bindItem binds every position from
            // 1 to 33.
            String values = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
            final String insertQuery = "INSERT INTO ReplayItem (" + itemColumns + ") VALUES (" + values + ")";

            mInsertStatement = db.compileStatement(insertQuery);
            // Same binding as updateItem; a duplicate id makes executeInsert throw an SQLException
            // subclass, which returns false.
            bindItem(mInsertStatement, episode);
            mInsertStatement.executeInsert();
            mInsertStatement.close();
            success = true;
        } catch (SQLException quashed) {
            if (mInsertStatement != null) {
                mInsertStatement.close();
            }
            success = false;
        }

        return success;
    }


    private boolean updateItem(final ReplayItemData episode) {

        boolean success;

        SQLiteStatement mInsertStatement = null;
        try {
            final SQLiteDatabase db = database.getWritableDatabase();

            // Thirty-two assignments in the INSERT column order without id; the WHERE placeholder
            // becomes parameter 33.
            String itemColumns = "bundle_id=?, parent_id=?, title=?, summary=?, long_summary=?, genre=?, image_name=?, duration=?, diffusion_date=?, end_diffusion_date=?, year=?, csa=?, rating=?,provider=?, depth=?, cuid=?, item_order=?, season_label=?, season_number=?, season_quantity=?, episode_label=?, episode_number=?, episode_quantity=?, pub_url=?, is_espot=?,directors=?, actors=?, tags=?, normalized_title=?, normalized_season_label=?, normalized_directors=?, normalized_actors=?";
            final String insertQuery = "UPDATE ReplayItem SET " + itemColumns + " WHERE id=?";

            mInsertStatement = db.compileStatement(insertQuery);
            bindItem(mInsertStatement, episode);
            mInsertStatement.executeInsert();
            mInsertStatement.close();
            success = true;
        } catch (SQLException quashed) {
            if (mInsertStatement != null) {
                mInsertStatement.close();
            }
            success = false;
        }

        return success;
    }

    /**
     * Save all replay items to local cache.
     *
     * @param items The list of items to be stored in local cache.
     */
    public boolean saveItems(final List<ReplayItemData> items) {
        // An empty list reports true; each item is still saved after an earlier failure, and any
        // false makes the result false.
        boolean success = true;
        for (ReplayItemData item : items) {
            success &= saveItem(item);
        }
        return success;
    }

    /**
     * Bind one item in SQL request.
     *
     * @param stmt The statement to bind data to.
     * @param item The replay item object afterwards stored in database.
     */
    private void bindItem(SQLiteStatement stmt, ReplayItemData item) {
        // Position 33, the id, is bound first from getTitle() through bindString, which rejects
        // null. Positions 1 to 32 follow the column order shared by insertItem and updateItem, so
        // getSubtitle() goes to bundle_id, getDescription() to parent_id, getShortDescription() to
        // title, and so on down the list.
        stmt.bindString(33, item.getTitle());
        SqlUtils.bindString(stmt, 1, item.getSubtitle());
        SqlUtils.bindString(stmt, 2, item.getDescription());
        SqlUtils.bindString(stmt, 3, item.getShortDescription());
        SqlUtils.bindString(stmt, 4, item.getEpisodeTitle());
        SqlUtils.bindString(stmt, 5, item.getSeriesTitle());
        SqlUtils.bindString(stmt, 6, item.getSummary());
        SqlUtils.bindString(stmt, 7, item.getImagePath());
        SqlUtils.bindInteger(stmt, 8, item.getRank());
        SqlUtils.bindString(stmt, 9, item.getCategory());
        SqlUtils.bindString(stmt, 10, item.getLanguage());
        SqlUtils.bindInteger(stmt, 11, item.getContentType());
        SqlUtils.bindInteger(stmt, 12, item.getEpisode());
        SqlUtils.bindInteger(stmt, 13, item.getYear());
        SqlUtils.bindString(stmt, 14, item.getAuthor());
        SqlUtils.bindInteger(stmt, 15, item.getDuration());
        SqlUtils.bindString(stmt, 16, item.getCopyright());
        stmt.bindLong(17, item.getPlaybackPosition());
        SqlUtils.bindString(stmt, 18, item.getOriginalTitle());
        SqlUtils.bindInteger(stmt, 19, item.getViewCount());
        SqlUtils.bindInteger(stmt, 20, item.getLikeCount());
        SqlUtils.bindString(stmt, 21, item.getStreamUrl());
        SqlUtils.bindInteger(stmt, 22, item.getRating());
        SqlUtils.bindInteger(stmt, 23, item.getMinAge());
        SqlUtils.bindString(stmt, 24, item.getKeywords());
        // The flag is stored as 1 or 0 in is_espot.
        stmt.bindLong(25, (item.isSubtitled() ? 1 : 0));
        SqlUtils.bindString(stmt, 26, item.getDirectorsRaw());
        SqlUtils.bindString(stmt, 27, (item.getActorsRaw()));
        SqlUtils.bindString(stmt, 28, (item.getTagsRaw()));
        // Positions 29 to 32 are derived: the values already bound at 3 (title) and 18
        // (season_label) go through UrlBuilder.normalize, and those at 26 and 27 (directors,
        // actors) through ReplayItemData.encodeValues, to fill the normalized_ columns.
        SqlUtils.bindString(stmt, 29, UrlBuilder.normalize(item.getShortDescription()));
        SqlUtils.bindString(stmt, 30, UrlBuilder.normalize(item.getOriginalTitle()));
        SqlUtils.bindString(stmt, 31, ReplayItemData.encodeValues(item.getDirectorsRaw()));
        SqlUtils.bindString(stmt, 32, ReplayItemData.encodeValues(item.getActorsRaw()));
    }

    /**
     * Delete the items of one bundle.
     */
    public boolean deleteItemsByBundle(final String bundleId) {

        boolean success;

        // Same pattern as deleteCategoriesByBundle, applied to ReplayItem; the bundle's categories
        // are left in place.
        final String deleteItemQuery = "DELETE FROM ReplayItem WHERE bundle_id=?";
        SQLiteStatement bundleDeleteStatement = null;
        try {
            final SQLiteDatabase writableDb = database.getWritableDatabase();
            bundleDeleteStatement = writableDb.compileStatement(deleteItemQuery);

            bundleDeleteStatement.bindString(1, bundleId);
            bundleDeleteStatement.execute();
            bundleDeleteStatement.close();

            success = true;
        } catch (SQLException quashed) {
            if (bundleDeleteStatement != null) {
                bundleDeleteStatement.close();
            }
            success = false;
        }

        return success;
    }

    /**
     * Delete all items.
     */
    public boolean deleteAllItems() {
        boolean success;
        SQLiteStatement itemDeleteStatement = null;
        try {
            // Clears ReplayItem only; categories stay until deleteAllCategories runs.
            final String deleteItemQuery = "DELETE FROM ReplayItem";
            final SQLiteDatabase writableDb = database.getWritableDatabase();
            itemDeleteStatement = writableDb.compileStatement(deleteItemQuery);
            itemDeleteStatement.execute();
            itemDeleteStatement.close();

            success = true;
        } catch (SQLException quashed) {
            if (itemDeleteStatement != null) {
                itemDeleteStatement.close();
            }
            success = false;
        }

        return success;
    }

    /**
     * Delete the items whose bundle is not in the given list (all of them if the list is empty).
     */
    public boolean deleteItemsNotIn(List<String> bundleIds) {
        boolean success;

        if (ListUtils.isEmpty(bundleIds)) {
            success = deleteAllItems();
        } else {
            SQLiteStatement itemDeleteStatement = null;
            try {
                // ItemQueries embeds the ids as quoted literals, so nothing is bound before
                // execute.
                final String deleteItemQuery = ItemQueries.buildDeleteItemsNotInQuery(bundleIds);
                SQLiteDatabase writableDb = database.getWritableDatabase();
                itemDeleteStatement = writableDb.compileStatement(deleteItemQuery);
                itemDeleteStatement.execute();
                itemDeleteStatement.close();

                success = true;
            } catch (SQLException quashed) {
                if (itemDeleteStatement != null) {
                    itemDeleteStatement.close();
                }
                success = false;
            }
        }

        return success;
    }

    /**
     * Retrieve the replay items of one parent whose end of diffusion has not passed yet.
     */
    public List<SFRReplayItem> getItemsByParent(String parentId) {
        // Filtered by parent and by expiry: an item qualifies when it has no end date or when its
        // end_diffusion_date sorts after the current time formatted by ReplayItemData.dateFormat.
        // The comparison is textual, so it follows time order only as far as that format sorts.
        final List<SFRReplayItem> replayItems = new ArrayList<>();
        Cursor c = null;
        try {
            // Columns 0 to 28 appear in the order cursorToItem reads them by index; getItem uses
            // the same list.
            final String query = "SELECT id, bundle_id, parent_id, title, summary, long_summary, genre, image_name, duration, diffusion_date, end_diffusion_date, year, csa, rating, provider, depth, cuid, item_order, season_label, season_number, season_quantity, episode_label, episode_number, episode_quantity, pub_url, is_espot, directors, actors, tags FROM ReplayItem WHERE parent_id=? AND (end_diffusion_date IS NULL OR end_diffusion_date > ?) ORDER BY diffusion_date DESC";

            // The current time is taken on each call and the end date must be strictly later, so
            // an item drops out once that time reaches its end date.
            String[] selectionArgs = new String[]{parentId, ReplayItemData.dateFormat.format(new Date())};

            final SQLiteDatabase db = database.getReadableDatabase();

            c = db.rawQuery(query, selectionArgs);
            if (c != null) {
                // Rows are mapped in query order, newest diffusion_date first as far as the stored
                // text sorts.
                int count = c.getCount();
                for (int i = 0; i < count; ++i) {
                    c.moveToPosition(i);
                    SFRReplayItem episode = cursorToItem(c);
                    replayItems.add(episode);
                }
                c.close();
            }
        } catch (SQLException quashed) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return replayItems;
    }

    /**
     * Retrieve one replay item from local cache.
     */
    /**
     * Ids of the cached items of a category, in the order getItemsByParent gives them.
     */
    public List<String> getItemIds(String parentId) {
        // Goes through getItemsByParent, so expired items are excluded and full rows are mapped
        // only to collect their ids.
        List<String> ids = new ArrayList<String>();
        for (SFRReplayItem item : getItemsByParent(parentId)) {
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * Returns null when no row has this id or the query fails; unlike getItemsByParent, it applies
     * no expiry filter.
     */
    public SFRReplayItem getItem(String id) {
        SFRReplayItem replayItem = null;
        Cursor c = null;
        try {
            final String query = "SELECT id, bundle_id, parent_id, title, summary, long_summary, genre, image_name, duration, diffusion_date, end_diffusion_date, year, csa, rating, provider, depth, cuid, item_order, season_label, season_number, season_quantity, episode_label, episode_number, episode_quantity, pub_url, is_espot, directors, actors, tags FROM ReplayItem WHERE id=?";

            final String[] selectionArgs = {
                    id
            };

            final SQLiteDatabase db = database.getReadableDatabase();

            c = db.rawQuery(query, selectionArgs);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    replayItem = cursorToItem(c);
                }
                c.close();
            }
        } catch (SQLException quashed) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return replayItem;
    }

    /**
     * Map cursor to an item object.
     */
    public static SFRReplayItem cursorToItem(Cursor cursor) {
        // Id, bundle, parent and title come straight from columns 0 to 3 even when NULL; every
        // later field is set only when its column is non-empty or positive.
        SFRReplayItem.ItemBuilder builder = SFRReplayItem.builder()
                .setId(cursor.getString(0))
                .setBundleId(cursor.getString(1))
                .setParentId(cursor.getString(2))
                .setTitle(cursor.getString(3));

        // summary feeds the description; when it is empty but long_summary is not, long_summary
        // fills both the long description and the description. Example: summary '' and
        // long_summary 'L' give description 'L'.
        if (!TextUtils.isEmpty(cursor.getString(4))) {
            builder.setDescription(cursor.getString(4));
        }
        if (!TextUtils.isEmpty(cursor.getString(5))) {
            builder.setLongDescription(cursor.getString(5));
            if (TextUtils.isEmpty(cursor.getString(4))) {
                builder.setDescription(cursor.getString(5));
            }
        }
        if (!TextUtils.isEmpty(cursor.getString(6))) {
            builder.setGenre(cursor.getString(6));
        }
        // Both URLs are built from image_name: a non-empty first result becomes the image, and a
        // second URL built with other arguments becomes the thumbnail.
        String imageUrl = UrlBuilder.imageUrl(false, TvServiceClient.ProductSection.BARAKA, cursor.getString(7), -1, -1);
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImage(SFRImageInfo.builder().setUri(imageUrl).build());
        }
        String titleUrl = UrlBuilder.imageUrl(true, TvServiceClient.ProductSection.BARAKA, cursor.getString(7), 165, -1);
        if (!TextUtils.isEmpty(titleUrl)) {
            builder.setThumbnail(SFRImageInfo.builder().setUri(titleUrl).build());
        }
        // Only positive values are copied, so zero or negative durations leave the field unset.
        if (cursor.getInt(8) > 0) {
            builder.setDurationInSeconds(Integer.valueOf(cursor.getInt(8)));
        }
        // diffusion_date is kept both as the raw string and as the milliseconds returned by
        // DateUtils.parseDateTime.
        if (!TextUtils.isEmpty(cursor.getString(9))) {
            builder.setBroadcastDate(cursor.getString(9));
        }
        if (!TextUtils.isEmpty(cursor.getString(9))) {
            builder.setBroadcastDateInMs(DateUtils.parseDateTime(cursor.getString(9)));
        }
        if (!TextUtils.isEmpty(cursor.getString(10))) {
            builder.setEndDiffusionDate(cursor.getString(10));
        }
        // Columns are copied to builder fields by position, not by name: year goes to
        // setAgeRating, csa through AgeRatingMapper to setKind, and rating to setEpisodeNumber.
        if (cursor.getInt(11) > 0) {
            builder.setAgeRating(cursor.getInt(11));
        }
        if (cursor.getInt(12) > 0) {
            // A level with no mapping yields null and leaves the kind unset.
            final SFRCommonType.AgeRating rating = AgeRatingMapper.fromLevelIndex(cursor.getInt(12));
            if (rating != null) {
                builder.setKind(rating);
            }
        }
        if (cursor.getInt(13) > 0) {
            builder.setEpisodeNumber(cursor.getInt(13));
        }
        if (!TextUtils.isEmpty(cursor.getString(14))) {
            builder.setProvider(cursor.getString(14));
        }
        // More positional copies: season_label to sourceId, season_number to seasonNumber,
        // season_quantity to position, episode_number to sortIndex, episode_quantity to priority,
        // and pub_url to providerId; depth, item_order and is_espot are not read.
        if (!TextUtils.isEmpty(cursor.getString(18))) {
            builder.setSourceId(cursor.getString(18));
        }
        if (cursor.getInt(19) > 0) {
            builder.setSeasonNumber(cursor.getInt(19));
        }
        if (cursor.getInt(20) > 0) {
            builder.setPosition(cursor.getInt(20));
        }
        if (!TextUtils.isEmpty(cursor.getString(21))) {
            builder.setEpisodeLabel(cursor.getString(21));
        }
        if (cursor.getInt(22) > 0) {
            builder.setSortIndex(cursor.getInt(22));
        }
        if (cursor.getInt(23) > 0) {
            builder.setPriority(cursor.getInt(23));
        }
        if (!TextUtils.isEmpty(cursor.getString(24))) {
            builder.setProviderId(cursor.getString(24));
        }
        if (!TextUtils.isEmpty(cursor.getString(16))) {
            builder.setCuid(cursor.getString(16));
        }

        // Directors are one string with entries joined by =#=, and each entry becomes a CREW
        // person with function REALISATEUR. Example: 'A=#=B' adds persons A and B; an empty but
        // non-NULL string yields one person with an empty name.
        String directors = cursor.getString(26);
        String[] directorsRaw = directors == null ? null : directors.split("=#=");
        if (directorsRaw != null) {
            for (String person : directorsRaw) {
                builder.addPerson(ReplayPerson.builder()
                        .setRole(ReplayPerson.PersonRole.CREW)
                        .setPerson(ServiceInfo2.builder().setRealName(person).setFunction("REALISATEUR").build())
                        .build());
            }
        }
        String casts = cursor.getString(27);
        // Actors are split the same way and become CAST persons with function ACTEUR, added after
        // the directors.
        String[] actorsRaw = casts == null ? null : casts.split("=#=");
        if (actorsRaw != null) {
            for (String person : actorsRaw) {
                builder.addPerson(ReplayPerson.builder()
                        .setRole(ReplayPerson.PersonRole.CAST)
                        .setPerson(ServiceInfo2.builder().setRealName(person).setFunction("ACTEUR").build())
                        .build());
            }
        }
        String tags = cursor.getString(28);
        // Tags use the same separator; a non-NULL column always sets a tag list, even one holding
        // a single empty label, while NULL leaves tags unset.
        String[] tagsRaw = tags == null ? null : tags.split("=#=");
        if (tagsRaw != null) {
            List<LabeledItem> tagsList = new ArrayList<>();
            for (String tag : tagsRaw) {
                tagsList.add(LabeledItem.builder().setLabel(tag).build());
            }
            builder.setTags(tagsList);
        }

        return builder.build();
    }

    /**
     * Find categories by title fragment.
     *
     * @param title The title to look for matching categories.
     */
    public ArrayList<String> searchCategoryTitles(String title) {

        // Matches titles that begin with the given text; SQLite LIKE ignores ASCII case, and a %
        // or _ in the input acts as a wildcard.
        ArrayList<String> cats = new ArrayList<>();

        Cursor c = null;
        final String[] selectionArgs = {
                title + "%"
        };
        try {
            SQLiteDatabase db = database.getReadableDatabase();

            // LIMIT 10 applies before the duplicate check, so fewer than ten names can come back.
            String query = "SELECT id, title, summary, genre, image_name, category_type, category_order, has_emphases, is_active, parent_id, bundle_id FROM ReplayCategory WHERE title LIKE ? LIMIT 10";

            c = db.rawQuery(query, selectionArgs);
            if (c != null) {
                int count = c.getCount();
                for (int i = 0; i < count; ++i) {
                    c.moveToPosition(i);
                    String name = c.getString(1);
                    // Keeps the first spelling of each title, compared case-insensitively.
                    // Example: rows 'News', 'NEWS' and 'Newsroom' give ['News', 'Newsroom'].
                    if (cats.size() > 0) {
                        Boolean add = true;
                        for (int j = 0; j < cats.size(); j++) {
                            if (name.toLowerCase().equals(cats.get(j).toLowerCase())) {
                                add = false;
                            }
                        }
                        if (add) {
                            cats.add(name);
                        }
                    } else {
                        cats.add(name);
                    }
                }
            }

            c.close();
        } catch (SQLException quashed) {
            if (c != null) {
                c.close();
            }
        }
        return cats;
    }

    /**
     * Calls the helper's beginTransaction; each open() is paired with close(), which commits
     * through the helper.
     */
    public void open() {
        database.beginTransaction();
    }

    /**
     * Commits the transaction begun by open(); this class has no rollback counterpart.
     */
    public void close() {
        database.commitTransaction();
    }

    /**
     * Provider of SQL Statements for items
     */
    private static final class ItemQueries {
        private ItemQueries() {
            // nop
        }

        /**
         * Example: ['a', "o'b"] produces DELETE FROM ReplayItem WHERE bundle_id NOT IN ('a',
         * 'o''b'). String.valueOf turns a null id into the text null, which is then quoted like
         * any other value.
         */
        static String buildDeleteItemsNotInQuery(List<String> bundleIds) {
            // Build the id list; quotes are doubled so that an id cannot leave its SQL string literal
            String identifierList = "";
            for (String bundleId : bundleIds) {
                // Every element adds at least two quote characters, so the separator goes before
                // each element except the first.
                if (!TextUtils.isEmpty(identifierList)) {
                    identifierList += ", ";
                }
                identifierList += "'" + String.valueOf(bundleId).replace("'", "''") + "'";
            }
            return "DELETE FROM ReplayItem WHERE bundle_id NOT IN (" + identifierList + ")";
        }
    }

    /**
     * Requêtes SQL liées aux bundles.
     */
    private static final class BundleQueries {
        private BundleQueries() {
            // Nop.
        }

        /**
         * Columns 0 to 10 line up with cursorToCategory, with title, image and bundle id taken
         * from Bundle; columns 11 to 14 are the extra bundle fields read by getCategories and
         * getCategory.
         */
        static String buildBundleCategoryQuery(final String categoryId) {

            final StringBuffer categoryQuery = new StringBuffer();
            categoryQuery.append("SELECT ")
                    .append("ReplayCategory.id, Bundle.title, ReplayCategory.summary, ReplayCategory.genre, Bundle.logo_uri, ReplayCategory.category_type, ReplayCategory.category_order, ReplayCategory.has_emphases, ReplayCategory.is_active, ReplayCategory.parent_id, Bundle.id, Bundle.mentions_legales , Bundle.diffusion_rights_json, Bundle.remote_json, Bundle.action_json ");
            categoryQuery.append("FROM Bundle ");
            // The LEFT JOIN keeps bundles that have no category; their category columns are NULL,
            // which also satisfies the parent_id IS NULL filter, so such bundles still yield rows.
            categoryQuery.append("LEFT JOIN ReplayCategory ON Bundle.id = ReplayCategory.bundle_id ");

            // Bundle clauses
            categoryQuery.append("WHERE Bundle.bundle_type = \"vod\" AND Bundle.main_display = 0 AND ReplayCategory.parent_id IS NULL ");
            // The placeholder exists only for a non-empty id; getCategories passes null arguments
            // to match the query built without it.
            if (!StringUtils.isEmpty(categoryId)) {
                categoryQuery.append("AND Bundle.id=? ");
            }
            return categoryQuery.append("ORDER BY Bundle.bundle_order").toString();
        }
    }

    /**
     * Provider of SQL Statements for categories
     */
    private static final class CategoryQueries {
        private CategoryQueries() {
            // nop
        }

        /**
         * Same construction as ItemQueries for ReplayCategory. Example: ['x'] gives DELETE FROM
         * ReplayCategory WHERE bundle_id NOT IN ('x').
         */
        static String buildDeleteCategoriesNotInQuery(List<String> bundleIds) {
            // Build the id list; quotes are doubled so that an id cannot leave its SQL string literal
            String identifierList = "";
            for (String bundleId : bundleIds) {
                if (!TextUtils.isEmpty(identifierList)) {
                    identifierList += ", ";
                }
                identifierList += "'" + String.valueOf(bundleId).replace("'", "''") + "'";
            }
            return "DELETE FROM ReplayCategory WHERE bundle_id NOT IN (" + identifierList + ")";
        }
    }
}
