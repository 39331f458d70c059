/*
 * Describes a content category whose fields are filled by a fluent builder that writes straight
 * into one instance. Two shared constants give the all-channels and favourite categories, the
 * second also reachable under an alias. Equality and hashing both ignore the case of the
 * identifier, so categories deduplicate in sets and maps by id regardless of letter case. Optional
 * raw JSON is kept as text and parsed only on demand.
 */
package com.welvelia.android.tv.model.esg;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.replay.ReplayPersonList;

import org.json.JSONException;
import org.json.JSONObject;
import com.welvelia.android.tv.model.common.util.StringUtils;

/**
 * SFR TV content category.
 */
public class Category {

    /**
     * All category
     */
    public static final Category all = Category.builder()
            .withId("ALL")
            .withTitle("TOUTES")
            .build();
    public static final Category favorites = Category.builder()
            .withId("FAVORITES")
            .withTitle("MES CHAÎNES")
            .build();
    /**
     * Same object as favorites, so both reference comparison and equals match either name.
     */
    public static final Category favoritesAlias = favorites;

    private String id;
    private String title;
    private String subtitle;
    private int sortIndex;
    private String type;
    private SFRImageInfo logo;
    private String description;
    /**
     * Raw JSON text kept unparsed; toString shows it only when non-empty.
     */
    private String diffusionRightsJson;
    /**
     * Parsed only by parseRemoteJson, into a new object on every call.
     */
    private String remoteJson;
    private boolean mainDisplay;
    private Link subscriptionInfo;
    private ReplayPersonList skin;

    @Override
    public String toString() {
        StringBuffer txt = new StringBuffer();
        txt.append(this.getClass().getSimpleName()).append("={");
        txt.append("id=").append(this.id).append(", ");
        txt.append("title=").append(this.title).append(", ");
        txt.append("type=").append(this.type).append(", ");
        txt.append("logo=").append(this.logo).append(", ");
        txt.append("skin=").append(this.skin).append(", ");
        txt.append("subscriptionInfo=").append(subscriptionInfo).append(", ");

        // TextUtils.isEmpty covers both null and zero length, so either case leaves the entry out
        // of the output.
        if (!TextUtils.isEmpty(this.diffusionRightsJson))
            txt.append("diffusionRightsJson=").append(this.diffusionRightsJson).append(", ");

        if (!TextUtils.isEmpty(this.remoteJson))
            txt.append("remoteJson=").append(this.remoteJson).append(", ");

        txt.append("mainDisplay=").append(this.mainDisplay);

        return txt.append("}").toString();
    }

    public String getId() { return id; }

    public SFRImageInfo getLogo() {
        return logo;
    }

    /**
     * Returns null when remoteJson is null, empty or not valid JSON, so callers must handle a null
     * result.
     */
    public JSONObject parseRemoteJson() {

        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(this.remoteJson)) {
            try {
                jsonObject = new JSONObject(this.remoteJson);
            } catch (JSONException e) {
                //abnormal
            }
        }

        return jsonObject;
    }

    @Override
    public boolean equals(Object o){
        if(this == o){
            return true;
        }else if(o == null || getClass() != o.getClass()){
            return false;
        }

        Category category = (Category) o;
        // Identifiers compare ignoring case, e.g. ids "all" and "ALL" are equal.
        return this.getId().equalsIgnoreCase(category.getId());
    }

    @Override
    public int hashCode() {
        // Case-insensitive, to stay consistent with equals.
        return StringUtils.hashIgnoreCase(this.id);
    }


    /*
    * Builders
     */

    public static CategoryBuilder builder() {
        return new CategoryBuilder();
    }

    /**
     * Builder
     */
    public static class CategoryBuilder {

        private Category category;

        /**
         * The builder owns one category, and build returns that same instance, so with-calls made
         * after build still change the built object.
         */
        protected CategoryBuilder() {
            this.category = new Category();
        }

        public Category build() {
            return category;
        }

        public boolean hasId() {
            // True only for a non-null id that is not blank after trimming, e.g. "  " gives false.
            return this.category.id != null && !this.category.id.trim().equalsIgnoreCase("");
        }

        public boolean hasTitle() {
            // Same rule as hasId, applied to the title.
            return this.category.title != null && !this.category.title.trim().equalsIgnoreCase("");
        }

        public CategoryBuilder withId(String id) {
            this.category.id = id;
            return this;
        }

        public CategoryBuilder withTitle(String title) {
            this.category.title = title;
            return this;
        }

        public CategoryBuilder withSubtitle(String subtitle) {
            this.category.subtitle = subtitle;
            return this;
        }

        public CategoryBuilder withSortIndex(int sortIndex) {
            this.category.sortIndex = sortIndex;
            return this;
        }

        public CategoryBuilder withType(String type) {
            this.category.type = type;
            return this;
        }

        public CategoryBuilder withLogo(SFRImageInfo logo) {
            this.category.logo = logo;
            return this;
        }

        public CategoryBuilder withDescription(String description) {
            this.category.description = description;
            return this;
        }

        public CategoryBuilder withDiffusionRightsJson(String diffusionRightsJson) {
            this.category.diffusionRightsJson = diffusionRightsJson;
            return this;
        }

        public CategoryBuilder withRemoteJson(String remoteJson) {
            this.category.remoteJson = remoteJson;
            return this;
        }

        public CategoryBuilder withMainDisplay(boolean mainDisplay) {
            this.category.mainDisplay = mainDisplay;
            return this;
        }

        public CategoryBuilder withSubscriptionInfo(Link subscriptionInfo) {
            this.category.subscriptionInfo = subscriptionInfo;
            return this;
        }

        public CategoryBuilder withSkin(ReplayPersonList skin) {
            this.category.skin = skin;
            return this;
        }

    }

}
