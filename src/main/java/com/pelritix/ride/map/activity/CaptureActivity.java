/*
 * Screen where a vehicle code is typed in by hand. init reads the position, feedback flag, outArea
 * and rideUser from the starting intent, and initView wires the back, confirm and input-layout
 * clicks. handleDecode pulls the number out of the entered text. The feedback flag then decides
 * whether that number is broadcast back or passed, with the other extras, to UnlockingActivity.
 * Either way this screen then finishes.
 */
package com.pelritix.ride.map.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.CommonUtils;

/**
 * 扫一扫: takes the code of a vehicle, entered in a field, and hands its number to the unlocking
 * screen, or back to the feedback screen.
 */
public class CaptureActivity extends BaseActivity {

    private EditText codeEdit;
    private String curLat;
    private String curLng;
    private boolean isFeedback = false;
    private String outArea;
    private String rideUser;

    @Override
    protected int setLayoutViewId() {
        return R.layout.capture_activity;
    }

    @Override
    protected void init() {
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        isFeedback = getIntent().getBooleanExtra("isFeedback", false);
        outArea = getIntent().getStringExtra("outArea");
        // A missing or empty outArea becomes "0", so both InputActivity and UnlockingActivity
        // receive a non-empty value from here.
        if (TextUtils.isEmpty(outArea)) {
            outArea = "0";
        }
        rideUser = getIntent().getStringExtra("rideUser");
    }

    @Override
    protected void initView() {
        findViewById(R.id.main_back_layout).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.main_title_text);
        titleText.setText(getString(R.string.scan_title_text));
        CommonUtils.setFont(this, titleText, "Montserrat-SemiBold");
        codeEdit = (EditText) findViewById(R.id.capture_code_edit);
        CommonUtils.setFont(this, codeEdit, "Montserrat-SemiBold");
        findViewById(R.id.capture_ok_btn).setOnClickListener(this);
        findViewById(R.id.capture_input_layout).setOnClickListener(this);
        CommonUtils.setFont(this, findViewById(R.id.capture_input_text), "Montserrat-Bold");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_back_layout:
                finish();
                break;
            case R.id.capture_ok_btn:
                handleDecode(codeEdit.getText().toString());
                break;
            case R.id.capture_input_layout:
                // Passes the same five extras on to InputActivity and then finishes, so that
                // screen replaces this one instead of stacking on top of it.
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("curLat", curLat);
                intent.putExtra("curLng", curLng);
                intent.putExtra("isFeedback", isFeedback);
                intent.putExtra("outArea", outArea);
                intent.putExtra("rideUser", rideUser);
                startActivity(intent);
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 处理扫描结果: the number is the code itself, or the part after the last '=' or '/' of a link.
     */
    public void handleDecode(String result) {
        String number = result == null ? "" : result.trim();
        // lastIndexOf gives -1 when a character is absent, so with neither '=' nor '/' the max is
        // -1 and substring(0) keeps the whole text. For example, "id=123" gives "123", "a/b/456"
        // gives "456", and "789" stays "789".
        number = number.substring(Math.max(number.lastIndexOf('='), number.lastIndexOf('/')) + 1).trim();
        // Blank input, or text ending in '=' or '/', leaves nothing and is ignored without closing
        // the screen or hiding the keyboard.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        CommonUtils.hideSoftinput(this);
        // In feedback mode the number goes out only as a "scan_success" broadcast for any
        // registered receiver of that action; no screen is started.
        if (isFeedback) {
            Intent intent = new Intent();
            intent.setAction("scan_success");
            intent.putExtra("number", number);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, UnlockingActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("curLat", curLat);
            intent.putExtra("curLng", curLng);
            intent.putExtra("outArea", outArea);
            intent.putExtra("rideUser", rideUser);
            startActivity(intent);
        }
        // Reached on both paths, so any non-empty number closes this screen.
        finish();
    }
}
