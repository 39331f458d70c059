/*
 * Stores the electronic service guide in SQLite and reads it back: genres, bundles with their
 * subscription info and skin values, channels with their channel-to-bundle mappings, and thematic
 * groupings. Each save method checks whether a row with the id exists, then runs an UPDATE or an
 * INSERT through a shared bind helper whose parameter indexes match both SQL strings. Deleting
 * bundles or channels is followed by removing the dependent rows in the side tables. Channel reads
 * go through query builders that select fifteen Channel columns in a fixed order, and readChannel
 * decodes rows by those positions. Writes can be grouped between openDatabase and closeDatabase,
 * which begin and commit a transaction on the shared helper.
 */
package com.welvelia.android.tv.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.ContentRights;
import com.welvelia.android.tv.data.guide.model.ChannelProgram;
import com.welvelia.android.tv.data.guide.model.ChannelSchedule;
import com.welvelia.android.tv.data.guide.model.ImageRef;
import com.welvelia.android.tv.data.guide.model.ProgramSummary;
import com.welvelia.android.tv.data.guide.model.TextLabels;
import com.welvelia.android.tv.data.guide.model.ThemeColors;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;
import com.welvelia.android.tv.model.common.database.SqlUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.ChannelGroup;
import com.welvelia.android.tv.model.esg.Link;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.replay.ReplayPersonList;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ESG content database
 */
