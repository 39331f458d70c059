/*
 * Caches replay catalogs, their category trees and their content items in three SQLite tables
 * (ReplayCatalog, ReplayCategory, ReplayContent) and reads them back as SFR model objects. Writes
 * replace one slice of data inside a transaction: delete first, then insert. The nested ReplaySql
 * class builds the SQL text and binds statement parameters, so its placeholder indices must line
 * up with the column lists here and with the cursor indices its readers use. Data is fetched
 * lazily: PACK categories are stored as CHILD_NOT_FETCHED and content rows as LIGHT, and
 * updateCategory later fills in children or upgrades a row to FULL. SQL errors are caught and turn
 * into empty lists, null or a default state.
 */
package com.welvelia.android.tv.channel.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welvelia.android.tv.api.dto.Catalog;
import com.welvelia.android.tv.api.dto.Category;
import com.welvelia.android.tv.api.dto.Image;
import com.welvelia.android.tv.api.dto.Media;
import com.welvelia.android.tv.api.dto.MediaDetail;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ReplayDao directly on EsgDatabase. Each public method runs its own query or statement
 * and keeps no results in memory between calls.
 */
public class SqliteReplayCache implements ReplayDao {

    /**
     * Used only to log a failed catalog insert; the other failure paths catch the exception and
     * log nothing.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SqliteReplayCache.class);

    /**
     * Shared by every method. Reads go through getReadableDatabase, writes go through
     * getWritableDatabase, and batch writes are bracketed by the wrapper's beginTransaction and
     * commitTransaction.
     */
    private EsgDatabase database;

    public SqliteReplayCache(EsgDatabase db) {
        database = db;
    }

    /**
     * Empties all three tables. The null arguments select the unconditional DELETE form of each
     * delete builder. No transaction is opened here, so each delete stands on its own.
     */
    @Override
    public void clearReplay() {
        deleteCatalogs();
        deleteCategories(null, null);
        deleteContents(null, null);
    }

