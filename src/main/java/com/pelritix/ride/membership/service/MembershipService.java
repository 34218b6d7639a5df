package com.pelritix.ride.membership.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * membership interface; requestType in the map picks the operation (20027 is read by GET and
 * cancels auto renewal by POST).
 */
public interface MembershipService {
    @GET("app/user")
    Call<JSONObject> getMembershipInfo(@QueryMap Map<String, String> map);

    @GET("app/bike")
    Call<JSONObject> getMembershipList(@QueryMap Map<String, String> map);

    @POST("app/user")
    Call<JSONObject> presenterNotAutoMembership(@QueryMap Map<String, String> map);

    @POST("app/user")
    Call<JSONObject> cancelAutoMembership(@QueryMap Map<String, String> map);
}
