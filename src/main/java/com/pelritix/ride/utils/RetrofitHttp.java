/*
 * Lazily builds one Retrofit instance for the whole app, with a 15 s connect timeout, 30 s read
 * and write timeouts, and a converter that yields JSONObject bodies.
 */
package com.pelritix.ride.utils;

import com.pelritix.ride.R;
import com.pelritix.ride.base.MyApplication;
import com.pelritix.ride.utils.converter.JsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The app's server client. Its base URL is the string resource server_base_url.
 */
public class RetrofitHttp {

    private static Retrofit retrofit;

    /**
     * Synchronized so two first callers on different threads cannot build two instances; every
     * later call returns the cached one.
     */
    public static synchronized Retrofit getRetrofit(int type) {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The base URL resource is read once, on the first call, and is fixed after that.
            retrofit = new Retrofit.Builder()
                    .baseUrl(MyApplication.getInstance().getString(R.string.server_base_url))
                    .client(client)
                    .addConverterFactory(JsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
