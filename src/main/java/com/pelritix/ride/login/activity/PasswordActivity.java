/*
 * Sets a new password, either at the end of registration or as a password reset, and the value of
 * the resetType extra chooses which. init reads resetType and registers a receiver for
 * "finish_activity", and onDestroy removes it again. Both fields are checked locally before the
 * MD5 of the password is sent to the server. On success, registration goes on to submit any stored
 * invitation code and then open MainActivity, while a reset broadcasts its result. In both paths
 * the screen closes through the "finish_activity" broadcast, not through a direct finish() call.
 */
package com.pelritix.ride.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.map.activity.MainActivity;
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

public class PasswordActivity extends BaseActivity {

    private static final String TAG = "PasswordActivity";
    private FinishBroad finishBroad;
    private RelativeLayout backLayout;
    private TextView titleTopText;
    private ImageView showPassword, showAgainPassword;
    /**
     * Each flag is true while its field shows plain text; both start false, which means masked.
     */
    private boolean showAndHidePassword, showAndHideAgainPassword;
    private EditText passEdit, passAgainEdit;
    private Button passBtn;
    /**
     * 1 means registration and 2 means password reset. The default 0 keeps the layout's button
     * text, and after a successful save neither branch acts on it.
     */
    private int resetType;

    @Override
    protected int setLayoutViewId() {
        return R.layout.password_activity;
    }

