/*
 * Wraps the rights reply: the inherited status plus the list of per-channel rights taken from the
 * JSON key data.
 */
package com.welvelia.android.tv.api.tv.model;

import com.google.gson.annotations.SerializedName;
import com.welvelia.android.tv.api.tv.response.StatusResponse;

import java.util.List;

public class RightsResponse extends StatusResponse {

    @SerializedName(value = "data")
    private List<ChannelRights> rights;


    /**
     * Constructor
     */
    public RightsResponse() {
    }

    @Override
    public String toString() {
        return "";
    }


    /**
     * Get a list of channel rights.
     *
     * @return List of rights.
     */
    public List<ChannelRights> getRights() {
        // Returns the stored list itself, or null if data was absent, so callers should check the
        // status and null before iterating.
        return rights;
    }
}
