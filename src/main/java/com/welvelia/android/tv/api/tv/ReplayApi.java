package com.welvelia.android.tv.api.tv;

import com.welvelia.android.tv.api.dto.CatalogResponse;
import com.welvelia.android.tv.api.dto.CategoryResponse;
import com.welvelia.android.tv.api.dto.DetailResponse;
import com.welvelia.android.tv.api.tv.response.StreamsResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Interface based on retrofit api for the replay calls.
 *
 */
public interface ReplayApi {
    /**
     * Get the replay categories of a catalog.
     *
     * @param apiVersion The version of the API to use
     * @param catalogId The id of the catalog
     * @return Categories response wrapped in Retrofit Call
     */
    @GET("replay/{apiVersion}/categories")
    Call<CategoryResponse> getCategories(@Path("apiVersion") String apiVersion,
                                         @Query("catalogId") int catalogId);


    /**
     * Get the replay catalog.
     *
     * @param apiVersion The version of the API to use
     * @param param Query parameters of the request
     * @return Catalog response wrapped in Retrofit Call
     */
    @GET("replay/{apiVersion}/catalog")
    Call<CatalogResponse> getCatalog(@Path("apiVersion") String apiVersion, @QueryMap Map<String, String> param);



    /**
     *
     * @param apiVersion The version of the API to use
     * @param catalogId The id of the catalog containing the VOD or series.
     * @param productId The id of the VOD or series
     * @return Program detail
     */
    @GET("replay/{apiVersion}/details")
    Call<DetailResponse> getDetails(@Path("apiVersion") String apiVersion,
                                    @Query("catalogId") int catalogId, @Query("productId") int productId);

    /**
     * Get a list of SFR stream URLs allowing to access the content.
     *
     * @param apiVersion The version of the API to use
     * @param catalogId The id of the catalog containing the asset.
     * @param productId The id of the asset to look for.
     * @param bearer Connexion type
     * @param authHeaders GAIA Auth headers.
     *
     * @return One or several stream descriptions wrapped in Call
     */
    @GET("replay/{apiVersion}/streams")
    Call<StreamsResponse> getStreams(@Path("apiVersion") String apiVersion,
                                     @Query("catalogId") int catalogId,  @Query("productId") int productId,
                                     @Query("bearer") String bearer,
                                     @QueryMap Map<String, String> authHeaders);

}
