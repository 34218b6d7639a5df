/*
 * Declares the Retrofit calls for login, registration, verification codes, password reset, phone
 * changes, invitation codes and image upload, each returning a JSON object. Methods using
 * @QueryMap put their map entries into the URL query string. The @FormUrlEncoded methods using
 * @FieldMap send the map as a form body instead.
 */
package com.pelritix.ride.login.service;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface LoginService {
    //登录
    @POST("app/login")
    Call<JSONObject> login(@QueryMap Map<String, String> map);

    //登录
    @FormUrlEncoded
    @POST("app/login")
    Call<JSONObject> verifyAccount(@FieldMap Map<String, String> map);

    /**
     * getRegions and getPhoneVerificationCode share the same HTTP method, path and parameter form,
     * so only the map's keys and values tell the requests apart.
     */
    @GET("other")
    Call<JSONObject> getRegions(@QueryMap Map<String, String> map);

    @GET("other")
    Call<JSONObject> getPhoneVerificationCode(@QueryMap Map<String, String> map);

    @POST("other")
    Call<JSONObject> getEmailVerificationCode(@QueryMap Map<String, String> map);

    @POST("app/user")
    Call<JSONObject> sendEmail(@QueryMap Map<String, String> map);

    @POST("app/user")
    Call<JSONObject> resetNewPassword(@QueryMap Map<String, String> map);

    //身份证件信息注册
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> autonymRegister(@FieldMap Map<String, String> map);

    //修改手机号
    @POST("app/user")
    Call<JSONObject> updatePhone(@QueryMap Map<String, String> map);

    @POST("other")
    Call<JSONObject> authentication(@QueryMap Map<String, String> map);

    //绑定邀请码
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> friendInvitationCode(@FieldMap Map<String, String> map);

    /**
     * Sends the file as a multipart part, while requestType, token and fileType go as query
     * parameters.
     */
    @Multipart
    @POST("app/upload")
    Call<JSONObject> uploadImage(@Query("requestType") String requestType, @Query("token") String token, @Part MultipartBody.Part file, @Query("fileType") String fileType);
}
