/*
 * init reads the caller's lat/lng extras and registers the reset receiver before any views exist;
 * initView wires the clicks and restores the saved area code. A tap on login or "forgot password"
 * copies the trimmed account and area code into fields that later callbacks and saveToSp read. A
 * successful login writes the session to "save_name", opens MainActivity, broadcasts
 * "finish_activity" and closes this screen. The reset path chooses SMS or email from the account's
 * form and passes the account on to VerificationCodeActivity.
 */
package com.pelritix.ride.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.bean.LoginBean;
import com.pelritix.ride.login.bean.RegionsBean;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.map.activity.MainActivity;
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

/**
 * Password login (requestType 10001) with a phone number and area code, or an email. "Forgot
 * password" requests a reset code and opens VerificationCodeActivity with verifyType 3.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    /**
     * The same key encrypts the account for login and the phone or email for reset codes.
     */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    private TextView areaCode;
    private EditText accountEt, passwordEt;
    /**
     * Set on each login or forgot tap and read later by the network callbacks, so they hold the
     * values from the last tap.
     */
    private String account, regions;
    /**
     * 0 means no location; login sends coordinates only when one of them is nonzero.
     */
    private double lat, lng;
    private ResetBroad resetBroad;

    @Override
    protected int setLayoutViewId() {
        return R.layout.login_activity;
    }

    @Override
    protected void init() {
        lat = getIntent().getDoubleExtra("lat", 0d);
        lng = getIntent().getDoubleExtra("lng", 0d);
        resetBroad = new ResetBroad();
        // Registered with CommonUtils.APP_BROADCAST_PERMISSION, so only senders holding it reach
        // the receiver; onDestroy unregisters it.
        registerReceiver(resetBroad, new IntentFilter("reset_password_success"), CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        // The base title bar stays hidden on this screen and onClick is overridden, so this own
        // back button is what closes the screen.
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.main_back_layout);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        CommonUtils.setFont(this, findViewById(R.id.login_common_description_text), "Montserrat-Medium");
        areaCode = (TextView) findViewById(R.id.area_code_text);
        CommonUtils.setFont(this, areaCode, "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.area_code_add_text), "Montserrat-Medium");
        findViewById(R.id.area_layout).setOnClickListener(this);
        accountEt = (EditText) findViewById(R.id.login_account_edit);
        CommonUtils.setFont(this, accountEt, "Montserrat-SemiBold");
        passwordEt = (EditText) findViewById(R.id.login_password_edit);
        CommonUtils.setFont(this, passwordEt, "Montserrat-SemiBold");
        TextView forgotText = (TextView) findViewById(R.id.login_forgot_password_text);
        CommonUtils.setFont(this, forgotText, "Montserrat-Medium");
        forgotText.setOnClickListener(this);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        CommonUtils.setFont(this, loginBtn, "Montserrat-Bold");
        loginBtn.setOnClickListener(this);
        // A saved value of "null" or "" means no code was chosen, and the layout's default text
        // stays.
        String phoneCode = shared.getString("phone_login_phone_code", "null");
        if (!"null".equals(phoneCode) && !TextUtils.isEmpty(phoneCode)) {
            areaCode.setText(phoneCode);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_back_layout:
                finish();
                break;
            case R.id.area_layout:
                // The chosen region comes back through onActivityResult.
                startActivityForResult(new Intent(this, AreaCodeActivity.class), RegisterActivity.AREA_CODE_REQUEST);
                break;
            case R.id.login_btn:
                account = accountEt.getText().toString().trim();
                regions = areaCode.getText().toString().trim();
                // The password is trimmed too, so leading and trailing spaces are dropped before
                // hashing.
                String password = passwordEt.getText().toString().trim();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Toast.makeText(this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else {
                    login(password);
                }
                break;
            case R.id.login_forgot_password_text:
                account = accountEt.getText().toString().trim();
                regions = areaCode.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (CommonUtils.isNumber(account)) {
                    getResetCode(1);
                } else if (account.contains("@")) {
                    getResetCode(2);
                } else {
                    Toast.makeText(this, getString(R.string.register_error), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void login(String password) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "10001");
        // The account is AES-encrypted and the password sent only as its MD5 hash; phoneCode is
        // the shown area-code text, sent even for email logins.
        map.put("account", AESUtil.aesEncrypt(account, AES_KEY));
        map.put("password", CommonUtils.md5(password));
        map.put("phoneCode", regions);
        map.put("deviceType", "1");
        // The literal "null" is sent when no push token is saved.
        map.put("deviceToken", shared.getString("google_push_token", "null"));
        map.put("deviceUUID", CommonUtils.getUniqueId(this));
        // Either value being nonzero is enough, so lat 0 with lng 12.5 still sends both.
        if (lat != 0 || lng != 0) {
            map.put("lat", lat + "");
            map.put("lng", lng + "");
        }
        RetrofitHttp.getRetrofit(0).create(LoginService.class).login(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(LoginActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    CommonUtils.onFailure(LoginActivity.this, 500, TAG);
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // A missing "data" object throws JSONException, which is only printed; the
                        // dialog is already gone and the screen stays open.
                        LoginBean bean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), LoginBean.class);
                        saveToSp(bean);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Sent after MainActivity starts, so screens registered for
                        // "finish_activity" can close behind it.
                        sendBroadcast(new Intent("finish_activity"));
                        finish();
                    } else if (code == 202) {
                        // optString returns "" for a missing key, so the text comes from "error",
                        // then "data", then login_password_error; for example
                        // {"code":202,"data":"x"} shows "x".
                        String message = jsonObject.optString("error", jsonObject.optString("data"));
                        if (TextUtils.isEmpty(message)) {
                            message = getString(R.string.login_password_error);
                        }
                        CommonUtils.hintDialog(LoginActivity.this, message);
                    } else {
                        CommonUtils.onFailure(LoginActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(LoginActivity.this);
                CommonUtils.serviceError(LoginActivity.this, t);
            }
        });
    }

    /**
     * Same keys as VerificationCodeActivity stores after a code login.
     */
    private void saveToSp(LoginBean bean) {
        SharedPreferences.Editor editor = sp.edit();
        // BLEService parses "uId" as an int for the unlock frame, and BaseService reads "token".
        editor.putString("uId", bean.getuId());
        // Stores the account as typed, which may be an email address.
        editor.putString("phone", account);
        editor.putString("nickName", bean.getNickName());
        editor.putString("industryId", bean.getIndustryId());
        editor.putString("token", bean.getToken());
        editor.putString("authStatus", bean.getAuthStatus());
        editor.apply();
    }

    /**
     * accountType 1 asks for an SMS code (50002 smsType 2), 2 for an email code (50008 emailType 2).
     */
    private void getResetCode(final int accountType) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        Call<JSONObject> call;
        if (accountType == 1) {
            map.put("requestType", "50002");
            map.put("phone", AESUtil.aesEncrypt(account, AES_KEY));
            map.put("phoneCode", regions);
            map.put("smsType", "2");
            call = RetrofitHttp.getRetrofit(0).create(LoginService.class).getPhoneVerificationCode(map);
        } else {
            map.put("requestType", "50008");
            map.put("email", AESUtil.aesEncrypt(account, AES_KEY));
            map.put("emailType", "2");
            call = RetrofitHttp.getRetrofit(0).create(LoginService.class).getEmailVerificationCode(map);
        }
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(LoginActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    CommonUtils.onFailure(LoginActivity.this, 500, TAG);
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // Only "1" in data opens the code screen; any other value shows
                        // fail_to_get.
                        if ("1".equals(jsonObject.getString("data"))) {
                            Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                            // Passes the account, area code, account type and location on to
                            // VerificationCodeActivity.
                            intent.putExtra("verifyType", 3);
                            intent.putExtra("phone", account);
                            intent.putExtra("phoneCode", regions);
                            intent.putExtra("accountType", accountType);
                            intent.putExtra("lat", lat);
                            intent.putExtra("lng", lng);
                            // A missing invalid_minute throws JSONException, which is only
                            // printed, and no screen opens.
                            intent.putExtra("invalidMinute", jsonObject.getInt("invalid_minute"));
                            startActivity(intent);
                        } else {
                            CommonUtils.hintDialog(LoginActivity.this, getString(R.string.fail_to_get));
                        }
                    } else if (code == 202) {
                        // The same phone_not_exist text is shown for phone and email accounts.
                        CommonUtils.hintDialog(LoginActivity.this, getString(R.string.phone_not_exist));
                    } else if (code == 205) {
                        CommonUtils.hintDialog(LoginActivity.this, getString(R.string.max_message_count));
                    } else {
                        CommonUtils.onFailure(LoginActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(LoginActivity.this);
                CommonUtils.serviceError(LoginActivity.this, t);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires both the request code and AreaCodeActivity's result code 105; a cancelled pick
        // carries neither and is skipped.
        if (requestCode == RegisterActivity.AREA_CODE_REQUEST && resultCode == AreaCodeActivity.AREA_CODE_RESULT && data != null) {
            // Only the shown text changes here; AreaCodeActivity has already saved the code to
            // "save_login".
            RegionsBean regionsBean = (RegionsBean) data.getSerializableExtra("regionsBean");
            areaCode.setText(regionsBean.getPhone_code());
        }
    }

    /**
     * PasswordActivity sends "reset_password_success" after a reset; the user then logs in with
     * the new password.
     */
    private class ResetBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("reset_password_success".equals(intent.getAction())) {
                // The field is cleared so the old password has to be typed again.
                passwordEt.setText("");
                Toast.makeText(LoginActivity.this, getString(R.string.login_reset_password_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init; skipping it would leak the receiver with the
        // activity.
        unregisterReceiver(resetBroad);
    }
}
