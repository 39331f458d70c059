/*
 * Gson model of one channel entry from the live channels response. Fields are filled by JSON name
 * through reflection and exposed read-only through getters.
 */
package com.welvelia.android.tv.api.tv.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Channel {

    /**
     * Starts at -1, and Gson builds the object through the no-arg constructor, so a channel whose
     * JSON lacks channelId keeps -1 and can be told apart from id 0.
     */
    @SerializedName(value = "channelId")
    private int channelId = -1;

    @SerializedName(value = "replayCatalogId")
    private String replayCatalogId;

    @SerializedName(value = "zappingId")
    private int zappingId;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "image")
    private String image;

    @SerializedName(value = "plurimediaId")
    private String plurimediaId;

    @SerializedName(value = "categories")
    private List<String> categories;

    /**
     * Constructor
     */
    public Channel() {
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging a channel shows none of its fields.
        return "";
    }

    //region Accessors
    public int getChannelId() {
        return channelId;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPlurimediaId() {
        return plurimediaId;
    }

    public String getReplayCatalogId() {
        return replayCatalogId;
    }

    public int getZappingId() {
        return zappingId;
    }

    public List<String> getCategories() {
        // Returns the deserialized list itself, or null when the JSON had no categories key.
        return categories;
    }
    //endregion
}