    @Override
    protected void init() {
        //获取携带的数据，区别，重置密码-- --注册
        resetType = getIntent().getIntExtra("resetType", 0);
        //注册广播，接收关闭Activity
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_activity");
        finishBroad = new FinishBroad();
        // Passing the permission means only senders holding CommonUtils.APP_BROADCAST_PERMISSION
        // can reach this receiver with "finish_activity".
        registerReceiver(finishBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {

        backLayout = (RelativeLayout) findViewById(R.id.main_back_layout);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        titleTopText = (TextView) findViewById(R.id.login_common_description_text);
        titleTopText.setText(getString(R.string.password_top_description_text));
        CommonUtils.setFont(this, titleTopText, "Montserrat-Medium");
        TextView passText = (TextView) findViewById(R.id.password_text_description);
        CommonUtils.setFont(this, passText, "Montserrat-Medium");
        TextView passAgainText = (TextView) findViewById(R.id.password_again_text_description);
        CommonUtils.setFont(this, passAgainText, "Montserrat-Medium");
        passEdit = (EditText) findViewById(R.id.password_edit);
        CommonUtils.setFont(this, passEdit, "Montserrat-SemiBold");
        passAgainEdit = (EditText) findViewById(R.id.password_again_edit);
        CommonUtils.setFont(this, passAgainEdit, "Montserrat-SemiBold");
        showPassword = (ImageView) findViewById(R.id.password_show_image);
        showAgainPassword = (ImageView) findViewById(R.id.password_again_show_image);
        showPassword.setOnClickListener(this);
        showAgainPassword.setOnClickListener(this);
        passBtn = (Button) findViewById(R.id.password_btn);
        CommonUtils.setFont(this, passBtn, "Montserrat-Bold");
        passBtn.setOnClickListener(this);
        // The button label follows the flow: "next" for registration and "done" for a reset.
        if (resetType == 1) {
            passBtn.setText(getString(R.string.verification_btn_next));
        } else if (resetType == 2) {
            passBtn.setText(getString(R.string.verification_btn_done));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.password_show_image:
                //显示 -- 隐藏切换
                if (!showAndHidePassword) {
                    showPassword.setImageResource(R.drawable.show);
                    showAndHidePassword = true;
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showPassword.setImageResource(R.drawable.hide);
                    showAndHidePassword = false;
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //光标所在位置
                passEdit.setSelection(passEdit.getText().length());
                break;
            case R.id.password_again_show_image:
                if (!showAndHideAgainPassword) {
                    showAgainPassword.setImageResource(R.drawable.show);
                    showAndHideAgainPassword = true;
                    passAgainEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showAgainPassword.setImageResource(R.drawable.hide);
                    showAndHideAgainPassword = false;
                    passAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //光标
                passAgainEdit.setSelection(passAgainEdit.getText().length());
                break;
            case R.id.password_btn:
                String password = passEdit.getText().toString().trim();
                // Both values are trimmed, so spaces at either end neither count toward the length
                // nor take part in the match.
                String passwordAgain = passAgainEdit.getText().toString().trim();
                //非空验证
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAgain)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                //两次输入的字符长度不能少于8
                if (password.length() < 8 || passwordAgain.length() < 8) {
                    Toast.makeText(this, getResources().getString(R.string.password_length_hint), Toast.LENGTH_LONG).show();
                    return;
                }
                //两次输入的字符不匹配
                if (!password.equals(passwordAgain)) {
                    Toast.makeText(this, getResources().getString(R.string.unlike), Toast.LENGTH_LONG).show();
                    return;
                }
                // At this point both strings are equal, so passing passwordAgain sends the same
                // value as password.
                submitPassword(passwordAgain);
                break;
            case R.id.main_back_layout:
                finish();
                break;
        }
    }
    //验证环节，提交新密码到服务器
    private void submitPassword(final String password) {
        // The loading dialog is dismissed in both onResponse and onFailure, so every finished
        // request closes it.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20022");
        // If no token is stored, the literal string "null" is sent as the token.
        map.put("token", sp.getString("token", "null"));
        map.put("password", CommonUtils.md5(password));

        RetrofitHttp.getRetrofit(0).create(LoginService.class)
                .resetNewPassword(map).
                enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(PasswordActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    // An empty body is handled like a transport error: it is wrapped in an
                    // HttpException built from the response and passed to onFailure, which
                    // dismisses the dialog again and reports it.
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        String fromServer = jsonObject.getString("data");
                        // Only data equal to "1" counts as success. A 200 reply with any other
                        // data shows a generic failure dialog, and non-200 codes are passed to
                        // CommonUtils.onFailure.
                        if ("1".equals(fromServer)) {
                            //修改密码成功，不在本地保存密码
                            SharedPreferences.Editor editor = sp.edit();
                            // This removes only the "password" key from sp; other stored values,
                            // such as the token and invitation code, stay.
                            editor.remove("password");
                            editor.apply();
                            if (resetType == 1) { //注册成功
                                //邀请码
                                String invitationCode = sp.getString("sp_invitation_code", "");
                                // For registration, a stored non-empty invitation code is
                                // submitted before leaving; without one the user goes straight to
                                // the main screen.
                                if (!TextUtils.isEmpty(invitationCode)) {
                                    submitInvitationCode(invitationCode);
                                } else {
                                    skipMain();
                                }

                            } else if (resetType == 2) {   //重置密码成功
                                sendBroadcast(new Intent("reset_password_success"));
                                // This screen closes through its own receiver, as does any other
                                // registered receiver for "finish_activity", so the reset flow
                                // ends without an explicit finish() here.
                                sendBroadcast(new Intent("finish_activity"));
                            }
                        } else {
                            CommonUtils.hintDialog(PasswordActivity.this, getString(R.string.operation_failure));
                        }
                    } else {
                        CommonUtils.onFailure(PasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A reply without the expected "code" or "data" fields is only logged; the
                    // dialog is already gone and the user stays on this screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PasswordActivity.this);
                CommonUtils.serviceError(PasswordActivity.this, t);
            }
        });
    }
    //提交邀请码
    private void submitInvitationCode(String invitationCode) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20007");
        map.put("token", sp.getString("token", "null"));
        // Sent under request type 20007 with the same token fallback as submitPassword.
        map.put("code", invitationCode);
        RetrofitHttp.getRetrofit(0).create(LoginService.class)
                .friendInvitationCode(map).
                enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(PasswordActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        //填写的邀请码验证通过后，跳转到主页面
                        skipMain();
                    } else {
                        // A rejected code leaves the user here, and the password has already been
                        // saved by this point.
                        CommonUtils.onFailure(PasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PasswordActivity.this);
                CommonUtils.serviceError(PasswordActivity.this, t);
            }
        });
    }
    private void skipMain() {
        // MainActivity is started before the broadcast, so the new screen is launched before this
        // one and the other screens in the flow close.
        Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
        startActivity(intent);
        sendBroadcast(new Intent("finish_activity"));

    }

    //接收广播后，关闭当前页面
    private class FinishBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            // Only the "finish_activity" action closes the screen; the filter registered in init
            // lets no other action through.
            if ("finish_activity".equals(data.getAction())) {
                PasswordActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registerReceiver call in init, so each instance removes the receiver
        // it registered.
        unregisterReceiver(finishBroad);
    }
}
