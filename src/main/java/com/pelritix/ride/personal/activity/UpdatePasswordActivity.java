/*
 * Lets a signed-in user change their password. When the done button is tapped, the three fields
 * are read and checked for emptiness, a minimum length of eight characters and a matching
 * confirmation. They are then sent as CommonUtils.md5 values, with the stored token, through
 * LoginService. An eye icon beside each field switches that field between masked and plain text,
 * tracked by one boolean per field. A successful reply removes the saved password from
 * preferences, sends an "update_Password" broadcast and closes the screen; other replies show
 * dialogs or go to shared error handling.
 */
package com.pelritix.ride.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.service.LoginService;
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

public class UpdatePasswordActivity extends BaseActivity {

    private static final String TAG = "UpdatePasswordActivity";

    private ImageView oldShowImg, newShowImg, reenterShowImg;

    private EditText oldPassEt, newPassEt, reenterPassEt;

    private TextView titleTopText;

    /**
     * Each show flag mirrors whether its field currently shows plain text; the flag, the icon and
     * the transformation method are switched together.
     */
    private boolean showOldPass = false;


    private boolean showNewPass = false;

    private boolean showReenterPass = false;

    /**
     * Trimmed values captured on the done tap; updatePassword reads oldPass and newPass from these
     * fields, so they must be set before it runs.
     */
    private String oldPass, newPass, reenterPass;

    @Override
    protected int setLayoutViewId() {
        return R.layout.update_password_activity;
    }

    @Override
    protected void initView() {
        titleTopText = findViewById(R.id.login_common_description_text);
        titleTopText.setText(getString(R.string.update_password_top_description_text));
        CommonUtils.setFont(this, titleTopText, "Montserrat-Medium");

        oldPassEt = findViewById(R.id.old_password_edit);
        CommonUtils.setFont(this, oldPassEt, "Montserrat-SemiBold");

        newPassEt = findViewById(R.id.new_password_edit);
        CommonUtils.setFont(this, newPassEt, "Montserrat-SemiBold");

        reenterPassEt = findViewById(R.id.reenter_password_edit);
        CommonUtils.setFont(this, reenterPassEt, "Montserrat-SemiBold");

        oldShowImg = findViewById(R.id.old_pass_image);
        newShowImg = findViewById(R.id.new_pass_image);
        reenterShowImg = findViewById(R.id.reenter_pass_image);

        // The activity is the click listener for the three eye icons and the done button, and
        // onClick dispatches on the view id.
        oldShowImg.setOnClickListener(this);
        newShowImg.setOnClickListener(this);
        reenterShowImg.setOnClickListener(this);

        Button btn = findViewById(R.id.done_btn);
        CommonUtils.setFont(this, btn, "Montserrat-Bold");
        btn.setOnClickListener(this);

        CommonUtils.setFont(this, (TextView) findViewById(R.id.old_password_text), "Montserrat-Medium");
        CommonUtils.setFont(this, (TextView) findViewById(R.id.new_password_text), "Montserrat-Medium");
        CommonUtils.setFont(this, (TextView) findViewById(R.id.reenter_new_password_text), "Montserrat-Medium");


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_btn:
                oldPass = oldPassEt.getText().toString().trim();
                newPass = newPassEt.getText().toString().trim();
                reenterPass = reenterPassEt.getText().toString().trim();
                // The rules are checked in order: emptiness, then length, then equality, so only
                // the first failing rule shows a toast. Values are trimmed first, so surrounding
                // spaces never count toward the minimum; for example "  abc1234 " becomes
                // "abc1234", 7 characters, and is rejected.
                if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(reenterPass)) {
                    //A password field is empty
                    Toast.makeText(this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else {
                    // The eight-character minimum applies to all three values, including the old
                    // password.
                    if ((oldPass.length() < 8 || newPass.length() < 8 || reenterPass.length() < 8)) {
                        //Password length at least 8 digits
                        Toast.makeText(this, getResources().getString(R.string.password_length_hint), Toast.LENGTH_LONG).show();
                    } else {
                        //Determine if the two confirmation passwords match.
                        if (newPass.equals(reenterPass)) {//如果新输入的密码与再次输入密码一致则调用重置新密码接口
                            updatePassword();
                        } else {
                            //The two new input passwords are inconsistent!!
                            Toast.makeText(this, getString(R.string.unlike), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.new_pass_image:
                //如果显示密码
                if (!showNewPass) {
                    newShowImg.setImageResource(R.drawable.show);
                    showNewPass = true;
                    // HideReturnsTransformationMethod shows the characters as typed, and
                    // PasswordTransformationMethod masks them again.
                    newPassEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    newShowImg.setImageResource(R.drawable.hide);
                    showNewPass = false;
                    newPassEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                newPassEt.setSelection(newPassEt.getText().length());
                break;
            case R.id.old_pass_image:
                //如果显示密码
                if (!showOldPass) {
                    oldShowImg.setImageResource(R.drawable.show);
                    showOldPass = true;
                    oldPassEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldShowImg.setImageResource(R.drawable.hide);
                    showOldPass = false;
                    oldPassEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                oldPassEt.setSelection(oldPassEt.getText().length());
                break;
            case R.id.reenter_pass_image:
                //如果显示密码
                if (!showReenterPass) {
                    reenterShowImg.setImageResource(R.drawable.show);
                    showReenterPass = true;
                    reenterPassEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    reenterShowImg.setImageResource(R.drawable.hide);
                    showReenterPass = false;
                    reenterPassEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                reenterPassEt.setSelection(reenterPassEt.getText().length());

                break;
        }
    }

    /**
     * Modify password
     */
    private void updatePassword() {
        // The progress dialog stays up until one of the two callbacks dismisses it.
        RequestDialog.show(this);
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("requestType", "20003");
        // The token comes from shared preferences; when none is stored, the literal string "null"
        // is sent.
        requestMap.put("token", sp.getString("token", "null"));
        // Both passwords go through CommonUtils.md5 before being put into the request map.
        requestMap.put("oldPassword", CommonUtils.md5(oldPass));
        requestMap.put("newPassword", CommonUtils.md5(newPass));
        Call<JSONObject> call = RetrofitHttp.getRetrofit(0).create(LoginService.class).resetNewPassword(requestMap);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views and finish the activity.
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(UpdatePasswordActivity.this);
                JSONObject result = response.body();
                // A null body is sent to onFailure with an HttpException built from the response,
                // so the error display follows a single path.
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    // Code 200 with data "1" means the change succeeded, and 200 with any other
                    // data is only logged. Code 202 shows the password_nonentity hint, and any
                    // other code goes to CommonUtils.onFailure.
                    if (code == 200) {
                        if ("1".equals(result.getString("data"))) {
                            SharedPreferences.Editor editor = sp.edit();
                            // commit() writes synchronously, so the password entry is gone from
                            // preferences before the broadcast is sent.
                            editor.remove("password");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.setAction("update_Password");
                            // Any receiver registered for the "update_Password" action is notified
                            // before this screen closes.
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Timber.i("onResponse: \u4fee\u6539\u5931\u8d25!!!");
                        }
                    } else if (code == 202) {
                        CommonUtils.hintDialog(UpdatePasswordActivity.this, getString(R.string.password_nonentity));
                    } else {
                        CommonUtils.onFailure(UpdatePasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A missing or wrongly typed "code" or "data" key ends up here and is only
                    // printed; the dialog has already been dismissed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable) {
                RequestDialog.dismiss(UpdatePasswordActivity.this);
                CommonUtils.serviceError(UpdatePasswordActivity.this, throwable);
            }
        });
    }
}
