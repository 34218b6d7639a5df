/*
 * Shows the user's wallet balance and current membership plan, puts the top-up entry behind a
 * one-time recharge agreement, and sends taps on to the top-up, payment, coupon and membership
 * screens. initView finds the views and shows or hides the agreement panel from the saved flag. It
 * then fires two independent Retrofit requests; each one shows and dismisses the progress dialog
 * and fills one text view. A receiver registered in init and unregistered in onDestroy re-runs the
 * matching request when a top-up or membership broadcast arrives, so the figures refresh while the
 * screen is open. The checkbox state lives only in isAgree until the confirm button saves it.
 */
package com.pelritix.ride.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.membership.activity.MembershipActivity;
import com.pelritix.ride.membership.bean.MembershipInfo;
import com.pelritix.ride.membership.service.MembershipService;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

public class MyWalletActivity extends BaseActivity {
    private static final String TAG = "MyWalletActivity";
    private TextView myWalletText;
    private TextView membershipDescription;
    /**
     * Kept in a field so onDestroy unregisters the same instance that init registered.
     */
    private RechargeBroad rechargeBroad;
    /**
     * Replaced as a whole by each successful membership response; only the entry at index 0 feeds
     * the description text.
     */
    private List<MembershipInfo> membershipInfos = new ArrayList<>();

    /*充值协议控件*/
    private LinearLayout agreementLayout;
    private Button agreementBtn;
    private ImageView agreementImg;
    /*充值协议是否同意标识*/
    private boolean isAgree = false;


    /**
     * Registers for top-up success and for membership purchase or cancel, with the app broadcast
     * permission, so only senders holding that permission are delivered. The null handler makes
     * onReceive run on the main thread, which lets it start requests that update views.
     */
    @Override
    protected void init() {
        /*注册充值成功及会员变更广播,更新钱包 套餐*/
        IntentFilter filter = new IntentFilter();
        filter.addAction("recharge_pay_success");
        filter.addAction("pay_membership");
        filter.addAction("cancel_membership");
        rechargeBroad = new RechargeBroad();
        registerReceiver(rechargeBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * Order matters: agreementLayout must be found before isAgreeAgreement toggles it, and both
     * requests come last because their callbacks write to myWalletText and membershipDescription.
     */
    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.my_wallet_title));
        CommonUtils.setFont(this, findViewById(R.id.my_wallet_header), "Montserrat-Bold");
        myWalletText = (TextView) findViewById(R.id.my_wallet_dollars_text);
        membershipDescription = (TextView) findViewById(R.id.membership_description_text);
        CommonUtils.setFont(this, membershipDescription, "Montserrat-Medium");
        CommonUtils.setFont(this, myWalletText, "Montserrat-ExtraBold");
        findViewById(R.id.membership_layout).setOnClickListener(this);
        findViewById(R.id.deposit_layout).setOnClickListener(this);
        findViewById(R.id.payment_layout).setOnClickListener(this);
        findViewById(R.id.coupons_layout).setOnClickListener(this);
        CommonUtils.setFont(this, findViewById(R.id.membership_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.deposit_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.payment_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.coupons_text), "Montserrat-Bold");
        agreementLayout = (LinearLayout) findViewById(R.id.wallet_agreement_layout);
        CommonUtils.setFont(this, findViewById(R.id.my_wallet_agreement), "Montserrat-Medium");
        agreementImg = (ImageView) findViewById(R.id.wallet_agreement_image);
        agreementImg.setOnClickListener(this);
        agreementBtn = (Button) findViewById(R.id.wallet_agreement_btn);
        agreementBtn.setOnClickListener(this);
        CommonUtils.setFont(this, agreementBtn, "Montserrat-Bold");
        // The boolean result is ignored here; the call only syncs the panel's visibility with the
        // stored flag.
        isAgreeAgreement();

