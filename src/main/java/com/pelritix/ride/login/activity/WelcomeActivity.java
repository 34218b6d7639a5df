/*
 * Splash screen that waits three seconds and then routes by stored state. With no network it only
 * shows the network dialog and schedules nothing. A saved token leads to the map screen, and
 * otherwise the guide video or registration opens, depending on "is_first_login".
 */
package com.pelritix.ride.login.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.utils.CommonUtils;

public class WelcomeActivity extends BaseActivity {

    private Handler handler = new Handler();

    @Override
    protected void init() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.welcome_activity;
    }

    @Override
    protected void initView() {
        if (!CommonUtils.isNetwork(this)) {
            CommonUtils.networkDialog(this, true);
        } else {
            //logged-in users go to the map, others to registration, led by the guide video until its
            // button sets "is_first_login"
            String token = sp.getString("token", "null");
            if (!"null".equals(token) && !TextUtils.isEmpty(token)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        finish();
                    }
                }, 3000);
            } else {
                // Read once before the delay; here only a missing key or the text "null" counts as
                // a first launch, so an empty value goes to registration.
                final boolean isFirstLogin = "null".equals(shared.getString("is_first_login", "null"));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, isFirstLogin ? VideoActivity.class : RegisterActivity.class));
                        finish();
                    }
                }, 3000);
            }

        }
    }

    // Backing out before the delay ends drops the pending navigation.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
