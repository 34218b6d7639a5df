/*
 * Shows and edits the signed-in user's profile. Fields are filled from the shared preferences in
 * sp and then refreshed by a user-detail request. Save validates the names and email and sends one
 * update request. The phone lock icon first unlocks the number field, then requests an SMS code
 * and hands off to VerificationCodeActivity. A receiver registered in init and removed in
 * onDestroy reloads the password or phone field from sp when either broadcast arrives. The shared
 * state runs through sp, which every path reads, and through the string fields that click handlers
 * fill before the network calls read them.
 */
package com.pelritix.ride.personal.activity;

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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.activity.AreaCodeActivity;
import com.pelritix.ride.login.activity.VerificationCodeActivity;
import com.pelritix.ride.login.bean.RegionsBean;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.personal.bean.EditInfoBean;
import com.pelritix.ride.personal.service.PersonalService;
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
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Profile edit screen: names, email and gender are prefilled from the shared preferences in sp,
 * refreshed once from the server, and saved back with one request. The phone field is changed
 * through a code sent to the new number; the password field only mirrors the value stored in sp.
 */
public class PersonalInfoEditActivity extends BaseActivity {
    private static final String TAG="InfoEditActivity";
    public static final String UPDATE_PASSWORD = "update_Password";
    private EditText firstNaEt, lastNaEt, emailEt;
    private ImageView gentlemanImg, ladyImg, phoneImg, otherImg, emailImg;
    private EditText numberEdit;
    private EditText passwordEdit;
    private TextView areaCode;
    /**
     * Gender value sent with the update request. genderSelectType keeps it in step with the two
     * images; "1" is the value before any data is loaded.
     */
    private String myGender = "1";
    /**
     * These are captured from the input fields in onClick just before a request starts, and the
     * request builders read them instead of the views. oldEmail comes from sp and is never null,
     * because its default there is "".
     */
    private String email, regions, phone, firstNa, lastNa, oldEmail;
    /**
     * oldPhone is the phone stored in sp; whether it is empty decides the SMS type of the code
     * request. emailAuth is the stored auth state that picks the email icon.
     */
    private String oldPhone, emailAuth;
    /**
     * Starts false, so the focus block runs only on the first time this instance's window gains
     * focus.
     */
    private boolean activityIsFocus = false;
    /**
     * Request code for the area-code picker, matched again in onActivityResult.
     */
    public static final int AREA_CODE_REQUEST = 104;

    /**
     * Registered in init and unregistered in onDestroy, so it lives exactly as long as this
     * activity instance.
     */
    private UpdateInfoBroad updateInfoBroad;

    @Override
    protected int setLayoutViewId() {
        return com.pelritix.ride.R.layout.personal_info_edit_activity;
    }

