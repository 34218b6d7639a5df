/*
 * Shows a menu of help entries under the shared title bar, each row a clickable layout with a bold
 * Montserrat label. Taps are dispatched on the view id. The contact and use-bike rows open their
 * own activities. Four rows open WebActivity with a title and a numeric type, which WebActivity
 * turns into a server URL. The pricing row uses a PricingDialog that is kept in a field and
 * reused.
 */
package com.pelritix.ride.personal.activity;

import android.content.Intent;
import android.view.View;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.activity.PageActivity;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.PricingDialog;

/**
 * User Manual Activity 用户手册
 */
public class UserManualActivity extends BaseActivity {

    private static final String TAG = "UserManualActivity";

    /**
     * Created on the first pricing tap and kept, so later taps reuse one dialog rather than
     * stacking new ones.
     */
    private PricingDialog pricingDialog = null;

    @Override
    protected int setLayoutViewId() {
        return R.layout.user_manual_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.user_manual_title));

        findViewById(R.id.sign_in_layout).setOnClickListener(this);
        findViewById(R.id.use_bike_layout).setOnClickListener(this);
        findViewById(R.id.ponlicy_layout).setOnClickListener(this);
        findViewById(R.id.contact_us_layout).setOnClickListener(this);
        findViewById(R.id.rodo_terms_layout).setOnClickListener(this);
        findViewById(R.id.how_to_use_layout).setOnClickListener(this);
        findViewById(R.id.how_to_ride_layout).setOnClickListener(this);

        CommonUtils.setFont(this, findViewById(R.id.sign_in_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.use_bike_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.policy_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.contact_us_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.rodo_terms_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.how_to_use_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.how_to_ride_text), "Montserrat-Bold");
    }

    @Override
    public void onClick(View v) {
        // The base class click handling runs before the row dispatch below.
        super.onClick(v);

        // One Intent is built for each tap; the pricing branch never uses it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.contact_us_layout: //contact us
                intent.setClass(this, ContactUsActivity.class);
                startActivity(intent);
                break;
            case R.id.how_to_ride_layout: //how to ride HTML
                intent.setClass(this, WebActivity.class);
                intent.putExtra("title", getString(R.string.how_to_ride));
                // Only this entry passes a webKey. WebActivity replaces a missing webKey with an
                // empty string and, for type 0, builds its default URL from both values.
                intent.putExtra("webKey", "how_to_ride");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.how_to_use_layout: //how to use HTML
                intent.setClass(this, WebActivity.class);
                intent.putExtra("title", getString(R.string.how_to_use));
                // Types 9, 8 and 10 are passed on as the type query parameter of WebActivity's
                // default URL.
                intent.putExtra("type", 9);
                startActivity(intent);
                break;
            case R.id.ponlicy_layout: //policy HTML
                intent.setClass(this, WebActivity.class);
                intent.putExtra("title", getString(R.string.policy));
                intent.putExtra("type", 8);
                startActivity(intent);
                break;
            case R.id.rodo_terms_layout: //rodo terms HTML
                intent.setClass(this, WebActivity.class);
                intent.putExtra("title", getString(R.string.rodo_terms));
                intent.putExtra("type", 10);
                startActivity(intent);
                break;
            case R.id.sign_in_layout: //Pricing
                // The first tap only constructs the dialog and makes no show() call here; later
                // taps call show() only when it is not already on screen.
                if (null == pricingDialog) {
                    pricingDialog = new PricingDialog(this, 0);
                } else {
                    if (!pricingDialog.isShowing()) pricingDialog.show();
                }
                break;
            case R.id.use_bike_layout:
                intent.setClass(this, PageActivity.class);
                startActivity(intent);
                break;
        }
    }
}