        // Both requests run at once and each calls show and dismiss on the dialog separately.
        requestWallet();
        getMembershipInfo();
    }

    /**
     * 请求我的钱包余额信息
     */
    private void requestWallet() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20019");
        // If no token was saved, the literal string "null" is sent as the token.
        map.put("token", sp.getString("token", "null"));

        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getMyMoney(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: jsonObject = " + response.body());
                RequestDialog.dismiss(MyWalletActivity.this);
                JSONObject jsonObject = response.body();
                // Retrofit leaves the body null for unsuccessful HTTP responses, so that case goes
                // through onFailure and shares its error handling.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    // The JSON code is separate from the HTTP status; any value other than 200
                    // goes to CommonUtils.onFailure together with TAG.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        // If amount is missing, the balance text keeps its previous value. For an
                        // amount of "12.50" the text becomes "12.50" followed by a space and the
                        // currency string.
                        if (data.has("amount")) {
                            String amount = data.getString("amount");
                            myWalletText.setText(String.format("%s %s", amount, getString(R.string.currency)));
                        }
                    } else {
                        CommonUtils.onFailure(MyWalletActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyWalletActivity.this);
                CommonUtils.serviceError(MyWalletActivity.this, t);
            }
        });

    }

    /**
     * 获得会员信息
     */
    private void getMembershipInfo() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20027");
        map.put("token", sp.getString("token", "null"));

        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        MembershipService service = retrofit.create(MembershipService.class);
        Call<JSONObject> call = service.getMembershipInfo(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyWalletActivity.this);
                JSONObject jsonObject = response.body();
                // Logged before the null check, so an empty body shows up in the log as null.
                Log.i(TAG, "获得会员信息: " + jsonObject);
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new Gson();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // Gson maps the server's data array into MembershipInfo objects through
                        // the TypeToken, replacing the old list.
                        membershipInfos = gson.fromJson(data.toString(), new TypeToken<List<MembershipInfo>>() {
                        }.getType());
                        // Only the first plan's title is formatted into the description; an empty
                        // array shows the no-active-membership text instead.
                        if (membershipInfos.size() > 0) {
                            String s=String.format(getString(R.string.membership_description), membershipInfos.get(0).getPlan().getTitle());
                            membershipDescription.setText(s);
                        }else {
                            membershipDescription.setText(getString(R.string.no_active_membership));
                        }
                    } else {
                        CommonUtils.onFailure(MyWalletActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyWalletActivity.this);
                CommonUtils.serviceError(MyWalletActivity.this, t);
            }
        });

    }


    /**
     * The deposit case reads the saved flag again on each tap, so the panel also reappears if the
     * flag is not set.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.deposit_layout://充值
                if (isAgreeAgreement()) {
                    startActivity(new Intent(MyWalletActivity.this, RechargeActivity.class));
                } else {
                    Toast.makeText(MyWalletActivity.this, getString(R.string.please_agree_agreement), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.payment_layout://支付管理
                startActivity(new Intent(MyWalletActivity.this, PaymentActivity.class));
                break;
            case R.id.coupons_layout://优惠券
                startActivity(new Intent(MyWalletActivity.this, CouponsActivity.class));
                break;
            case R.id.membership_layout://我的会员
                startActivity(new Intent(MyWalletActivity.this, MembershipActivity.class));
                break;
            case R.id.wallet_agreement_image:
                isAgree();
                break;
            case R.id.wallet_agreement_btn:
                agreementConfirmBtn();
                break;
        }
    }

    /**
     * 是否同意过充值协议并更改UI
     */
    private boolean isAgreeAgreement() {
        // A value of 1 means the user agreed; a missing key reads as 0, so the panel shows until
        // the user confirms.
        if (shared.getInt("agree_recharge_agreement", 0) == 1) {
            agreementLayout.setVisibility(View.GONE);
            return true;
        } else {
            agreementLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * 同意充值协议
     */
    private void agreementConfirmBtn() {
        // Saving needs the checkbox to have been ticked first. apply writes in the background, and
        // the flag then holds on later visits through isAgreeAgreement.
        if (isAgree) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt("agree_recharge_agreement", 1);
            editor.apply();
            agreementLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(MyWalletActivity.this, getString(R.string.please_agree_agreement), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 是否同意充值协议按钮
     */
    private void isAgree() {
        // The icon and the flag change together so the checkbox picture always matches isAgree.
        if (!isAgree) {
            agreementImg.setImageResource(R.drawable.check_img);
            isAgree = true;
        } else {
            agreementImg.setImageResource(R.drawable.uncheck_img);
            isAgree = false;
        }
    }

    /**
     * 内部类广播接收者,更新钱包和会员信息
     */
    private class RechargeBroad extends BroadcastReceiver {

        /**
         * Each action reloads only the section it affects: a top-up refreshes the balance, and a
         * membership purchase or cancel refreshes the plan text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("recharge_pay_success".equals(intent.getAction())) {
                requestWallet();
            } else if ("pay_membership".equals(intent.getAction())||"cancel_membership".equals(intent.getAction())){
                getMembershipInfo();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init; the receiver must not outlive the activity whose
        // views it updates.
        unregisterReceiver(rechargeBroad);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.my_wallet_activity;
    }
}
