/*
 * Keeps an encrypted local cache of a video-on-demand catalogue, with a tree of category rows in
 * one table and the playable items under them in another. The refresh methods get a category's
 * JSON and compute a CRC32 of the whole response. The category refreshes read the bundled asset
 * for the root category, and everything else comes from the network. When the checksum differs
 * from the one stored on the category's row, they delete the cached subtree, parse the JSON and
 * save the new rows. Otherwise, and when the response is missing or fails to parse, they answer
 * from the cache through the load methods. Category rows are keyed by internal_id and items by
 * their parent id and item id joined with '#'.
 */
package com.welvelia.android.tv.vodnc.cache;

import android.database.SQLException;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.database.CipherDatabaseHelper;
import com.welvelia.android.tv.model.common.database.CipherSqlUtils;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.VodNcCategoryService;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.tv.vod.VodNCRepository;
import com.welvelia.android.tv.vod.VodUrls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the cipher database helper, whose passphrase and transaction calls are used by every
 * read and write below.
 */
public class VodNcCacheDatabase extends CipherDatabaseHelper {

	private static final Logger logger = LoggerFactory.getLogger(VodNcCacheDatabase.class);
	/**
	 * Charset name passed to every fetchJson call and used to decode the bundled root asset.
	 */
	private static final String UTF_8 = "UTF-8";

	/**
	 * Schema version given to the base helper together with the file name and the profile's
	 * database key.
	 */
	private static final int VODNCE_DB_VERSION = 1;
	private static final String VODNC_CATEGORIES = "VodNCCategory";
	private static final String VODNC_ITEMS = "VodNCItem";
	/**
	 * Category columns, referred to by index everywhere. Every SELECT lists them in this order, so
	 * cursorToCategory's positions depend on it. Index 0 is the internal_id key. response_checksum
	 * and added_on appear only in literal SQL.
	 */
	private static final String[] VODNC_CATEGORIES_COLUMNS = {
			"internal_id",
			"category_type",
			"category_id",
			"parent_id",
			"title",
			"image_url",
			"image_url_2",
			"image_orientation",
			"category_order",
			"is_pass"
	};
	/**
	 * Item columns, also used by index. cursorToItem reads positions of a SELECT listing all nine
	 * in this order, and bindItem's parameter numbers follow the INSERT column order built from
	 * them.
	 */
	private static final String[] VODNC_ITEMS_COLUMNS = {
			"internal_id",
			"item_type",
			"item_id",
			"parent_id",
			"content_id",
			"duration_in_s",
			"title",
			"image_url",
			"item_order"
	};

	/**
	 * Supplies the root category, compared in the category refreshes to choose the bundled asset.
	 * It also supplies the top category, which is refreshed again whenever an svodShops list is
	 * loaded.
	 */
	private final VodNcCategoryService config;
	/**
	 * Gives the Android application for assets and the database. It is also the context
	 * refreshItems passes to fetchJson, since that method takes no context parameter.
	 */
	private final AppContext provider;
	/**
	 * Account service whose fixed-line offer yields the account id and token placed in request
	 * URLs.
	 */
	private final AccountService2 session;

	public VodNcCacheDatabase(VodNcCategoryService config, AppContext provider, AccountService2 session) {
		// The cipher key is read from the account profile here, so a profile must be available
		// when this helper is constructed.
		super(provider.getApplication(), "VODNCE.db", VODNCE_DB_VERSION, provider.getAccountProfile().getDatabaseKey() );
		this.config = config;
		this.provider = provider;
		this.session = session;
	}

	/**
	 * Asset path handed to the base helper for version upgrades.
	 */
	@Override
	protected String getUpgradeScriptPath() {
		return "vodncdb/drop.sql";
	}

	/**
	 * Asset path handed to the base helper to create the two tables.
	 */
	@Override
	protected String getCreateScriptPath() {
		return "vodncdb/schema.sql";
	}

	/**
	 * Builds an item's internal_id; for example, parent "P" and id "42" give "P#42". The same item
	 * id under two parents therefore produces two distinct keys.
	 */
	protected static String combineKey(String parentId, String id) {
		return parentId + "#" + id;
	}

	//Database part
	public List<VodNCCategory> loadCategories(final AppContext provider, final AppEventListenerRegistry reporter, final AccountService2 session, final VodNCCategory category, boolean expirationCheck) {
		// Reads the cached children of a category in three steps: the optional freshness gate, the
		// direct children ordered by category_order, and a node query for each child of type
		// contentByNode. Both catch branches only close the current cursor and return what was
		// collected so far, so a failed read looks like a shorter or empty list.
		List<VodNCCategory> rslt = new ArrayList<>();
		Cursor c = null;
		try {
			// Return nothing when the cached category is older than 15 minutes
			if (expirationCheck) {

				// The gate checks the category's own row, matched by LIKE on internal_id, not its
				// children. A category with no row at all also gets an empty list. added_on is
				// reset by updateCategory, which upsertCategory uses after every refresh.
				String selectQuery = "SELECT 1 FROM "+ VODNC_CATEGORIES + " WHERE " + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ? AND added_on > datetime('now', '-15 minute')";
				SQLiteDatabase db = getReadableDatabase(passphrase);
				String[] selectionArgs = {category.getId()};

				c = db.rawQuery(selectQuery, selectionArgs);
				int entryCount = 0;
				if (c != null) {
					entryCount = c.getCount();
					c.close();
				}

				if (entryCount == 0) {
					return rslt;
				}
			}

			Cursor cur;
			String query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
			// A contentByNode entry's nodes were saved with parent_id set to that entry's JSON Id,
			// which is also its category id unless the JSON gave a CategoryId or the Id was
			// remapped. Other categories' children carry the parent's internal_id, hence the two
			// keys.
			if (category.getCategoryType().equals("contentByNode")) {
				query += " FROM " + VODNC_CATEGORIES ;
				query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
				query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
				cur = getReadableDatabase(passphrase).rawQuery(query, new String[]{category.getCategoryId()});
			} else  {
				query += " FROM " + VODNC_CATEGORIES ;
				query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
				query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
				cur = getReadableDatabase(passphrase).rawQuery(query, new String[]{category.getId()});
			}
			c = cur;

			if (c != null) {
				// Rows are visited by position from 0 to getCount() minus 1, so the list keeps the
				// category_order sort of the query.
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					VodNCCategory node = cursorToCategory(c);
					if (category.getId().equals(VodUrls.svodPassParentId)) {
						node.toBuilder().setSubscribed(true);
						node.toBuilder().setPass(true);
					}
					rslt.add(node);
				}
				c.close();
			}

			// For an svodShops parent the top category is refreshed with mustRefresh false, which
			// means a network or asset request on every such load. Each cached child is compared
			// by category id against that list.
			if (category.getCategoryType().equals("svodShops")) {
				List<VodNCCategory> listPass = refreshCategories(provider, reporter, session, config.getTopCategory(), false);
				for (VodNCCategory cat1 : listPass) {
					for (VodNCCategory cat2 : rslt) {
						if (cat2.getCategoryId().equals(cat1.getCategoryId())) {
							cat2.toBuilder().setSubscribed(true);
						}
					}
				}
			}

			// Second pass: for each child of type contentByNode, its nodes are queried by that
			// child's category id in category_order and handed to setNodeList on its builder.
			for (VodNCCategory category1 : rslt) {
				if (category1.getCategoryType().equals("contentByNode")) {
					List<VodNCCategory> list = new ArrayList<>();
					query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
					query += " FROM " + VODNC_CATEGORIES ;
					query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
					query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
					cur = getReadableDatabase(passphrase).rawQuery(query, new String[]{category1.getCategoryId()});
					c = cur;

					if (c != null) {
						int count = c.getCount();
						for (int i = 0; i < count; i++) {
							c.moveToPosition(i);
							VodNCCategory node = cursorToCategory(c);
							node.toBuilder().setSubscribed(category1.isSubscribed());
							node.toBuilder().setPass(category1.isPass());
							list.add(node);
						}
						c.close();
					}
					category1.toBuilder().setNodeList(list);
				}
			}
		} catch (SQLException e) {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return rslt;
	}

