/*
 * Runs the one-time-code screen used for login, phone change and password reset, as chosen by the
 * "verifyType" extra. init reads the contact and profile extras and sets the resend countdown,
 * which the Handler ticks once per second while the screen is visible. A resend click requests a
 * new phone or email code, and analysisData restarts the countdown from the server's
 * "invalid_minute". Once six digits are typed, onTextChanged sends the code to the login,
 * phone-update or password-reset request. A successful login saves the account to preferences and
 * then uploads the registration profile.
 */
package com.pelritix.ride.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.bean.LoginBean;
import com.pelritix.ride.login.bean.RegistrationBean;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.utils.AESUtil;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;
import com.jungly.gridpasswordview.GridPasswordView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Listens to the digit grid so each edit reaches onTextChanged, and takes clicks for both the back
 * button and the countdown text.
 */
public class VerificationCodeActivity extends BaseActivity implements GridPasswordView.OnPasswordChangedListener {

    private static final String TAG = "VerificationCode";
    /**
     * The one message code ("what") on the countdown Handler; every post and removal uses it.
     */
    private static final int VERIFICATION_CODE_TIME = 0;
    private GridPasswordView gridPasswordView;
    private RelativeLayout backLayout;
    private TextView time, titleTopText;
    private String phone, oldPhone, email, regions, firstNa, lastNa, gender;
    private double lat, lng;
    private int verifyType = 0; //1 = login, 2 = change phone, 3 = reset password
    /**
     * timeCount holds the seconds left before resend is allowed; accountType 1 sends resends by
     * SMS, and any other value sends them by email.
     */
    private int timeCount = 60, accountType;
    private FinishBroad finishBroad;
    /**
     * Minutes a code stays valid, first from the intent and later from each resend reply; stopTime
     * resets the countdown from it.
     */
    private int invalidMinute;

    @Override
    protected void init() {
        regions = getIntent().getStringExtra("phoneCode");
        phone = getIntent().getStringExtra("phone");
        oldPhone = getIntent().getStringExtra("oldPhone");
        verifyType = getIntent().getIntExtra("verifyType", 0);
        lat = getIntent().getDoubleExtra("lat", 0d);
        lng = getIntent().getDoubleExtra("lng", 0d);
        accountType = getIntent().getIntExtra("accountType", 0);
        gender = getIntent().getStringExtra("gender");
        firstNa = getIntent().getStringExtra("firstNa");
        lastNa = getIntent().getStringExtra("lastNa");
        email = getIntent().getStringExtra("email");
        invalidMinute = getIntent().getIntExtra("invalidMinute", 0);
        // With a missing "invalidMinute" extra this is 0, so the first tick drops timeCount to -1
        // and goes straight to stopTime, showing resend at once.
        timeCount = invalidMinute * 60;
        initBroad();
    }

    private void initBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_activity");
        finishBroad = new FinishBroad();
        // Passing the app permission limits delivery to senders that hold it; the receiver is
        // unregistered in onDestroy.
        registerReceiver(finishBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.verification_code_activity;
    }

    @Override
    protected void initView() {
        titleTopText = (TextView) findViewById(R.id.login_common_description_text);
        titleTopText.setText(getString(R.string.verification_top_description_text));
        CommonUtils.setFont(this, titleTopText, "Montserrat-Medium");
        TextView enterCodeText = (TextView) findViewById(R.id.enter_code_text);
        CommonUtils.setFont(this, enterCodeText, "Montserrat-Medium");
        TextView resendText = (TextView) findViewById(R.id.resend_text);
        CommonUtils.setFont(this, resendText, "Montserrat-Medium");
        gridPasswordView = (GridPasswordView) findViewById(R.id.password_view);
        gridPasswordView.setPasswordVisibility(true);
        gridPasswordView.setOnPasswordChangedListener(this);
        backLayout = (RelativeLayout) findViewById(R.id.main_back_layout);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        time = (TextView) findViewById(R.id.verification_code_time);
        CommonUtils.setFont(this, time, "Montserrat-Medium");
        time.setOnClickListener(this);
        // Stays disabled while the countdown shows, so the resend click only works once stopTime
        // enables it.
        time.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts one tick chain, dropping any tick still pending from a pause without
        // stop, and onStop removes pending ticks. The countdown therefore pauses while hidden and
        // continues from the remaining timeCount.
        handler.removeMessages(VERIFICATION_CODE_TIME);
        handler.sendEmptyMessageDelayed(VERIFICATION_CODE_TIME, 1000);
    }

