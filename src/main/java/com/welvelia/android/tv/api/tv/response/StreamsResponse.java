package com.welvelia.android.tv.api.tv.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class storing stream description retrieved from the API.
 *
 */
public class StreamsResponse extends StatusResponse {

    /**
     * Read from the "data" key and null when it is missing, so check before iterating. The status
     * is parsed by StatusResponse.
     */
    @SerializedName("data")
    private List<StreamInfo> streams;


    @Override
    public String toString() {
        return "";
    }


    /**
     * Get the stream descriptions.
     *
     * @return List of stream descriptions if set, null otherwise.
     */
    public List<StreamInfo> getStreams() {
        return streams;
    }
}