	/**
	 * Runs the same reads as loadCategories but returns the rows as SFRContent. The casts to
	 * VodNCCategory below hold because every element added here comes from cursorToCategory.
	 */
	public List<SFRContent> loadContents(final AppContext provider, final AppEventListenerRegistry reporter, final AccountService2 session, final VodNCCategory category, boolean expirationCheck) {
		List<SFRContent> rslt = new ArrayList<>();
		Cursor c = null;
		try {
			// Return nothing when the cached category is older than 15 minutes
			if (expirationCheck) {

				// Same 15-minute gate on the category's own row as in loadCategories.
				String selectQuery = "SELECT 1 FROM "+ VODNC_CATEGORIES + " WHERE " + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ? AND added_on > datetime('now', '-15 minute')";
				SQLiteDatabase db = getReadableDatabase(passphrase);
				String[] selectionArgs = {category.getId()};

				c = db.rawQuery(selectQuery, selectionArgs);
				int entryCount = 0;
				if (c != null) {
					entryCount = c.getCount();
					c.close();
				}

				if (entryCount == 0) {
					return rslt;
				}
			}

			String query;
			int i;
			// The same key choice as loadCategories: category id for contentByNode, internal id
			// otherwise.
			if (category.getCategoryType().equals("contentByNode")) {
				query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
				query += " FROM " + VODNC_CATEGORIES ;
				query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
				query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
				c = getReadableDatabase(passphrase).rawQuery(query, new String[] {category.getCategoryId()});
			} else  {
				query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
				query += " FROM " + VODNC_CATEGORIES ;
				query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
				query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
				c = getReadableDatabase(passphrase).rawQuery(query, new String[] {category.getId()});
			}

			if (c != null) {
				int count = c.getCount();
				for (i = 0; i < count; i++) {
					c.moveToPosition(i);
					VodNCCategory node = cursorToCategory(c);
					if (category.getId().equals(VodUrls.svodPassParentId)) {
						node.toBuilder().setSubscribed(true);
						node.toBuilder().setPass(true);
					}
					rslt.add(node);
				}
				c.close();
			}

			// Matches children against a freshly refreshed top category list, as in
			// loadCategories.
			if (category.getCategoryType().equals("svodShops")) {
				List<VodNCCategory> listPass = refreshCategories(provider, reporter, session, config.getTopCategory(), false);
				for (VodNCCategory cat1 : listPass) {
					for (SFRContent cat2 : rslt) {
						if (((VodNCCategory)cat2).getCategoryId().equals(cat1.getCategoryId())) {
							((VodNCCategory)cat2).toBuilder().setSubscribed(true);
						}
					}
				}
			}

			// Node lists are filled only for children of type contentByNode, queried by their
			// category id.
			for (SFRContent category1 : rslt) {
				if (((VodNCCategory)category1).getCategoryType().equals("contentByNode")) {
					List<VodNCCategory> list = new ArrayList<>();
					query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
					query += " FROM " + VODNC_CATEGORIES ;
					query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
					query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];
					c = getReadableDatabase(passphrase).rawQuery(query, new String[] {((VodNCCategory)category1).getCategoryId()});

					if (c != null) {
						int count = c.getCount();
						for (i = 0; i < count; i++) {
							c.moveToPosition(i);
							VodNCCategory node = cursorToCategory(c);
							node.toBuilder().setSubscribed(((VodNCCategory)category1).isSubscribed());
							node.toBuilder().setPass(((VodNCCategory)category1).isPass());
							list.add(node);
						}
						c.close();
					}
					((VodNCCategory)category1).toBuilder().setNodeList(list);
				}
			}
		} catch (SQLException e) {
			// Failures close the cursor and return the partial list, as in loadCategories.
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return rslt;
	}

	/**
	 * Reads cached items whose parent_id equals the category's internal id, after the same gate on
	 * the category's own row. The query has no ORDER BY, so rows come back in the table's natural
	 * order, and the stored item_order is not read back.
	 */
	public List<VodNCItem> getItemsByCategory(final VodNCCategory category, boolean expirationCheck) {
		Cursor c1 = null;
		List<VodNCItem> list = new ArrayList<>();

		try {
			// Return nothing when the cached category is older than 15 minutes
			if (expirationCheck) {

				String selectQuery = "SELECT 1 FROM "+ VODNC_CATEGORIES + " WHERE " + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ? AND added_on > datetime('now', '-15 minute')";
				SQLiteDatabase db = getReadableDatabase(passphrase);
				String[] selectionArgs = {category.getId()};
				// An empty list from this gate means the category row is missing or stale, not
				// that the category has no items.
				c1 = db.rawQuery(selectQuery, selectionArgs);
				int entryCount = 0;
				if (c1 != null) {
					entryCount = c1.getCount();
					c1.close();
				}
				if (entryCount == 0) {
					return list;
				}
			}

			String query = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
			query += " FROM " + VODNC_ITEMS ;
			query += " WHERE " + VODNC_ITEMS + "." + VODNC_ITEMS_COLUMNS[3] + "=?";

			SQLiteDatabase db = getReadableDatabase(passphrase);
			c1 = db.rawQuery(query, new String[] {category.getId()});

			if (c1 != null) {
				for (int i = 0, count = c1.getCount(); i < count; i++) {
					c1.moveToPosition(i);
					VodNCItem item = cursorToItem(c1);
					// Item rows store neither sold, rented nor in-pass, so these values are set
					// here from the category: sold only under the est parent, and the other two
					// from the category's subscribed and pass flags.
					if (category.getId().equals(VodUrls.estParentId)) {
						item.toBuilder().setSold(true);
					} else {
						item.toBuilder().setSold(false);
					}
					if (category.isSubscribed()) {
						item.toBuilder().setRented(true);
					} else {
						item.toBuilder().setRented(false);
					}
					if (category.isPass()) {
						item.toBuilder().setInPass(true);
					} else {
						item.toBuilder().setInPass(false);
					}
					list.add(item);
				}
				c1.close();
			}
		} catch (SQLException e) {
			if (c1 != null) {
				c1.close();
			}
		} catch (Exception e) {
			if (c1 != null) {
				c1.close();
			}
		}
		return list;
	}

