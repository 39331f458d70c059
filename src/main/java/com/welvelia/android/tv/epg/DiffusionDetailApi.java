/*
 * Retrofit interface that posts to the program guide's anonymous diffusionDetail path, with the
 * API version and program id substituted into the URL, and returns a call yielding a
 * DetailResponse.
 */
package com.welvelia.android.tv.epg;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DiffusionDetailApi {
    @POST("/ProgramGuide.svc/{apiVersion}/diffusionDetail/anonymous/{emissionId}")
    Call<DetailResponse> fetchDetail(@Path("apiVersion") String version, @Path("emissionId") String diffusionId);

}