    /**
     * Formats seconds as minutes and seconds with padded fields, e.g. 125 gives minute "02",
     * second 5 padded to "05", text "02:05".
     */
    private void startTime(int timeCount) {
        String minute = "0" + timeCount / 60;
        int second = timeCount % 60;
        String secondTwo;
        if (second < 10) {
            secondTwo = "0" + second;
        } else {
            secondTwo = second + "";
        }
        String text = String.format("%s:%s", minute, secondTwo);
        time.setText(text);
        // Disabled again on every tick, since a resend re-enters the countdown after stopTime
        // enabled the text.
        time.setEnabled(false);
    }


    /**
     * Ends the countdown: resets timeCount to a full period and swaps the timer text for a
     * clickable resend label.
     */
    private void stopTime() {
        timeCount = invalidMinute * 60;
        time.setEnabled(true);
        time.setText(getString(R.string.resend));
        // Drops any queued tick so no tick can overwrite the resend label.
        handler.removeMessages(VERIFICATION_CODE_TIME);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_back_layout:
                finish();
                break;
            //resend the code once the countdown has ended
            case R.id.verification_code_time:
                // accountType picks the channel; the resend goes to whichever endpoint sent the
                // first code.
                if (accountType == 1) {
                    getPhoneVerificationCode();
                } else {
                    getEmailVerificationCode();
                }
                break;
        }
    }

    private void getPhoneVerificationCode() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "50002");
        // The phone is encrypted by AESUtil before sending, while the dial code goes in plain
        // text.
        map.put("phone", AESUtil.aesEncrypt(phone, "YOUR_AES_KEY_16B"));
        map.put("phoneCode", regions);
        // Maps the screen purpose to smsType: login sends 1, phone change sends 1 with no old
        // phone on file and 2 otherwise, reset sends 2, and any other verifyType sends no smsType.
        if (verifyType == 1) {
            map.put("smsType", "1");
        } else if (verifyType == 2) {
            if (TextUtils.isEmpty(oldPhone)) {
                map.put("smsType", "1");
            } else {
                map.put("smsType", "2");
            }
        } else if (verifyType == 3) {
            map.put("smsType", "2");
        }

        // Retrofit on Android runs these callbacks on the main thread, so analysisData may touch
        // views and the Handler directly.
        RetrofitHttp.getRetrofit(0).create(LoginService.class).getPhoneVerificationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                analysisData(response);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    private void getEmailVerificationCode() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "50008");
        map.put("email", AESUtil.aesEncrypt(phone, "YOUR_AES_KEY_16B"));
        // Login sends emailType 1 and reset sends 2; other verifyType values, phone change
        // included, send no emailType.
        if (verifyType == 1) {
            map.put("emailType", "1");
        } else if (verifyType == 3) {
            map.put("emailType", "2");
        }

        RetrofitHttp.getRetrofit(0).create(LoginService.class).getEmailVerificationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                analysisData(response);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    /**
     * Shared reply handler for both resend requests; it closes the progress dialog first so every
     * branch leaves it closed.
     */
    private void analysisData(Response<JSONObject> response) {
        RequestDialog.dismiss(this);
        JSONObject jsonObject = response.body();
        if (jsonObject == null) {
            // A null body (e.g. a non-2xx status) is wrapped in an HttpException so it gets the
            // same error display as a transport failure.
            CommonUtils.serviceError(this, new HttpException(response));
            return;
        }
        try {
            int code = jsonObject.getInt("code");
            // 200 with data "1" means a code was sent, 205 means the send limit was hit, and any
            // other code goes to the shared failure handler.
            if (code == 200) {
                String data = jsonObject.getString("data");
                if ("1".equals(data)) {
                    invalidMinute = jsonObject.getInt("invalid_minute");
                    // E.g. invalid_minute 2 gives 120 seconds.
                    timeCount = invalidMinute * 60;
                    // Sent with no delay, so the first tick runs at once and shows "01:59" for 120
                    // seconds; resend is only clickable after stopTime cleared the queue, so one
                    // tick chain runs.
                    handler.sendEmptyMessage(VERIFICATION_CODE_TIME);
                    Log.i(TAG, "\u83b7\u53d6\u9a8c\u8bc1\u7801\u6210\u529fok");
                } else {
                    CommonUtils.hintDialog(this, getResources().getString(R.string.fail_to_get));
                }
            } else if (code == 205) {
                CommonUtils.hintDialog(this, getString(R.string.max_message_count));
            } else {
                CommonUtils.onFailure(this, code, TAG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the reset code through the login endpoint with request type 10004. A 200 reply
     * carries a token, which is stored before PasswordActivity opens in reset mode 2.
     */
    private void forgotPassword(String phone, String code) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "1");
        map.put("requestType", "10004");
        map.put("phone", phone);
        map.put("code", code);
        RetrofitHttp.getRetrofit(0).create(LoginService.class).login(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        String token = jsonObject.getString("data");
                        // The token is written before PasswordActivity starts, so that screen can
                        // read it from the same preferences.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("token", token);
                        editor.apply();
                        Intent intent = new Intent(VerificationCodeActivity.this, PasswordActivity.class);
                        intent.putExtra("resetType", 2);
                        startActivity(intent);
                    } else if (code == 204) {
                        CommonUtils.hintDialog(VerificationCodeActivity.this, getString(R.string.invalid_code));
                    } else if (code == 202) {
                        CommonUtils.hintDialog(VerificationCodeActivity.this, getString(R.string.phone_not_exist));
                    } else {
                        CommonUtils.onFailure(VerificationCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    /**
     * Sends the new phone, code and dial code with the stored token; phone is final because the
     * callback saves it on success.
     */
    private void updatePhone(final String phone, String code) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20023");
        map.put("token", sp.getString("token", "null"));
        map.put("phone", phone);
        map.put("code", code);
        map.put("phoneCode", regions);
        RetrofitHttp.getRetrofit(0).create(LoginService.class).updatePhone(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        String data = jsonObject.getString("data");
                        if ("1".equals(data)) {
                            // The local phone is replaced only after the server confirms with data
                            // "1".
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("phone", phone);
                            editor.apply();
                            //tell other screens to reload the user info
                            Intent intent = new Intent();
                            intent.setAction("update_user_info");
                            // Broadcast before finishing so listening screens reload profile data
                            // that now holds the new phone.
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Log.i(TAG, "onResponse: \u4fee\u6539\u624b\u673a\u53f7\u5931\u8d25!!!!");
                            CommonUtils.hintDialog(VerificationCodeActivity.this, getString(R.string.change_failed));
                        }
                    } else {
                        CommonUtils.onFailure(VerificationCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    /**
     * Logs in with the phone and code plus device details. A 200 reply is parsed into a LoginBean
     * and goes to handlerResult, and 204 means a wrong code.
     */
    private void login(String phone, String code) {
        RequestDialog.show(this);
        final Map<String, String> map = new HashMap<>();
        map.put("industryType", "1");
        map.put("requestType", "10002");
        map.put("phone", phone);
        map.put("code", code);
        map.put("deviceType", "1");
        // The push token comes from the second preferences store (shared), not sp, and is sent as
        // the text "null" when absent.
        map.put("deviceToken", shared.getString("google_push_token", "null"));
        map.put("deviceUUID", CommonUtils.getUniqueId(this));
        // The 0/0 default from init means "no location", so coordinates are sent only when at
        // least one is non-zero.
        if (lat != 0 || lng != 0) {
            map.put("lat", lat + "");
            map.put("lng", lng + "");
        }
        map.put("phoneCode", regions);
        RetrofitHttp.getRetrofit(0).create(LoginService.class).login(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Gson maps the "data" object onto LoginBean after it is turned back into a JSON
                // string.
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        LoginBean bean = gson.fromJson(data.toString(), LoginBean.class);
                        handlerResult(bean);
                    } else if (code == 204) {
                        CommonUtils.hintDialog(VerificationCodeActivity.this, getResources().getString(R.string.invalid_code));
                    } else {
                        CommonUtils.onFailure(VerificationCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    /**
     * Sends the names, gender and optional email collected earlier as a type-1 profile. It must
     * run after saveToSp, because the token it sends is read back from sp.
     */
    private void uploadUserInfo() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20005");
        map.put("token", sp.getString("token", "null"));
        map.put("firstName", firstNa);
        map.put("lastName", lastNa);
        // An empty or null email is left out of the request instead of being sent blank.
        if (!TextUtils.isEmpty(email)) {
            map.put("email", email);
        }
        map.put("gender", gender);
        map.put("type", "1");
        RetrofitHttp.getRetrofit(0).create(LoginService.class).autonymRegister(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        RegistrationBean bean = gson.fromJson(data.toString(), RegistrationBean.class);
                        // Only a result of "1" moves on to PasswordActivity in mode 1; any other
                        // result shows a failure hint and keeps the user here.
                        if ("1".equals(bean.getResult())) {
                            Intent intent = new Intent(VerificationCodeActivity.this,
                                    PasswordActivity.class);
                            intent.putExtra("resetType", 1);
                            startActivity(intent);
                        } else {
                            CommonUtils.hintDialog(VerificationCodeActivity.this, getString(R.string.operation_failure));
                        }
                    } else {
                        CommonUtils.onFailure(VerificationCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(VerificationCodeActivity.this);
                CommonUtils.serviceError(VerificationCodeActivity.this, t);
            }
        });
    }

    /**
     * Order matters: apply() updates the in-memory preferences at once, so uploadUserInfo reads
     * the new token saved just before it.
     */
    private void handlerResult(LoginBean bean) {
        saveToSp(bean);
        uploadUserInfo();
    }

    private void saveToSp(LoginBean bean) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uId", bean.getuId());
        // Stores the phone this screen was opened with, not a value from the reply.
        editor.putString("phone", phone);
        editor.putString("nickName", bean.getNickName());
        editor.putString("industryId", bean.getIndustryId());
        editor.putString("token", bean.getToken());
        editor.putString("authStatus", bean.getAuthStatus());
        editor.apply();
    }

    @Override
    public void onTextChanged(String psw) {
        // Fires on every edit, but a request goes out only when the sixth digit is entered.
        // verifyType 0 or any unknown value sends nothing.
        if (psw.length() == 6) {
            String code = gridPasswordView.getPassWord();
            if (verifyType == 1) {
                login(phone, code);
            } else if (verifyType == 2) {
                updatePhone(phone, code);
            } else if (verifyType == 3) {
                forgotPassword(phone, code);
            }
        }
    }

    @Override
    public void onInputFinish(String psw) {

    }

    //ticks the resend countdown once per second
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick takes one second off and reschedules itself while time remains; e.g. from
            // 60 the ticks show "00:59" down to "00:01", and the tick reaching 0 calls stopTime.
            if (msg.what == VERIFICATION_CODE_TIME) {
                timeCount--;
                if (timeCount > 0) {
                    startTime(timeCount);
                    handler.sendEmptyMessageDelayed(VERIFICATION_CODE_TIME, 1000);
                } else {
                    stopTime();
                }
            }
        }
    };

    /**
     * Closes this screen when another part of the app sends the "finish_activity" broadcast, e.g.
     * once a later step of the flow is done.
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

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onResume: removing queued ticks freezes timeCount while the screen is hidden.
        handler.removeMessages(VERIFICATION_CODE_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in initBroad; the receiver stays active from init until
        // destruction.
        unregisterReceiver(finishBroad);
    }
}
