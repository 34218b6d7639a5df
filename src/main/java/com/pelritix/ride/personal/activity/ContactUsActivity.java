/*
 * Shows the operator's contact screen. initView fills the phone and e-mail rows from string
 * resources, sets their fonts and makes both rows clickable with this activity as the listener.
 * onClick then turns a tap on either row into a dial or mail intent. The text on screen and the
 * number or address handed to the other app come from the same two resources, so changing one
 * changes both.
 */
package com.pelritix.ride.personal.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.CommonUtils;

/**
 * Shows the operator's phone and e-mail; a tap opens the dialer or the mail app.
 */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected int setLayoutViewId() {
        return R.layout.contact_us_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.contact_us_title));
        CommonUtils.setFont(this, findViewById(R.id.contact_phone_label), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.contact_email_label), "Montserrat-Medium");
        TextView phone = (TextView) findViewById(R.id.contact_phone_text);
        phone.setText(getString(R.string.contact_us_phone));
        CommonUtils.setFont(this, phone, "Montserrat-Bold");
        TextView email = (TextView) findViewById(R.id.contact_email_text);
        email.setText(getString(R.string.contact_us_email));
        CommonUtils.setFont(this, email, "Montserrat-Bold");
        findViewById(R.id.contact_phone_layout).setOnClickListener(this);
        findViewById(R.id.contact_email_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class still sees every click. Only the two contact rows build an intent here;
        // any other view leaves intent null and nothing starts.
        super.onClick(v);
        Intent intent = null;
        if (v.getId() == R.id.contact_phone_layout) {
            // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
            // needed.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_us_phone)));
        } else if (v.getId() == R.id.contact_email_layout) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_us_email)));
        }
        if (intent != null) {
            // With no dialer or mail app installed, startActivity throws. The exception is only
            // logged, and the user sees nothing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
