/*
 * Lets a user top up their balance by fetching the selectable amounts from the server, showing
 * them in a single-choice grid, and paying the chosen amount through PaymentService with PayU or
 * PayPal after a confirm dialog. amount and amountId track the current choice and are what the
 * payment call sends. Whether curLat was passed decides where the screen goes on back or after
 * payment. Without it, back simply closes and a successful payment also broadcasts the amount;
 * with it, both open CaptureActivity with the location extras and close. PaymentService reports
 * back through paymentSuccess and paymentFail and is released in onDestroy.
 */
package com.pelritix.ride.personal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.personal.adapter.MoneyGridAdapter;
import com.pelritix.ride.personal.bean.RechargeSelectBean;
import com.pelritix.ride.personal.service.PaymentService;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.personal.views.MyGridView;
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

/**
 * 充值金额
 */

public class RechargeActivity extends BaseActivity implements AdapterView.OnItemClickListener, PaymentService.PaymentResult {
    private static final String TAG = "RechargeActivity";

    private MoneyGridAdapter gridAdapter = null;
    private List<RechargeSelectBean> list = new ArrayList<>();
    private String curLat = null;
    private String curLng = null;
    private TextView moneyText;
    private MyGridView moneyGrid;
    private PaymentService paymentService;
    /**
     * Amount text and id of the selected grid item. They stay null until the amount list arrives
     * with at least one item.
     */
    private String amount, amountId;
    private String outArea;
    private String rideUser;
    /**
     * 1 after choosing PayU, 2 after PayPal, and 0 after cancelling the dialog or once onResume
     * has handled a PayU return.
     */
    private int payType = 0;

    @Override
    protected void init() {
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        outArea = getIntent().getStringExtra("outArea");
        rideUser = getIntent().getStringExtra("rideUser");
        paymentService = new PaymentService(this);
        // Payment results arrive through this activity's paymentSuccess and paymentFail.
        paymentService.paymentResult = this;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.deposit));
        CommonUtils.setFont(this, findViewById(R.id.add_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.minutes_to_your_balance_text), "Montserrat-Medium");
        moneyText = findViewById(R.id.deposit_money_text);
        CommonUtils.setFont(this, moneyText, "Montserrat-ExtraBold");
        moneyGrid = findViewById(R.id.money_select_grid);
        moneyGrid.setOnItemClickListener(this);
        Button payu = findViewById(R.id.payu_btn);
        CommonUtils.setFont(this, payu, "Montserrat-Bold");
        payu.setOnClickListener(this);
        Button paypal = findViewById(R.id.paypal_btn);
        CommonUtils.setFont(this, paypal, "Montserrat-Bold");
        paypal.setOnClickListener(this);
        requestRechargeMoney();
    }

    private void requestRechargeMoney() {
        RequestDialog.show(this);
        Map<String,String> params = new HashMap<>();
        // Request type 40008 asks for the amount options; a missing token is sent as the string
        // "null".
        params.put("requestType","40008");
        params.put("token",sp.getString("token","null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getRechargeMoney(params);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: jsonObject"+ response.body());
                RequestDialog.dismiss(RechargeActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        // The parsed list replaces the field, so onItemClick indexes the same list
                        // the grid shows.
                        list = gson.fromJson(array.toString(), new TypeToken<List<RechargeSelectBean>>() {}.getType());
                        // The first amount is selected by default. With an empty array nothing is
                        // selected, amount stays null and the grid is not filled.
                        if (list.size() > 0) {
                            amount = list.get(0).getAmount();
                            amountId = list.get(0).getId();
                            list.get(0).setChecked(true);
                            moneyText.setText(amount);
                            setAdapter(list);
                        }
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    private void setAdapter(List<RechargeSelectBean> list) {
        // Width is fixed at 320dp (300 + 20) and centred, whatever the number of items.
        int width = CommonUtils.dip2px(this, 300) + CommonUtils.dip2px(this, 20);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        moneyGrid.setLayoutParams(linearParams);
        if (gridAdapter == null) {
            gridAdapter = new MoneyGridAdapter(RechargeActivity.this, list);
            moneyGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.setList(list);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through backClick, so it behaves the same as the title bar's
        // back layout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void skipScan() {
        Intent intent = new Intent(RechargeActivity.this, CaptureActivity.class);
        intent.putExtra("curLat", curLat);
        intent.putExtra("curLng", curLng);
        intent.putExtra("outArea", outArea);
        intent.putExtra("rideUser",rideUser);
        startActivity(intent);
        finish();
    }

    private void backClick() {
        // An empty curLat means no location was passed, so the screen just closes; otherwise it
        // continues to CaptureActivity with the same extras it received.
        if (TextUtils.isEmpty(curLat)) {
            finish();
        } else {
            skipScan();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                backClick();
                break;
            case R.id.paypal_btn:
                payType = 2;
                showRechargeAffirmDialog(2);
                break;
            case R.id.payu_btn:
                payType = 1;
                showRechargeAffirmDialog(1);
                break;
            default:
                break;
        }
    }

    private void showRechargeAffirmDialog(final int paymentType) {
        // The text currently shown, rather than the amount field, fills the confirm message,
        // followed by a blank and the currency string.
        String hint = String.format(getString(R.string.confirm_deposit), moneyText.getText().toString().trim()
                + getString(R.string.blank) + getString(R.string.currency));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(hint);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // payType was already set in onClick; only this confirmed path calls the payment
                // service, with the amount and id of the current selection.
                paymentService.rechargePayment(paymentType, amount, amountId);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling clears payType so that onResume does not send the PayU broadcast.
                payType = 0;
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Single choice: the clicked item is checked and becomes amount and amountId, every other
        // item is unchecked, and then the grid is refreshed.
        for (int i = 0; i < list.size(); i++) {
            if (i == position) {
                list.get(i).setChecked(true);
                amount = list.get(i).getAmount();
                amountId = list.get(i).getId();
                moneyText.setText(amount);
            } else {
                list.get(i).setChecked(false);
            }
        }
        setAdapter(list);
    }

    @Override
    public void paymentSuccess() {
        // When no location was passed, the paid amount is broadcast under action
        // recharge_pay_success before the screen closes.
        if (TextUtils.isEmpty(curLat)) {
            Intent intent = new Intent();
            intent.setAction("recharge_pay_success");
            intent.putExtra("amount", amount);
            sendBroadcast(intent);
            finish();
        } else {
            skipScan();
        }
    }

    @Override
    public void paymentFail() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // payType is reset before the broadcast, so it is sent once per confirmed PayU choice. It
        // is sent on resume whatever the payment outcome was.
        if (payType == 1) {
            payType = 0;
            // 从PayU支付返回后发送广播
            Intent intent = new Intent();
            intent.setAction("payu_success");
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the payment service created in init.
        paymentService.release();
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.deposit_activity;
    }
}
