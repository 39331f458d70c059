/*
 * Declares the Retrofit endpoints for live TV: the channel list, stream descriptions and channel
 * rights. Each path carries the API version as a segment, and each method returns a deferred Call
 * that the caller must execute or enqueue.
 */
package com.welvelia.android.tv.api.tv;

import com.welvelia.android.tv.api.tv.model.ChannelsResponse;
import com.welvelia.android.tv.api.tv.model.RightsResponse;
import com.welvelia.android.tv.api.tv.response.StreamsResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Interface based on retrofit api for the live calls.
 *
 */

public interface LiveApi {

    @GET("live/{apiVersion}/channels")
    Call<ChannelsResponse> getChannels(@Path("apiVersion") String apiVersion);

    /**
     * channelId and bearer are sent as query parameters, and every entry of the auth map is
     * appended as an extra query parameter.
     */
    @GET("live/{apiVersion}/streams")
    Call<StreamsResponse> getStreams(@Path("apiVersion") String apiVersion,
                                     @Query("channelId") String channellId,
                                     @Query("bearer") String bearer,
                                     @QueryMap Map<String, String> authParams);

    /**
     * All entries of the subscription map become query parameters of the rights request.
     */
    @GET("live/{apiVersion}/rights")
    Call<RightsResponse> getRights(@Path("apiVersion") String apiVersion,
                                    @QueryMap Map<String, String> subscription);
}