public class EsgDatabase {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EsgDatabase.class);

    /**
     * Picks which table deleteSince and closeValidity work on: Genre, Bundle or Channel.
     */
    private enum ContentType {
        GENRE,
        BUNDLE,
        CHANNEL
    }


    /* Private variables */

    private WsaeDatabaseHelper databaseHelper;


    /**
     * The helper is the only source of readable and writable databases and of transactions for
     * every method below.
     */
    public EsgDatabase(WsaeDatabaseHelper pDatabaseHelper) {
        databaseHelper = pDatabaseHelper;
    }

    /* Delete methods */

    private boolean deleteSince(ContentType pType, long pSince) {
        // Returns true only when the DELETE ran without an SQLException; the number of deleted
        // rows is not reported.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            String lSql = null;
            // Every enum value maps to its own table, so lSql stays null only when pType is null.
            if (pType == ContentType.GENRE) {
                lSql = "DELETE FROM Genre WHERE validity_start>=?";
            } else if (pType == ContentType.BUNDLE) {
                lSql = "DELETE FROM Bundle WHERE validity_start>=?";
            } else if (pType == ContentType.CHANNEL) {
                lSql = "DELETE FROM Channel WHERE validity_start>=?";
            }

            // With a null pType no statement is compiled and the method returns false.
            if (lSql != null) {
                lStatement = databaseHelper.getWritableDatabase().compileStatement(lSql);

                // The bound is inclusive: with pSince 1000, rows whose validity_start is 1000 or
                // 1500 are deleted and a row at 999 is kept.
                lStatement.bindLong(1, pSince);

                lStatement.execute();

                lStatement.close();

                lResult = true;
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * The UPDATE has no WHERE clause, so every row of the chosen table gets the same validity_end,
     * whatever its current value. Returns true when the statement ran without an SQLException.
     */
    private boolean closeValidity(ContentType pType, long pEndTime) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            String lSql = null;
            if (pType == ContentType.GENRE) {
                lSql = "UPDATE Genre SET validity_end=?";
            } else if (pType == ContentType.BUNDLE) {
                lSql = "UPDATE Bundle SET validity_end=?";
            } else if (pType == ContentType.CHANNEL) {
                lSql = "UPDATE Channel SET validity_end=?";
            }

            if (lSql != null) {
                lStatement = databaseHelper.getWritableDatabase().compileStatement(lSql);

                lStatement.bindLong(1, pEndTime);

                lStatement.execute();

                lStatement.close();

                lResult = true;
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /* Genre methods */

    private void bindGenre(SQLiteStatement pStatement, ProgramSummary pGenre) {
        // The id goes to index 9 because it is the ninth placeholder in both the INSERT column
        // list and the UPDATE WHERE clause; indexes 1 to 8 must follow the column order of both
        // SQL strings, so a new column has to be added to both and the id index moved up.
        pStatement.bindString(1+8, pGenre.getId());
        SqlUtils.bindString(pStatement, 1, pGenre.getTitle());
        SqlUtils.bindString(pStatement, 2, pGenre.getDescription());
        pStatement.bindLong(3, pGenre.getOrder());
        SqlUtils.bindString(pStatement, 4, pGenre.getSubgenre1());
        SqlUtils.bindString(pStatement, 5, pGenre.getSubgenre2());
        SqlUtils.bindString(pStatement, 6, pGenre.getLogoUri());
        pStatement.bindLong(7, pGenre.getValidityStart());
        pStatement.bindLong(8, pGenre.getValidityEnd());
    }

    /**
     * Inserts one Genre row; returns false when SQLite rejects it, for example when a row with the
     * same id already exists.
     */
    private boolean insertGenre(ProgramSummary pGenre) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "INSERT INTO Genre (" +
                    "title, description, genre_order, subgenre1, subgenre2, logo_uri, "+
                    "validity_start, validity_end, " +
                    "id) VALUES (" +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, " +
                    "?)");

            bindGenre(lStatement, pGenre);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }


    /**
     * Rewrites every column of the Genre row whose id matches, using the same bindings as the
     * insert.
     */
    private boolean updateGenre(ProgramSummary pGenre) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "UPDATE Genre SET " +
                    "title=?, description=?, genre_order=?, subgenre1=?, subgenre2=?, logo_uri=?, " +
                    "validity_start=?, validity_end=? " +
                    "WHERE id=?");

            bindGenre(lStatement, pGenre);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Existence test by row count only; a failing query counts as absent, so saveGenre would then
     * try an insert.
     */
    private boolean genreExists(String pGenreId) {
        boolean lResult  = false;

        String[] lParams = new String[] { pGenreId };
        Cursor lCursor = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT 1 FROM Genre WHERE id=?", lParams);
            if (lCursor != null) {
                if (lCursor.getCount()>0) {
                    lResult = true;
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Upsert: a null genre or a null id writes nothing and returns false; otherwise the existence
     * check picks UPDATE or INSERT.
     */
    public boolean saveGenre(ProgramSummary pGenre) {
        boolean lResult = false;

        if (pGenre != null && pGenre.getId()!=null) {
            if (genreExists(pGenre.getId())) {
                lResult = updateGenre(pGenre);
            } else {
                lResult = insertGenre(pGenre);
            }
        }

        return lResult;
    }


    /**
     * Empties the Genre table; true when the statement ran without an SQLException.
     */
    public boolean deleteAllGenres()
    {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM Genre");

            lStatement.execute();

            lStatement.close();

            lResult = true;
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Removes genres whose validity starts at or after pSince.
     */
    public boolean deleteGenresSince(long pSince) {
        return deleteSince(ContentType.GENRE, pSince);
    }

    /**
     * Sets the same validity end on every genre row.
     */
    public boolean closeGenreValidity(long pEndTime) {
        return closeValidity(ContentType.GENRE, pEndTime);
    }


    /* Bundles methods */

    private void bindBundle(SQLiteStatement pStatement, ChannelProgram pBundle) {
        // The id goes to index 13, the last placeholder in both the bundle INSERT and UPDATE;
        // indexes 1 to 12 follow the column order shared by both statements.
        pStatement.bindString(1+12, pBundle.getId());
        SqlUtils.bindString(pStatement, 1, pBundle.getTitle());
        SqlUtils.bindString(pStatement, 2, pBundle.getDescription());
        pStatement.bindLong(3, pBundle.getOrder());
        SqlUtils.bindString(pStatement, 4, pBundle.getBundleType());
        SqlUtils.bindString(pStatement, 5, pBundle.getLogoUri());

        SqlUtils.bindString(pStatement, 6, pBundle.getLegalMentions());
        SqlUtils.bindString(pStatement, 7, pBundle.getDiffusionRightsJson());
        SqlUtils.bindString(pStatement, 8, pBundle.getRemoteJson());
        SqlUtils.bindString(pStatement, 9, pBundle.getActionJson());
        // The flag is stored as 1 or 0; findBundle turns it back into a boolean by comparing the
        // column with 1.
        pStatement.bindLong(10, pBundle.isMainDisplay()?1:0);
        pStatement.bindLong(11, pBundle.getValidityStart());
        pStatement.bindLong(12, pBundle.getValidityEnd());
    }

    /**
     * Inserts the Bundle row, then its subscription info and skin rows, all keyed by the bundle
     * id.
     */
    private boolean insertBundle(ChannelProgram pBundle) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "INSERT INTO Bundle (" +
                    "title, description, bundle_order, bundle_type, logo_uri, mentions_legales, "+
                    "diffusion_rights_json, remote_json, action_json, main_display, validity_start, validity_end, " +
                    "id) VALUES (" +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?)");

            bindBundle(lStatement, pBundle);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;

            // Side rows are written only after the main row succeeded, and their boolean results
            // are ignored, so the method can return true even if a side insert failed. A null or
            // empty info object adds no row.
            TextLabels lSubscriptionInfo = pBundle.getSubscriptionInfo();
            if (lSubscriptionInfo!=null && !lSubscriptionInfo.isEmpty()) {
                insertSubscriptionInfo(pBundle.getId(), lSubscriptionInfo);
            }

            ThemeColors lSkinInfo = pBundle.getSkin();
            if (lSkinInfo!=null && !lSkinInfo.isEmpty()) {
                insertBundleSkins(pBundle.getId(), lSkinInfo);
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Rewrites the Bundle row, then replaces its side rows.
     */
    private boolean updateBundle(ChannelProgram pBundle) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "UPDATE Bundle SET " +
                    "title=?, description=?, bundle_order=?, bundle_type=?, logo_uri=?, mentions_legales=?, " +
                    "diffusion_rights_json=?, remote_json=?, action_json=?, main_display=?, validity_start=?, validity_end=? " +
                    "WHERE id=?");

            bindBundle(lStatement, pBundle);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;

            // Old subscription info and skins are deleted before the new ones are inserted, so an
            // update whose bundle carries none leaves the bundle with none, and repeated saves
            // never stack duplicate side rows.
            deleteSubscriptionInfo(pBundle.getId());
            TextLabels lSubscriptionInfo = pBundle.getSubscriptionInfo();
            if (lSubscriptionInfo!=null && !lSubscriptionInfo.isEmpty()) {
                insertSubscriptionInfo(pBundle.getId(), lSubscriptionInfo);
            }

            deleteBundleSkins(pBundle.getId());
            ThemeColors lSkinInfo = pBundle.getSkin();
            if (lSkinInfo!=null && !lSkinInfo.isEmpty()) {
                insertBundleSkins(pBundle.getId(), lSkinInfo);
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    private boolean bundleExists(String pBundleId) {
        boolean lResult  = false;

        // Appending an empty string turns a null id into the text "null"; saveBundle already rules
        // out a null id.
        String[] lParams = new String[] { pBundleId+"" };
        Cursor lCursor = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT 1 FROM Bundle WHERE id=?", lParams);
            if (lCursor != null) {
                if (lCursor.getCount()>0) {
                    lResult = true;
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Upsert on the bundle id: a null bundle or id writes nothing and returns false.
     */
    public boolean saveBundle(ChannelProgram pBundle) {
        boolean lResult = false;

        if (pBundle != null && pBundle.getId()!=null) {
            if (bundleExists(pBundle.getId())) {
                lResult = updateBundle(pBundle);
            } else {
                lResult = insertBundle(pBundle);
            }
        }

        return lResult;
    }


    /**
     * Empties Bundle and both of its side tables.
     */
    public boolean deleteAllBundles()
    {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM Bundle");

            lStatement.execute();

            lStatement.close();

            lResult = true;

            // The side tables are cleared only when the Bundle delete succeeded, since an
            // exception jumps past these calls.
            deleteAllSubscriptionInfo();
            deleteAllBundleSkins();
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Deletes bundles whose validity starts at or after pSince, then removes side rows left
     * without a bundle. The result reflects only the Bundle delete.
     */
    public boolean deleteBundlesSince(long pSince) {
        boolean lDeleted = deleteSince(ContentType.BUNDLE, pSince);

        // The orphan sweeps run whatever the Bundle delete returned; ChannelBundle rows that point
        // at removed bundles are handled by deleteOrphanChannelBundles, not here.
        deleteOrphanSubscriptionInfo();

        deleteOrphanBundleSkins();

        return lDeleted;
    }

    public boolean closeBundleValidity(long pEndTime) {
        return closeValidity(ContentType.BUNDLE, pEndTime);
    }


    /**
     * Reads one bundle with its first joined subscription info row and its skin values; returns
     * null when no row matches, the query fails, or the stored title is missing.
     */
    public Category findBundle(String pBundleId) {
        Category lResult = null;

        String[] lParams = new String[] { pBundleId };
        Cursor lCursor = null;

        try {
            // Columns by position: 0 id, 1 title, 2 description, 3 order, 4 type, 5 logo, 6 legal
            // mentions, 7 rights json, 8 remote json, 9 main display, 10 and 11 validity, 12 to 14
            // subscription info text, url and type. The reads below depend on this order.
            lCursor = databaseHelper.getReadableDatabase().rawQuery(
                    "SELECT " +
                            "id, title, description, bundle_order, bundle_type, logo_uri, " +
                            "mentions_legales, diffusion_rights_json, remote_json, main_display, " +
                            "validity_start, validity_end, info_text, info_url, info_type " +
                            "FROM Bundle LEFT JOIN SubscriptionInfo ON SubscriptionInfo.bundle_id = Bundle.id " +
                            "WHERE id=?",
                    lParams);
            // With the LEFT JOIN a bundle with several subscription info rows yields several rows;
            // only the first is read.
            if (lCursor != null && lCursor.getCount()>0) {
                lCursor.moveToFirst();

                Category.CategoryBuilder lBuilder = Category.builder();

                String lBundleId = lCursor.getString(0);

                lBuilder.withId(lBundleId);
                lBuilder.withTitle(lCursor.getString(1));
                // The stored description becomes the subtitle, and the legal mentions column
                // (index 6) becomes the description.
                lBuilder.withSubtitle(lCursor.getString(2));
                lBuilder.withSortIndex(lCursor.getInt(3));
                lBuilder.withType(lCursor.getString(4));

                lBuilder.withLogo(ChannelService.createImageInfo(lCursor.getString(5)));

                lBuilder.withDescription(lCursor.getString(6));
                lBuilder.withDiffusionRightsJson(lCursor.getString(7));
                lBuilder.withRemoteJson(lCursor.getString(8));

                final boolean lMainDisplay = lCursor.getInt(9)==1;
                lBuilder.withMainDisplay(lMainDisplay);

                // A bundle with no subscription info row gets nulls from the LEFT JOIN in columns
                // 12 to 14.
                String lText = lCursor.getString(12);
                String lUrl = lCursor.getString(13);
                String lType = lCursor.getString(14);
                // A link is attached only if at least one of text, url or type is non-empty, so an
                // all-empty row leaves the subscription info unset.
                if (!TextUtils.isEmpty(lText) || !TextUtils.isEmpty(lUrl) || !TextUtils.isEmpty(lType)) {
                    lBuilder.withSubscriptionInfo(Link.builder()
                            .withText(lText)
                            .withUrl(lUrl)
                            .withType(lType)
                            .build());
                }

                // Runs a second query for the skin values while this cursor is still open.
                lBuilder.withSkin(findBundleSkins(lBundleId));

                lCursor.close();

                // Bundles stored without a title are reported as not found.
                if (lBuilder.hasTitle()) {
                    lResult = lBuilder.build();
                }
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }


    /* Subscription informations */

    private boolean insertSubscriptionInfo(String pBundleId, TextLabels pInfo) {
        // Writes one SubscriptionInfo row linking text, url and type to the bundle id.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "INSERT INTO SubscriptionInfo (" +
                            "bundle_id, info_text, info_url, info_type" +
                            ") VALUES (" +
                            "?, ?, ?, ?" +
                        ")");

            // The bundle id is bound with the plain binder while the optional fields go through
            // SqlUtils.
            lStatement.bindString(1, pBundleId);
            SqlUtils.bindString(lStatement, 2, pInfo.getText());
            SqlUtils.bindString(lStatement, 3, pInfo.getUrl());
            SqlUtils.bindString(lStatement, 4, pInfo.getType());

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    private boolean deleteSubscriptionInfo(String pBundleId) {
        // Removes the subscription info of one bundle; called by updateBundle before reinserting.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM SubscriptionInfo WHERE bundle_id=?");

            lStatement.bindString(1, pBundleId);

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Removes subscription info whose bundle_id no longer matches any Bundle row, used after
     * deleteSince removed bundles.
     */
    private boolean deleteOrphanSubscriptionInfo() {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "DELETE FROM SubscriptionInfo WHERE bundle_id NOT IN (SELECT id FROM Bundle)");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Empties SubscriptionInfo; called by deleteAllBundles.
     */
    private boolean deleteAllSubscriptionInfo() {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM SubscriptionInfo");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /* Skin methods */

    private boolean insertBundleSkins(String pBundleId, ThemeColors pInfo) {
        // Writes one BundleSkinDetail row per key of the skin map, reusing a single compiled
        // statement.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "INSERT INTO BundleSkinDetail (" +
                            "bundle_id, skin_type, skin_value" +
                            ") VALUES (" +
                            "?, ?, ?" +
                            ")");

            // Example: a map with two keys gives two rows with the same bundle_id and different
            // skin_type values.
            for (String lKey : pInfo.keySet()) {
                lStatement.bindString(1, pBundleId);
                lStatement.bindString(2, lKey);
                SqlUtils.bindString(lStatement, 3, pInfo.get(lKey));

                lStatement.executeInsert();

                // Bindings are cleared so that a value from the previous key cannot stay bound to
                // the next row.
                lStatement.clearBindings();
            }

            // If an insert fails mid-loop, rows already written stay in place and the method
            // returns false.
            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Removes the skin rows of one bundle; called by updateBundle before reinserting.
     */
    private boolean deleteBundleSkins(String pBundleId) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM BundleSkinDetail WHERE bundle_id=?");

            lStatement.bindString(1, pBundleId);

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Removes skin rows whose bundle no longer exists, after deleteSince on bundles.
     */
    private boolean deleteOrphanBundleSkins() {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "DELETE FROM BundleSkinDetail WHERE bundle_id NOT IN (SELECT id FROM Bundle)");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Empties BundleSkinDetail; called by deleteAllBundles.
     */
    private boolean deleteAllBundleSkins() {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM BundleSkinDetail");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Returns the (skin_type, skin_value) pairs of a bundle in query order; the list is empty,
     * never null, when there are none or the query fails.
     */
    public ReplayPersonList findBundleSkins(String pBundleId) {
        ReplayPersonList lResult = new ReplayPersonList();

        String[] lParams = new String[] { pBundleId };
        Cursor lCursor = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery(
                    "SELECT skin_type, skin_value FROM BundleSkinDetail WHERE bundle_id=?",
                    lParams);

            if (lCursor != null) {
                int lSize = lCursor.getCount();

                if (lSize > 0) {
                    for (int i = 0; i < lSize; i++) {
                        lCursor.moveToPosition(i);
                        lResult.add(new ReplayPersonList.TypeValue(lCursor.getString(0), lCursor.getString(1)) );
                    }
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /* Channel methods */

    private void bindChannel(SQLiteStatement pStatement, ChannelSchedule pChannel) {
        // The id goes to index 17, the last placeholder of both channel statements; indexes 1 to
        // 16 follow the column list shared by the INSERT and the UPDATE.
        pStatement.bindString(1+16, pChannel.getId());
        SqlUtils.bindString(pStatement, 1, pChannel.getTitle());
        SqlUtils.bindString(pStatement, 2, pChannel.getDescription());
        pStatement.bindLong(3, pChannel.getOrder());
        SqlUtils.bindString(pStatement, 4, pChannel.getLogoUri());
        SqlUtils.bindString(pStatement, 5, pChannel.getLogoBwUri());
        SqlUtils.bindString(pStatement, 6, pChannel.getTechId());
        SqlUtils.bindInteger(pStatement, 7, pChannel.getNumNc());
        SqlUtils.bindInteger(pStatement, 8, pChannel.getRemoteControlId());
        SqlUtils.bindString(pStatement, 9, pChannel.getCatchupId());
        SqlUtils.bindInteger(pStatement, 10, pChannel.getEpgId());
        // Rights are stored as an opaque blob produced by RightsUtils; readChannel decodes the
        // same bytes with fromBytes.
        pStatement.bindBlob(11, ContentRights.RightsUtils.toBytes(pChannel.getRights()));
        pStatement.bindLong(12, pChannel.getValidityStart());
        pStatement.bindLong(13, pChannel.getValidityEnd());
        // A normalized copy of the title is stored next to the raw title.
        SqlUtils.bindString(pStatement, 14, UrlBuilder.normalize(pChannel.getTitle()));
        // is_playable is derived from the rights at write time, 1 or 0; the thematic query filters
        // on this column when rights are required.
        pStatement.bindLong(15, pChannel.getLastEpgUpdate());
        pStatement.bindLong(16, ContentRights.RightsUtils.isAllowedWithBearer(pChannel.getRights(), null)?1:0);
    }

    /**
     * Inserts the Channel row and then every channel-to-bundle mapping the channel carries.
     */
    public boolean insertChannel(ChannelSchedule pChannel) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "INSERT INTO Channel (" +
                    "title, description, channel_order, logo_uri, logo_bw_uri, tech_id, " +
                    "num_nc, "+
                    "remote_control_id, "+
                    "catchup_id, epg_id, "+
                    "rights, "+
                    "validity_start, validity_end, "+
                    "normalized_title, last_epg_update, " +
                    "is_playable, " +
                    "id) VALUES (" +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, " +
                    "?, " +
                    "?, ?, " +
                    "?, " +
                    "?, ?, " +
                    "?, ?, " +
                    "?, " +
                    "?)");

            bindChannel(lStatement, pChannel);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;

            // Each mapping is written with its own channel and bundle ids; mappings missing either
            // id are skipped by insertChannelBundle, and their failures do not change the result.
            List<ImageRef> lBundles = pChannel.getChannelBundles();

            if (lBundles!=null && !lBundles.isEmpty()) {
                for (ImageRef lBundle : lBundles) {
                    insertChannelBundle(lBundle);
                }
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }


    /**
     * Rewrites the Channel row and replaces its bundle mappings.
     */
    private boolean updateChannel(ChannelSchedule pChannel) {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "UPDATE Channel SET " +
                    "title=?, description=?, channel_order=?, logo_uri=?, logo_bw_uri=?, tech_id=?, "+
                    "num_nc=?, "+
                    "remote_control_id=?, "+
                    "catchup_id=?, epg_id=?, "+
                    "rights=?, "+
                    "validity_start=?, validity_end=?, "+
                    "normalized_title=?, last_epg_update=?, "+
                    "is_playable=? " +
                    "WHERE id=?");

            bindChannel(lStatement, pChannel);

            lStatement.executeInsert();

            lStatement.close();

            lResult = true;

            // Mappings are deleted by channel id before reinserting, so the stored set matches the
            // channel's current list and saving twice does not duplicate them.
            deleteChannelBundles(pChannel.getId());

            List<ImageRef> lBundles = pChannel.getChannelBundles();

            if (lBundles!=null && !lBundles.isEmpty()) {
                for (ImageRef lBundle : lBundles) {
                    insertChannelBundle(lBundle);
                }
            }
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Existence test by row count; a failing query counts as absent.
     */
    private boolean channelExists(String pChannelId) {
        boolean lResult  = false;

        String[] lParams = new String[] { pChannelId };
        Cursor lCursor = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT 1 FROM Channel WHERE id=?", lParams);
            if (lCursor != null) {
                if (lCursor.getCount()>0) {
                    lResult = true;
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Upsert on the channel id: a null channel or id writes nothing and returns false.
     */
    public boolean saveChannel(ChannelSchedule pChannel) {
        boolean lResult = false;

        if (pChannel != null && pChannel.getId()!=null) {
            if (channelExists(pChannel.getId())) {
                lResult = updateChannel(pChannel);
            } else {
                lResult = insertChannel(pChannel);
            }
        }

        return lResult;
    }


    /**
     * Empties Channel and, only if that succeeded, every channel-to-bundle mapping.
     */
    public boolean deleteAllChannels()
    {
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {
            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM Channel");

            lStatement.execute();

            lStatement.close();

            lResult = true;

            deleteAllChannelBundles();
        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Deletes channels whose validity starts at or after pSince, then drops mappings that refer to
     * a missing channel or a missing bundle. The result reflects only the Channel delete.
     */
    public boolean deleteChannelsSince(long pSince) {
        boolean lDeleted = deleteSince(ContentType.CHANNEL, pSince);

        deleteOrphanChannelBundles();

        return lDeleted;
    }

    /**
     * Sets the same validity end on every channel row.
     */
    public boolean closeChannelValidity(long pEndTime) {
        return closeValidity(ContentType.CHANNEL, pEndTime);
    }

    /**
     * Looks a channel up by the field chosen with pChannelKey and returns the first matching row,
     * or null when none matches or the query fails.
     */
    public SFRChannel findChannel(final SFRChannel.ChannelType pChannelType, final SFRChannel.ChannelKey pChannelKey, final String pChannelRef, final boolean pWithChannelBundles) {
        SFRChannel lChannel = null;

        // String.valueOf turns a null reference into the text "null", so a null reference matches
        // nothing instead of failing the bind.
        String[] lParams = new String[] { String.valueOf(pChannelRef) };
        Cursor lCursor = null;

        try {
            final String lSql = ChannelQueries.buildChannelByKeyQuery(pChannelKey);
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, lParams);
            // With the ChannelBundle join one channel can match through several rows; only the
            // first is decoded.
            if (lCursor != null && lCursor.getCount()>0) {
                lCursor.moveToFirst();

                lChannel = readChannel(lCursor, pChannelType, pWithChannelBundles);

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lChannel;
    }

    /**
     * Find channels based on channel IDs
     *
     * @param pChannelType  channel type to find
     * @param pChannelRefs  list of channel refs to search : can be {@code null} to search all
     * @param pWithRights   flag for restricting the result to channels having rights
     * @param pWithChannelBundles flag for specifying if channel bundle list must be retrieved
     * @return list of found channels
     */
    public List<SFRChannel> findChannels(final SFRChannel.ChannelType pChannelType, final List<String> pChannelRefs, final boolean pWithRights, final boolean pWithChannelBundles) {
        // Returns channels of the given type in type order, optionally limited to ids and to
        // channels with rights; empty on failure.
        Cursor lCursor = null;
        final List<SFRChannel> lResult = new ArrayList<>();

        try {
            // Both branches build the same query; a null list leaves out the id filter and
            // toSelectionArgs then returns null, so the placeholder count and argument count stay
            // equal.
            String lSql = (pChannelRefs == null) ?
                    ChannelQueries.buildChannelListQuery(pChannelType, null, pWithRights) :
                    ChannelQueries.buildChannelListQuery(pChannelType, pChannelRefs, pWithRights);
            // An empty list yields "id IN ()" with no arguments, which SQLite accepts and which
            // matches no channel.
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, toSelectionArgs(pChannelRefs));
            if (lCursor != null) {
                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    lResult.add(readChannel(lCursor, pChannelType, pWithChannelBundles));
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Search channels based on channel title
     *
     * @param pChannelType channel type to search
     * @param pQueryString query string
     * @param pLimit limit size (i.e. maximum result size)
     * @param pWithRights flag for restricting the result to channels having rights
     * @param pWithChannelBundles flag for specifying if channel bundle list must be retrieved
     * @return list of found channels
     */
    public List<SFRChannel> searchChannels(final SFRChannel.ChannelType pChannelType, final String pQueryString, final int pLimit, final boolean pWithRights, final boolean pWithChannelBundles) {
        // Substring search on the channel title; pLimit above zero caps the row count, zero or
        // less means no cap.
        Cursor lCursor = null;
        final List<SFRChannel> lResult = new ArrayList<>();

        try {
            String lSql = ChannelQueries.buildChannelSearchQuery(pChannelType, pLimit, pWithRights);
            // The query text is wrapped in wildcards, so "sport" matches any title containing it;
            // % or _ typed by the user also act as wildcards, and SQLite's LIKE ignores case for
            // ASCII letters.
            String[] lParams = new String[] { "%" + pQueryString + "%" };
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, lParams);
            if (lCursor != null) {
                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    lResult.add(readChannel(lCursor, pChannelType, pWithChannelBundles));
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Decodes one row laid out as the ChannelQueries column list: 0 id, 1 title, 2 description, 3
     * order, 4 and 5 logos, 6 tech id, 7 num_nc, 8 remote control id, 9 catchup id, 10 epg id, 11
     * rights. Changing that list requires changing these indexes.
     */
    private SFRChannel readChannel(final Cursor pCursor, final SFRChannel.ChannelType pChannelType, final boolean pWithChannelBundles) {
        SFRChannel.ChannelBuilder lBuilder = SFRChannel.newBuilder();

        ContentRights lRights = null;
        try {
            // A rights blob that cannot be decoded, or any error while decoding it, leaves the
            // rights null instead of failing the whole read.
            lRights = ContentRights.RightsUtils.fromBytes(pCursor.getBlob(11));
        } catch (Exception lEx) {
            // Unreadable rights are ignored
        }

        final String lChannelId = pCursor.getString(0);
        int lNumber;
        // The displayed number depends on the type: SFR uses remote_control_id (column 8), every
        // other type uses num_nc (column 7). Example: a row with num_nc 5 and remote_control_id 12
        // gets 12 for SFR and 5 otherwise.
        switch (pChannelType) {
            case SFR:
                lNumber = pCursor.getInt(8);
                break;
            default:
                lNumber = pCursor.getInt(7);
                break;
        }
        // description goes to the slug and catchup_id to the tag; both raw numbers are also kept
        // as extras whatever the type.
        lBuilder.setId(lChannelId)
                        .setTitle(pCursor.getString(1))
                        .setSlug(pCursor.getString(2))
                        .setOrder(pCursor.getInt(3))
                        .setLogo(ChannelService.createImageInfo(pCursor.getString(4)))
                        .setBanner(ChannelService.createImageInfo(pCursor.getString(5)))
                        .putExtra(SFRChannel.ExtraKeys.channelIdExtra, pCursor.getString(0))
                        .putExtra(SFRChannel.ExtraKeys.techIdExtra, pCursor.getString(6))
                        .putExtra(SFRChannel.ExtraKeys.reservedExtra, String.valueOf(pCursor.getInt(8)))
                        .putExtra(SFRChannel.ExtraKeys.numNcExtra, String.valueOf(pCursor.getInt(7)))
                        .setNumberAndType(lNumber, pChannelType)
                        .setTag(pCursor.getString(9))
                        .setEpgId(pCursor.getInt(10))
                        .setGroup(lRights);

        // Loading mappings costs one extra query per channel, so callers pass false when they do
        // not need them.
        if (pWithChannelBundles) {
            lBuilder.setKeys(findChannelBundles(lChannelId));
        }

        return lBuilder.build();
    }

    /**
     * Returns the epg_id (column 1) of each channel whose id is in the list, in the order SQLite
     * returns them; an empty list or a failing query gives an empty result.
     */
    public ArrayList<Integer> findChannelIds(final List<String> pChannelReferences) {
        final ArrayList<Integer> lResult = new ArrayList<>();

        Cursor lCursor = null;
        try {
            final String lSql = ChannelIdQueries.buildChannelIdsQuery(pChannelReferences);
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, toSelectionArgs(pChannelReferences));
            if (lCursor != null) {
                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    // Ids with no matching channel add nothing, so the result can be shorter than
                    // the input.
                    lResult.add(lCursor.getInt(1));
                }
            }
        } catch (SQLException lEx) {
            return lResult;
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Returns the channels mapped to any of the given bundles, ordered by thematic then mapping
     * order; pWithCategories decides whether each channel's own bundle mappings are loaded.
     */
    public List<SFRChannel> findChannelsByBundles(final List<String> pBundleIds, final boolean pWithCategories, final SFRChannel.ChannelType pChannelType, int pLimit) {
        Cursor lCursor = null;
        final List<SFRChannel> lResult = new ArrayList<>();

        try {
            String lSql = ChannelQueries.buildBundleChannelsQuery(pChannelType, pBundleIds, pLimit);
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, toSelectionArgs(pBundleIds));
            if (lCursor != null) {
                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    // A channel mapped to two of the requested bundles comes back twice, since the
                    // query has no DISTINCT.
                    lResult.add(readChannel(lCursor, pChannelType, pWithCategories));
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Lists the distinct non-empty thematic labels of live bundles marked for main display; empty
     * on failure.
     */
    public List<SFRChannelThematic> findThematics() {
        final List<SFRChannelThematic> lResult = new ArrayList<>();

        Cursor lCursor = null;
        try {
            // Passing true adds the Bundle join that the WHERE clause filters on.
            final String lSql = ThematicQueries.buildThematicQuery(true);
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, null);
            if (lCursor != null) {
                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    String lThematicLabel = lCursor.getString(0);
                    // Empty labels are dropped here, on top of the SQL filter on NULL.
                    if (!StringUtils.isEmpty(lThematicLabel)) {
                        lResult.add(SFRChannelThematic.newBuilder().setLabel(lThematicLabel).build());
                    }
                }
            }
        } catch (SQLException e) {
            return lResult;
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Flattens groupChannelsByThematic into one list, following the map's key order; throws
     * ServiceException when there is no group or when every group is empty.
     */
    public List<SFRChannel> findChannelsByThematic(final SFRChannel.ChannelType pChannelType, final SFRChannelThematic[] pThematics, boolean pWithRights, boolean pWithCategories, final int pLimit) throws ServiceException {
        // Channels
        final Map<SFRChannelThematic, List<SFRChannel>> lChannelsPerThematic = groupChannelsByThematic(pChannelType, SFRChannelThematic.ThematicUtils.toLabels(pThematics), pWithRights, pWithCategories, pLimit);
        // The grouping method normally stores at least one entry even with no rows, so the second
        // check below is the one that detects an empty result.
        if (lChannelsPerThematic.size() == 0) {
            throw new ServiceException(ServiceException.badMethodParameters, "selectChannelsByThematic(thematic=" + pThematics + ") - Implementation Issue : size is " + lChannelsPerThematic.size());
        }

        final List<SFRChannel> lResult = new ArrayList<>();
        // A channel listed under several thematics appears once per thematic in the flattened
        // list.
        for (List<SFRChannel> lChannels : lChannelsPerThematic.values()) {
            lResult.addAll(lChannels);
        }

        // An all-empty result is treated as an error rather than returned as an empty list.
        if (lResult.size() > 0) {
            return lResult;
        } else {
            throw new ServiceException(ServiceException.badMethodParameters, "selectChannelsByThematic(thematic=" + pThematics + ") - Implementation Issue (size=" + lChannelsPerThematic.size() + ")");
        }
    }

    /**
     * Groups thematic channel rows by the label in column 15 into a TreeMap keyed by thematic;
     * null or empty labels mean all labelled thematics. On a query failure the map built so far is
     * returned.
     */
    public Map<SFRChannelThematic, List<SFRChannel>> groupChannelsByThematic(final SFRChannel.ChannelType pChannelType, final String[] pThematicLabels, final boolean pWithRights, final boolean pWithCategories, final int pLimit) {
        final Map<SFRChannelThematic, List<SFRChannel>> lResult = new TreeMap<>();

        Cursor lCursor = null;
        try {
            // The query sorts rows by thematic first, which the loop below relies on: each
            // thematic forms one contiguous run of rows.
            String lSql = ChannelQueries.buildThematicChannelsQuery(pChannelType, true, pWithRights, pThematicLabels, pLimit);
            // One bound value per thematic label
            String[] lParams = null;
            // One argument per label, matching the one LIKE placeholder per label added by
            // buildThematicChannelsQuery; with no labels the query has no placeholder and the
            // arguments stay null.
            if (pThematicLabels != null && pThematicLabels.length != 0) {
                lParams = new String[pThematicLabels.length];
                for (int i = 0; i < pThematicLabels.length; i++) {
                    lParams[i] = String.valueOf(pThematicLabels[i]);
                }
            }
            lCursor = databaseHelper.getReadableDatabase().rawQuery(lSql, lParams);
            if (lCursor != null) {
                List<SFRChannel> lChannelsForThematic = new ArrayList<>();
                int lSize = lCursor.getCount();
                String lCurrentThematicName = null;
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    // Column 15 is the thematic label appended after the fifteen Channel columns.
                    String lThematicName = lCursor.getString(15);
                    if (!StringUtils.isEmpty(lThematicName)) {
                        // Labels are compared ignoring case, so "Sport" followed by "SPORT" stay
                        // in one group. On a change, the finished group is stored under the
                        // previous label and a new one starts.
                        if (lCurrentThematicName == null || !lThematicName.equalsIgnoreCase(lCurrentThematicName)) {
                            if (lChannelsForThematic.size() > 0) {
                                lResult.put(SFRChannelThematic.newBuilder().setLabel(lCurrentThematicName).build(), lChannelsForThematic);
                            }
                            lChannelsForThematic = new ArrayList<>();
                            lCurrentThematicName = lThematicName;
                        }
                        lChannelsForThematic.add(readChannel(lCursor, pChannelType, pWithCategories));
                    }
                }
                // The group still open when the loop ends is stored here; with rows A, A, B the
                // loop stores A at the switch and B is stored by this line.
                lResult.put(SFRChannelThematic.newBuilder().setLabel(lCurrentThematicName).build(), lChannelsForThematic);

                lCursor.close();
            }
        } catch (SQLException e) {
            return lResult;
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Returns the number of Channel rows, or 0 if the query fails.
     */
    public int countChannels() {
        Cursor lCursor = null;
        int lResult = 0;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Channel", null);
            if (lCursor != null) {
                if (lCursor.getCount()>0) {
                    lCursor.moveToFirst();

                    lResult = lCursor.getInt(0);
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Maps epg_id to logo uri, sorted by epg_id; returns null, not an empty map, when the query
     * fails.
     */
    public TreeMap<Integer, String> channelEpgLogos() {
        Cursor lCursor = null;
        TreeMap<Integer, String> lResult = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT epg_id, logo_uri from Channel ORDER BY epg_id", null);
            if (lCursor != null) {
                lResult = new TreeMap<>();

                int lSize = lCursor.getCount();
                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    // Channels sharing an epg_id keep only the logo of the row read last.
                    lResult.put(lCursor.getInt(0), lCursor.getString(1));
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            // A partial map is discarded so callers see either the full map or null.
            lResult = null;
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Insert channel/bundle mapping
     *
     * @param pChannelBundle channel/bundle mapping to insert
     * @return {@code true} when successful
     */
    public boolean insertChannelBundle(ImageRef pChannelBundle) {
        // Writes one mapping; nothing is written and false is returned when the mapping, its
        // channel id or its bundle id is null.
        boolean lResult = false;

        if (pChannelBundle!=null && pChannelBundle.getChannelId()!=null && pChannelBundle.getBundleId()!=null) {
            SQLiteStatement lStatement = null;

            try {
                lStatement = databaseHelper.getWritableDatabase().compileStatement(
                        "INSERT INTO ChannelBundle (" +
                                "channel_id, bundle_id, channel_bundle_id, channel_bundle_order, channel_bundle_thematic" +
                                ") VALUES (" +
                                "?, ?, ?, ?, ?" +
                                ")");

                lStatement.bindString(1, pChannelBundle.getChannelId());
                lStatement.bindString(2, pChannelBundle.getBundleId());
                SqlUtils.bindInteger(lStatement, 3, pChannelBundle.getChannelBundleId());
                SqlUtils.bindInteger(lStatement, 4, pChannelBundle.getOrder());
                SqlUtils.bindString(lStatement, 5, pChannelBundle.getThematic());

                lStatement.executeInsert();

                lStatement.close();

                lResult = true;

            } catch (SQLException lEx) {
                if (lStatement != null) {
                    lStatement.close();
                }
            }
        }

        return lResult;
    }

    /**
     * Delete channel/bundle mapping of pChannelId channel
     *
     * @param pChannelId channel ID for which mappings have to be deleted
     * @return {@code true} when successful
     */
    public boolean deleteChannelBundles(String pChannelId) {
        // Called by updateChannel before the channel's mappings are reinserted.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM ChannelBundle WHERE channel_id=?");

            lStatement.bindString(1, pChannelId);

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Delete unused channel/bundle mappings
     *
     * @return {@code true} when successful
     */
    public boolean deleteOrphanChannelBundles() {
        // A mapping is removed when either end is gone: its channel or its bundle no longer
        // exists.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement(
                    "DELETE FROM ChannelBundle WHERE channel_id NOT IN (SELECT id FROM Channel) OR bundle_id NOT IN (SELECT id FROM Bundle)");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Delete all channel/bundle mappings
     *
     * @return {@code true} when successful
     */
    public boolean deleteAllChannelBundles() {
        // Called by deleteAllChannels after the Channel table was emptied.
        boolean lResult = false;

        SQLiteStatement lStatement = null;

        try {

            lStatement = databaseHelper.getWritableDatabase().compileStatement("DELETE FROM ChannelBundle");

            lStatement.execute();

            lStatement.close();

            lResult = true;

        } catch (SQLException lEx) {
            if (lStatement != null) {
                lStatement.close();
            }
        }

        return lResult;
    }

    /**
     * Returns the bundle mappings of one channel sorted by mapping order; empty when none exist or
     * the query fails.
     */
    public List<ChannelGroup> findChannelBundles(final String pChannelId) {
        // Retrieve channel bundles in standard order
        final List<ChannelGroup> lResult = new ArrayList<>();

        String[] lParams = new String[] { pChannelId };
        Cursor lCursor = null;

        try {
            lCursor = databaseHelper.getReadableDatabase().rawQuery(
                    "SELECT channel_id, bundle_id, channel_bundle_id, channel_bundle_order, channel_bundle_thematic FROM ChannelBundle WHERE channel_id=? ORDER BY channel_bundle_order",
                    lParams);

            if (lCursor != null) {
                int lSize = lCursor.getCount();

                for (int i = 0; i < lSize; i++) {
                    lCursor.moveToPosition(i);
                    final String lLabel = lCursor.getString(1);
                    // The builder takes the channel id as id, the bundle_id as label,
                    // channel_bundle_id as the channel count and the mapping order as priority;
                    // rows whose label is missing are skipped.
                    ChannelGroup.ChannelGroupBuilder lChannelBundleBuilder = ChannelGroup.builder()
                            .withId(pChannelId)
                            .withLabel(lLabel)
                            .withChannelCount(lCursor.getInt(2))
                            .withPriority(lCursor.getInt(3))
                            .withThematic(lCursor.getString(4));
                    if (lChannelBundleBuilder.hasLabel()) {
                        lResult.add(lChannelBundleBuilder.build());
                    }
                }

                lCursor.close();
            }
        } catch (SQLException lEx) {
            if (lCursor != null) {
                lCursor.close();
            }
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }

        return lResult;
    }

    /**
     * Begin a transaction.
     */
    public void openDatabase() {
        databaseHelper.beginTransaction();
    }

    /**
     * Commit the current transaction.
     */
    public void closeDatabase() {
        databaseHelper.commitTransaction();
    }

    /**
     * Produces one question mark per value, comma-separated: three values give "?,?,?", and a null
     * or empty list gives an empty string.
     */
    private static String buildPlaceholders(final List<String> pValues) {
        StringBuilder lPlaceholders = new StringBuilder();
        int lCount = (pValues == null) ? 0 : pValues.size();
        for (int i = 0; i < lCount; i++) {
            if (i > 0) {
                lPlaceholders.append(",");
            }
            lPlaceholders.append("?");
        }
        return lPlaceholders.toString();
    }

    /**
     * Turns the list into query arguments in the same order as buildPlaceholders' marks; null
     * stays null so that a query with no placeholders gets no arguments. A null element becomes
     * the text "null".
     */
    private static String[] toSelectionArgs(final List<String> pValues) {
        if (pValues == null) {
            return null;
        }
        String[] lArgs = new String[pValues.size()];
        for (int i = 0; i < lArgs.length; i++) {
            lArgs[i] = String.valueOf(pValues.get(i));
        }
        return lArgs;
    }


    /**
     * Builds the query used by findChannelIds; it selects id then epg_id, so epg_id is column 1.
     */
    private static final class ChannelIdQueries {

        static final String buildChannelIdsQuery(final List<String> pChannelReferences) {
            // Build SQL Statement
            StringBuilder lSqlString = new StringBuilder();

            lSqlString.append("SELECT ");
            lSqlString.append("id");
            lSqlString.append(", ");
            lSqlString.append("epg_id");
            lSqlString.append(" ");

            lSqlString.append("FROM Channel ");

            lSqlString.append("WHERE ");

            lSqlString.append("id IN (");
            lSqlString.append(buildPlaceholders(pChannelReferences));
            lSqlString.append(")");

            return lSqlString.toString();
        }
    }

    private static final class ThematicQueries {

        /**
         * Selects each distinct thematic label of live bundles, sorted by label; findThematics
         * always passes true.
         */
        static final String buildThematicQuery(final boolean pWithCategories) {
            // Build SQL Statement
            StringBuilder lSqlString = new StringBuilder();

            lSqlString.append("SELECT DISTINCT ");
            lSqlString.append("channel_bundle_thematic");
            lSqlString.append(" ");

            lSqlString.append("FROM ChannelBundle ");

            if (pWithCategories) {
                // Prefix join criteria
                lSqlString.append("LEFT JOIN Bundle ON Bundle.id=ChannelBundle.bundle_id ");
            }

            lSqlString.append("WHERE ");

            // This condition refers to the Bundle table, which is joined only when pWithCategories
            // is true.
            lSqlString.append("Bundle.bundle_type='live' AND ");
            if (pWithCategories) {
                // Add criteria relative to joined table
                lSqlString.append("Bundle.main_display='1' AND ");
            }
            lSqlString.append("ChannelBundle.channel_bundle_thematic IS NOT NULL ");

            lSqlString.append("ORDER BY ChannelBundle.channel_bundle_thematic, ChannelBundle.channel_bundle_order");
            return lSqlString.toString();
        }
    }


    private static final class ChannelQueries {

        /**
         * Builds the single-channel lookup; every branch leaves exactly one placeholder, which
         * findChannel binds to the channel reference.
         */
        static final String buildChannelByKeyQuery(final SFRChannel.ChannelKey pChannelKey) {
            // Build SQL Statement
            StringBuilder lSqlString = new StringBuilder();

            lSqlString.append("SELECT ");
            lSqlString.append(" ");

            // These fifteen columns, in this order, are what readChannel decodes by position; the
            // other channel queries below repeat the same list.
            lSqlString.append("Channel.id");
            lSqlString.append(", ");
            lSqlString.append("Channel.title");
            lSqlString.append(", ");
            lSqlString.append("Channel.description");
            lSqlString.append(", ");
            lSqlString.append("Channel.channel_order");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_bw_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.tech_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.num_nc");
            lSqlString.append(", ");
            lSqlString.append("Channel.remote_control_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.catchup_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.epg_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.rights");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_start");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_end");
            lSqlString.append(", ");
            lSqlString.append("Channel.last_epg_update");
            lSqlString.append(" ");

            lSqlString.append("FROM Channel ");

            // The channel reference is bound as the single query parameter
            if (pChannelKey == SFRChannel.ChannelKey.CHANNEL_BUNDLE_ID) {
                // Prefix join criteria
                lSqlString.append("LEFT JOIN ChannelBundle ON Channel.id=ChannelBundle.channel_id ");

                // Append where clause
                lSqlString.append("WHERE ");
                // In SQLite "==" is the same as "=".
                lSqlString.append("ChannelBundle.channel_bundle_id==?");
            } else {
                // Append where clause
                lSqlString.append("WHERE ");
                switch (pChannelKey) {
                    case CHANNEL_ID:
                        lSqlString.append("id=?");
                        break;
                    case CHANNEL_TECH_ID:
                        lSqlString.append("tech_id=?");
                        break;
                    case CHANNEL_EPG_ID:
                        lSqlString.append("epg_id=?");
                        break;
                    case CHANNEL_NUM_NC:
                        lSqlString.append("num_nc=?");
                        break;
                    case CHANNEL_REMOTE_CONTROL_ID:
                        lSqlString.append("remote_control_id=?");
                        break;
                    default:
                        break;
                }
            }

            return lSqlString.toString();
        }

        /**
         * Builds the channel list query: optional id filter, type filter, optional rights filter,
         * then type-specific ordering.
         */
        static final String buildChannelListQuery(final SFRChannel.ChannelType pChannelType, final List<String> pChannelRefs, boolean pWithRights) {
            // Build SQL Statement
            StringBuffer lSqlString = new StringBuffer();

            lSqlString.append("SELECT ");
            lSqlString.append("Channel.id");
            lSqlString.append(", ");
            lSqlString.append("Channel.title");
            lSqlString.append(", ");
            lSqlString.append("Channel.description");
            lSqlString.append(", ");
            lSqlString.append("Channel.channel_order");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_bw_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.tech_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.num_nc");
            lSqlString.append(", ");
            lSqlString.append("Channel.remote_control_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.catchup_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.epg_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.rights");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_start");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_end");
            lSqlString.append(", ");
            lSqlString.append("Channel.last_epg_update");
            lSqlString.append(" ");

            lSqlString.append("FROM Channel ");

            lSqlString.append("WHERE ");
            // The id filter comes first and ends with AND, so the type filter that follows
            // completes the WHERE clause in both cases.
            if (pChannelRefs != null) {
                // Restrict to the given channels
                lSqlString.append("id IN (").append(buildPlaceholders(pChannelRefs)).append(") ");
                lSqlString.append("AND ");
            }
            // Append channel type filter
            switch (pChannelType) {
                // SFR channels are those with a positive remote_control_id, every other type needs
                // a positive num_nc; readChannel uses the same column as the channel number.
                case SFR:
                    lSqlString.append("remote_control_id > 0 ");
                    break;
                default:
                    lSqlString.append("num_nc > 0 ");
                    break;
            }
            if (pWithRights) {
                // Add criteria relative to existing rights
                lSqlString.append("AND ");
                // Keeps channels whose stored rights contain either marker text, matched with LIKE
                // on the rights column.
                lSqlString.append("(rights LIKE \"%available-formats%\" OR rights LIKE \"%drm-providers%\") ");
            }

            // Append order by clause
            switch (pChannelType) {
                case SFR:
                    lSqlString.append("ORDER BY channel_order");
                    break;
                default:
                    lSqlString.append("ORDER BY num_nc");
                    break;
            }

            return lSqlString.toString();
        }

        /**
         * Builds the title search; the single placeholder takes the wildcard pattern built by
         * searchChannels.
         */
        static final String buildChannelSearchQuery(final SFRChannel.ChannelType pChannelType, final int pLimit, boolean pWithRights) {
            // Build SQL Statement
            StringBuffer lSqlString = new StringBuffer();

            lSqlString.append("SELECT ");
            lSqlString.append("Channel.id");
            lSqlString.append(", ");
            lSqlString.append("Channel.title");
            lSqlString.append(", ");
            lSqlString.append("Channel.description");
            lSqlString.append(", ");
            lSqlString.append("Channel.channel_order");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_bw_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.tech_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.num_nc");
            lSqlString.append(", ");
            lSqlString.append("Channel.remote_control_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.catchup_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.epg_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.rights");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_start");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_end");
            lSqlString.append(", ");
            lSqlString.append("Channel.last_epg_update");
            lSqlString.append(" ");

            lSqlString.append("FROM Channel ");

            // The title condition is always present, so the type filter can be joined to it with
            // AND.
            lSqlString.append("WHERE ");
            // Title filter, the pattern is bound as query parameter
            lSqlString.append("title like ? ");
            lSqlString.append("AND ");
            // Append channel type filter
            switch (pChannelType) {
                case SFR:
                    lSqlString.append("remote_control_id > 0 ");
                    break;
                default:
                    lSqlString.append("num_nc > 0 ");
                    break;
            }
            if (pWithRights) {
                // Add criteria relative to existing rights
                lSqlString.append("AND ");
                lSqlString.append("(rights LIKE \"%available-formats%\" OR rights LIKE \"%drm-providers%\") ");
            }

            // Append order by clause
            switch (pChannelType) {
                case SFR:
                    lSqlString.append("ORDER BY channel_order");
                    break;
                default:
                    lSqlString.append("ORDER BY num_nc");
                    break;
            }

            // Append limit clause
            if (pLimit > 0) {
                // The limit is added only for a positive value; for example 20 appends " LIMIT
                // 20".
                lSqlString.append(" LIMIT ").append(Integer.toString(pLimit));
            }

            return lSqlString.toString();
        }

        /**
         * Builds the bundle-to-channel query; the IN list has one placeholder per bundle id, bound
         * by toSelectionArgs in the same order.
         */
        static final String buildBundleChannelsQuery(final SFRChannel.ChannelType pChannelType, final List<String> pBundleIds, final int pLimit) {
            // Build SQL Statement
            StringBuffer lSqlString = new StringBuffer();

            lSqlString.append("SELECT ");
            lSqlString.append(" ");

            lSqlString.append("Channel.id");
            lSqlString.append(", ");
            lSqlString.append("Channel.title");
            lSqlString.append(", ");
            lSqlString.append("Channel.description");
            lSqlString.append(", ");
            lSqlString.append("Channel.channel_order");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_bw_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.tech_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.num_nc");
            lSqlString.append(", ");
            lSqlString.append("Channel.remote_control_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.catchup_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.epg_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.rights");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_start");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_end");
            lSqlString.append(", ");
            lSqlString.append("Channel.last_epg_update");
            lSqlString.append(" ");

            // Starting from ChannelBundle makes one result row per mapping, not per channel.
            lSqlString.append("FROM ChannelBundle ");
            lSqlString.append("LEFT JOIN Channel ON id=channel_id ");

            lSqlString.append("WHERE bundle_id IN (").append(buildPlaceholders(pBundleIds)).append(") ");

            switch (pChannelType) {
                case SFR:
                    // Filter channels based on remote control identifier
                    lSqlString.append("AND ");
                    lSqlString.append("remote_control_id > 0 ");
                    break;
                default:
                    // Filter channels based on num_nc identifier
                    lSqlString.append("AND ");
                    lSqlString.append("num_nc > 0 ");
                    break;
            }

            // Rows come back grouped by thematic, then by each mapping's order within its bundle.
            lSqlString.append("ORDER BY channel_bundle_thematic, channel_bundle_order ");

            // limit
            if (pLimit > 0) {
                lSqlString.append("LIMIT ").append(Integer.toString(pLimit));
            }
            return lSqlString.toString();
        }

        /**
         * Builds the thematic channel query read by groupChannelsByThematic, adding the thematic
         * label as a sixteenth column.
         */
        static final String buildThematicChannelsQuery(final SFRChannel.ChannelType pChannelType, final boolean pWithCategories, final boolean pWithRights, final String[] pThematicLabels, final int pLimit) {
            // Build SQL Statement
            StringBuffer lSqlString = new StringBuffer();

            // DISTINCT removes duplicate channel and thematic pairs while still letting one
            // channel appear under several thematics.
            lSqlString.append("SELECT DISTINCT ");
            lSqlString.append("Channel.id");
            lSqlString.append(", ");
            lSqlString.append("Channel.title");
            lSqlString.append(", ");
            lSqlString.append("Channel.description");
            lSqlString.append(", ");
            lSqlString.append("Channel.channel_order");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.logo_bw_uri");
            lSqlString.append(", ");
            lSqlString.append("Channel.tech_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.num_nc");
            lSqlString.append(", ");
            lSqlString.append("Channel.remote_control_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.catchup_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.epg_id");
            lSqlString.append(", ");
            lSqlString.append("Channel.rights");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_start");
            lSqlString.append(", ");
            lSqlString.append("Channel.validity_end");
            lSqlString.append(", ");
            lSqlString.append("Channel.last_epg_update");
            lSqlString.append(" ");

            // afficher la thematique
            lSqlString.append(", ");
            // This extra column is read at index 15 by groupChannelsByThematic.
            lSqlString.append("ChannelBundle.channel_bundle_thematic");
            lSqlString.append(" ");

            lSqlString.append("FROM Channel ");
            lSqlString.append("LEFT JOIN ChannelBundle ON Channel.id=ChannelBundle.channel_id ");

            if (pWithCategories) {
                lSqlString.append("LEFT JOIN Bundle ON Bundle.id=ChannelBundle.bundle_id ");
            }

            lSqlString.append("WHERE ");
            // This condition refers to the Bundle table, which is joined only when pWithCategories
            // is true; groupChannelsByThematic always passes true.
            lSqlString.append("Bundle.bundle_type='live' AND ");
            if (pWithCategories) {
                lSqlString.append("Bundle.main_display='1' AND ");
            }

            if (pWithRights) {
                // Uses the is_playable flag computed from the rights when the channel was saved,
                // not the text match used by the list queries.
                lSqlString.append("Channel.is_playable='1' AND ");
            }

            // criteria on thematic, each label is bound as query parameter
            if (pThematicLabels != null && pThematicLabels.length != 0) {
                // Example: two labels give "(ChannelBundle.channel_bundle_thematic LIKE ? OR
                // ChannelBundle.channel_bundle_thematic LIKE ? )", with one argument per label.
                lSqlString.append("(");
                boolean lFirst = true;
                for (String lThematicLabel : pThematicLabels) {
                    if (!lFirst) {
                        lSqlString.append("OR ");
                    }
                    lSqlString.append("ChannelBundle.channel_bundle_thematic LIKE ? ");
                    lFirst = false;
                }
                lSqlString.append(") ");
            } else {
                // enregistrements = tous ceux qui ont une thematic
                lSqlString.append("ChannelBundle.channel_bundle_thematic IS NOT NULL ");
            }
            switch (pChannelType) {
                case SFR:
                    lSqlString.append("AND Channel.remote_control_id > 0 ");
                    break;
                default:
                    lSqlString.append("AND Channel.num_nc > 0 ");
                    break;
            }

            // Sorting by thematic first keeps each thematic's rows together, as the grouping loop
            // needs; inside a thematic the order follows the channel type.
            lSqlString.append("ORDER BY ChannelBundle.channel_bundle_thematic, ");
            switch (pChannelType) {
                case SFR:
                    lSqlString.append("Channel.channel_order ");
                    break;
                default:
                    lSqlString.append("Channel.num_nc ");
                    break;
            }

            // limit
            if (pLimit > 0) {
                // The limit caps the total row count across all thematics, not the count per
                // thematic.
                lSqlString.append("LIMIT ").append(Integer.toString(pLimit));
            }

            return lSqlString.toString();
        }
    }

}
