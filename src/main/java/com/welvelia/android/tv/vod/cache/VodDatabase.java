/*
 * Caches VOD catalog categories and items in a local SQLite database named VOD.db, built on the
 * DatabaseHelper base class. Each row carries composed text keys. For categories, internal_type is
 * the distributor URL prefix plus the parent id, and internal_id is that prefix plus '#' plus the
 * category id; items use the offer content type in place of the distributor prefix. A save first
 * checks for an existing row by internal_id and then runs an UPDATE or an INSERT, both filled by
 * one shared binder per table, so placeholder positions must stay aligned between the two SQL
 * texts. Reads match rows on internal_type and rebuild model objects column by column through
 * builders, and each saved row gets a validity end one day after DateUtils.fiveAmToday(), which
 * the delete and expiry-filter methods compare against.
 */
package com.welvelia.android.tv.vod.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.tv.vod.cache2.VodStoreInfo;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.database.DatabaseHelper;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vod.VodTypes.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class VodDatabase extends DatabaseHelper {

    private static final Logger LOG = LoggerFactory.getLogger(VodDatabase.class);

    /**
     * Database name
     */
    private static final String DATABASE_NAME = "VOD.db";

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Constructeur
     */
    public VodDatabase(Context context) {
        // The file name and schema version are handed to the base class; the table definitions
        // come from the script paths returned below.
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected String getCreateScriptPath() {
        return "voddb/schema.sql";
    }

    @Override
    protected String getUpgradeScriptPath() {
        return "voddb/drop.sql";
    }

    /**
     * Construction de la clé interne pour la catégorie :
     * <P/>
     * Pour une catégorie donnée identifiée par son parent et par son identifiant,
     * la clé interne est l'association du préfixe du distributeur, de l'identifiant du parent
     * et de l'identifiant de la catégorie :<br/>
     * [DISTRIBUTEUR][ID_PARENT]#[ID_CATEGORIE]
     */
    protected static String buildCategoryKey(Provider provider, String parent, String id) {
        // Example: with URL prefix P, parent "10" and id "42", the key is P + "10#42". A null
        // parent or id is concatenated as the text "null" rather than failing.
        return VodDatabase.buildCategoryPrefix(provider, parent) + '#' + id;
    }

    /**
     * Construction du préfixe de la clé interne pour la catégorie :
     * <P/>
     * Pour une catégorie donnée identifiée par son parent et par son identifiant,
     * le préfixe est l'association du distributeur et de l'identifiant du parent
     */
    protected static String buildCategoryPrefix(Provider provider, String parent) {
        // This prefix alone is stored as internal_type, so every child of one parent under one
        // distributor shares it, and queryCategories selects on it.
        return VodStoreInfo.getUrlPrefix(provider) + parent;
    }

	/* Vod Items */

    /**
     * Construction de la clé interne pour l'item :
     * <P/>
     * Pour un item donné identifié par son code parent et par son code item,
     * la clé interne est l'association du type d'offre (location/achat) et de la concaténation
     * du code parent et de l'item :<br/>
     * [TYPE_OFFRE][PARENT_ID]#[ITEM_ID]
     */
    protected static String buildKey(boolean forRental, String parent, String itemId) {
        // For the same parent and item id, the rental flag alone decides which of two distinct
        // keys is produced, so the same item can exist once per offer kind.
        return VodDatabase.buildTypePrefix(forRental, parent) + '#' + itemId;
    }

    /**
     * Construction du préfixe de la clé interne pour un item :
     * <P/>
     * Pour un item donné identifié par son code parent et par son code item,
     * le préfixe est l'association du type d'offre (location/achat) et du code parent :<br/>
     * [TYPE_OFFRE][PARENT_ID]
     */
    protected static String buildTypePrefix(boolean forRental, String parent) {
        // Stored as internal_type on VodItem rows. queryItems matches it exactly, while
        // deleteItemsByType matches it with LIKE.
        return VodStoreInfo.getContentType(forRental) + parent;
    }

    /**
     * <div>
     * <p>
     * Sauve un VodCategory en base</p>
     * </div>
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean saveCategory(VodCategory category) {
        boolean result = false;

        // A null category or a category with a null id returns false without touching the
        // database.
        if (null != category && category.getId() != null) {
            // Existence is tested on the full internal_id key, so the same id under another parent
            // or distributor is a separate row and takes the insert path.
            if (this.categoryExists(category)) {
                result = this.updateCategory(category);
            } else {
                result = this.insertCategory(category);
            }
        }

        return result;
    }

    /**
     * <div>
     * <p>
     * Insertion du {@link VodCategory} en base</p>
     * </div>
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    private boolean insertCategory(VodCategory category) {
        boolean result = true;

        SQLiteStatement statement = null;

        try {

            // internal_id is placed last, at index 12, so that bindCategory fills the same
            // positions as in the UPDATE, where index 12 is the WHERE placeholder.
            statement = this.getWritableDatabase().compileStatement(
                    "INSERT INTO VodCategory " + "(internal_type, category_id, parent_id, title, image_url, category_order, "
                            + "is_adult, is_last, products_count, store, validity_end_date_in_ms, " + "internal_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            bindCategory(statement, category);

            statement.executeInsert();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * <div>
     * <p>
     * Mise à jour du {@link VodCategory} en base</p>
     * </div>
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    private boolean updateCategory(VodCategory category) {
        boolean result = true;

        SQLiteStatement statement = null;

        try {

            // The SET list keeps the INSERT column order, so bindCategory fills indices 1 to 11
            // identically and its index 12 lands on the WHERE placeholder.
            statement = this.getWritableDatabase().compileStatement(
                    "UPDATE VodCategory " + "SET internal_type=?, category_id=?, parent_id=?, title=?, image_url=?, category_order=?, "
                            + "is_adult=?, is_last=?, products_count=?, store=?, validity_end_date_in_ms=? " + "WHERE internal_id=?");

            bindCategory(statement, category);

            // Rebinds index 12 with the same key that bindCategory already set; both derive it
            // from catalog, parent id and id.
            statement.bindString(12, VodDatabase.buildCategoryKey(category.getCatalog(), category.getParentId(), category.getId()));

            // executeInsert also runs this UPDATE. A WHERE that matches no row is not an SQL
            // error, so the method still returns true.
            statement.executeInsert();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * <div>
     * <p>
     * Méthode de binding pour {@link VodCategory} générique</p>
     * </div>
     */
    private static void bindCategory(SQLiteStatement statement, VodCategory category) throws SQLException {
        // Values are bound by index, so the order of the calls below does not matter. What matters
        // is the index-to-column mapping shared by the INSERT and UPDATE texts.
        String internalId = buildCategoryKey(category.getCatalog(), category.getParentId(), category.getId());

        String typePrefix = VodDatabase.buildCategoryPrefix(category.getCatalog(), category.getParentId());

        // Index 12 is the internal_id column in the INSERT and the WHERE key in the UPDATE.
        statement.bindString(12, internalId);

        // KEY
        statement.bindString(1, typePrefix);

        // ID
        SqlUtils.bindString(statement, 2, category.getId());

        SqlUtils.bindString(statement, 3, category.getParentId());

        SqlUtils.bindString(statement, 4, category.getTitle());

        // ORDER
        SqlUtils.bindInteger(statement, 6, category.getOrder());

        // When the image info is missing, a null URL is passed to SqlUtils instead of calling
        // getUri on null.
        SqlUtils.bindString(statement, 5, (category.getImageInfo() == null) ? null : category.getImageInfo().getUri());

        // Indicateur adulte
        SqlUtils.bindInteger(statement, 7, category.isAdult() ? 1 : 0);

        // Indicateur catégorie dernier niveau
        SqlUtils.bindInteger(statement, 8, category.isLast() ? 1 : 0);

        SqlUtils.bindInteger(statement, 9, category.getProductsCount());

        // The provider is stored as its store name, and readCategory turns it back with
        // VodStoreInfo.fromStoreName, so the catalog survives a round trip only if those two map
        // back to each other.
        SqlUtils.bindString(statement, 10, VodStoreInfo.getStoreName(category.getCatalog()));

        // Validity end is one day (86,400,000 ms) after DateUtils.fiveAmToday(). If that returns
        // T, the row holds T + 86400000, which the category delete methods compare against.
        statement.bindLong(11, DateUtils.fiveAmToday() + 86400000L);

    }

    /**
     * <div>
     * <p>
     * Vérifie l'existence d'une catégorie</p>
     * </div>
     */
    public boolean categoryExists(VodCategory category) {
        Cursor cursor = null;

        boolean result = false;

        if (null != category) {
            // LIKE rather than '=': SQLite ignores ASCII case here, and any '%' or '_' inside the
            // key acts as a wildcard.
            String query = "SELECT 1 FROM VodCategory WHERE internal_id LIKE ?";

            String[] params = new String[]{VodDatabase.buildCategoryKey(category.getCatalog(), category.getParentId(), category.getId())};

            try {
                // An SQLException is swallowed and reported as "not found", which sends
                // saveCategory to the insert path.
                cursor = this.getReadableDatabase().rawQuery(query, params);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        result = true;
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * <div>
     * <p>
     * Renvoie la liste de catégories pour une catégorie parent</p>
     * </div>
     */
    public List<VodCategory> getCategories(VodCategory category) {

        // Returns the children of the given category: its id is passed as the parent, so the
        // category must be non-null and carry its catalog.
        return this.findCategories(category.getCatalog(), category.getId());
    }

    /**
     * <div>
     * <p>
     * Renvoie la liste de catégories pour un catalogue</p>
     * </div>
     */
    public List<VodCategory> findCategories(Provider catalog, String parent) {
        return this.queryCategories(catalog, parent);
    }

    /**
     * <div>
     * <p>
     * Renvoie la liste de catégories pour un parent</p>
     * </div>
     */
    public List<VodCategory> queryCategories(Provider provider, String parent) {

        // Unlike the LIKE lookups, this selection is an exact equality on internal_type, so only
        // direct children of this parent for this provider are returned.
        String typePrefix = VodDatabase.buildCategoryPrefix(provider, parent);

        List<VodCategory> result = new ArrayList<VodCategory>();

        Cursor cursor = null;

        String query = "SELECT category_id, " +
                "parent_id, " +
                "title, " +
                "image_url, " +
                "category_order, " +
                "is_adult, " +
                "is_last, " +
                "products_count, " +
                "store " +
                "FROM VodCategory " +
                "WHERE internal_type = ?";

        // There is no try block here, so an SQLException from rawQuery propagates to the caller.
        cursor = this.getReadableDatabase().rawQuery(query, new String[]{typePrefix});
        if (null != cursor) {
            // No matching rows gives an empty list; null is returned only when rawQuery yields no
            // cursor.
            int count = cursor.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    // readCategory reads by position, relying on the column order of the SELECT
                    // above.
                    result.add(readCategory(cursor));
                }
            }
            cursor.close();
        } else {
            result = null;
        }

        return result;

    }

    /**
     * <div>
     * <p>
     * Construction d'une {@link VodCategory} depuis un {@link Cursor} pointé sur l'enregistrement SQL</p>
     * </div>
     */
    private VodCategory readCategory(Cursor cursor) {
        VodCategory result;

        VodCategory.VodCategoryBuilder builder = VodCategory.newBuilder();

        // Column indices follow the SELECT in queryCategories; adding a column there shifts every
        // index below.
        builder.withId(cursor.getString(0)); // categoryId
        builder.withParentId(cursor.getString(1)); // parentId
        builder.withTitle(cursor.getString(2)); // title
        // An SFRImageInfo is always built, even when the stored URL is null.
        final SFRImageInfo imageInfo = SFRImageInfo.builder()
                .setUri(cursor.getString(3)) // imageUrl
                .build();
        builder.withImageInfo(imageInfo);

        builder.withOrder(cursor.getInt(4)); // order

        // Indicateur adulte
        boolean adult = false;
        // Only the value 1 counts as true, matching the 1/0 written by bindCategory.
        if (cursor.getInt(5) == 1) {
            adult = true;
        }
        builder.withAdult(adult);

        // Indicateur dernier niveau
        boolean last = false;
        if (cursor.getInt(6) == 1) {
            last = true;
        }
        builder.withLast(last);

        builder.withProductsCount(cursor.getInt(7)); // products count

        // The store name is turned back into a Provider; this is the inverse of the getStoreName
        // call in bindCategory.
        builder.withCatalog(VodStoreInfo.fromStoreName(cursor.getString(8))); // catalog

        result = builder.build();

        return result;

    }

    /**
     * Supprime les catégories expirées
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean deleteExpiredCategories(Provider distributor, long validityTime) {

        boolean result = true;

        SQLiteStatement statement = null;

        if (null != distributor) {
            // The trailing % matches every parent under this distributor, because internal_type is
            // the URL prefix followed by the parent id.
            String param = VodStoreInfo.getUrlPrefix(distributor) + "%";

            try {

                // Rows whose validity end is at or before the given time are removed. For example,
                // a row saved when fiveAmToday() was T holds T + 86400000 and is deleted once
                // validityTime reaches that value.
                statement = this.getWritableDatabase().compileStatement("DELETE FROM VodCategory " + "WHERE internal_type LIKE ? AND validity_end_date_in_ms<=?");

                statement.bindString(1, param);
                statement.bindLong(2, validityTime);

                statement.execute();
            } catch (SQLException e) {
                result = false;
            } finally {
                // The finally block closes the statement on both success and SQLException.
                if (null != statement) {
                    statement.close();
                }
            }

        } else {
            // A null distributor returns false without running any SQL.
            result = false;
        }

        return result;

    }

    /**
     * Suppression des catégories dont la date de validité, diminuée d'un jour,
     * est postérieure ou égale à la date donnée
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean deleteCategoriesOlderThan(Provider distributor, long validityTime) {

        boolean result = true;

        SQLiteStatement statement = null;

        if (null != distributor) {
            String param = VodStoreInfo.getUrlPrefix(distributor) + "%";

            try {

                // Subtracting one day recovers the fiveAmToday() value at save time. A row holding
                // T + 86400000 gives T and is deleted when T >= validityTime, so rows saved at or
                // after the given 5 am mark are removed.
                statement = this.getWritableDatabase().compileStatement(
                        "DELETE FROM VodCategory " + "WHERE internal_type LIKE ? AND (validity_end_date_in_ms - 86400000)>=?");

                statement.bindString(1, param);
                statement.bindLong(2, validityTime);

                statement.execute();
            } catch (SQLException e) {
                result = false;
            } finally {
                if (null != statement) {
                    statement.close();
                }
            }

        } else {
            result = false;
        }

        return result;

    }

    /**
     * Suppression de l'ensemble des catégories
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean clearCategories() {

        boolean result = true;

        SQLiteStatement statement = null;

        try {

            // Deletes every category row regardless of distributor or validity.
            statement = this.getWritableDatabase().compileStatement("DELETE FROM VodCategory");

            statement.execute();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * Sauve {@link SFRContent} en base
     */
    public boolean saveContent(SFRContent content) {
        boolean result;

        if (null == content) {
            result = false;
        } else {
            // The cast requires an SFRVodItem. Any other SFRContent throws ClassCastException,
            // which is not caught here.
            if (this.itemExists((SFRVodItem) content)) {
                result = this.updateItem((SFRVodItem) content);
            } else {
                result = this.insertItem((SFRVodItem) content);
            }
        }

        return result;
    }

    /**
     * Vérifie l'existence de l'item
     *
     * @return <code>true</code> si l'item existe, <code>false</code> sinon
     */
    public boolean itemExists(SFRVodItem item) {

        Cursor cursor = null;

        boolean result = false;

        if (null != item) {
            String query = "SELECT 1 FROM VodItem WHERE internal_id LIKE ?";

            // isAvailable() is passed as buildKey's forRental argument, so an item is later found
            // by queryItems only when the rental flag matches it.
            String internalId = VodDatabase.buildKey(item.isAvailable(), item.getParentId(), item.getId());

            String[] params = new String[]{internalId};

            try {
                // An SQLException is swallowed and reported as "not found", which leads
                // saveContent to insert.
                cursor = this.getReadableDatabase().rawQuery(query, params);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        result = true;
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Insertion de l'item en base
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    private boolean insertItem(SFRVodItem item) {
        boolean result = true;

        SQLiteStatement statement = null;

        try {

            // There are 19 placeholders; internal_id is last, at index 19, to match the WHERE
            // placeholder of the UPDATE in updateItem.
            StringBuilder query = new StringBuilder(256);

            query.append("INSERT INTO VodItem ");
            query.append("(internal_type, item_id, parent_id, title, image_url, ");
            query.append("is_image_portrait, jacket_image_url, item_order, item_type, item_type_pack, ");
            query.append("is_espot, duration_in_s, description, production_year, rating, ");
            query.append("components_count, store, validity_end_date_in_ms, internal_id) ");
            query.append("VALUES ");
            query.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            statement = this.getWritableDatabase().compileStatement(query.toString());

            bindItem(statement, item);

            statement.executeInsert();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * Mise à jour de l'item en base
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean updateItem(SFRVodItem item) {
        boolean result;

        SQLiteStatement statement = null;

        try {

            StringBuilder query = new StringBuilder(256);

            query.append("UPDATE VodItem ");
            // The SET list keeps the INSERT column order so that bindItem fills indices 1 to 18
            // identically.
            query.append("SET internal_type=?, item_id=?, parent_id=?, title=?, image_url=?, ");
            query.append("is_image_portrait=?, jacket_image_url=?, item_order=?, item_type=?, item_type_pack=?, ");
            query.append("is_espot=?, duration_in_s=?, description=?, production_year=?, rating=?, ");
            query.append("components_count=?, store=?, validity_end_date_in_ms=? ");
            query.append("WHERE internal_id=?");

            statement = this.getWritableDatabase().compileStatement(query.toString());

            bindItem(statement, item);

            // Rebinds the WHERE key at index 19 with the same value bindItem already set.
            statement.bindString(19, VodDatabase.buildKey(item.isAvailable(), item.getParentId(), item.getId()));

            // An UPDATE matching no row raises no SQLException, so true is returned even if
            // nothing changed; this method does not check existence itself.
            statement.executeInsert();

            statement.close();

            result = true;
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * Méthode de binding pour {@link SFRVodItem} générique
     */
    private static void bindItem(SQLiteStatement statement, SFRVodItem item) throws SQLException {
        // Like bindCategory, this binds by index for both the INSERT and the UPDATE, with the key
        // last at index 19.
        String key = VodDatabase.buildKey(item.isAvailable(), item.getParentId(), item.getId());

        String typePrefix = VodDatabase.buildTypePrefix(item.isAvailable(), item.getParentId());

        statement.bindString(19, key);

        statement.bindString(1, typePrefix);

        // ID
        SqlUtils.bindString(statement, 2, item.getId());

        // ID PARENT
        SqlUtils.bindString(statement, 3, item.getParentId());

        SqlUtils.bindString(statement, 4, item.getTitle());

        SqlUtils.bindString(statement, 5, (item.getImageInfo() == null) ? null : item.getImageInfo().getUri());

        // is_image_portrait holds isPurchasable() as 1/0, and readItem reads it back into
        // withPurchasable.
        statement.bindLong(6, item.isPurchasable() ? 1 : 0);

        SqlUtils.bindString(statement, 7, (item.getJacketImageInfo() == null) ? null : item.getJacketImageInfo().getUri());

        SqlUtils.bindInteger(statement, 8, item.getRank());

        // Falls back to the name of OfferType.VOD so the column is never null. readItem parses the
        // value with valueOf, which needs an exact constant name.
        statement.bindString(9, item.getType() != null ? item.getType().name() : VodTypes.OfferType.VOD.name());

        // The category name is nullable here and is read back through SeriesLevel.fromLabel.
        SqlUtils.bindString(statement, 10, item.getCategory() != null ?
                item.getCategory().name()
                : null);

        // is_espot holds isAvailable(), which is read back into withAvailable; the same flag also
        // chose the key prefix above.
        statement.bindLong(11, item.isAvailable() ? 1 : 0);

        // Indices 12 to 16 carry duration, description, year, rating and season count; readItem
        // reads them at cursor positions 10 to 14.
        SqlUtils.bindInteger(statement, 12, item.getDurationInSeconds());

        SqlUtils.bindString(statement, 13, item.getDescription());

        SqlUtils.bindInteger(statement, 14, item.getYear());

        SqlUtils.bindInteger(statement, 15, item.getRating());

        SqlUtils.bindInteger(statement, 16, item.getSeasonCount());

        SqlUtils.bindString(statement, 17, VodStoreInfo.getStoreName(item.getCatalog()));

        // Same validity stamp as categories: one day after fiveAmToday() at save time.
        statement.bindLong(18, DateUtils.fiveAmToday() + 86400000L);

    }

    /**
     * Recherche des éléments associés à une clé
     *
     * @return contenu de la clé, <code>null</code> en cas d'erreur
     */
    public List<SFRContent> queryItems(boolean forRental, String parent, boolean excludeExpired) {

        // The prefix is matched exactly, so only items of this offer kind directly under this
        // parent are returned.
        String typePrefix = VodDatabase.buildTypePrefix(forRental, parent);

        List<SFRContent> result = new ArrayList<SFRContent>();

        // The SQL is rebuilt on each call because the expiry cutoff is inlined as a literal from
        // the current fiveAmToday().
        String query = SelectSqlBuilder.buildSelectSql(excludeExpired);

        Cursor cursor = null;

        try {
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{typePrefix});
            if (null != cursor) {
                int count = cursor.getCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        result.add(readItem(cursor));
                    }
                }
                cursor.close();
            } else {
                // Null signals no cursor or an SQL error; an empty list means the query ran and
                // matched nothing.
                result = null;
            }

        } catch (SQLException e) {
            result = null;
            if (null != cursor) {
                cursor.close();
            }
        } catch (Throwable e) {
            if (null != cursor) {
                cursor.close();
            }
            throw e;
        }

        return result;
    }

    private SFRVodItem readItem(Cursor cursor) {
        SFRVodItem result;

        // Column indices follow SelectSqlBuilder's SELECT, whose index comments give the mapping.
        SFRVodItem.VodItemBuilder builder = SFRVodItem.newBuilder();

        builder.withId(cursor.getString(0)); // itemId
        builder.withParentId(cursor.getString(1)); // parentId
        builder.withName(cursor.getString(2)); // title, as the parsers fill it
        final SFRImageInfo imageInfo = SFRImageInfo.builder()
                .setUri(cursor.getString(3)) // imageUrl
                .build();
        builder.withImageInfo(imageInfo);

        // Position 4 is is_image_portrait, which bindItem filled from isPurchasable().
        builder.withPurchasable(cursor.getInt(4) == 1);

        final SFRImageInfo jacketImageInfo = SFRImageInfo.builder()
                .setUri(cursor.getString(5)) // jacketImageUrl
                .build();
        builder.withImage(jacketImageInfo);

        builder.withRank(cursor.getInt(6)); // order

        // valueOf throws IllegalArgumentException if the stored text is not an OfferType constant
        // name.
        builder.withType(VodTypes.OfferType.valueOf(cursor.getString(7))); // type

        builder.withCategory(VodTypes.SeriesLevel.fromLabel(cursor.getString(8))); // category

        builder.withAvailable(cursor.getInt(9) == 1); // availability

        // Positions 10, 12 and 13 hold duration, year and rating per the SELECT, and are read
        // through SqlUtils.getInteger into withOrder, withCount and withSortOrder.
        builder.withOrder(SqlUtils.getInteger(cursor, 10)); // duration

        builder.withDescription(SqlUtils.getString(cursor, 11)); // description

        builder.withCount(SqlUtils.getInteger(cursor, 12)); // year

        builder.withSortOrder(SqlUtils.getInteger(cursor, 13)); // rating

        builder.withSeasonCount(SqlUtils.getInteger(cursor, 14)); // season count

        builder.withCatalog(VodStoreInfo.fromStoreName(cursor.getString(15))); // catalog

        result = builder.build();

        return result;
    }

    /**
     * Suppression de tous les {@link SFRVodItem} associés à un magasin
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean deleteItemsByStore(String storeName) {

        boolean result = false;

        // A null or empty store name returns false without running any SQL.
        if (!StringUtils.isEmpty(storeName)) {
            SQLiteStatement statement = null;

            String query = DeleteSqlBuilder.deleteByStoreSql();

            try {
                statement = this.getWritableDatabase().compileStatement(query);

                // Bound as a LIKE pattern with no wildcard appended, so it matches the store name
                // ignoring ASCII case, unless the name itself contains % or _.
                statement.bindString(1, storeName);

                statement.execute();

                result = true;
            } catch (SQLException e) {
                // renvoie false en cas d'erreur
            } finally {
                if (null != statement) {
                    statement.close();
                }
            }
        }

        return result;
    }

    /**
     * Suppression ciblée sur le type des items expirés
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean deleteItemsByType(boolean forRental, String type) {

        String typePrefix = null;

        if (null != type) {
            // With a type, the prefix is the content type followed by the type used as the parent
            // id, matching only that parent's rows. With null, the trailing % matches every item
            // of this offer kind.
            typePrefix = VodDatabase.buildTypePrefix(forRental, type);
        } else {
            typePrefix = VodStoreInfo.getContentType(forRental) + "%";
        }

        // The query also requires validity_end_date_in_ms <= now, so only the expired rows among
        // the matches are removed.
        String query = DeleteSqlBuilder.deleteByTypeSql();

        boolean result = true;

        SQLiteStatement statement = null;

        try {
            statement = this.getWritableDatabase().compileStatement(query);

            statement.bindString(1, typePrefix);

            statement.execute();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;

    }

    /**
     * Suppression de l'ensemble des items
     *
     * @return <code>true</code> si succès, <code>false</code> sinon
     */
    public boolean clearItems() {

        SQLiteStatement statement = null;

        boolean result = true;

        try {

            // Deletes every item row regardless of store, type or validity.
            statement = this.getWritableDatabase().compileStatement("DELETE FROM VodItem");

            statement.execute();

            statement.close();
        } catch (SQLException e) {
            result = false;
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * Recherche des titres d'items commençant par le nom donné (10 au plus, sans doublon)
     */
    public ArrayList<String> searchItemTitles(String name) {

        ArrayList<String> result = new ArrayList<String>();

        Cursor cursor = null;

        String query = "SELECT item_id, " +// 0
                "parent_id, " + // 1
                "title, " + // 2
                "image_url, " + // 3
                "is_image_portrait, " + // 4
                "jacket_image_url, " + // 5
                "item_order, " + // 6
                "item_type, " + // 7
                "item_type_pack, " + // 8
                "is_espot, " + // 9
                "duration_in_s, " + // 10
                "description, " + // 11
                "production_year, " + // 12
                "rating, " + // 13
                "components_count, " +  // 14
                "store " + // 15
                "FROM VodItem " +
                "WHERE VodItem.title LIKE ? " +
                "LIMIT 10";

        // The trailing % makes this a prefix search; a null name becomes the pattern "null%".
        String[] params = new String[]{name + "%"};
        try {
            // LIMIT 10 is applied by SQL before de-duplication, so fewer than ten titles can come
            // back.
            cursor = this.getReadableDatabase().rawQuery(query, params);

            if (null != cursor) {
                int count = cursor.getCount();

                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    // Only the title column is used, although the SELECT lists the full item row.
                    String tmp = cursor.getString(2);
                    if (result.size() > 0) {
                        Boolean add = true;
                        for (int j = 0; j < result.size(); j++) {
                            // De-duplication ignores case and keeps the first spelling seen. For
                            // example, "Alien" followed by "ALIEN" yields only "Alien".
                            if (tmp.toLowerCase().equals(result.get(j).toLowerCase())) {
                                add = false;
                            }
                        }
                        if (add) {
                            result.add(tmp);
                        }
                    } else {
                        result.add(tmp);
                    }
                }

                cursor.close();
            }

        } catch (SQLException e) {
            // On an SQL error, the titles collected so far are returned; the list is never null.
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Constructeur SQL pour les sélections
     */
    private static final class SelectSqlBuilder {

        /**
         * The column order here defines the cursor positions that readItem reads; the two must
         * change together.
         */
        protected static String buildSelectSql(boolean excludeExpired) {

            StringBuffer result = new StringBuffer();

            result.append("SELECT ");

            result.append("item_id, ");// 0
            result.append("parent_id, "); // 1
            result.append("title, "); // 2
            result.append("image_url, "); // 3
            result.append("is_image_portrait, "); // 4
            result.append("jacket_image_url, "); // 5
            result.append("item_order, "); // 6
            result.append("item_type, "); // 7
            result.append("item_type_pack, "); // 8
            result.append("is_espot, "); // 9
            result.append("duration_in_s, "); // 10
            result.append("description, "); // 11
            result.append("production_year, "); // 12
            result.append("rating, "); // 13
            result.append("components_count, "); // 14
            result.append("store");  // 15

            result.append(" ");

            result.append("FROM VodItem ");

            result.append("WHERE ");

            result.append("internal_type=?");

            if (excludeExpired) {
                // The cutoff is a literal. An item saved when fiveAmToday() was T holds T +
                // 86400000 and is still returned while the current fiveAmToday() is at most that
                // value.
                result.append(" AND validity_end_date_in_ms>=").append(DateUtils.fiveAmToday());
            }

            return result.toString();

        }
    }

    /**
     * Constructeur SQL pour les suppressions
     */
    private static final class DeleteSqlBuilder {

        /**
         * Uses DateUtils.now(), inlined when the SQL is built, so each call compares against the
         * moment of the call rather than the 5 am mark.
         */
        protected static String deleteByTypeSql() {

            StringBuffer result = new StringBuffer();

            result.append("DELETE FROM VodItem ");

            result.append("WHERE internal_type LIKE ? ");

            result.append("AND validity_end_date_in_ms<=").append(DateUtils.now());

            return result.toString();
        }

        /**
         * Has one placeholder, bound by deleteItemsByStore to the store name.
         */
        protected static String deleteByStoreSql() {
            StringBuffer result = new StringBuffer();

            result.append("DELETE FROM VodItem ");

            result.append("WHERE store LIKE ?");

            return result.toString();
        }

    }

}