    @Override
    protected void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_PASSWORD);
        filter.addAction("update_user_info");
        updateInfoBroad = new UpdateInfoBroad();
        // Passing CommonUtils.APP_BROADCAST_PERMISSION means only senders holding that permission
        // can deliver these two actions to the receiver.
        registerReceiver(updateInfoBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        // Every view is looked up before initData runs, because initData writes to areaCode,
        // emailImg, the edit texts and the gender images.
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.info_title));
        CommonUtils.setFont(this, findViewById(R.id.first_name), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.last_name), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.gentleman_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.lady_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.info_email_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.phone_number_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.info_password_text), "Montserrat-Medium");
        areaCode = ((TextView) findViewById(R.id.area_code_text));
        CommonUtils.setFont(this, areaCode, "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.area_code_add_text), "Montserrat-Medium");
        View areaCodeLy = findViewById(R.id.area_layout);
        areaCodeLy.setOnClickListener(this);

        firstNaEt = (EditText) findViewById(R.id.first_name_edit);
        CommonUtils.setFont(this, firstNaEt, "Montserrat-SemiBold");
        lastNaEt = (EditText) findViewById(R.id.last_name_edit);
        CommonUtils.setFont(this, lastNaEt, "Montserrat-SemiBold");
        emailEt = (EditText) findViewById(R.id.info_email_edit);
        CommonUtils.setFont(this, emailEt, "Montserrat-SemiBold");
        gentlemanImg = (ImageView) findViewById(R.id.gentleman_image);
        ladyImg = (ImageView) findViewById(R.id.lady_image);
        gentlemanImg.setOnClickListener(this);
        ladyImg.setOnClickListener(this);
        numberEdit = (EditText) findViewById(R.id.info_phone_number_edit);
        CommonUtils.setFont(this, numberEdit, "Montserrat-SemiBold");
        passwordEdit = (EditText) findViewById(R.id.info_password_edit);
        CommonUtils.setFont(this, passwordEdit, "Montserrat-SemiBold");
        phoneImg = (ImageView) findViewById(R.id.info_phone_lock_img);
        phoneImg.setOnClickListener(this);
        findViewById(R.id.info_pass_image).setOnClickListener(this);
        emailImg = findViewById(R.id.info_email_image);
        Button saveBtn = findViewById(R.id.save_btn);
        CommonUtils.setFont(this, saveBtn, "Montserrat-Bold");
        saveBtn.setOnClickListener(this);
        // Cached values fill the form at once. The server request then runs and, on success,
        // overwrites sp and fills the form again.
        initData();
        getUserDetailInfo();
    }

    //Get user detail information
    private void getUserDetailInfo() {
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<>();
        // A missing token is sent as the literal text "null", not left out.
        params.put("requestType", "20008");
        params.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0).create(PersonalService.class).getUserDetailInfo(params)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(PersonalInfoEditActivity.this);
                        Timber.i("\u83b7\u5f97\u7528\u6237\u8be6\u7ec6\u4fe1\u606fUserDetailInfo="+response.body());
                        JSONObject result = response.body();
                        // A missing body, such as from a non-2xx reply, goes through the same
                        // onFailure path as a network error so the user sees the service error.
                        if (result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = result.getInt("code");
                            if (code == 200) {
                                EditInfoBean editInfoBean = gson.fromJson(result.getJSONObject("data").toString(), EditInfoBean.class);
                                String firstName = editInfoBean.getUserInfo().getFirstname();
                                // An empty or literal "null" first name is treated as an
                                // incomplete profile. The method returns before saving, so sp and
                                // the form keep their earlier values.
                                if ("null".equals(firstName) || TextUtils.isEmpty(firstName))
                                    return;
                                //Save user information
                                CommonUtils.saveUserInfo(sp, editInfoBean);
                                // Reloads the form from the values just saved, which replaces
                                // anything the user typed while the request was running.
                                initData();
                            } else {
                                CommonUtils.onFailure(PersonalInfoEditActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged. The dialog was already dismissed
                            // above, so the screen stays usable with the cached values.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(PersonalInfoEditActivity.this);
                        CommonUtils.serviceError(PersonalInfoEditActivity.this, t);
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !activityIsFocus) {
            if ("2".equals(emailAuth)) {

            }
            // Set after the check so that later focus changes, such as returning from another
            // screen, skip the block.
            activityIsFocus = true;
        }
    }

    //Initialization data
    private void initData() {
        // Any key missing from sp reads as "", so a first run shows empty fields with the first
        // gender selected.
        String firstName = sp.getString("info_firstName", "");
        String lastName = sp.getString("info_lastName", "");
        String gender = sp.getString("sp_key_gender", "");
        emailAuth = sp.getString("email_auth", "");
        // Only "0", "1" and "2" change the email icon; any other value keeps whatever image the
        // layout or an earlier call set.
        if ("0".equals(emailAuth)) {
            emailImg.setImageResource(R.drawable.no_update_img);
        } else if ("1".equals(emailAuth)) {
            emailImg.setImageResource(R.drawable.update_img);
        } else if ("2".equals(emailAuth)) {
            emailImg.setImageResource(R.drawable.student_email);
        }
        oldEmail = sp.getString("info_email", "");
        oldPhone = sp.getString("phone", "");
        String password = sp.getString("password", "");
        String phoneCode = sp.getString("sp_phone_code", "");
        // With no stored code, the area code text keeps its current value instead of being
        // cleared.
        if (!TextUtils.isEmpty(phoneCode)) {
            areaCode.setText(phoneCode);
        }
        if (!TextUtils.isEmpty(oldEmail)) {
            emailEt.setText(oldEmail);
        }
        // Gender is only applied when a first name is stored. For example, first name "Ann" with
        // gender "2" selects the lady image and sets myGender to "2", while gender "" falls
        // through to type 3.
        if (!TextUtils.isEmpty(firstName)) {
            firstNaEt.setText(firstName);
            lastNaEt.setText(lastName);
            if ("1".equals(gender)) {
                genderSelectType(1);
            } else if ("2".equals(gender)) {
                genderSelectType(2);
            } else {
                genderSelectType(3);
            }
        } else {
            genderSelectType(1);
        }

        // The phone is set even when empty, so a reload clears the field when no phone is stored.
        numberEdit.setText(oldPhone);
        if (!TextUtils.isEmpty(password)) {
            passwordEdit.setText(password);
        } else {
            // With no stored password, a fixed placeholder fills the field so it does not look
            // empty.
            passwordEdit.setText("12345678");
        }
    }

    /**
     * click event
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the password branch uses this intent; the other branches build their own or start
        // nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.gentleman_image:
                genderSelectType(1);
                break;
            case R.id.info_pass_image:
                intent.setClass(this, UpdatePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.lady_image:
                genderSelectType(2);
                break;
            case R.id.area_layout:
                startActivityForResult(new Intent(this, AreaCodeActivity.class), AREA_CODE_REQUEST);
                break;
            case R.id.info_phone_lock_img:
                // The lock image works in two steps. The first tap only enables the number field,
                // and a tap while it is enabled reads the number and area code and sends the code
                // request.
                if (!numberEdit.isEnabled()) {
                    numberEdit.setEnabled(true);
                    break;
                }
                phone = numberEdit.getText().toString().trim();
                regions = areaCode.getText().toString().trim();
                getVerificationCode();
                break;
            case R.id.save_btn:
                firstNa = firstNaEt.getText().toString().trim();
                lastNa = lastNaEt.getText().toString().trim();
                email = emailEt.getText().toString().trim();
                // Both names must be non-empty after trimming. The email check is skipped when the
                // email is unchanged or blank.
                if (!TextUtils.isEmpty(firstNa) && !TextUtils.isEmpty(lastNa)) {
                    if (oldEmail.equals(email) || TextUtils.isEmpty(email)) {
                        updateUserInfo();
                        return;
                    }
                    if (email.contains("@")) {
                        updateUserInfo();
                    } else {
                        CommonUtils.hintDialog(this, getResources().getString(R.string.email_error));
                    }

                } else {
                    CommonUtils.hintDialog(this, getResources().getString(R.string.not_null));
                }

                break;
        }
    }

    //Get the mobile phone verification code
    private void getVerificationCode() {
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("industryId", "1");
        params.put("requestType", "50002");
        params.put("phone", AESUtil.aesEncrypt(phone, "YOUR_AES_KEY_16B"));// The phone number of encryption
        params.put("phoneCode", regions);
        if (TextUtils.isEmpty(oldPhone)) {
            params.put("smsType", "1");
        } else {
            params.put("smsType", "2");
        }
        RetrofitHttp.getRetrofit(0).create(LoginService.class).getPhoneVerificationCode(params)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(PersonalInfoEditActivity.this);
                        JSONObject result = response.body();
                        if (result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = result.getInt("code");
                            if (code == 200) {
                                // Both code 200 and data "1" are needed before the verification
                                // screen opens; any other data value shows the fail-to-get hint.
                                String data = result.getString("data");
                                if ("1".equals(data)) {
                                    Log.i(TAG, "\u83b7\u53d6\u9a8c\u8bc1\u7801\u6210\u529fok");
                                    // If invalid_minute is missing, getInt throws, the catch below
                                    // only logs, and no screen opens.
                                    int invalidMinute = result.getInt("invalid_minute");
                                    Intent intent = new Intent(PersonalInfoEditActivity.this, VerificationCodeActivity.class);
                                    // VerificationCodeActivity receives the new number, the stored
                                    // old number and the area code, and the phone update happens
                                    // there. This screen only learns the result through the
                                    // update_user_info broadcast.
                                    intent.putExtra("verifyType", 2);
                                    intent.putExtra("phone", phone);
                                    intent.putExtra("oldPhone", oldPhone);
                                    intent.putExtra("phoneCode", regions);
                                    intent.putExtra("accountType", 1);
                                    intent.putExtra("invalidMinute", invalidMinute);
                                    startActivity(intent);
                                } else {
                                    CommonUtils.hintDialog(PersonalInfoEditActivity.this, getResources().getString(R.string.fail_to_get));
                                }
                            } else if (code == 205) {
                                CommonUtils.hintDialog(PersonalInfoEditActivity.this, getString(R.string.max_message_count));
                            } else {
                                CommonUtils.onFailure(PersonalInfoEditActivity.this, code, TAG);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(PersonalInfoEditActivity.this);
                        CommonUtils.serviceError(PersonalInfoEditActivity.this, t);
                    }
                });

    }

    //Perfect information registration
    private void updateUserInfo() {
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "20005");
        params.put("token", sp.getString("token", "null"));
        params.put("firstName", firstNa);
        params.put("lastName", lastNa);
        // A blank email is left out of the request rather than sent empty.
        if (!TextUtils.isEmpty(email))
            params.put("email", email);
        params.put("gender", myGender); //Gender 1: man; 2: woman; 3: other
        params.put("type", "2");
        RetrofitHttp.getRetrofit(0).create(LoginService.class).autonymRegister(params).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(PersonalInfoEditActivity.this);
                JSONObject result = response.body();
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        String data = result.getString("data");
                        if ("1".equals(data)) {
                            Log.i(TAG, "======\u4fee\u6539\u7528\u6237\u4fe1\u606f\u6210\u529fok");
                            Intent intent = new Intent();
                            intent.setAction("update_user_info");
                            // This activity's own receiver is registered for this action too, as
                            // are any other registered receivers. finish then leads to onDestroy,
                            // which unregisters it.
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Log.i(TAG, "======\u4fee\u6539\u7528\u6237\u4fe1\u606f\u5931\u8d25!!!");
                        }
                    } else if (code == 20007) {
                        CommonUtils.hintDialog(PersonalInfoEditActivity.this, getString(R.string.email_has_registered));
                    } else {
                        CommonUtils.onFailure(PersonalInfoEditActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PersonalInfoEditActivity.this);
                CommonUtils.serviceError(PersonalInfoEditActivity.this, t);
            }
        });
    }

    //Select the gender
    private void genderSelectType(int type) {
        switch (type) {
            case 1:
                myGender = "1";
                gentlemanImg.setImageResource(R.drawable.select_img);
                ladyImg.setImageResource(R.drawable.unselected_img);
                break;
            case 2:
                myGender = "2";
                gentlemanImg.setImageResource(R.drawable.unselected_img);
                ladyImg.setImageResource(R.drawable.select_img);
                break;
            case 3:
                myGender = "3";
                gentlemanImg.setImageResource(R.drawable.unselected_img);
                ladyImg.setImageResource(R.drawable.unselected_img);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and AreaCodeActivity's own result code must match, so a cancelled
        // picker leaves the area code unchanged.
        if (requestCode == AREA_CODE_REQUEST && resultCode == AreaCodeActivity.AREA_CODE_RESULT) {
            if (null != data) {
                RegionsBean regionsBean = (RegionsBean) data.getSerializableExtra("regionsBean");
                // Only the displayed text changes here. regions is read from this text later, when
                // the lock icon is tapped.
                areaCode.setText(regionsBean.getPhone_code());
            }

        }
    }

    /**
     * An inner class, so it reads the outer sp and updates the outer views directly.
     */
    private class UpdateInfoBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action reloads exactly one field from sp. A missing phone puts the text "null"
            // into the field; the password is not kept, so its masked field shows the placeholder.
            if (UPDATE_PASSWORD.equals(intent.getAction())) {
                String pass = sp.getString("password", "12345678");
                passwordEdit.setText(pass);
            } else if ("update_user_info".equals(intent.getAction())) {
                String phone = sp.getString("phone", "null");
                numberEdit.setText(phone);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init. Android throws IllegalArgumentException
        // when a receiver that is not registered is unregistered.
        unregisterReceiver(updateInfoBroad);
    }
}
