/*
 * Collects first name, last name, gender and, for phone sign-ups, an email, then asks the server
 * to send a verification code. init reads the account, area code, account type and location passed
 * by RegisterActivity. A start tap validates the fields, and sendVerificationCode picks the SMS
 * request for type 1 or the email request otherwise; both requests end in analysisData. On
 * success, analysisData hands everything collected, plus the code's validity minutes from the
 * response, to VerificationCodeActivity.
 */
package com.pelritix.ride.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.utils.AESUtil;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoActivity extends BaseActivity {

    private static final String TAG = "UserInfoActivity";
    private TextView titleTopText;
    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText emailEt;
    private ImageView gentlemanImg;
    private ImageView ladyImg;
    /**
     * Holds "1", "2" or "3" and is set only through genderSelectType; initView selects 1, so it
     * starts as "1".
     */
    private String gender = "1";
    private String phone;
    private String regions;
    /**
     * 1 for phone and 2 for email, as chosen by RegisterActivity; 0 if the extra is missing.
     */
    private int accountType;
    private FinishBroad finishBroad;
    private double lat;
    private double lng;
    private String firstNa;
    private String lastNa;
    private String email;
    private String oldEmail = ""; //当前邮箱
    private RelativeLayout backLayout;

    @Override
    protected int setLayoutViewId() {
        return R.layout.user_info_activity;
    }

    @Override
    protected void init() {
        regions = getIntent().getStringExtra("phoneCode");
        phone = getIntent().getStringExtra("phone");
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        // A missing extra gives 0, and 0 takes the email path in sendVerificationCode, because
        // only 1 selects SMS.
        accountType = getIntent().getIntExtra("accountType", 0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_activity");
        finishBroad = new FinishBroad();
        // Registered with the app broadcast permission and unregistered in onDestroy.
        registerReceiver(finishBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {

        backLayout = (RelativeLayout) findViewById(R.id.main_back_layout);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        titleTopText = (TextView) findViewById(R.id.login_common_description_text);
        titleTopText.setText(getString(R.string.info_top_description_text));
        CommonUtils.setFont(this, titleTopText, "Montserrat-Medium");
        firstNameEt = (EditText) findViewById(R.id.first_name_edit);
        CommonUtils.setFont(this, firstNameEt, "Montserrat-SemiBold");
        lastNameEt = (EditText) findViewById(R.id.last_name_edit);
        CommonUtils.setFont(this, lastNameEt, "Montserrat-SemiBold");
        emailEt = (EditText) findViewById(R.id.email_edit);
        CommonUtils.setFont(this, emailEt, "Montserrat-SemiBold");
        gentlemanImg = (ImageView) findViewById(R.id.gentleman_image);
        ladyImg = (ImageView) findViewById(R.id.lady_image);
        gentlemanImg.setOnClickListener(this);
        ladyImg.setOnClickListener(this);
        Button startBtn = (Button) findViewById(R.id.start_btn);
        CommonUtils.setFont(this, startBtn, "Montserrat-Bold");
        startBtn.setOnClickListener(this);
        TextView firstDescriptionText = (TextView) findViewById(R.id.first_description);
        CommonUtils.setFont(this, firstDescriptionText, "Montserrat-Medium");
        TextView lastDescriptionText = (TextView) findViewById(R.id.last_description);
        CommonUtils.setFont(this, lastDescriptionText, "Montserrat-Medium");
        TextView emailDescriptionText = (TextView) findViewById(R.id.email_description);
        CommonUtils.setFont(this, emailDescriptionText, "Montserrat-Medium");
        TextView gentlemanText = (TextView) findViewById(R.id.gentleman_description);
        CommonUtils.setFont(this, gentlemanText, "Montserrat-Medium");
        TextView ladyText = (TextView) findViewById(R.id.lady_description);
        CommonUtils.setFont(this, ladyText, "Montserrat-Medium");
        // For email accounts the account text is the email, so the email row is hidden and email
        // is preset here. A start tap then leaves it untouched.
        if (accountType == 0X2) {
            email = phone;
            findViewById(R.id.user_info_email_layout).setVisibility(View.GONE);
        }
        // Applies the default selection so the images and gender agree from the start.
        genderSelectType(1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_back_layout:
                finish();
                break;
            case R.id.gentleman_image:
                genderSelectType(1);
                break;
            case R.id.lady_image:
                genderSelectType(2);
                break;
            case R.id.start_btn:
                firstNa = firstNameEt.getText().toString().trim();
                lastNa = lastNameEt.getText().toString().trim();
                if (accountType != 0X2) {
                    email = emailEt.getText().toString().trim();
                }
                // All three values must be non-empty. For email accounts email is the account
                // text, so only the two names can fail this check.
                if (!TextUtils.isEmpty(firstNa) && !TextUtils.isEmpty(lastNa) && !TextUtils.isEmpty(email)) {
                    if (!oldEmail.equals(email) && !TextUtils.isEmpty(email)) {
                        // A typed email without "@" stops here with the email_error dialog, and no
                        // code is requested.
                        if (email.contains("@")) {
                            sendVerificationCode();
                        } else {
                            CommonUtils.hintDialog(this, getResources().getString(R.string.email_error));
                        }
                    } else {
                        sendVerificationCode();
                    }
                } else {
                    CommonUtils.hintDialog(this, getResources().getString(R.string.not_null));
                }
                break;
            default:
                break;
        }
    }

    private void sendVerificationCode() {
        // Only type 1 uses SMS; every other value, including 0, sends an email code.
        if (accountType == 0X1) { //获取手机验证码
            getPhoneVerificationCode();
        } else {    //获取邮箱验证码
            getEmailVerificationCode();
        }
    }

    private void getPhoneVerificationCode() {   //获取短信验证码
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "50002");
        // The number is AES-encrypted by AESUtil before sending, while the area code goes in plain
        // text.
        map.put("phone", AESUtil.aesEncrypt(phone, "YOUR_AES_KEY_16B"));
        map.put("phoneCode", regions);
        map.put("smsType", "1");

        RetrofitHttp.getRetrofit(0).create(LoginService.class).getPhoneVerificationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                analysisData(response, 1);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(UserInfoActivity.this);
                CommonUtils.serviceError(UserInfoActivity.this, t);     //请求服务器失败
            }
        });
    }

    private void getEmailVerificationCode() {   //获取邮箱验证码
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");      //当前企业id
        map.put("requestType", "50008");  //发送邮箱码的方式
        // For email accounts the phone field holds the email address, so encrypting phone sends
        // the account's email.
        map.put("email", AESUtil.aesEncrypt(phone, "YOUR_AES_KEY_16B")); //注册邮箱
        map.put("emailType", "1");                                      //邮箱验证码类型
        RetrofitHttp.getRetrofit(0).create(LoginService.class).getEmailVerificationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                analysisData(response, 2);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(UserInfoActivity.this);
                CommonUtils.serviceError(UserInfoActivity.this, t);     //请求服务器失败
            }
        });
    }

    /**
     * The accountType parameter shadows the field. Callers pass 1 for SMS and 2 for email, and
     * that value is forwarded as the "accountType" extra. The dialog is dismissed before the body
     * is parsed.
     */
    private void analysisData(Response<JSONObject> response, final int accountType) {
        RequestDialog.dismiss(this);
        JSONObject jsonObj = response.body();
        if (jsonObj == null) {
            CommonUtils.onFailure(this, 500, TAG);
            return;
        }
        try {
            int code = jsonObj.getInt("code");
            if (code == 200) {
                String data = jsonObj.getString("data");
                if ("1".equals(data)) {//获取验证码成功
                    // A missing or non-int invalid_minute throws JSONException, so the next screen
                    // does not open and only a stack trace is printed.
                    int invalidMinute = jsonObj.getInt("invalid_minute");
                    Log.i(TAG, "获取验证码成功ok");
                    //跳转下一级页面
                    Intent intent = new Intent(this, VerificationCodeActivity.class);
                    // verifyType is 1 on both the SMS and the email path.
                    intent.putExtra("verifyType", 1);
                    intent.putExtra("phone", phone);
                    intent.putExtra("phoneCode", regions);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("accountType", accountType);
                    intent.putExtra("gender", gender);
                    intent.putExtra("firstNa", firstNa);
                    intent.putExtra("lastNa", lastNa);
                    intent.putExtra("email", email);
                    intent.putExtra("invalidMinute", invalidMinute);
                    startActivity(intent);
                } else {//获取验证码失败
                    CommonUtils.hintDialog(this, getString(R.string.fail_to_get));
                }
            } else if (code == 203) { //已经注册过了
                CommonUtils.hintDialog(this, getString(R.string.user_exists));
            } else if (code == 205) { //短信已经发送的次数达到了上限
                CommonUtils.hintDialog(this, getString(R.string.max_message_count));
            } else {
                CommonUtils.onFailure(this, code, TAG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 selects gentleman and 2 selects lady; 3 clears both images. Other values change nothing,
     * and no click handler here passes 3.
     */
    private void genderSelectType(int count) {
        switch (count) {
            case 0X1: //绅士
                gender = "1";
                gentlemanImg.setImageResource(R.drawable.select_img);
                ladyImg.setImageResource(R.drawable.unselected_img);
                break;
            case 0X2: //女仕
                gender = "2";
                gentlemanImg.setImageResource(R.drawable.unselected_img);
                ladyImg.setImageResource(R.drawable.select_img);
                break;
            case 0X3:
                gender = "3";
                gentlemanImg.setImageResource(R.drawable.unselected_img);
                ladyImg.setImageResource(R.drawable.unselected_img);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver(finishBroad);
    }

    /**
     * Finishes this screen on a "finish_activity" broadcast, the same action RegisterActivity
     * listens for.
     */
    private class FinishBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("finish_activity".equals(action)) {
                finish();
            }
        }
    }

}
