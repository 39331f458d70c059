/*
 * Declares one Retrofit GET call to /nav, sending the given map as query parameters and emitting
 * the wrapped response.
 */
package com.welvelia.android.tv.network;

import rx.Observable;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface NavApi {
    @GET("/nav")
    Observable<Response<Object>> fetchNav(@QueryMap Map<String, String> params);
}
