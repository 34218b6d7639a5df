/*
 * Runs the first sign-up screen. The user enters a phone number or email, picks an area code, may
 * type an invitation code, and must tick the agreement box before the register button does more
 * than show a toast. A register tap sends the account to the server through verifyAccount.
 * handlerRegister then either opens LoginActivity for an account that already exists, or
 * classifies the input as phone (type 1) or email (type 2) and lets registerMode go straight to
 * UserInfoActivity or first check the invitation code through authentication. Location is
 * requested from init, and the latest fix in lat/lng is forwarded to whichever screen opens next.
 */
package com.pelritix.ride.login.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.bean.RegionsBean;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.map.bean.LocationCall;
import com.pelritix.ride.personal.activity.WebActivity;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.LocationClient;
import com.pelritix.ride.utils.MyTagHandler;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity implements MyTagHandler.TagClickCallback, LocationClient.LocationCallBack {

    /**
     * Request code for AreaCodeActivity. onActivityResult reads the returned region only when both
     * this code and AreaCodeActivity.AREA_CODE_RESULT match.
     */
    public static final int AREA_CODE_REQUEST = 104;
    private static final String TAG = "RegisterActivity";
    /**
     * Ids handed to each MyTagHandler so tagClick can tell which TextView a link click came from:
     * 2 for the agreement line, 1 for the login line.
     */
    private static final int AGREEMENT_COUNT = 0X02;
    private static final int LOGIN_COUNT = 0X01;
    private TextView titleTopText;
    private TextView areaCode;
    private EditText phoneEt;
    /**
     * Changed only by checkAgreement. It starts false on every creation of the screen, so register
     * requests stay blocked until the user ticks the box.
     */
    private boolean isAgreement = false;
    private TextView agreementText;
    private TextView loginText;
    private ImageView checkImg;
    private Button registerBtn;
    private String phone;
    private String regions;
    private EditText codeEt;
    private String invitationCode;
    private FinishBroad finishBroad;
    private LocationClient locationClient;  //定位类
    /**
     * Stays 0 until locationCall delivers a fix, so a screen opened before the first fix, or
     * without location permission, receives 0,0.
     */
    private double lat = 0;
    private double lng = 0;

    @Override
    protected int setLayoutViewId() {
        return R.layout.register_activity;
    }

    @Override
    protected void init() {
        // The receiver is registered with the app broadcast permission and must be unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_activity");
        finishBroad = new FinishBroad();
        registerReceiver(finishBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
        // Starts location at once if fine location is already granted; otherwise it asks, and
        // onRequestPermissionsResult starts location later.
        getLocationPermission();
    }

    @Override
    protected void initView() {
        titleTopText = (TextView) findViewById(R.id.login_common_description_text);
        titleTopText.setText(getString(R.string.sign_up_top_description_text));
        CommonUtils.setFont(this, titleTopText, "Montserrat-Medium");
        areaCode = (TextView) findViewById(R.id.area_code_text);
        CommonUtils.setFont(this, areaCode, "Montserrat-Medium");
        TextView areaCodeAddText = (TextView) findViewById(R.id.area_code_add_text);
        CommonUtils.setFont(this, areaCodeAddText, "Montserrat-Medium");
        findViewById(R.id.area_layout).setOnClickListener(this);
        phoneEt = (EditText) findViewById(R.id.register_phone_edit);
        CommonUtils.setFont(this, phoneEt, "Montserrat-SemiBold");
        codeEt = (EditText) findViewById(R.id.register_code_edit);
        CommonUtils.setFont(this, codeEt, "Montserrat-SemiBold");
        agreementText = (TextView) findViewById(R.id.register_agreement_text);
        CommonUtils.setFont(this, agreementText, "Montserrat-Medium");
        loginText = (TextView) findViewById(R.id.register_login_text);
        CommonUtils.setFont(this, loginText, "Montserrat-Medium");
        // Wraps each link word in a custom tag. MyTagHandler turns tag0 and tag1 into clickable
        // spans whose index, 0 or 1, reaches tagClick.
        String str0 = "<tag0>" + getString(R.string.register_bottom_four_text) + "</tag0>"; //tag标记
        String str1 = "<tag1>" + getString(R.string.register_bottom_policy_text) + "</tag1>";
        String agreementValue = getString(R.string.register_agreement_description);        //得到格式化的字符串
        // The resource string's two placeholders receive the tagged words in order, so the tag0
        // word always comes first in the format arguments.
        String agreementStr = String.format(agreementValue, str0, str1);
        agreementText.setText(Html.fromHtml(agreementStr, null, new MyTagHandler(this, this, AGREEMENT_COUNT))); //显示效果并处理点击
        agreementText.setClickable(true);                                                   //设置控件可以正常点击
        // Without LinkMovementMethod the spans would still render but would not receive clicks.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        String str = "<tag0>" + getString(R.string.register_bottom_seven_text) + "</tag0>"; //tag标记
        String value = getString(R.string.register_bottom_six_text);                        //得到格式化的字符串
        // This format string takes a single placeholder, filled with the tag0 login word.
        String loginStr = String.format(value, str);
        loginText.setText(Html.fromHtml(loginStr, null, new MyTagHandler(this, this, LOGIN_COUNT))); //显示效果并处理点击
        loginText.setClickable(true);                                                       //设置控件可以正常点击
        loginText.setMovementMethod(LinkMovementMethod.getInstance());

        registerBtn = (Button) findViewById(R.id.register_btn);
        CommonUtils.setFont(this, registerBtn, "Montserrat-Bold");
        registerBtn.setOnClickListener(this);
        checkImg = (ImageView) findViewById(R.id.agreement_check_image);
        checkImg.setOnClickListener(this);

        // The literal "null" default marks a missing key. Each value is copied from shared into sp
        // only when it is present and non-empty, so an absent key never overwrites what sp already
        // holds.
        String phoneCode = shared.getString("phone_login_phone_code", "null"); //获取默认手机区号前缀
        String macAddress = shared.getString("exit_mac_address", "null");      //获取蓝牙mac地址
        String areaId = shared.getString("exit_area_id", "null");              //获取网点id
        String bikeId = shared.getString("exit_bike_id", "null");              //获取当前自行车id
        if (!"null".equals(macAddress) && !TextUtils.isEmpty(macAddress)) {    //将提取的数据保存到sp
            saveSpValue("sp_mac_address", macAddress);
        }
        if (!"null".equals(areaId) && !TextUtils.isEmpty(areaId)) {
            saveSpValue("sp_red_bike_area_id", areaId);
        }
        if (!"null".equals(bikeId) && !TextUtils.isEmpty(bikeId)) {
            saveSpValue("bike_id", bikeId);
        }
        // With no stored phone code, the layout's default area code text stays and is what gets
        // sent.
        if (!"null".equals(phoneCode) && !TextUtils.isEmpty(phoneCode)) {
            areaCode.setText(phoneCode);                                            //显示手机区号前缀
        }
    }

    //保存数据到SharedPreferences中
    private void saveSpValue(String key, String value) {
        // apply writes in the background, so the call does not block the UI thread.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * type and title tell WebActivity what to show; both callers here pass an empty url.
     */
    private void skipWebActivity(int type, String title, String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void tagClick(View view, int tagCount, int index) {
        if (tagCount == AGREEMENT_COUNT) {
            if (index == 0) {
                skipWebActivity(10, getString(R.string.register_bottom_four_text), "");
            } else if (index == 1) {
               skipWebActivity(8, getString(R.string.register_bottom_policy_text), "");
            }
        } else if (tagCount == LOGIN_COUNT) {
            if (index == 0) {
                startLogin();
            }
        }
    }

    private void startLogin() {
        // This screen is not finished here, so pressing back from login returns to it.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.area_layout:
                startActivityForResult(new Intent(this, AreaCodeActivity.class), AREA_CODE_REQUEST);
                break;
            case R.id.agreement_check_image:
                checkAgreement();
                break;
            case R.id.register_btn:
                // Inputs are captured at click time and later read by the async callbacks and by
                // completeUserInfo, so edits made after the click do not change the request
                // already sent.
                phone = phoneEt.getText().toString().trim();
                invitationCode = codeEt.getText().toString().trim();
                regions = areaCode.getText().toString().trim();
                // An empty account is checked before the agreement, so its toast wins when both
                // conditions fail.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else {
                    if (isAgreement) {
                        verifyAccount();
                    } else {
                        Toast.makeText(this, getString(R.string.agree_agreement_text), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Image and flag are always switched together, so the check mark never disagrees with
     * isAgreement.
     */
    private void checkAgreement() { //同意协议
        if (!isAgreement) {
            checkImg.setImageResource(R.drawable.check_img);
            isAgreement = true;
        } else {
            checkImg.setImageResource(R.drawable.uncheck_img);
            isAgreement = false;
        }
    }

    /**
     * accountType comes from handlerRegister (1 phone, 2 email). With an empty invitation code,
     * the server check is skipped entirely.
     */
    private void registerMode(final int accountType) { //注册方式
        if (TextUtils.isEmpty(invitationCode)) {
            completeUserInfo(accountType);
        } else {                                           //填写了邀请码的情况
            authentication(accountType);
        }
    }

    private void verifyAccount() { //验证手机号码/邮箱是否已经被使用过
        // Shows the progress dialog; both callback paths dismiss it before anything else.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1"); //当前公司id
        map.put("requestType", "10005"); //验证登录账号方式
        map.put("account", phone);

        // enqueue runs the request asynchronously, and Retrofit delivers the callbacks on the
        // Android main thread, so they may touch views directly.
        RetrofitHttp.getRetrofit(0).create(LoginService.class).verifyAccount(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RegisterActivity.this);
                // A null body is reported as code 500 through CommonUtils.onFailure. A body
                // without an int "code" throws JSONException, which is only printed and leaves the
                // user with no message.
                JSONObject jsonObj = response.body();
                if (jsonObj != null) {
                    try {
                        int code = jsonObj.getInt("code");
                        handlerRegister(code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    CommonUtils.onFailure(RegisterActivity.this, 500, TAG);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegisterActivity.this);
                CommonUtils.serviceError(RegisterActivity.this, t); //请求服务器失败
            }
        });
    }

    /**
     * Passes the raw account text (phone or email), the selected area code, the account type and
     * the current fix on to UserInfoActivity.
     */
    private void completeUserInfo(int accountType) {
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("accountType", accountType);
        intent.putExtra("phone", phone);
        intent.putExtra("phoneCode", regions);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivity(intent);
    }

    private void handlerAuthentication(int accountType) {
        // The invitation code reaches sp only after the server has accepted it.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_invitation_code", invitationCode);
        editor.apply();
        completeUserInfo(accountType);
    }

    private void handlerRegister(int code) {
        if (code == 202) { //该账号可以正常使用，开始注册
            // Checks run in order: CommonUtils.isNumber first, then "@". Input that passes neither
            // check shows register_error and never reaches registerMode.
            if (CommonUtils.isNumber(phone)) { //手机注册
                registerMode(1);
            } else if (phone.contains("@")) { //邮箱注册
                registerMode(2);
            } else {
                Toast.makeText(this, getString(R.string.register_error), Toast.LENGTH_SHORT).show();
            }
        } else if (code == 203) { //该账号已经使用过了
            // An account the server reports as used sends the user to LoginActivity with the
            // current fix instead of registering.
            startLogin();
        } else {
            CommonUtils.onFailure(this, code, TAG);
        }
    }

    /**
     * registerType is forwarded unchanged to handlerAuthentication once the code is accepted.
     */
    private void authentication(final int registerType) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "50006");
        map.put("inviteCode", invitationCode);

        RetrofitHttp.getRetrofit(0).create(LoginService.class).authentication(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RegisterActivity.this);
                JSONObject jsonObj = response.body();
                if (jsonObj == null) {
                    CommonUtils.onFailure(RegisterActivity.this, 500, TAG);
                    return;
                }
                try {
                    int code = jsonObj.getInt("code");
                    // Only code 200 with data "1" accepts the code. Code 200 with any other data
                    // shows the invitation_code_not_exist dialog, and any other code goes to
                    // CommonUtils.onFailure.
                    if (code == 200) {
                        String data = jsonObj.getString("data");
                        if ("1".equals(data)) { //邀请码验证通过
                            handlerAuthentication(registerType);
                        } else {
                            CommonUtils.hintDialog(RegisterActivity.this, getString(R.string.invitation_code_not_exist));
                        }
                    } else {
                        CommonUtils.onFailure(RegisterActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegisterActivity.this);
                CommonUtils.serviceError(RegisterActivity.this, t); //请求服务器失败
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen region's phone code replaces the area code text, and that text is what the
        // next register tap sends as phoneCode.
        if (requestCode == AREA_CODE_REQUEST && resultCode == AreaCodeActivity.AREA_CODE_RESULT) {
            if (data != null) {
                RegionsBean regionsBean = (RegionsBean) data.getSerializableExtra("regionsBean");
                areaCode.setText(regionsBean.getPhone_code());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver(finishBroad);
        // locationClient stays null when permission was never granted, hence the check.
        if (locationClient != null) {
            locationClient.stopLocation();      //停止定位
            locationClient = null;
        }
    }

    @Override
    public void locationCall(LocationCall locationCall) {
        // Every callback overwrites both values, so the latest fix is what the next screen
        // receives.
        if (locationCall != null) {
            lat = locationCall.getLat();
            lng = locationCall.getLon();
        }
    }

    private void startLocation() {
        // Either fine or coarse permission is enough; the method returns without creating a client
        // only when both are denied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The second argument is this activity as LocationCallBack, so fixes arrive in
        // locationCall.
        locationClient = new LocationClient(this, this, 0);
        locationClient.startLocation();
    }

    private void getLocationPermission() {
        // Only fine location is checked and requested here, so a coarse-only grant still triggers
        // the permission request.
        int checkSelfPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {//已经授权
            startLocation();
        } else {//没有授权，申请权限
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the request code used in getLocationPermission.
        if (requestCode == 1) {
            // 判断请求码，是否为刚才那个授权相关请求，若为刚才相关申请，则判断是否已经被授权
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //权限已经被授权
                startLocation();
            }
        }
    }

    /**
     * Finishes this activity on a "finish_activity" broadcast. UserInfoActivity listens for the
     * same action, so one broadcast closes both screens.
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
