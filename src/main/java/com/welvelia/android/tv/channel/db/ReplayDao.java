/*
 * Declares storage for the replay catalogue. Catalogs and their items are inserted from API DTOs,
 * read back as SFRReplayCategory and SFRReplayItem, and a category can be updated with media
 * detail. Two nested enums record how far each record has been loaded, as text codes: whether its
 * children have been fetched, and how detailed it is. Each enum parses its code case-insensitively
 * and falls back to UNKNOWN for null or unrecognised text.
 */
package com.welvelia.android.tv.channel.db;

import com.welvelia.android.tv.api.dto.Catalog;
import com.welvelia.android.tv.api.dto.Category;
import com.welvelia.android.tv.api.dto.MediaDetail;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;

import java.util.List;

public interface ReplayDao {

    void insertCategories(List<Catalog> catalogs);

    int countCategories();

    SFRReplayCategory findCategory(int id);

    List<SFRReplayCategory> findCategories(Boolean activeOnly, Boolean displayOnly);

    List<SFRReplayItem> findItemsByCategory(String categoryId);

    List<SFRReplayItem> findItemsByCategoryPage(String categoryId, int pageSize);

    List<SFRReplayCategory> findSubCategories(String parentCategoryId, boolean isReplayApp);

    void clearReplay();

    void updateCategory(int id, MediaDetail response);

    ChildFetchState getChildFetchState(String id);

    enum ChildFetchState {

        UNKNOWN("UNKNOWN"),
        CHILD_NOT_FETCHED("CHILD_NOT_FETCHED"),
        CHILD_FETCHED("CHILD_FETCHED");

        /**
         * Matching ignores case, so "child_fetched" yields CHILD_FETCHED. Null, empty or any other
         * text yields UNKNOWN instead of the exception that valueOf would throw.
         */
        public static ChildFetchState fromCode(String code) {
            if (code == null) {
                return UNKNOWN;
            }

            if (code.equalsIgnoreCase(CHILD_FETCHED.code)) {
                return CHILD_FETCHED;
            } else if (code.equalsIgnoreCase(CHILD_NOT_FETCHED.code)) {
                return CHILD_NOT_FETCHED;
            } else {
                return UNKNOWN;
            }
        }

        /**
         * The text form of the state. For every constant it equals the constant's own name.
         */
        String code;

        ChildFetchState(String code) {
            this.code = code;
        }

    }

    DetailLevel getDetailLevel(String id);

    void insertItems(int categoryId, List<Category> itemList);

    SFRReplayItem findItem(String s);

    List<String> findChildIds(String s);

    enum DetailLevel {

        UNKNOWN("UNKNOWN"),
        LIGHT("LIGHT"),
        FULL("FULL");

        /**
         * Follows the same rules as ChildFetchState.fromCode: "full" gives FULL, and null or
         * unknown text gives UNKNOWN.
         */
        public static DetailLevel fromCode(String code) {
            if (code == null) {
                return UNKNOWN;
            }

            if (code.equalsIgnoreCase(LIGHT.code)) {
                return LIGHT;
            } else if (code.equalsIgnoreCase(FULL.code)) {
                return FULL;
            } else {
                return UNKNOWN;
            }
        }

        String code;

        DetailLevel(String code) {
            this.code = code;
        }

    }
}
