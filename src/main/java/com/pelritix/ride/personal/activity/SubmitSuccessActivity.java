/*
 * Shows the feedback submission confirmation under the shared title bar, clears the stored
 * feedback value in preferences, then closes itself about two seconds later through a delayed
 * handler message.
 */
package com.pelritix.ride.personal.activity;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;

/**
 * feedback submission success page
 */
public class SubmitSuccessActivity extends BaseActivity {

    private static final String TAG = "SubmitSuccessActivity";

    private static final int HANDLER_DELAY_RETURN = 0;

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that builds the
     * activity, and finish() runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_DELAY_RETURN) {
                finish();
            }
        }
    };

    @Override
    protected int setLayoutViewId() {
        return R.layout.submit_success_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.feedback_title));

        //clear the number of feedback
        cleanFeedbackNumber("sp_feedback_number", "");
        // The delay is in milliseconds: 2000 leaves the page up for two seconds before
        // handleMessage calls finish().
        handler.sendEmptyMessageDelayed(HANDLER_DELAY_RETURN, 2000);
    }

    /**
     * clear the number of feedback
     */
    private void cleanFeedbackNumber(String name, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

}