    /**
     * Counts the rows of ReplayCatalog, which means catalogs rather than ReplayCategory rows.
     * Returns 0 when the cursor is null, empty or the query throws.
     */
    @Override
    public int countCategories() {
        Cursor cursor = null;
        int result = 0;

        try {
            String query = "SELECT COUNT(*) FROM ReplayCatalog";
            cursor = database.getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                // The count check keeps moveToFirst and getInt from running on an empty cursor.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Replaces the whole catalog table. A null list leaves the stored catalogs untouched, while an
     * empty list wipes them. Only catalogs whose id is above 0 are inserted, so an id of 0 or a
     * negative id is dropped silently. A failed insert is logged and skipped, and the commit still
     * runs.
     */
    @Override
    public void insertCategories(List<Catalog> categories) {
        if (categories != null) {
            database.beginTransaction();
            // The delete shares the transaction opened above with the inserts that follow, so the
            // old rows and the new rows are committed together.
            deleteCatalogs();

            for (Catalog catalog : categories) {
                if (catalog.getCatalogId() > 0) {
                    insertCatalog(catalog);
                }
            }
            database.commitTransaction();
        }
    }

    /**
     * A null filter adds no condition. For example, show=true and showLocked=null gives "WHERE
     * ReplayCatalog.display='1'", and both null gives no WHERE clause. Rows come back in
     * catalog_order, and the list is empty on error.
     */
    @Override
    public List<SFRReplayCategory> findCategories(Boolean show, Boolean showLocked) {
        Cursor cursor = null;
        List<SFRReplayCategory> result = new ArrayList<SFRReplayCategory>();

        try {
            String query = ReplaySql.CatalogQueries.listSql(show, showLocked);
            cursor = database.getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                int catalogCount = cursor.getCount();
                // Each row is read by absolute position, in the order given by the ORDER BY
                // clause.
                for (int i = 0; i < catalogCount; i++) {
                    cursor.moveToPosition(i);
                    SFRReplayCategory bouquet = ReplaySql.CatalogQueries.readCategory(cursor);
                    result.add(bouquet);
                }
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the catalog with the given catalog_id, or null when there is no such row or the
     * query fails. Only the first row is read.
     */
    @Override
    public SFRReplayCategory findCategory(int id) {
        SFRReplayCategory result = null;
        Cursor cursor = null;

        try {
            String query = ReplaySql.CatalogQueries.byIdSql(id);
            cursor = database.getReadableDatabase().rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = ReplaySql.CatalogQueries.readCategory(cursor);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException ex) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Rebuilds the category tree of one catalog. First every ReplayCategory row of cataId is
     * removed, because a null parent selects the catalog-wide delete. Then each root category is
     * saved with no parent. ReplayContent rows are not cleared here; they are cleared only per VOD
     * leaf during the save. A null list changes nothing.
     */
    @Override
    public void insertItems(int cataId, List<Category> categories) {
        if (categories != null) {
            database.beginTransaction();

            deleteCategories(cataId, null);

            for (final Category category : categories) {
                saveCategoryTree(cataId, category, null);
            }

            database.commitTransaction();
        }
    }

    /**
     * Inserts one category, then either its media items as leaf categories or, when items is null,
     * its subcategories by recursion with this category's id as their parent.
     */
    private void saveCategoryTree(final int catalogId, final Category category, final String parentId) {
        // A category with an empty title is skipped together with its whole subtree.
        if (!TextUtils.isEmpty(category.getTitle())) {
            String id = insertCategory(catalogId, category, ChildFetchState.CHILD_FETCHED, parentId);
            // A null id means the insert failed, so nothing below it is stored and no row is left
            // pointing at a parent that is missing.
            if (id != null) {
                List<Media> contents = category.getItems();
                List<Category> subs = category.getSubCategories();
                // When a category has items, its subcategories are ignored, even if both are
                // present.
                if (contents != null) {
                    for (Media media : contents) {
                        switch (media.getContentType()) {
                            case VOD:
                                // Create a fake category associated to that media
                                String sub = insertLeafCategory(catalogId, Media.createFakeCopy(id, media), ChildFetchState.CHILD_FETCHED, id);
                                // Now create the replayItem associated to that category
                                if (sub != null) {
                                    // Clears any content already stored under this leaf, so the
                                    // leaf ends up holding just this one media row.
                                    deleteContents(catalogId, sub);
                                    insertContentRow(catalogId, sub, media);
                                }
                                break;
                            // A PACK becomes a leaf category marked as not fetched, with no
                            // content rows yet. updateCategory inserts its children later. Other
                            // content types fall through the switch and are not stored.
                            case PACK:
                                insertLeafCategory(catalogId, media, ChildFetchState.CHILD_NOT_FETCHED, id);
                                break;
                        }
                    }
                } else if (subs != null) {
                    // Try to deal as a category / subcategory tree
                    for (Category sub : subs) {
                        saveCategoryTree(catalogId, sub, id);
                    }
                }
            }
        }
    }

    /**
     * The same id is matched both as parent_id and as catalog_id with a NULL parent. Passing "5"
     * therefore returns the children of category 5 plus the root categories of catalog 5. Only
     * rows inside their diffusion window are returned, in category_order. Every returned category
     * carries its content items.
     */
    @Override
    public List<SFRReplayCategory> findSubCategories(String categoryId, boolean follow) {
        Cursor cursor = null;
        List<SFRReplayCategory> subcategories = new ArrayList<SFRReplayCategory>();

        try {
            String query = ReplaySql.CategoryQueries.byParentSql(categoryId);
            // The id is bound twice, once for each placeholder in byParentSql.
            String parentArg = String.valueOf(categoryId);
            cursor = database.getReadableDatabase().rawQuery(query, new String[]{parentArg, parentArg});

            if (cursor != null) {
                int subCateCount = cursor.getCount();
                for (int i = 0; i < subCateCount; i++) {
                    cursor.moveToPosition(i);
                    SFRReplayCategory.CategoryBuilder subCategory = ReplaySql.CategoryQueries.readCategory(cursor);
                    // Handle follow category behaviour
                    if (follow) {
                        // The nested call passes follow=false, so at most one extra level of
                        // subcategories is attached.
                        subCategory.setSubcategories(findSubCategories(subCategory.build().getId(), false));
                    }
                    attachFetchType(subCategory);
                    // Finally, add that category to the associated result
                    subcategories.add(subCategory.build());
                }
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subcategories;
    }

    /**
     * Lists the ReplayContent rows whose category_id equals the given id, in no explicit order.
     * The list is empty on error.
     */
    @Override
    public List<SFRReplayItem> findItemsByCategory(String categoryId) {
        Cursor cursor = null;
        List<SFRReplayItem> result = new ArrayList<SFRReplayItem>();

        try {
            String query = ReplaySql.ContentQueries.byCategorySql(categoryId);
            cursor = database.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(categoryId)});
            if (cursor != null) {
                int replayCount = cursor.getCount();
                for (int i = 0; i < replayCount; i++) {
                    cursor.moveToPosition(i);
                    SFRReplayItem.ItemBuilder replayItem = ReplaySql.ContentQueries.readContent(cursor);
                    result.add(replayItem.build());
                }
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * An empty id gives UNKNOWN. An id with no content row, or a query that fails, gives LIGHT.
     * Otherwise the stored fetch_type code is mapped through DetailLevel.fromCode.
     */
    @Override
    public DetailLevel getDetailLevel(String id) {
        Cursor cursor = null;
        DetailLevel result;

        if (TextUtils.isEmpty(id)) {
            result = DetailLevel.UNKNOWN;
        } else {
            result = DetailLevel.LIGHT;
            try {
                String query = ReplaySql.ContentQueries.fetchTypeSql(id);
                cursor = database.getReadableDatabase().rawQuery(query, new String[]{id});

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    result = DetailLevel.fromCode(cursor.getString(0));
                }
            } catch (SQLException ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Works like getDetailLevel but reads ReplayCategory. An empty id gives UNKNOWN, and a missing
     * row or a failed query gives CHILD_NOT_FETCHED.
     */
    @Override
    public ChildFetchState getChildFetchState(String id) {
        Cursor cursor = null;
        ChildFetchState result;

        if (TextUtils.isEmpty(id)) {
            result = ChildFetchState.UNKNOWN;
        } else {
            result = ChildFetchState.CHILD_NOT_FETCHED;
            try {
                String query = ReplaySql.CategoryQueries.fetchTypeSql(id);
                cursor = database.getReadableDatabase().rawQuery(query, new String[]{id});

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    result = ChildFetchState.fromCode(cursor.getString(0));
                }
            } catch (SQLException ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the content row with the given id, built from the first matching row, or null when
     * there is none or the query fails.
     */
    @Override
    public SFRReplayItem findItem(String pojoId) {
        SFRReplayItem result = null;
        Cursor cursor = null;

        try {
            String query = ReplaySql.ContentQueries.byIdSql(pojoId);
            cursor = database.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(pojoId)});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = ReplaySql.ContentQueries.readContent(cursor).build();
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException ex) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Merges a fetched detail into the cache inside one transaction. For a PACK, its category is
     * marked as fetched and each child media is inserted as a content row under the pack's id. For
     * a VOD, the existing content row is overwritten with the full detail. Other content types
     * change nothing, and the transaction is still committed.
     */
    @Override
    public void updateCategory(int catalogId, MediaDetail detail) {
        database.beginTransaction();

        switch (detail.getContentType()) {
            case PACK:
                updateCategoryFetchType(catalogId, detail.getId(), ChildFetchState.CHILD_FETCHED);
                if (detail.getItems() != null) {
                    for (Media child : detail.getItems()) {
                        try {
                            // A failing child does not stop the loop; the remaining children are
                            // still inserted.
                            insertContentRow(catalogId, String.valueOf(detail.getId()), child);
                        } catch (SQLiteConstraintException ex) {
                        }
                    }
                }
                break;
            case VOD:
                // Only updates an existing row. If no content row matches the id and catalog,
                // nothing is written.
                updateContent(catalogId, detail);
                break;
        }

        database.commitTransaction();
    }

    /**
     * Searches content titles rather than a category. categoryId is lowercased and wrapped in
     * wildcards, so "Foot" becomes "%foot%" and matches any title containing "foot" in any case.
     * At most limit rows are returned. A null categoryId throws before the try block is entered.
     */
    @Override
    public List<SFRReplayItem> findItemsByCategoryPage(String categoryId, int limit) {
        Cursor cursor = null;
        List<SFRReplayItem> result = new ArrayList<SFRReplayItem>();

        try {
            String query = ReplaySql.ContentQueries.searchSql(limit);
            String[] args = new String[]{"%" + categoryId.toLowerCase() + "%"};
            cursor = database.getReadableDatabase().rawQuery(query, args);
            if (cursor != null) {
                int replayCount = cursor.getCount();
                for (int i = 0; i < replayCount; i++) {
                    cursor.moveToPosition(i);
                    SFRReplayItem.ItemBuilder replayItem = ReplaySql.ContentQueries.readContent(cursor);
                    result.add(replayItem.build());
                }
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Searches ReplayCategory titles for the lowercased text, with at most 10 rows, ordered by
     * category_order and limited to the diffusion window. It returns the distinct titles of those
     * rows, not their ids.
     */
    @Override
    public List<String> findChildIds(String categoryId) {
        Cursor cursor = null;
        List<String> result = new ArrayList<String>();

        // The LIMIT applies before duplicates are removed, so fewer than 10 titles can come back.
        String query = ReplaySql.CategoryQueries.searchSql(10);
        String[] args = new String[]{"%" + categoryId.toLowerCase() + "%"};

        try {
            cursor = database.getReadableDatabase().rawQuery(query, args);
            if (cursor != null) {
                int itemCount = cursor.getCount();
                String title;
                for (int i = 0; i < itemCount; i++) {
                    cursor.moveToPosition(i);
                    title = cursor.getString(1);
                    // Titles are compared case-insensitively and the first spelling wins. For
                    // example, "News" followed by "news" keeps only "News".
                    if (result.size() > 0) {
                        Boolean canAdd = true;
                        for (int j = 0; j < result.size(); j++) {
                            if (title.toLowerCase().equals(result.get(j).toLowerCase())) {
                                canAdd = false;
                            }
                        }
                        if (canAdd) {
                            result.add(title);
                        }
                    } else {
                        result.add(title);
                    }
                }
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // Catalog SQL transactions

    private boolean deleteCatalogs() {
        // Removes every catalog row. Returns false when the statement fails.
        boolean result = false;
        SQLiteStatement statement = null;
        try {
            statement = database.getWritableDatabase().compileStatement("DELETE FROM ReplayCatalog");
            statement.execute();
            statement.close();
            result = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return result;
    }

    // Category SQL transactions

    /**
     * Removes the cached categories to be replaced by cache data
     *
     * @param catalogId the catalog to remove, if null all categories will be removed
     * @param parentId the parent category, if null all categories in the catalog will be removed
     * @return {@code true} if categories have been removed, {@code false} otherwise.
     */
    private boolean deleteCategories(Integer catalogId, String parentId) {
        boolean result = false;
        SQLiteStatement statement = null;
        String sql = ReplaySql.CategorySql.deleteSql(catalogId, parentId);
        try {
            statement = database.getWritableDatabase().compileStatement(sql);
            // Only the third form of deleteSql has a placeholder, so parentId is bound only when
            // both arguments are set. The other two forms take no parameters.
            if (catalogId != null && parentId != null) {
                statement.bindString(1, parentId);
            }
            statement.execute();
            statement.close();
            result = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return result;
    }

    /**
     * The ten placeholders are filled by CatalogBinder in the same order as the column list. On
     * failure the error is logged with the catalog id and false is returned.
     */
    private boolean insertCatalog(Catalog c) {
        boolean success = false;
        SQLiteStatement statement = null;

        try {
            final String sql = "INSERT INTO ReplayCatalog " +
                    "(title, display, has_access, image, diffusion_right, " +
                    "remote, legal, catalog_order, update_ts, catalog_id) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            statement = database.getWritableDatabase().compileStatement(sql);
            ReplaySql.CatalogBinder.bind(statement, c);
            statement.executeInsert();
            success = true;
        } catch (SQLException ex) {
            LOG.error("Unable to insert replay catalog " + c.getCatalogId(), ex);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return success;
    }

    /**
     * Insert a category to the database
     *
     * @param catalogId the catalogId of the category
     * @param category the category to be added
     * @param state the category fetch state
     * @param parentId the parent category id
     * @return the inserted category id or {@code null}
     */
    private String insertCategory(int catalogId, Category category, ChildFetchState state, String parentId) {
        return insertCategoryRow(catalogId, String.valueOf(category.getId()), category.getTitle(),
                category.getImages(), null, null, null, state, category.getOrder(), parentId);
    }

    /**
     * Stores a media item as a category row with its type and diffusion window. A diffusion time
     * that cannot be parsed stays null and is written as SQL NULL, which dateRangeClause treats as
     * having no bound on that side.
     */
    private String insertLeafCategory(int catalogId, Media item, ChildFetchState state, String parentId) {
        Long diffusionDate = null;
        Long endDiffusionDate = null;
        try {
            diffusionDate = item.getDiffusionTime();
        } catch (ParseException ex) {
            // Ignore
        }

        try {
            endDiffusionDate = item.getEndDiffusionTime();
        } catch (ParseException ex) {
            // Ignore
        }

        return insertCategoryRow(catalogId, String.valueOf(item.getId()), item.getTitle(), item.getImages(),
                item.getType(), diffusionDate, endDiffusionDate, state, item.getOrder(), parentId);

    }

    /**
     * Returns the id that was passed in, so callers can use it as the parent of nested rows.
     * Returns null when compiling, binding or inserting throws an SQLException.
     */
    private String insertCategoryRow(int catalogId, String id, String title, List<Image> images, String type,
                                     Long diffusionDate, Long endDiffusionDate, ChildFetchState state, Integer order,
                                     String parentId) {
        boolean success = false;
        SQLiteStatement statement = null;

        try {
            statement = database.getWritableDatabase().compileStatement("INSERT INTO ReplayCategory " +
                    "(title, image, type, diffusion_date, end_diffusion_date, fetch_type, "
                    + "category_order, parent_id, catalog_id, update_ts, id) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ReplaySql.CategorySql.bindInsert(statement, catalogId, id, title, images,
                    type, diffusionDate, endDiffusionDate, state, order, parentId);
            statement.executeInsert();
            success = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return success ? id : null;
    }

    /**
     * The state code is written into the SQL text and the id is bound to the single placeholder.
     * Success means only that no exception was thrown; a row count of zero still returns true.
     */
    private boolean updateCategoryFetchType(int catalogId, String id, ChildFetchState state) {
        boolean success = false;
        SQLiteStatement statement = null;
        try {
            String sql = ReplaySql.CategorySql.updateFetchTypeSql(catalogId, id, state.code);
            statement = database.getWritableDatabase().compileStatement(sql);
            statement.bindString(1, String.valueOf(id));
            statement.executeUpdateDelete();
            success = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return success;
    }

    // Content SQL transactions

    private boolean deleteContents(Integer catalogId, String categoryId) {
        // Has the same three forms as deleteCategories. The category id is bound only in the
        // catalog-plus-category form, which is the only one with a placeholder.
        boolean result = false;
        SQLiteStatement statement = null;
        String sql = ReplaySql.ContentSql.deleteSql(catalogId, categoryId);
        try {
            statement = database.getWritableDatabase().compileStatement(sql);
            if (catalogId != null && categoryId != null) {
                statement.bindString(1, categoryId);
            }
            statement.execute();
            statement.close();
            result = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return result;
    }

    /**
     * The seventeen placeholders are bound by ContentSql.bindInsert, and every new row starts at
     * DetailLevel LIGHT. Returns false on any SQLException.
     */
    private boolean insertContentRow(int catalogId, String categoryId, Media media) {
        boolean success = false;
        SQLiteStatement statement = null;

        try {
            statement = database.getWritableDatabase().compileStatement("INSERT INTO ReplayContent " +
                    "(catalog_id, category_id, fetch_type, title, image, summary, " +
                    "long_summary, duration, diffusion_date, end_diffusion_date, provider, " +
                    "csa, rating, cuid, content_order, update_ts, id) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ReplaySql.ContentSql.bindInsert(statement, catalogId, categoryId, media);
            statement.executeInsert();
            success = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return success;
    }

    /**
     * Rewrites the content row that matches both the detail id and catalogId, and raises
     * fetch_type to FULL. Returns true even when no row matched.
     */
    private boolean updateContent(int catalogId, MediaDetail detail) {
        boolean success = false;
        SQLiteStatement statement = null;

        try {
            String sql = "UPDATE ReplayContent " +
                    "SET fetch_type=?, title=?, image=?, long_summary=?, duration=?, " +
                    "diffusion_date=?, end_diffusion_date=?, provider=?, csa=?, rating=?, " +
                    "cuid=?, content_order=?, update_ts=? " +
                    "WHERE id=? AND catalog_id=?";
            statement = database.getWritableDatabase().compileStatement(sql);
            ReplaySql.ContentUpdateBinder.bindUpdate(statement, catalogId, detail);
            statement.executeUpdateDelete();
            success = true;
        } catch (SQLException ex) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return success;
    }

    /**
     * Attaches to the category builder the replay items stored for that category
     *
     * @param subCategory the category builder
     */
    private void attachFetchType(SFRReplayCategory.CategoryBuilder subCategory) {
        // Get replay items from the category id
        List<SFRReplayItem> contents = findItemsByCategory(subCategory.build().getId());
        // The builder was built above only to read its id. The items are set on the same builder,
        // which the caller builds afterwards.
        subCategory.setItems(contents);
    }

    /**
     * Holds the SQL builders, statement binders and cursor readers. Their column indices must
     * match the SQL each one is paired with.
     */
    public static class ReplaySql {

        /**
         * Binds SQL NULL for a missing value, because bindLong needs a primitive long.
         */
        private static void bindNullableLong(SQLiteStatement statement, int index, Long value) {
            if (value != null) {
                statement.bindLong(index, value);
            } else {
                statement.bindNull(index);
            }
        }

        /**
         * SQL for ReplayCatalog. Both SELECTs list the same eight columns in the order
         * readCategory reads them.
         */
        private static final class CatalogQueries {

            /**
             * Flags are compared with the text '1' or '0', matching the 1/0 stored by
             * CatalogBinder. With both flags set, the result is "WHERE ReplayCatalog.display='1'
             * AND ReplayCatalog.has_access='0' " when showLocked is false.
             */
            static final String listSql(Boolean show, Boolean showLocked) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT  ")
                        .append("ReplayCatalog.catalog_id, ReplayCatalog.title, ")
                        .append("ReplayCatalog.display, ReplayCatalog.has_access, ")
                        .append("ReplayCatalog.image, ReplayCatalog.diffusion_right, ")
                        .append("ReplayCatalog.remote, ReplayCatalog.legal ");
                sql.append("FROM ReplayCatalog ");
                if (show != null || showLocked != null) {
                    sql.append("WHERE ");
                    if (show != null) {
                        sql.append("ReplayCatalog.display=")
                                .append("'").append(show ? "1" : "0").append("' ");
                    }
                    if (show != null && showLocked != null) {
                        sql.append("AND ");
                    }
                    if (showLocked != null) {
                        sql.append("ReplayCatalog.has_access=")
                                .append("'").append(showLocked ? "1" : "0").append("' ");
                    }
                }
                sql.append("ORDER BY ReplayCatalog.catalog_order ASC");

                return sql.toString();
            }

            /**
             * Maps a catalog row onto a category model. Indices refer to the column order of
             * listSql and byIdSql. has_access at index 3 is not read.
             */
            public static SFRReplayCategory readCategory(Cursor cursor) {
                SFRReplayCategory.CategoryBuilder category = SFRReplayCategory.builder();
                category.setId(cursor.getString(0))
                        .setTitle(cursor.getString(1))
                        .setImage(
                                SFRImageInfo.builder()
                                        .setUri(cursor.getString(4))
                                        .build()
                        );
                // The catalog is active only when display was stored as exactly 1.
                category.setActive(cursor.getLong(2) == 1);
                category.setDiffusionRightsJson(cursor.getString(5));
                category.setRemoteJson(cursor.getString(6));
                category.setLink(cursor.getString(7));
                // The catalog id serves as both the model id and the bundle id.
                category.setBundleId(cursor.getString(0));

                return category.build();
            }

            /**
             * The int id is appended directly into the WHERE clause, so no argument is bound.
             */
            static String byIdSql(int id) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT  ")
                        .append("ReplayCatalog.catalog_id, ReplayCatalog.title, ")
                        .append("ReplayCatalog.display, ReplayCatalog.has_access, ")
                        .append("ReplayCatalog.image, ReplayCatalog.diffusion_right, ")
                        .append("ReplayCatalog.remote, ReplayCatalog.legal ");
                sql.append("FROM ReplayCatalog ");
                sql.append("WHERE ");

                sql.append("ReplayCatalog.catalog_id=")
                        .append(id).append("");
                return sql.toString();
            }
        }

        private static final class CatalogBinder {

            /**
             * Binds the ten values in the column order of the INSERT in insertCatalog. The
             * booleans become 1 or 0, and index 9 records the insert time in milliseconds.
             */
            public static void bind(SQLiteStatement statement, Catalog category) {
                SqlUtils.bindString(statement, 1, category.getTitle());
                statement.bindLong(2, category.isDisplay() ? 1 : 0);
                statement.bindLong(3, category.hasAccess() ? 1 : 0);
                SqlUtils.bindString(statement, 4, category.getImage());
                SqlUtils.bindString(statement, 5, category.getDiffusionRights());
                SqlUtils.bindString(statement, 6, category.getRemote());
                SqlUtils.bindString(statement, 7, category.getMentionsLegales());
                statement.bindLong(8, category.getOrder());
                statement.bindLong(9, System.currentTimeMillis());
                statement.bindLong(10, category.getCatalogId());
            }
        }

        /**
         * SQL for ReplayCategory. searchSql and byParentSql select the same nine columns, which
         * readCategory reads by index.
         */
        private static final class CategoryQueries {

            // The searched title is bound as the single query argument
            static String searchSql(int limit) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT ")
                        .append("ReplayCategory.id, ReplayCategory.title, ReplayCategory.image, ")
                        .append("ReplayCategory.type, ReplayCategory.diffusion_date, ")
                        .append("ReplayCategory.end_diffusion_date, ReplayCategory.parent_id, ")
                        .append("ReplayCategory.catalog_id, ReplayCategory.update_ts ");
                sql.append("FROM ReplayCategory ");
                sql.append("WHERE ");
                sql.append("LOWER(title) LIKE ? ");
                // The date clause begins with AND, so it must always follow an existing WHERE
                // condition.
                sql.append(dateRangeClause());
                sql.append("ORDER BY category_order ASC ");
                sql.append("LIMIT ").append(limit);

                return sql.toString();
            }

            /**
             * The parentId argument is not used. The two placeholders are bound by the caller,
             * both with the same id.
             */
            static String byParentSql(String parentId) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT ")
                        .append("ReplayCategory.id, ReplayCategory.title, ReplayCategory.image, ")
                        .append("ReplayCategory.type, ReplayCategory.diffusion_date, ")
                        .append("ReplayCategory.end_diffusion_date, ReplayCategory.parent_id, ")
                        .append("ReplayCategory.catalog_id, ReplayCategory.update_ts ");
                sql.append("FROM ReplayCategory ");
                sql.append("WHERE ");
                sql.append("(parent_id=? ")
                        .append("OR (catalog_id=? ")
                        .append("AND parent_id IS NULL)) ");

                sql.append(dateRangeClause());
                sql.append("ORDER BY category_order ASC");

                return sql.toString();
            }

            /**
             * Returns the builder rather than a built model, so callers can still attach
             * subcategories and items.
             */
            public static SFRReplayCategory.CategoryBuilder readCategory(Cursor cursor) {
                SFRReplayCategory.CategoryBuilder category = SFRReplayCategory.builder();
                category.setId(cursor.getString(0));
                category.setTitle(cursor.getString(1));
                category.setImage(
                        SFRImageInfo.builder()
                                .setUri(cursor.getString(2))
                                .build()
                );
                String parentId = cursor.getString(6);
                // A root category has no parent_id, so its catalog_id (index 7) becomes the
                // parent. For example, parent NULL with catalog 5 gives parentId "5".
                if (TextUtils.isEmpty(parentId)) {
                    category.setParentId(cursor.getString(7));
                } else {
                    category.setParentId(parentId);
                }
                category.setBundleId(cursor.getString(7));
                return category;
            }

            /**
             * Keeps rows whose window contains the current time, where NULL means no bound. With
             * diffusion 1000, end 5000 and now 3000, the row is kept; with now 6000 it is dropped.
             * The time is written into the SQL text, so the SQL is rebuilt on each call.
             */
            private static String dateRangeClause() {
                StringBuffer sql = new StringBuffer();
                sql.append("AND (diffusion_date IS NULL OR diffusion_date<")
                        .append(System.currentTimeMillis())
                        .append(") ")
                        .append("AND (end_diffusion_date IS NULL OR end_diffusion_date>")
                        .append(System.currentTimeMillis())
                        .append(") ");
                return sql.toString();
            }

            /**
             * The id argument is not used; the caller binds it to the placeholder.
             */
            static String fetchTypeSql(String id) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT fetch_type ");
                sql.append("FROM ReplayCategory ");
                sql.append("WHERE ");
                sql.append("id=?");

                return sql.toString();
            }
        }

        private static final class CategorySql {

            /**
             * A null catalogId deletes everything and ignores parentId. Only the
             * catalog-plus-parent form leaves a placeholder, which the caller binds with parentId.
             */
            public static String deleteSql(Integer catalogId, String parentId) {
                if (catalogId == null) {
                    // Remove all cached categories
                    return "DELETE FROM ReplayCategory";
                } else {
                    if (parentId == null) {
                        // Remove all categories in the catalog
                        return "DELETE FROM ReplayCategory WHERE catalog_id=" + catalogId;
                    } else {
                        // Remove only children of the given parent
                        return "DELETE FROM ReplayCategory WHERE catalog_id=" +
                                catalogId + " AND parent_id=?";
                    }
                }
            }

            /**
             * Binds the eleven values in the column order of the INSERT in insertCategoryRow, with
             * the id last. Nullable strings go through SqlUtils, and the longs go through
             * bindNullableLong.
             */
            public static void bindInsert(SQLiteStatement statement, int catalog, String id, String title,
                                   List<Image> images, String type,
                                   Long diffusionDate, Long endDiffusionDate,
                                   ChildFetchState state, Integer order, String parentId) {
                SqlUtils.bindString(statement, 1, title);
                // Only the first image's src is stored. A null list, an empty list or a null first
                // entry stores NULL.
                String uri = images != null && !images.isEmpty() && images.get(0) != null ? images.get(0).getSrc() : null;
                SqlUtils.bindString(statement, 2, uri);
                SqlUtils.bindString(statement, 3, type);
                bindNullableLong(statement, 4, diffusionDate);
                bindNullableLong(statement, 5, endDiffusionDate);
                SqlUtils.bindString(statement, 6, state.code);
                SqlUtils.bindInteger(statement, 7, order);
                SqlUtils.bindString(statement, 8, parentId);
                statement.bindLong(9, catalog);
                statement.bindLong(10, System.currentTimeMillis());
                SqlUtils.bindString(statement, 11, id);
            }

            /**
             * The code and catalogId are placed into the SQL text, and id stays a placeholder. For
             * example, code "X" with catalog 3 gives "UPDATE ReplayCategory SET fetch_type="X"
             * WHERE catalog_id="3" AND id=?".
             */
            public static String updateFetchTypeSql(int catalogId, String id, String code) {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ReplayCategory ");
                sql.append("SET fetch_type=\"").append(code).append("\" ");
                sql.append("WHERE ");
                sql.append("catalog_id=\"").append(catalogId).append("\" ");
                sql.append("AND ");
                sql.append("id=?");

                return sql.toString();
            }
        }

        /**
         * SQL for ReplayContent. byCategorySql, searchSql and byIdSql share one fifteen-column
         * list, in the order readContent reads by index.
         */
        private static final class ContentQueries {

            /**
             * Used by readContent to turn the stored millisecond diffusion times into text.
             */
            static final DateFormat dateFormat = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");

            /**
             * The categoryId argument is not used; the caller binds it to the placeholder.
             */
            static String byCategorySql(String categoryId) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT ")
                        .append("ReplayContent.id, ReplayContent.catalog_id, ReplayContent.category_id, ReplayContent.fetch_type, ")
                        .append("ReplayContent.title, ReplayContent.image, ReplayContent.summary, ")
                        .append("ReplayContent.long_summary, ReplayContent.diffusion_date, ")
                        .append("ReplayContent.end_diffusion_date, ReplayContent.provider, ")
                        .append("ReplayContent.csa, ReplayContent.rating, ReplayContent.duration, ")
                        .append("ReplayContent.update_ts ");
                sql.append("FROM ReplayContent ");
                sql.append("WHERE ");
                sql.append("category_id=?");
                return sql.toString();
            }

            // The searched title is bound as the single query argument
            static String searchSql(int limit) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT ")
                        .append("ReplayContent.id, ReplayContent.catalog_id, ReplayContent.category_id, ReplayContent.fetch_type, ")
                        .append("ReplayContent.title, ReplayContent.image, ReplayContent.summary, ")
                        .append("ReplayContent.long_summary, ReplayContent.diffusion_date, ")
                        .append("ReplayContent.end_diffusion_date, ReplayContent.provider, ")
                        .append("ReplayContent.csa, ReplayContent.rating, ReplayContent.duration, ")
                        .append("ReplayContent.update_ts ");
                sql.append("FROM ReplayContent ");
                sql.append("WHERE ");
                sql.append("LOWER(title) LIKE ? ");
                // The limit is written into the SQL text, while the search pattern stays the bound
                // argument.
                sql.append("LIMIT ").append(limit);

                return sql.toString();
            }

            static String byIdSql(String pojoId) {
                StringBuffer sql = new StringBuffer();
                // The content id is bound as the single query argument
                sql.append("SELECT ")
                        .append("ReplayContent.id, ReplayContent.catalog_id, ReplayContent.category_id, ReplayContent.fetch_type, ")
                        .append("ReplayContent.title, ReplayContent.image, ReplayContent.summary, ")
                        .append("ReplayContent.long_summary, ReplayContent.diffusion_date, ")
                        .append("ReplayContent.end_diffusion_date, ReplayContent.provider, ")
                        .append("ReplayContent.csa, ReplayContent.rating, ReplayContent.duration, ")
                        .append("ReplayContent.update_ts ");
                sql.append("FROM ReplayContent ");
                sql.append("WHERE ");
                sql.append("id=?");

                return sql.toString();
            }

            /**
             * Reads only the stored detail level of one content row. The caller binds the id.
             */
            static String fetchTypeSql(String pojoId) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT fetch_type ");
                sql.append("FROM ReplayContent ");
                sql.append("WHERE ");
                sql.append("id=?");

                return sql.toString();
            }

            /**
             * Index 1 (catalog_id) becomes the bundle id and index 2 (category_id) becomes the
             * parent id. fetch_type at index 3 and update_ts at index 14 are not read.
             */
            public static SFRReplayItem.ItemBuilder readContent(Cursor cursor) {
                SFRReplayItem.ItemBuilder replayItem = SFRReplayItem.builder();
                replayItem.setId(cursor.getString(0))
                        .setBundleId(cursor.getString(1))
                        .setParentId(cursor.getString(2))
                        .setTitle(cursor.getString(4))
                        .setImage(
                                SFRImageInfo.builder()
                                        .setUri(cursor.getString(5)).build()
                        )
                        .setDescription(cursor.getString(6))
                        .setLongDescription(cursor.getString(7))
                        .setEndDiffusionDate(dateFormat.format(new Date(cursor.getLong(9))))
                        .setBroadcastDate(dateFormat.format(new Date(cursor.getLong(8))))
                        .setBroadcastDateInMs(cursor.getLong(8))
                        .setDurationInSeconds(cursor.getInt(13))
                        .setProvider(cursor.getString(10));
                // The stored csa value is read, but every item is given the all-audiences rating
                cursor.getInt(11);
                replayItem.setKind(SFRCommonType.AgeRating.TOUS_PUBLIC);
                // The rating column at index 12 is what fills the episode number.
                replayItem.setEpisodeNumber(cursor.getInt(12));

                return replayItem;
            }
        }

        private static final class ContentSql {

            /**
             * Has the same three-way choice as CategorySql.deleteSql, with category_id as the only
             * placeholder in the narrowest form.
             */
            public static String deleteSql(Integer catalogId, String categoryId) {
                if (catalogId == null) {
                    // Remove all cached contents
                    return "DELETE FROM ReplayContent";
                } else {
                    if (categoryId == null) {
                        // Remove all contents in the catalog
                        return "DELETE FROM ReplayContent WHERE catalog_id=" + catalogId;
                    } else {
                        // Remove only children for given category
                        return "DELETE FROM ReplayContent WHERE catalog_id=" +
                                catalogId + " AND category_id=?";
                    }
                }
            }

            /**
             * Index 3 is fixed to LIGHT, and index 16 records the insert time. Indices 7, 11, 12,
             * 13 and 14 are never bound here. Unbound SQLite parameters read as NULL, so those
             * columns are stored as NULL.
             */
            public static void bindInsert(SQLiteStatement statement, int catalogId,
                                          String categoryId, Media media) {
                statement.bindLong(1, catalogId);
                SqlUtils.bindString(statement, 2, categoryId);
                statement.bindString(3, DetailLevel.LIGHT.code);
                SqlUtils.bindString(statement, 4, media.getTitle());
                String uri = media.getImages() != null && !media.getImages().isEmpty() && media.getImages().get(0) != null ? media.getImages().get(0).getSrc() : null;
                SqlUtils.bindString(statement, 5, uri);
                SqlUtils.bindString(statement, 6, media.getSummary());
                statement.bindLong(8, media.getDuration());
                statement.bindLong(15, media.getOrder());
                // When a diffusion time cannot be parsed, its placeholder stays unbound and is
                // stored as NULL.
                try {
                    statement.bindLong(9, media.getDiffusionTime());
                } catch (ParseException ex) {
                    // Ignore
                }
                try {
                    statement.bindLong(10, media.getEndDiffusionTime());
                } catch (ParseException ex) {
                    // Ignore
                }
                statement.bindLong(16, System.currentTimeMillis());
                SqlUtils.bindString(statement, 17, media.getId());
            }
        }

        private static final class ContentUpdateBinder {

            /**
             * Fills the fifteen placeholders of the UPDATE in updateContent. Index 1 marks the row
             * FULL, and 14 and 15 feed the WHERE on id and catalog_id. Index 11 (cuid) is not
             * bound, and an unparseable diffusion time leaves index 6 or 7 unbound. Unbound
             * parameters read as NULL, so those columns are set to NULL.
             */
            public static void bindUpdate(SQLiteStatement statement, int catalogId, MediaDetail MediaDetail) {
                statement.bindString(1, DetailLevel.FULL.code);
                SqlUtils.bindString(statement, 2, MediaDetail.getTitle());
                String uri = MediaDetail.getImages() != null && !MediaDetail.getImages().isEmpty() && MediaDetail.getImages().get(0) != null ? MediaDetail.getImages().get(0).getSrc() : null;
                SqlUtils.bindString(statement, 3, uri);
                SqlUtils.bindString(statement, 4, MediaDetail.getLongSummary());
                statement.bindLong(5, MediaDetail.getDuration());
                statement.bindLong(12, MediaDetail.getOrder());
                try {
                    statement.bindLong(6, MediaDetail.getDiffusionTime());
                } catch (ParseException ex) {
                    // Ignore
                }
                try {
                    statement.bindLong(7, MediaDetail.getEndDiffusionTime());
                } catch (ParseException ex) {
                    // Ignore
                }
                SqlUtils.bindString(statement, 8, MediaDetail.getStudio());
                // The age rating goes to the csa column and the spectator rating to rating,
                // following the column order of the SET list.
                statement.bindLong(9, MediaDetail.getAgeRating());
                statement.bindLong(10, MediaDetail.getSpectatorRating());
                statement.bindLong(13, System.currentTimeMillis());
                SqlUtils.bindString(statement, 14, MediaDetail.getId());
                statement.bindLong(15, catalogId);
            }
        }
    }
}