	/**
	 * Searches cached rows that have a content id, first under the est parent and then, only when
	 * none matched, under the tvod parent. It updates the given item from the first matching row
	 * and returns that same instance. LIKE makes '%' and '_' in the id act as wildcards and
	 * ignores ASCII case. Any failure closes the cursor and returns the item.
	 */
	public VodNCItem enrichItem(final VodNCItem searchedItem) {
		Cursor c = null;
		Boolean estPromo = false;
		try {
			String selectQuery = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
			selectQuery += " FROM " + VODNC_ITEMS ;
			selectQuery += " WHERE " + VODNC_ITEMS_COLUMNS[2] + " LIKE ? AND " + VODNC_ITEMS_COLUMNS[4] + " IS NOT null AND " + VODNC_ITEMS_COLUMNS[3] + " LIKE ?";
			String[] selectionArgs = {searchedItem.getId(), VodUrls.estParentId };

			c = getReadableDatabase(passphrase).rawQuery(selectQuery, selectionArgs);
			if (c != null) {
				int count = c.getCount();
				if (count > 0) {
					c.moveToPosition(0);
					// An est row supplies the duration and content id. cursorToItem runs twice on
					// the same row, building a separate item each time.
					searchedItem.toBuilder().setSold(true).setDuration(cursorToItem(c).getDurationInSeconds()).setContentId(cursorToItem(c).getContentId());
					estPromo = true;
				}
				c.close();
			}
			// The tvod lookup is skipped when an est row matched, so an item in both lists gets
			// only the sold branch.
			if (!estPromo) {
				selectQuery = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
				selectQuery += " FROM " + VODNC_ITEMS ;
				selectQuery += " WHERE " + VODNC_ITEMS_COLUMNS[2] + " LIKE ? AND " + VODNC_ITEMS_COLUMNS[4] + " IS NOT null AND " + VODNC_ITEMS_COLUMNS[3] + " LIKE ?";
				selectionArgs = new String[]{searchedItem.getId(), VodUrls.tvodParentId};

				c = getReadableDatabase(passphrase).rawQuery(selectQuery, selectionArgs);
				if (c != null) {
					int count = c.getCount();
					if (count > 0) {
						c.moveToPosition(0);
						searchedItem.toBuilder().setRented(true).setContentId(cursorToItem(c).getContentId());
					}
					c.close();
				}
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return searchedItem;
	}

	/**
	 * Returns the response_checksum stored on the category's own row, matched by LIKE on
	 * internal_id. With no row or a failed read it returns the empty string, which never equals a
	 * computed CRC, so the refresh methods rebuild the subtree.
	 */
	public String getResponseChecksum(final VodNCCategory category) {
		Cursor c = null;
		String checksum = "";
		List<VodNCCategory> list = new ArrayList<>();
		try {
			String selectQuery = "SELECT response_checksum FROM " + VODNC_CATEGORIES;
			selectQuery += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ?";

			SQLiteDatabase db = getReadableDatabase(passphrase);
			c = db.rawQuery(selectQuery, new String[] {category.getId()});

			if (c != null && c.moveToFirst()) {
				checksum = c.getString(0);
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return checksum;
	}

	/*----------------------------------------------------------------------------------------------------------------*/

	private static List<VodNCCategory> parseCategories(JSONArray json, String parentId, String type, String backUrl, boolean isATppassCategory) throws JSONException {

		// Turns one JSON array into categories, one per entry. Each gets internal id
		// parentId#index and its index as category_order; for example, the third entry under "P"
		// becomes "P#2" with order 2. The title is Name unless Title is present. pass is true only
		// when IsPass reads as the string "true", and otherwise comes from the caller's flag.
		// subscribed is true only under the svod pass and tvod parents.
		List<VodNCCategory> list = new ArrayList<>();

		// Set when an entry without CategoryId has the categoryId45 Id. It is never cleared inside
		// the loop, so that entry and every later entry in the array that has a CategoryType get
		// the type "topSales".
		boolean enrichHeightOnly = false;

		for (int j = 0; j < json.length(); j++) {
			JSONObject jsonObj = json.getJSONObject(j);

				VodNCCategory.Builder builder = VodNCCategory.newBuilder()
						.setId( "" + parentId + "#" + j)
						.setTitle( jsonObj.optString("Name"))
						.setParentId(parentId)
						.setCategoryOrder(j);

				if (jsonObj.has("Title")) {
					builder.setTitle( jsonObj.optString("Title"));
				}

				if (jsonObj.has("IsPass")) {
					builder.setPass( jsonObj.optString("IsPass").equals("true"));
				} else {
					builder.setPass( isATppassCategory);
				}

				if (parentId.equals(VodUrls.svodPassParentId) || parentId.equals(VodUrls.tvodParentId)) {
					builder.setSubscribed(true);
				} else {
					builder.setSubscribed(false);
				}

				// Without a CategoryId field the entry's Id is used, except that the categoryId45
				// and categoryId46 Ids are replaced by categoryId1 and categoryId2.
				if (jsonObj.has("CategoryId")) {
					builder.setCategoryId( jsonObj.optString("CategoryId"));
				} else {
					if (jsonObj.optString("Id").equals(VodUrls.categoryId45)) {
						builder.setCategoryId(VodUrls.categoryId1);
						enrichHeightOnly = true;
					} else if (jsonObj.optString("Id").equals(VodUrls.categoryId46)) {
						builder.setCategoryId(VodUrls.categoryId2);
					} else {
						builder.setCategoryId( jsonObj.optString("Id"));
					}
				}

				// Entries without CategoryType take the type the caller chose for this level. The
				// exception is the categoryId47 Id, which gets the recommendation key that
				// refreshItems checks to choose the recommendation URL.
				if (jsonObj.has("CategoryType")) {
					if (enrichHeightOnly) {
						builder.setCategoryType("topSales");
					} else {
						builder.setCategoryType( jsonObj.optString("CategoryType"));
					}
				} else {
					if (jsonObj.optString("Id").equals(VodUrls.categoryId47)) {
						builder.setCategoryType(VodUrls.recommendationKey);
					} else {
						builder.setCategoryType( type);
					}
				}

			// With a non-empty Content array, element 0 gives the main image and each later
			// element overwrites the second image, so with three elements the third wins. The
			// categoryId48 entry uses the back-office base URL; others use the images base URL. A
			// single element leaves the second image empty, and orientation becomes portrait. An
			// empty array sets neither images nor orientation.
			if (jsonObj.has("Content")) {
				JSONArray jsonA = jsonObj.getJSONArray("Content");
				if (jsonA.length() > 0) {
					for (int i = 0; i < jsonA.length(); i++) {
						JSONObject jsonO = jsonA.getJSONObject(i);
						if (jsonObj.optString("Id").equals(VodUrls.categoryId48)) {
							if (i == 0) {
								builder.setImageInfo( SFRImageInfo.builder()
										.setUri(VodUrls.backofficeUrl + jsonO.optString("Picture"))
										.build());
							} else {
								builder.setImageInfo2( SFRImageInfo.builder()
										.setUri(VodUrls.backofficeUrl + jsonO.optString("Picture"))
										.build());
							}
						} else {
							if (i == 0) {
								builder.setImageInfo( SFRImageInfo.builder()
										.setUri(VodUrls.imagesUrl + jsonO.optString("Picture"))
										.build());
							} else {
								builder.setImageInfo2( SFRImageInfo.builder()
										.setUri(VodUrls.imagesUrl + jsonO.optString("Picture"))
										.build());
							}
						}
						if (jsonA.length() == 1) {
							builder.setImageInfo2( SFRImageInfo.builder()
									.setUri("")
									.build());
						}
					}

					builder.setImageOrientation( VodTypes.Orientation.fromName("portrait"));
				}
			} else {
					// Without Content, the picture is the caller's base URL plus Picture, the
					// second image is empty, and IsLandscape, when present, chooses the
					// orientation.
					builder.setImageInfo( SFRImageInfo.builder()
							.setUri(backUrl + jsonObj.optString("Picture"))
							.build())
							.setImageInfo2( SFRImageInfo.builder().setUri("").build());

				if (jsonObj.has("IsLandscape")) {
					builder.setImageOrientation( VodTypes.Orientation.fromFlag(jsonObj.getBoolean("IsLandscape")));
				} else {
					builder.setImageOrientation( VodTypes.Orientation.fromName("portrait"));
				}
			}

				// Each node gets the id entryId#nodeId, its own Id as category id, the entry's Id
				// as parent_id and the type contentByNode, which is why node lookups use the
				// category id. getBoolean throws JSONException when the entry lacks IsLandscape,
				// which aborts the whole parse. The refresh methods catch that exception and fall
				// back to the cache.
				if (jsonObj.has("Nodes")) {
					JSONArray jsonATerm = jsonObj.getJSONArray("Nodes");
					if (jsonATerm.length() > 0) {
						List<VodNCCategory> list2 = new ArrayList<>();
						for (int i = 0; i < jsonATerm.length(); i++) {
							JSONObject jsonT = jsonATerm.getJSONObject(i);

							VodNCCategory.Builder builder2 = VodNCCategory.newBuilder()
									.setId(jsonObj.optString("Id") + "#" + jsonT.optString("Id"))
									.setTitle( jsonT.optString("Name"))
									.setCategoryId(jsonT.optString("Id"))
									.setImageInfo( SFRImageInfo.builder().setUri("").build())
									.setImageInfo2( SFRImageInfo.builder().setUri("").build())
									.setImageOrientation( VodTypes.Orientation.fromFlag(jsonObj.getBoolean("IsLandscape")))
									.setParentId(jsonObj.optString("Id"))
									.setCategoryType("contentByNode")
									.setPass( isATppassCategory)
									.setCategoryOrder(i);

							if (parentId.equals(VodUrls.svodPassParentId) || parentId.equals(VodUrls.tvodParentId)) {
								builder2.setSubscribed(true);
							} else {
								builder2.setSubscribed(false);
							}

							list2.add(builder2.build());
						}

						builder.setNodeList(list2);
					}
				}
				// The node list travels inside the built category; saveCategories later writes
				// each node as its own row.
				list.add(builder.build());
		}
		return  list;
	}


	/**
	 * Parses exactly as parseCategories does, rule for rule, but collects into an SFRContent list
	 * for saveContents and refreshContents. A change to one parser needs the same change in the
	 * other, or the two tables of results diverge.
	 */
	private static List<SFRContent> parseContents(JSONArray json, String parentId, String type, String backUrl, boolean isATppassCategory) throws JSONException {

		List<SFRContent> list = new ArrayList<>();

		// As in parseCategories, once set, this stays set for the rest of the array.
		boolean enrichHeightOnly = false;

		for (int j = 0; j < json.length(); j++) {
			JSONObject jsonObj = json.getJSONObject(j);

			VodNCCategory.Builder builder = VodNCCategory.newBuilder()
					.setId( "" + parentId + "#" + j)
					.setTitle( jsonObj.optString("Name"))
					.setParentId(parentId)
					.setCategoryOrder(j);

			if (jsonObj.has("Title")) {
				builder.setTitle( jsonObj.optString("Title"));
			}

			if (jsonObj.has("IsPass")) {
				builder.setPass( jsonObj.optString("IsPass").equals("true"));
			} else {
				builder.setPass( isATppassCategory);
			}

			// Same rule: only children of the svod pass and tvod parents are marked subscribed.
			if (parentId.equals(VodUrls.svodPassParentId) || parentId.equals(VodUrls.tvodParentId)) {
				builder.setSubscribed(true);
			} else {
				builder.setSubscribed(false);
			}

			if (jsonObj.has("CategoryId")) {
				builder.setCategoryId( jsonObj.optString("CategoryId"));
			} else {
				if (jsonObj.optString("Id").equals(VodUrls.categoryId45)) {
					builder.setCategoryId(VodUrls.categoryId1);
					enrichHeightOnly = true;
				} else if (jsonObj.optString("Id").equals(VodUrls.categoryId46)) {
					builder.setCategoryId(VodUrls.categoryId2);
				} else {
					builder.setCategoryId( jsonObj.optString("Id"));
				}
			}

			if (jsonObj.has("CategoryType")) {
				if (enrichHeightOnly) {
					builder.setCategoryType("topSales");
				} else {
					builder.setCategoryType( jsonObj.optString("CategoryType"));
				}
			} else {
				if (jsonObj.optString("Id").equals(VodUrls.categoryId47)) {
					builder.setCategoryType(VodUrls.recommendationKey);
				} else {
					builder.setCategoryType( type);
				}
			}

			// Content images follow the same index rule and base-URL choice as parseCategories.
			if (jsonObj.has("Content")) {
				JSONArray jsonA = jsonObj.getJSONArray("Content");
				if (jsonA.length() > 0) {
					for (int i = 0; i < jsonA.length(); i++) {
						JSONObject jsonO = jsonA.getJSONObject(i);
						if (jsonObj.optString("Id").equals(VodUrls.categoryId48)) {
							if (i == 0) {
								builder.setImageInfo( SFRImageInfo.builder()
										.setUri(VodUrls.backofficeUrl + jsonO.optString("Picture"))
										.build());
							} else {
								builder.setImageInfo2( SFRImageInfo.builder()
										.setUri(VodUrls.backofficeUrl + jsonO.optString("Picture"))
										.build());
							}
						} else {
							if (i == 0) {
								builder.setImageInfo( SFRImageInfo.builder()
										.setUri(VodUrls.imagesUrl + jsonO.optString("Picture"))
										.build());
							} else {
								builder.setImageInfo2( SFRImageInfo.builder()
										.setUri(VodUrls.imagesUrl + jsonO.optString("Picture"))
										.build());
							}
						}
						if (jsonA.length() == 1) {
							builder.setImageInfo2( SFRImageInfo.builder()
									.setUri("")
									.build());
						}
					}

					builder.setImageOrientation( VodTypes.Orientation.fromName("portrait"));
				}
			} else {
				// Without Content the caller's base URL builds the picture, as in parseCategories.
				builder.setImageInfo( SFRImageInfo.builder()
						.setUri(backUrl + jsonObj.optString("Picture"))
						.build())
						.setImageInfo2( SFRImageInfo.builder().setUri("").build());

				if (jsonObj.has("IsLandscape")) {
					builder.setImageOrientation( VodTypes.Orientation.fromFlag(jsonObj.getBoolean("IsLandscape")));
				} else {
					builder.setImageOrientation( VodTypes.Orientation.fromName("portrait"));
				}
			}

			// Nodes also need IsLandscape on their entry, or getBoolean throws and the parse ends.
			if (jsonObj.has("Nodes")) {
				JSONArray jsonATerm = jsonObj.getJSONArray("Nodes");
				if (jsonATerm.length() > 0) {
					List<VodNCCategory> list2 = new ArrayList<>();
					for (int i = 0; i < jsonATerm.length(); i++) {
						JSONObject jsonT = jsonATerm.getJSONObject(i);

						VodNCCategory.Builder builder2 = VodNCCategory.newBuilder()
								.setId(jsonObj.optString("Id") + "#" + jsonT.optString("Id"))
								.setTitle( jsonT.optString("Name"))
								.setCategoryId(jsonT.optString("Id"))
								.setImageInfo( SFRImageInfo.builder().setUri("").build())
								.setImageInfo2( SFRImageInfo.builder().setUri("").build())
								.setImageOrientation( VodTypes.Orientation.fromFlag(jsonObj.getBoolean("IsLandscape")))
								.setParentId(jsonObj.optString("Id"))
								.setCategoryType("contentByNode")
								.setPass( isATppassCategory)
								.setCategoryOrder(i);

						if (parentId.equals(VodUrls.svodPassParentId) || parentId.equals(VodUrls.tvodParentId)) {
							builder2.setSubscribed(true);
						} else {
							builder2.setSubscribed(false);
						}

						list2.add(builder2.build());
					}

					builder.setNodeList(list2);
				}
			}
			list.add(builder.build());
		}
		return  list;
	}


	/**
	 * Returns a category's children: parsed from the response when its checksum changed, and from
	 * the cache otherwise. With mustRefresh false, the stored checksum is read first. With true it
	 * stays empty, so any response counts as changed and the subtree is rebuilt. Outcomes are
	 * reported as service-call events. A JSONException falls back to the cache, while any other
	 * exception returns the list as it stood.
	 */
	public final List<VodNCCategory> refreshCategories(final AppContext provider, final AppEventListenerRegistry reporter, final AccountService2 session, final VodNCCategory category, Boolean mustRefresh) throws VodNcItemService.VodNcException {
		List<VodNCCategory> list = new ArrayList<>();
		String checksum = "";
		if (!mustRefresh) {
			checksum = getResponseChecksum(category);
		}

		ReportEvent.Builder evt = ReportEvent.builder();

		try {
			JSONObject myJsonResponse;
			// The root category is served from the bundled asset instead of the network and is
			// reported as the root-items call.
			if (category.getId().equals(config.getRootCategory().getId()) ) {
				evt.setType(ReportEvent.ServiceCall.WS_VOD_ROOT_ITEMS);
				myJsonResponse = new JSONObject(loadRootItems(provider));
			} else {
				String callUrl;
				// The svod pass parent uses the cart URL built from the account id and token.
				// Other categories use the tiles URL built from their type, category id and pass
				// flag. The switch only chooses the event type and leaves it unset for unknown
				// types.
				if (category.getId().equals(VodUrls.svodPassParentId)) {
					callUrl = VodUrls.buildSvodCartUrl(getFixeAccountId(), getFixeAccountToken());
					evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_SVODSHOPPINGCART);
				} else {
					callUrl = VodUrls.buildTilesUrl(getFixeAccountId(), category.getCategoryType(), category.getCategoryId(), category.isPass());
					switch (category.getCategoryType()) {
						case "svodShops" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_SVODSHOPS);
							break;
						case "tvodShops" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_TVODSHOPS);
							break;
						case "thematics" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_THEMATICS);
							break;
						case "categories" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CATEGORIES);
							break;
						case "contentByThematic" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYTHEMATIC);
							break;
						case "contentByCategory" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYCATEGORY);
							break;
						case "contentByNode" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYNODE);
							break;
						case "vodTiles" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_VODTILES);
							break;
						default:
							break;
					}
				}

				// Uses the provider field, not the parameter, with an empty body and form content
				// type.
				myJsonResponse = HttpRequestHelper.fetchJson(this.provider, callUrl, new byte[0], "application/x-www-form-urlencoded", null, UTF_8);
			}

			// A missing response or a null Data member counts as a failure. The event carries the
			// response text, or a fixed message when there is none, and the cached children are
			// returned without the freshness gate.
			if (myJsonResponse == null || myJsonResponse.isNull("Data")) {

				reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable( new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build() );

				list = loadCategories(provider, reporter, session, category, false);
				return list;
			}

			// getJSONArray throws JSONException when Data is not an array, which leads to the
			// cache fallback. Status defaults to -1 when absent.
			JSONArray response = myJsonResponse.getJSONArray("Data");
			int status = myJsonResponse.optInt("Status", -1);
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());

			if ( response != null && response.length() > 0) {

				// The checksum covers the whole response as re-serialized by toString and encoded
				// in the platform default charset. Long.toHexString drops leading zeros and never
				// returns an empty string; for example, a CRC of 0x00ab12cd is stored as "ab12cd".
				CRC32 crc = new CRC32();
				crc.update(myJsonResponse.toString().getBytes());
				String tempo = Long.toHexString(crc.getValue());

				// An unchanged checksum means the cached tree is still valid
				if ((!tempo.isEmpty()) && (!tempo.equals(checksum))) {
					// deleteCategoryTree also removes the category's own row, so the upsert below
					// inserts it again with the new checksum.
					deleteCategoryTree(category);


					// The category's type sets the type and picture base URL for entries that lack
					// their own. Shops and passes give contentByNode, categories give
					// contentByCategory, tiles and thematics give contentByThematic, and the root
					// keeps its own type with no base URL. Any other type leaves the list empty,
					// so the cleared subtree stays empty and only the category row is written
					// back.
					switch (category.getCategoryType()) {
						case "root" :
							list = parseCategories(response, category.getId(), category.getCategoryType(), "", category.isPass());
							break;
						case "svodShops" :
						case "tvodShops" :
						case "pass" :
							list = parseCategories(response, category.getId(), "contentByNode", VodUrls.shopMosaicUrl, category.isPass());
							break;
						case "categories" :
							list = parseCategories(response, category.getId(), "contentByCategory", VodUrls.genreUrl, category.isPass());
							break;
						case "vodTiles" :
						case "thematics" :
							list = parseCategories(response, category.getId(), "contentByThematic", VodUrls.themeUrl, category.isPass());
							break;
						default:
							break;
					}

					// Children are saved with an empty checksum. Only the refreshed category holds
					// the response checksum, so each level is compared separately when it is
					// refreshed itself.
					saveCategories(list);
					upsertCategory(category, tempo);
				} else {
					// An unchanged response still upserts the row, and updateCategory resets
					// added_on so the 15-minute gate passes again. The children then come from the
					// cache.
					upsertCategory(category, tempo);
					list = loadCategories(provider, reporter, session, category, false);
				}
			} else {
				// An empty Data array with Status 0 counts as a valid answer and is served from
				// the cache. With any other status, the empty list is returned and the cache is
				// left as it was.
				if ( (response.length() == 0) && (status == 0) ) {
					reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());
					list = loadCategories(provider, reporter, session, category, false);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is reported and answered from the cache without the freshness gate.
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
			list = loadCategories(provider, reporter, session, category, false);
		} catch (Exception e) {
			// Any other exception is reported, and the list returned is empty unless parsing had
			// already filled it.
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
		}
		return list;
	}


	/**
	 * Same flow as refreshCategories, but it parses with parseContents, saves with saveContents
	 * and falls back to loadContents. The root request sets no event type here. Success is
	 * reported only once Data is found non-empty, or empty with Status 0.
	 */
	public final List<SFRContent> refreshContents(final AppContext provider, final AppEventListenerRegistry reporter, final AccountService2 session, final VodNCCategory category, Boolean mustRefresh) throws VodNcItemService.VodNcException {
		List<SFRContent> list = new ArrayList<>();
		String checksum = "";
		if (!mustRefresh) {
			checksum = getResponseChecksum(category);
		}

		ReportEvent.Builder evt = ReportEvent.builder();

		try {
			JSONObject myJsonResponse;
			if (category.getId().equals(config.getRootCategory().getId()) ) {
				// The root again comes from the bundled asset, not the network.
				myJsonResponse = new JSONObject(loadRootItems(provider));
			} else {
				String callUrl;
				if (category.getId().equals(VodUrls.svodPassParentId)) {
					callUrl = VodUrls.buildSvodCartUrl(getFixeAccountId(), getFixeAccountToken());
					evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_SVODSHOPPINGCART);
				} else {
					callUrl = VodUrls.buildTilesUrl(getFixeAccountId(), category.getCategoryType(), category.getCategoryId(), category.isPass());
					switch (category.getCategoryType()) {
						case "svodShops" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_SVODSHOPS);
							break;
						case "tvodShops" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_TVODSHOPS);
							break;
						case "thematics" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_THEMATICS);
							break;
						case "categories" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CATEGORIES);
							break;
						case "contentByThematic" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYTHEMATIC);
							break;
						case "contentByCategory" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYCATEGORY);
							break;
						case "contentByNode" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYNODE);
							break;
						case "vodTiles" :
							evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_VODTILES);
							break;
						default:
							break;
					}
				}

				// Same request shape as refreshCategories, through the provider field.
				myJsonResponse = HttpRequestHelper.fetchJson(this.provider, callUrl, new byte[0], "application/x-www-form-urlencoded", null, UTF_8);
			}

			// A missing response or null Data reports a failure and falls back to loadContents
			// without the gate.
			if (myJsonResponse == null || myJsonResponse.isNull("Data")) {

				reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable( new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build() );

				list = loadContents(provider, reporter, session, category, false);
				return list;
			}

			JSONArray response = myJsonResponse.getJSONArray("Data");
			int status = myJsonResponse.optInt("Status", -1);

			if ( response != null && response.length() > 0) {
				reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());
				CRC32 crc = new CRC32();
				crc.update(myJsonResponse.toString().getBytes());
				String tempo = Long.toHexString(crc.getValue());

				// An unchanged checksum means the cached tree is still valid
				if ((!tempo.isEmpty()) && (!tempo.equals(checksum))) {
					// The subtree is cleared and rebuilt with the same type and base-URL mapping
					// as refreshCategories.
					deleteCategoryTree(category);
					switch (category.getCategoryType()) {
						case "root" :
							list = parseContents(response, category.getId(), category.getCategoryType(), "", category.isPass());
							break;
						case "svodShops" :
						case "tvodShops" :
						case "pass" :
							list = parseContents(response, category.getId(), "contentByNode", VodUrls.shopMosaicUrl, category.isPass());
							break;
						case "categories" :
							list = parseContents(response, category.getId(), "contentByCategory", VodUrls.genreUrl, category.isPass());
							break;
						case "vodTiles" :
						case "thematics" :
							list = parseContents(response, category.getId(), "contentByThematic", VodUrls.themeUrl, category.isPass());
							break;
						default:
							break;
					}

					// saveContents casts each element back to VodNCCategory, which holds because
					// parseContents builds only categories.
					saveContents(list);
					upsertCategory(category, tempo);
				} else {
					upsertCategory(category, tempo);
					list = loadContents(provider, reporter, session, category, false);
				}
			} else {
				// An empty Data with Status 0 is served from the cache; any other status returns
				// the empty list.
				if ( (response.length() == 0) && (status == 0) ) {
					reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());
					list = loadContents(provider, reporter, session, category, false);
				}
			}
		} catch (JSONException e) {
			// Parse failures fall back to the cache; other exceptions only report and return the
			// current list.
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
			list = loadContents(provider, reporter, session, category, false);
		} catch (Exception e) {
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
		}
		return list;
	}


	/**
	 * Fetches a category's items and caches them together with their episode children. It follows
	 * the same checksum rule as the category refreshes, compared against the checksum on the
	 * category's row. Recommendations, the est purchases and the tvod cart each have their own URL
	 * carrying the account token. Fallbacks read getItemsByCategory without the freshness gate.
	 */
	public final List<VodNCItem> refreshItems(final AppEventListenerRegistry reporter, final AccountService2 session, final VodNCCategory category, boolean mustRefresh) throws VodNcItemService.VodNcException {

		List<VodNCItem> rslt = new ArrayList<>();
		String checksum = "";

		if (!mustRefresh) {
			checksum = getResponseChecksum(category);
		}

		ReportEvent.Builder evt = ReportEvent.builder();

		try {
			String callUrl;
			if (category.getCategoryType().equals(VodUrls.recommendationKey)) {
				callUrl = VodUrls.buildListUrl(getFixeAccountId(), category.getCategoryType(), getFixeAccountToken());
				evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_RECOMMENDATIONBYSMARTCARD);
			} else if (category.getId().equals(VodUrls.estParentId)) {
				callUrl = VodUrls.buildPurchasesUrl(getFixeAccountId(), getFixeAccountToken());
				evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_PURCHASESHOPPINGCART);
			} else if (category.getId().equals(VodUrls.tvodParentId)) {
				callUrl = VodUrls.buildTvodCartUrl(getFixeAccountId(), getFixeAccountToken());
				evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_TVODSHOPPINGCART);
			} else {
				callUrl = VodUrls.buildTilesUrl(getFixeAccountId(), category.getCategoryType(), category.getCategoryId(), category.isPass());
				switch (category.getCategoryType()) {
					case "svodShops" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_SVODSHOPS);
						break;
					case "tvodShops" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_TVODSHOPS);
						break;
					case "thematics" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_THEMATICS);
						break;
					case "categories" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CATEGORIES);
						break;
					case "contentByThematic" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYTHEMATIC);
						break;
					case "contentByCategory" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYCATEGORY);
						break;
					case "contentByNode" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTBYNODE);
						break;
					case "vodTiles" :
						evt.setType(ReportEvent.ServiceCall.WS_NCTV_GET_VODTILES);
						break;
					default:
						break;
				}
			}

			// Uses the provider field, since this method takes no context argument.
			JSONObject myJsonResponse = HttpRequestHelper.fetchJson(provider, callUrl, new byte[0], "application/x-www-form-urlencoded", null, UTF_8);

			if (myJsonResponse == null || myJsonResponse.isNull("Data")) {

				reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable( new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build() );
				// With no usable response, the cached items are returned without the 15-minute
				// gate.
				rslt = getItemsByCategory(category, false);

			} else {

				JSONArray array;
				// The recommendation, purchase and tvod cart endpoints answer with a Data array.
				// Tiles answer with an object whose Elements array holds the items. When the shape
				// differs, getJSONObject or getJSONArray throws JSONException and the cache is
				// used.
				if (category.getCategoryType().equals(VodUrls.recommendationKey) || category.getId().equals(VodUrls.estParentId) || category.getId().equals(VodUrls.tvodParentId)) {
					array = myJsonResponse.getJSONArray("Data");
				} else {
					JSONObject object = myJsonResponse.getJSONObject("Data");
					array = object.getJSONArray("Elements");
				}

				int status = myJsonResponse.optInt("Status", -1);

				if ( array != null && array.length() > 0) {
					reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());

					CRC32 crc = new CRC32();
					crc.update(myJsonResponse.toString().getBytes());
					// An unchanged response keeps the cached items and only refreshes the category
					// row.
					String tempo = Long.toHexString(crc.getValue());
					// An unchanged checksum means the cached items are still valid
					if ((!tempo.isEmpty()) && (!tempo.equals(checksum))) {
						// The tree deletion removes only items without a content id, plus category
						// rows. Item rows that have a content id are not deleted here.
						deleteCategoryTree(category);
						if ( array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);

								// Each item takes its array position as order, so the fifth
								// element gets order 4, and its image is the images base URL plus
								// Picture. A missing Duration reads as 0 through optInt.
								VodNCItem.Builder builder = VodNCItem.newBuilder()
										.setId( o.optString("Id"))
										.setTitle( o.optString("Title"))
										.setType( VodTypes.VodKind.fromName(o.optString("Type")))
										.setDuration( o.optInt("Duration"))
										.setParentId( category.getId())
										.setImageInfo( SFRImageInfo.builder()
												.setUri(VodUrls.imagesUrl + o.optString("Picture"))
												.build())
										.setOrder(i)
										.setSold(o.optBoolean("IsFavorite"));

								if (o.has("ContentId")) {
									builder.setContentId( o.optString("ContentId"));
								}

								// This replaces the sold value taken from IsFavorite: only items
								// of the est parent end up sold. Rented and in-pass copy the
								// category's subscribed and pass flags.
								if (category.getId().equals(VodUrls.estParentId)) {
									builder.setSold(true);
								} else {
									builder.setSold(false);
								}

								if (category.isSubscribed()) {
									builder.setRented(true);
								} else {
									builder.setRented(false);
								}

								if (category.isPass()) {
									builder.setInPass(true);
								} else {
									builder.setInPass(false);
								}

								// Series outside the est parent list episodes by id only. Each
								// EpisodeIds entry becomes an EPISODE child whose id and content
								// id are that id, and whose parent is the series ContentId. That
								// is the parent_id getItemWithEpisodes queries.
								if (o.optString("Type").equals(VodTypes.VodKind.SERIE.toString()) && !category.getId().equals(VodUrls.estParentId)) {
									JSONArray localArray = o.optJSONArray("EpisodeIds");
									if (localArray != null && localArray.length() > 0) {
										List<VodNCItem> list = new ArrayList<>();

										for (int j = 0; j < localArray.length(); j++) {
											VodNCItem.Builder builder2 = VodNCItem.newBuilder()
													.setId( localArray.getString(j))
													.setType( VodTypes.VodKind.EPISODE)
													.setParentId( o.optString("ContentId"))
													.setContentId( localArray.getString(j));
											if (category.isSubscribed()) {
												builder2.setRented(true);
											} else {
												builder2.setRented(false);
											}
											if (category.isPass()) {
												builder2.setInPass(true);
											} else {
												builder2.setInPass(false);
											}

											list.add(builder2.build());
										}

										builder.setChildren(list);
									}
								}
								else if (o.optString("Type").equals(VodTypes.VodKind.SERIE.toString()) && category.getId().equals(VodUrls.estParentId)) {
									// Purchased series make one extra request each for their
									// episodes. The episodes keep their array position as order
									// and the synopsis as extra, and are marked sold and not
									// rented. A null response or null Data leaves the series
									// without children. This request reports no event of its own.
									callUrl = VodNCRepository.buildEpisodesUrl(getFixeAccountId(), o.optString("Id"));
									JSONObject localData = HttpRequestHelper.fetchJson(provider, callUrl, new byte[0], "application/x-www-form-urlencoded", null, UTF_8);
									List<VodNCItem> list = new ArrayList<>();
									if (localData != null && !localData.isNull("Data")) {
										JSONArray localArray = localData.getJSONArray("Data");
										localData.optInt("Status", -1);
										if ( localArray != null && localArray.length() > 0) {
											for (int j = 0; j < localArray.length(); j++) {
												JSONObject episode = localArray.getJSONObject(j);

												list.add(VodNCItem.newBuilder()
														.setTitle( episode.optString("Title"))
														.setId( episode.optString("Id"))
														.setParentId( o.optString("ContentId"))
														.setType( VodTypes.VodKind.fromName(episode.optString("Type")))
														.setImageInfo( SFRImageInfo.builder()
																.setUri(VodUrls.imagesUrl + episode.optString("Picture"))
																.build())
														.setOrder(j)
														.setExtra( episode.optString("Synopsis"))
														.setContentId( episode.optString("Id"))
														.setSold(true)
														.setRented(false)
														.build());
											}

											builder.setChildren(list);
										}
									}
								}

								rslt.add(builder.build());
							}
						}
						// Items and their children are written in one transaction. The category
						// row is upserted after the items, storing the checksum that the next
						// refresh compares against.
						saveItems(rslt);
						upsertCategory(category, tempo);
					} else {
						upsertCategory(category, tempo);
						rslt = getItemsByCategory(category, false);
					}
				} else {
					// An empty array with Status 0 is answered from the cache; any other status
					// returns the empty list.
					if ( (array.length() == 0) && (status == 0) ) {
						reporter.trackEvent(evt.setKey(ReportEvent.Outcome.SUCCESS).build());
						rslt = getItemsByCategory(category, false);
					}
				}
			}
		} catch (JSONException e) {
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
			// Malformed JSON falls back to cached items without the gate.
			rslt = getItemsByCategory(category, false);
		} catch (Exception e) {
			// Any other exception is reported, and the list built so far is returned.
			reporter.trackEvent(evt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
		}
		return rslt;
	}

	/**
	 * Reads the bundled root items description from the application assets.
	 *
	 * @param provider the application context provider
	 * @return the file content, or {@code null} if it could not be read
	 */
	public static String loadRootItems(AppContext provider) {
		// The buffer is sized by available() and filled with a single read. An IOException is not
		// reported; the caller just receives null.
		String apiResp = null;
		try {
			InputStream is = provider.getApplication().getAssets().open("vodnc_root_items.json");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			apiResp = new String(buffer, UTF_8);
		} catch (IOException e) {
		}
		return apiResp;
	}


	/*----------------------------------------------------------------------------------------------------------------*/

	public List<VodNCCategory> getCategoriesByParent(String parentId) {

		// Returns categories whose parent_id equals the given id exactly (= rather than LIKE), in
		// category_order, or what was read before an error. deleteCategoryTree walks the tree with
		// it.
		List<VodNCCategory> rslt = new ArrayList<>();
		Cursor c = null;
		String[] selectionArgs = { parentId };

		try {
			String query = "SELECT " + VODNC_CATEGORIES_COLUMNS[0] + ", " + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", " + VODNC_CATEGORIES_COLUMNS[9];
			query += " FROM " + VODNC_CATEGORIES ;
			query += " WHERE " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[3] + "=? ";
			query += "ORDER BY " + VODNC_CATEGORIES + "." + VODNC_CATEGORIES_COLUMNS[8];

			SQLiteDatabase db = getReadableDatabase(passphrase);
			c = db.rawQuery(query, selectionArgs);

			if (c != null) {
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					rslt.add(cursorToCategory(c));
				}
				c.close();
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return rslt;
	}

	/**
	 * Converts a {@link Cursor} item to an {@link VodNCCategory} object.
	 *
	 * @param cursor the provided cursor to read row from
	 * @return an {@code VodNCCategory} object
	 */
	private static VodNCCategory cursorToCategory(android.database.Cursor cursor) {
		// Reads positions of the ten-column category SELECT: index 0 becomes the id, 1 the type
		// and 2 the category id, and is_pass is true only when stored as 1. Subscribed and the
		// node list are not stored in the row, so they are not set here.
		return VodNCCategory.newBuilder()
				.setId( cursor.getString(0))
				.setCategoryId( cursor.getString(2))
				.setCategoryType( cursor.getString(1))
				.setParentId(cursor.getString(3))
				.setTitle( cursor.getString(4))
				.setImageInfo( SFRImageInfo.builder().setUri(cursor.getString(5)).build())
				.setImageInfo2( SFRImageInfo.builder().setUri(cursor.getString(6)).build())
				.setImageOrientation( VodTypes.Orientation.fromName(cursor.getString(7)))
				.setPass( cursor.getInt(9) == 1)
				.setCategoryOrder(cursor.getInt(8))
				.build();
	}

	/**
	 * Saves a list of {@link VodNCCategory} in one operation.
	 *
	 * @param categoriesList the {@link List<VodNCCategory>} to be saved to DB.
	 * @return {@code true} if the whole list was processed, {@code false} otherwise
	 */
	public boolean saveCategories(List<VodNCCategory> categoriesList) {
		// Writes each category and then its nodes, all with an empty checksum, in one transaction.
		// insertCategory catches its own failures, so a row that cannot be inserted is skipped and
		// the result stays true. Only a throw from the transaction calls or the traversal returns
		// false, and commitTransaction is then not reached.
		boolean rslt = false;
		try {
			beginTransaction();
			Integer l = 0;
			for (VodNCCategory nod : categoriesList) {
				insertCategory(nod, "");
				l++;
				if (nod.getNodeList() != null && nod.getNodeList().size() > 0) {
					for (VodNCCategory terms : nod.getNodeList()) {
						insertCategory(terms, "");
					}
				}
			}
			commitTransaction();
			rslt = true;
		} catch (Exception ex) {
		}
		return rslt;
	}

	/**
	 * Saves a list of {@link SFRContent} in one operation.
	 *
	 * @param categoriesList the {@link List<SFRContent>} to be saved to DB.
	 * @return {@code true} if the whole list was processed, {@code false} otherwise
	 */
	public boolean saveContents(List<SFRContent> categoriesList) {
		// Same as saveCategories for an SFRContent list. An element that is not a VodNCCategory
		// makes the cast throw, and the method returns false.
		boolean rslt = false;
		try {
			beginTransaction();
			Integer l = 0;
			for (SFRContent nod : categoriesList) {
				insertCategory((VodNCCategory)nod, "");
				l++;
				if (((VodNCCategory)nod).getNodeList() != null && ((VodNCCategory)nod).getNodeList().size() > 0) {
					for (VodNCCategory terms : ((VodNCCategory)nod).getNodeList()) {
						insertCategory(terms, "");
					}
				}
			}
			commitTransaction();
			rslt = true;
		} catch (Exception ex) {
		}
		return rslt;
	}

	/**
	 * Inserts or updates a {@link VodNCCategory} object in DB.
	 *
	 * @param category the {@code VodNCCategory} to be saved to DB.
	 * @return {@code true} if the category was saved, {@code false} otherwise
	 */
	public boolean upsertCategory(final VodNCCategory category, String checksum) {
		// A null category or id returns false without touching the database. An existing row goes
		// through updateCategory, which also resets added_on; otherwise the row is inserted.
		if (category != null && category.getId() != null) {
			boolean rslt;
			if (existsCategory(category)) {
				rslt = updateCategory(category, checksum);
			} else {
				rslt = insertCategory(category, checksum);
			}
			return rslt;
		} else {
			return false;
		}
	}

	/**
	 * Saves a {@link VodNCCategory} object into DB.
	 *
	 * @param category the {@code VodNCCategory} to be saved to DB.
	 * @return {@code true} if the category was inserted, {@code false} otherwise
	 */
	public boolean insertCategory(final VodNCCategory category, String checksum) {
		// The column list puts is_pass before category_order and internal_id last. Parameter 8 is
		// therefore the pass flag, 9 the order, 10 the checksum and 11 the key, which is the
		// layout bindCategory fills. Any failure closes the statement and returns false.
		boolean rslt;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement(
					"INSERT INTO " + VODNC_CATEGORIES +
							" (" + VODNC_CATEGORIES_COLUMNS[1] + ", " + VODNC_CATEGORIES_COLUMNS[2] + ", " + VODNC_CATEGORIES_COLUMNS[3] + ", " + VODNC_CATEGORIES_COLUMNS[4] + ", " + VODNC_CATEGORIES_COLUMNS[5] + ", " + VODNC_CATEGORIES_COLUMNS[6] + ", " + VODNC_CATEGORIES_COLUMNS[7] + ", " + VODNC_CATEGORIES_COLUMNS[9] + ", " + VODNC_CATEGORIES_COLUMNS[8] + ", response_checksum, " + VODNC_CATEGORIES_COLUMNS[0] + ")" +
							" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			bindCategory(stmt, category, checksum);
			stmt.executeInsert();
			stmt.close();
			rslt = true;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}

	/**
	 * Update a {@link VodNCCategory} object in DB.
	 *
	 * @param category the {@code VodNCCategory} to be updated in DB.
	 * @return {@code true} if the category was updated, {@code false} otherwise
	 */
	private boolean updateCategory(final VodNCCategory category, String checksum) {
		// Uses the insert's parameter layout, with the key as the WHERE value in position 11. It
		// sets added_on to the current time, which is what the load methods' 15-minute gate reads.
		// An update that matches no row still returns true.
		boolean rslt;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement(
					"UPDATE " + VODNC_CATEGORIES + " SET " +
							VODNC_CATEGORIES_COLUMNS[1] + "=?, " + VODNC_CATEGORIES_COLUMNS[2] + "=?, " + VODNC_CATEGORIES_COLUMNS[3] + "=?, " + VODNC_CATEGORIES_COLUMNS[4] + "=?, "+ VODNC_CATEGORIES_COLUMNS[5] + "=?, "+ VODNC_CATEGORIES_COLUMNS[6] + "=?, "+ VODNC_CATEGORIES_COLUMNS[7] + "=?, "+ VODNC_CATEGORIES_COLUMNS[9] + "=?, "+ VODNC_CATEGORIES_COLUMNS[8] + "=?, response_checksum=?, added_on = datetime('now') WHERE " + VODNC_CATEGORIES_COLUMNS[0] + "=?");
			bindCategory(stmt, category, checksum);
			stmt.bindString(11, category.getId());
			stmt.executeInsert();
			stmt.close();
			rslt = true;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}

	/**
	 * Check if a {@code VodNCCategory} exists in DB or not.
	 *
	 * @param category the category to check its presence
	 * @return {@code true} is category is present in DB, {@code false otherwise}.
	 */
	public boolean existsCategory(final VodNCCategory category) {
		// Matches internal_id with LIKE, so '%' and '_' in an id act as wildcards. Returns false
		// for a null category or on a read failure.
		boolean rslt = false;
		if (category != null) {
			String[] selectionArgs = {category.getId()};

			Cursor c = null;
			try {
				String query = "SELECT 1" +
						" FROM " + VODNC_CATEGORIES +
						" WHERE " + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ?";

				c = getReadableDatabase(passphrase).rawQuery(query, selectionArgs);

				if (c != null) {
					if (c.getCount() > 0) {
						rslt = true;
					}
					c.close();
				}
			} catch (Exception ex) {
				if (c != null) {
					c.close();
				}
			}
		}
		return rslt;
	}

	/**
	 * Binds category to an {@code SQLiteStatement} for insert or update purposes.
	 *
	 * @param stmt     the {@code SQLiteStatement} to bind 'category' to
	 * @param category the {@link VodNCCategory} object to bind to 'stmt'
	 */
	private void bindCategory(final SQLiteStatement stmt, final VodNCCategory category, String checksum) {
		// Positions are fixed by the INSERT and UPDATE statements above; position 11 gets the
		// internal id directly, and the rest go through CipherSqlUtils. The orientation's toString
		// is read back with fromName in cursorToCategory, so the two must stay compatible. A null
		// orientation throws, and the insert or update returns false.
		stmt.bindString(11, category.getId());
		CipherSqlUtils.bindString(stmt, 1, category.getCategoryType());
		CipherSqlUtils.bindString(stmt, 2, category.getCategoryId());
		CipherSqlUtils.bindString(stmt, 3, category.getParentId());
		CipherSqlUtils.bindString(stmt, 4, category.getTitle());
		CipherSqlUtils.bindString(stmt, 5, (category.getImageInfo() != null) ? category.getImageInfo().getUri() : null );
		CipherSqlUtils.bindString(stmt, 6, (category.getImageInfo2() != null) ? category.getImageInfo2().getUri() : null );
		CipherSqlUtils.bindString(stmt, 7, category.getImageOrientation().toString());
		CipherSqlUtils.bindInteger(stmt, 8, (category.isPass()?1:0));
		CipherSqlUtils.bindInteger(stmt, 9, category.getCategoryOrder());
		CipherSqlUtils.bindString(stmt, 10, checksum);
	}

	/**
	 * Delete all {@link VodNCCategory} from DB.
	 *
	 */
	public boolean deleteAllCategories () {
		// Empties the category table only; items stay until deleteAllItems clears them.
		boolean rslt = false;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement("DELETE FROM " + VODNC_CATEGORIES);
			stmt.execute();
			stmt.close();
			rslt = true;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}

	/**
	 * Delete a {@link VodNCCategory} from DB.
	 *
	 * @param categoryId the id of {@link VodNCCategory} to delete from DB.
	 */
	public boolean deleteCategory (String categoryId) {
		// Deletes by LIKE on internal_id and returns true unless the statement throws, even when
		// no row matched.
		boolean rslt = true;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement("DELETE FROM " + VODNC_CATEGORIES + " WHERE " + VODNC_CATEGORIES_COLUMNS[0] + " LIKE ?");
			stmt.bindString(1, categoryId);
			stmt.execute();
			stmt.close();
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}

	/**
	 * Delete a {@link VodNCCategory} tree from DB.
	 *
	 * @param category the {@link VodNCCategory} to delete from DB.
	 */
	public boolean deleteCategoryTree (VodNCCategory category) {
		// Walks at most three levels below the category and deletes bottom-up. For each visited
		// category, its items without a content id go through deleteOrphanItem, then its row is
		// deleted. Rows deeper than three levels are not visited. contentByNode categories find
		// their children by category id and others by internal id, mirroring the load queries.
		// Items are always looked up by internal id. The category's own items and row go last.
		boolean rslt = false;
		try {
			List<VodNCCategory> children;
			List<VodNCItem> childrenItems;

			if (category.getCategoryType().equals("contentByNode")) {
				children = getCategoriesByParent(category.getCategoryId());
			} else {
				children = getCategoriesByParent(category.getId());
			}

			if (children != null && children.size() > 0) {
				for (VodNCCategory child : children) {
					List<VodNCCategory> grandChildren;

					if (child.getCategoryType().equals("contentByNode")) {
						grandChildren = getCategoriesByParent(child.getCategoryId());
					} else {
						grandChildren = getCategoriesByParent(child.getId());
					}

					if (grandChildren != null && grandChildren.size() > 0) {
						for (VodNCCategory grandChild : grandChildren) {
							List<VodNCCategory> progeny;

							if (grandChild.getCategoryType().equals("contentByNode")) {
								progeny = getCategoriesByParent(grandChild.getCategoryId());
							} else {
								progeny = getCategoriesByParent(grandChild.getId());
							}

							if (progeny != null && progeny.size() > 0) {
								for (VodNCCategory descendant : progeny) {

									childrenItems = getItemsByParent(descendant.getId());

									if (childrenItems != null && childrenItems.size() > 0) {
										for (VodNCItem itm : childrenItems) {
											deleteOrphanItem(itm.getId());
										}
									}

									deleteCategory(descendant.getId());
								}
							}

							childrenItems = getItemsByParent(grandChild.getId());

							if (childrenItems != null && childrenItems.size() > 0) {
								for (VodNCItem itm : childrenItems) {
									deleteOrphanItem(itm.getId());
								}
							}

							deleteCategory(grandChild.getId());
						}
					}

					childrenItems = getItemsByParent(child.getId());

					if (childrenItems != null && childrenItems.size() > 0) {
						for (VodNCItem itm : childrenItems) {
							deleteOrphanItem(itm.getId());
						}
					}

					deleteCategory(child.getId());
				}
			}

			childrenItems = getItemsByParent(category.getId());

			if (childrenItems != null && childrenItems.size() > 0) {
				for (VodNCItem itm : childrenItems) {
					deleteOrphanItem(itm.getId());
				}
			}

			deleteCategory(category.getId());
			rslt = true;
		} catch (Exception ex) {
		}
		return rslt;
	}


	/*----------------------------------------------------------------------------------------------------------------*/

	public ArrayList<VodNCItem> getItemsByParent(String parentId) {
		// Exact match on parent_id in natural row order. An error returns whatever was read before
		// it.
		ArrayList<VodNCItem> rslt = new ArrayList<>();
		Cursor c = null;
		String[] selectionArgs = { parentId };

		try {
			String query = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
			query += " FROM " + VODNC_ITEMS ;
			query += " WHERE " + VODNC_ITEMS + "." + VODNC_ITEMS_COLUMNS[3] + "=?";

			SQLiteDatabase db = getReadableDatabase(passphrase);
			c = db.rawQuery(query, selectionArgs);

			if (c != null) {
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					rslt.add(cursorToItem(c));
				}
				c.close();
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
		}
		return rslt;
	}

	/**
	 * Load from DB an item with its episodes if it is a series
	 * @param vodItem the item to load from DB with Its episodes
	 * @return a {@code VodNCItem} object
	 */
	public VodNCItem getItemWithEpisodes(final VodNCItem vodItem) {
		// Takes the first cached row whose item_id matches by LIKE, or the given item when none
		// matches. For a series it adds the cached episodes whose parent_id is the series content
		// id, which is how refreshItems stores them. The given item's sold, rented and in-pass
		// values are applied, since item rows don't store them. Any exception returns the given
		// item.
		Cursor c = null;
		String[] selectionArgs = {vodItem.getId()};
		VodNCItem rslt;

		try {
			String query = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
			query += " FROM " + VODNC_ITEMS ;
			query += " WHERE " + VODNC_ITEMS_COLUMNS[2] + " LIKE ?";

			SQLiteDatabase db = getReadableDatabase(passphrase);
			c = db.rawQuery(query, selectionArgs);

			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					rslt = cursorToItem(c);
					if (vodItem.isSold()) {
						rslt.toBuilder().setSold(true);
					}
					if (vodItem.isRented()) {
						rslt.toBuilder().setRented(true);
					}
					if (vodItem.isInPass()) {
						rslt.toBuilder().setInPass(true);
					}
				} else {
					rslt = vodItem;
				}
				c.close();

				if (rslt.getType().equals(VodTypes.VodKind.SERIE)) {
					List<VodNCItem> episodes = new ArrayList<>();
					query = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
					query += " FROM " + VODNC_ITEMS ;
					query += " WHERE " + VODNC_ITEMS + "." + VODNC_ITEMS_COLUMNS[3] + "=?";

					// Episodes are looked up by the series content id, not its item id, matching
					// the parent set on children in refreshItems.
					c = db.rawQuery(query, new String[]{ rslt.getContentId() });

					if (c != null) {
						int count = c.getCount();
						for (int i = 0; i < count; i++) {
							c.moveToPosition(i);
							VodNCItem item = cursorToItem(c);
							if (vodItem.isSold()) {
								item.toBuilder().setSold(true);
							}
							if (vodItem.isRented()) {
								item.toBuilder().setRented(true);
							}
							if (vodItem.isInPass()) {
								item.toBuilder().setInPass(true);
							}
							episodes.add(item);
						}
						c.close();
					}
					rslt.toBuilder().setChildren(episodes);
				}
			} else {
				rslt = vodItem;
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			rslt = vodItem;
		}
		return rslt;
	}


	/**
	 * Obtains a list of titles which start with 'query' if any.
	 *
	 * @param query for suggestions in the search box
	 * @return A list of titles which start with 'query' if any
	 */
	public ArrayList<String> searchTitles(String query, int limit) {
		// Suggests distinct titles that start with the query. LIMIT counts rows before
		// de-duplication, so fewer than limit titles can come back. LIKE ignores ASCII case and
		// treats '%' and '_' typed in the query as wildcards.
		ArrayList<String> suggestList = new ArrayList<>();
		Cursor cursor = null;

		try {

			String[] selectionArgs = {query + "%", String.valueOf(limit)};
			String selectQuery = "SELECT " + VODNC_ITEMS_COLUMNS[0] + ", " + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[8];
			selectQuery += " FROM " + VODNC_ITEMS ;
			selectQuery += " WHERE " + VODNC_ITEMS + "." + VODNC_ITEMS_COLUMNS[6] + " LIKE ?";
			selectQuery += " LIMIT ?";

			final SQLiteDatabase db = this.getReadableDatabase(passphrase);
			cursor = db.rawQuery(selectQuery, selectionArgs);

			if (cursor != null) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					// Index 6 is the title column. A trailing " HD" is cut at its first
					// occurrence, so "Movie HD" becomes "Movie", which then matches an existing
					// "movie" case-insensitively and is dropped. A null title throws, and the
					// titles collected so far are returned.
					String title = cursor.getString(6);
					if (title.endsWith(" HD")) {
						title = title.substring(0, title.indexOf(" HD"));
					}
					if (suggestList.size() > 0) {
						Boolean isUnique = true;
						int i2 = 0;
						while (i2 < suggestList.size() ) {
							if (title.toLowerCase().equals(suggestList.get(i2).toLowerCase())) {
								isUnique = false;
							}
							i2++;
						}
						if (isUnique) {
							suggestList.add(title);
						}
					} else {
						suggestList.add(title);
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
		}
		return suggestList;
	}


	/**
	 * Converts a {@link Cursor} item to an {@link VodNCItem} object.
	 *
	 * @param cursor the provided cursor to read row from
	 * @return an {@code VodNCItem} object
	 */
	private static VodNCItem cursorToItem(android.database.Cursor cursor) {
		// Reads the nine-column item SELECT: index 2 is the item id and 1 the type, passed through
		// fromName. internal_id (0) and item_order (8) are not read.
		return VodNCItem.newBuilder()
				.setId(cursor.getString(2))
				.setTitle( cursor.getString(6))
				.setType( VodTypes.VodKind.fromName(cursor.getString(1)))
				.setParentId(cursor.getString(3))
				.setContentId( cursor.getString(4))
				.setDuration( cursor.getInt(5))
				.setImageInfo( SFRImageInfo.builder().setUri(cursor.getString(7)).build())
				.build();
	}

    /**
     * Saves a list of {@link VodNCItem} in one operation.
     *
     * @param itemList the {@link List<VodNCItem>} to be saved to DB.
     * @return {@code true} if the whole list was processed, {@code false} otherwise
     */
    public boolean saveItems(List<VodNCItem> itemList) {
		// Inserts each item and then its children in one transaction, so episodes become rows of
		// their own under the series content id. insertItem swallows its own failures. Only a
		// throw from the transaction calls or the traversal makes the result false.
		boolean rslt = false;
        try {
            beginTransaction();
            for (VodNCItem nod : itemList) {
             insertItem(nod);
				if (nod.getChildren() != null && nod.getChildren().size() > 0) {
					for (VodNCItem episo : nod.getChildren()) {
						insertItem(episo);
					}
				}
            }
			commitTransaction();
			rslt = true;
        } catch (Exception ex) {
        }
        return rslt;
    }

	/**
	 * Saves a {@link VodNCItem} object into DB.
	 *
	 * @param item the {@code VodNCItem} to be saved to DB.
	 * @return {@code true} if the item was inserted, {@code false} otherwise
	 */
	public boolean insertItem(final VodNCItem item) {
		// The column list puts title and image before content id and duration, with internal_id
		// last, which is the parameter layout bindItem fills. Any failure returns false.
		boolean rslt;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement(
					"INSERT INTO " + VODNC_ITEMS +
							" (" + VODNC_ITEMS_COLUMNS[1] + ", " + VODNC_ITEMS_COLUMNS[2] + ", " + VODNC_ITEMS_COLUMNS[3] + ", " + VODNC_ITEMS_COLUMNS[6] + ", " + VODNC_ITEMS_COLUMNS[7] + ", " + VODNC_ITEMS_COLUMNS[4] + ", " + VODNC_ITEMS_COLUMNS[5] + ", " + VODNC_ITEMS_COLUMNS[8] + ", " + VODNC_ITEMS_COLUMNS[0] + ")" +
							" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			bindItem(stmt, item);
			stmt.executeInsert();
			stmt.close();
			rslt = true;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}


    /**
     * Delete a {@link VodNCItem} from DB.
     *
     * @param itemId the id of {@link VodNCItem} to delete from DB.
     */
    public boolean deleteOrphanItem (String itemId) {
        // Deletes only rows with this item id (by LIKE) that have no content id, so rows with a
        // content id, the ones enrichItem searches, survive a tree deletion. Returns true unless
        // the statement throws.
        boolean rslt = true;
        SQLiteStatement stmt = null;
        try {
            stmt = getWritableDatabase(passphrase).compileStatement("DELETE FROM " + VODNC_ITEMS + " WHERE " + VODNC_ITEMS_COLUMNS[2] + " LIKE ? AND " + VODNC_ITEMS_COLUMNS[4] + " IS null");
            stmt.bindString(1, itemId);
            stmt.execute();
            stmt.close();
        } catch (Exception ex) {
            if (stmt != null) {
                stmt.close();
            }
            rslt = false;
        }
        return rslt;
    }

	/**
	 * Binds item to an {@code SQLiteStatement} for insert or update purposes.
	 *
	 * @param stmt     the {@code SQLiteStatement} to bind 'item' to
	 * @param item the {@link VodNCItem} object to bind to 'stmt'
	 */
	private void bindItem(final SQLiteStatement stmt, final VodNCItem item) {
		// Parameter 9 is the internal_id from combineKey; for example, parent "P" and id "42" give
		// "P#42". Positions 4 to 7 are title, image, content id and duration in the INSERT's
		// order. A null type throws here, so that item is not inserted.
		stmt.bindString(9, combineKey(item.getParentId(), item.getId()));
		CipherSqlUtils.bindString(stmt, 1, item.getType().toString());
		CipherSqlUtils.bindString(stmt, 2, item.getId());
		CipherSqlUtils.bindString(stmt, 3, item.getParentId());
		CipherSqlUtils.bindString(stmt, 6, item.getContentId());
		CipherSqlUtils.bindInteger(stmt, 7, item.getDurationInSeconds());
		CipherSqlUtils.bindString(stmt, 4, item.getTitle());
		CipherSqlUtils.bindString(stmt, 5, (item.getImageInfo() != null) ? item.getImageInfo().getUri() : null );
		CipherSqlUtils.bindInteger(stmt, 8, item.getOrder());
	}

    /**
     * Delete all {@link VodNCItem} from DB.
     *
     */
    public boolean deleteAllItems() {
        // Empties the item table whatever the content id; returns false only when the statement
        // fails.
        boolean rslt = false;
        SQLiteStatement stmt = null;
        try {
            stmt = getWritableDatabase(passphrase).compileStatement("DELETE FROM " + VODNC_ITEMS);
            stmt.execute();
            stmt.close();
            rslt = true;
        } catch (Exception ex) {
            if (stmt != null) {
                stmt.close();
            }
            rslt = false;
        }
        return rslt;
    }

	/**
	 * Delete all {@link VodNCItem} without content id from DB.
	 *
	 */
	public boolean deleteItemsWithoutContent() {
		// Removes every item row with a null content id across all parents, the same filter
		// deleteOrphanItem applies to a single item id.
		boolean rslt = false;
		SQLiteStatement stmt = null;
		try {
			stmt = getWritableDatabase(passphrase).compileStatement("DELETE FROM " + VODNC_ITEMS + " WHERE " + VODNC_ITEMS_COLUMNS[4] + " IS null");
			stmt.execute();
			stmt.close();
			rslt = true;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
			}
			rslt = false;
		}
		return rslt;
	}

	/**
	 * Account id placed in request URLs, taken from the session's fixed-line offer on each call.
	 */
	private String getFixeAccountId() {
		return ProfileUserData.ProfileUserDataHelper.getNcIdOf(session.findOffer(ServiceInfo2.Kind.FIXE));
	}

	/**
	 * Token for the cart, purchase and recommendation URLs, taken from the same fixed-line offer
	 * on each call.
	 */
	private String getFixeAccountToken() {
		return ProfileUserData.ProfileUserDataHelper.getBestProfileTokenOf(session.findOffer(ServiceInfo2.Kind.FIXE));
	}

}
