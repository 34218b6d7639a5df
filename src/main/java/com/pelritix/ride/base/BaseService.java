package com.pelritix.ride.base;

import android.content.Context;

/**
 * Base of the helper classes that make server calls for a screen: keeps the screen and the session token.
 */
public class BaseService {

    protected String TAG = getClass().getSimpleName();
    protected Context context;
    protected String token;

    public BaseService(Context context) {
        this.context = context;
        this.token = context.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("token", "null");
    }
}
