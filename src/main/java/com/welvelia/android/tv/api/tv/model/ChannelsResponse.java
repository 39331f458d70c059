/*
 * Wraps the live channels reply: the status inherited from StatusResponse plus the channel list
 * read from the JSON key data.
 */
package com.welvelia.android.tv.api.tv.model;

import com.google.gson.annotations.SerializedName;
import com.welvelia.android.tv.api.tv.response.StatusResponse;

import java.util.List;

public class ChannelsResponse extends StatusResponse {

    @SerializedName(value = "data")
    private List<Channel> channels;

    /**
     * Constructor
     */
    public ChannelsResponse() {
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Null when the reply carries no data key.
     */
    public List<Channel> getChannels() {
        return channels;
    }
}
