/*
 * Gson model of the rights of one channel, with public fields mapped from JSON keys. Only the
 * channel id has a getter; the flags and other values are read directly.
 */
package com.welvelia.android.tv.api.tv.model;

import com.google.gson.annotations.SerializedName;

public class ChannelRights {

    @SerializedName(value = "channelId")
    public int channelId;

    @SerializedName(value = "display")
    public boolean display;

    @SerializedName(value = "hasAccess")
    public boolean hasAccess;

    @SerializedName(value = "fttbRestricted")
    public boolean fttbRestricted;

    @SerializedName(value = "hasStream")
    public boolean hasStream;

    @SerializedName(value = "startover")
    public boolean startover;

    @SerializedName(value = "diffusionRights")
    public String diffusionRights;

    /**
     * The constructor sets nothing, so numeric fields absent from the JSON stay 0 and absent
     * boolean flags stay false.
     */
    @SerializedName(value = "opZappingId")
    public long opZappingId;

    @SerializedName(value = "offset")
    public long offset;


    /**
     * Constructor
     */
    public ChannelRights() {
    }

    @Override
    public String toString() {
        return "";
    }


    /**
     * Get the id of the channel.
     *
     * @return Id of the channel.
     */
    public int getChannelId() {
        return channelId;
    }
}
