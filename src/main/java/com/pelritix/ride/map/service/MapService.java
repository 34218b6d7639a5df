/*
 * Retrofit interface for the map, message and bike HTTP calls, each returning a Call whose body is
 * a JSONObject. Several methods share the same path and verb, such as app/bike with POST, so the
 * endpoint alone does not tell them apart. The parameter map the caller fills in carries what
 * differs.
 */
package com.pelritix.ride.map.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MapService {

    @GET("app/message")
    Call<JSONObject> getMessage(@QueryMap Map<String, String> options);

    @POST("app/message")
    Call<JSONObject> updateMessage(@QueryMap Map<String, String> options);

    /**
     * The relative path json is resolved against the base URL of whichever Retrofit instance
     * creates this service.
     */
    @GET("json")
    Call<JSONObject> getRoute(@QueryMap Map<String, String> options);

    @GET("app/bike")
    Call<JSONObject> getBikeUseInfo(@QueryMap Map<String, String> options);

    @GET("app/bike")
    Call<JSONObject> getStopArea(@QueryMap Map<String, String> options);

    @GET("app/bike")
    Call<JSONObject> getBike(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> subscribeBike(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> cancelSubscribeBike(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> unlocking(@QueryMap Map<String, String> options);

    @GET("app/bike")
    Call<JSONObject> deblocking(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> locking(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> runStart(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> closeUnlocking(@QueryMap Map<String, String> options);

    @FormUrlEncoded
    @POST("app/bike")
    Call<JSONObject> updateRideInfo(@FieldMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> runEnd(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> updateBikeWay(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> carLocating(@QueryMap Map<String, String> options);

    @POST("app/bike")
    Call<JSONObject> mandatoryKnotFee(@QueryMap Map<String, String> options);
}
