/*
 * Card entry screen. initView shows the base title bar and wires the save button, then checkCard
 * normalizes the four fields and rejects empty ones. saveCard sends the fields in one request,
 * with a progress dialog shown until the reply. Code 200 with data "1" broadcasts
 * "save_card_success" and closes the screen. Other outcomes show a toast or go through the shared
 * CommonUtils handlers and leave the screen open.
 */
package com.pelritix.ride.personal.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.personal.service.PersonalService;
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

/**
 * Adds a payment card (number, expiry MM/YY, CVV, holder) and tells the card list to reload.
 */
public class AddCardActivity extends BaseActivity {

    /**
     * Passed to CommonUtils.onFailure to label non-200 replies from this screen.
     */
    private static final String TAG = "AddCardActivity";

    private EditText numberEt, expiryEt, cvvEt, holderEt;

    @Override
    protected int setLayoutViewId() {
        return R.layout.add_card_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.add_card));
        CommonUtils.setFont(this, findViewById(R.id.add_card_number_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.add_card_expiry_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.add_card_cvv_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.add_card_holder_text), "Montserrat-Medium");
        numberEt = (EditText) findViewById(R.id.add_card_number_edit);
        expiryEt = (EditText) findViewById(R.id.add_card_expiry_edit);
        cvvEt = (EditText) findViewById(R.id.add_card_cvv_edit);
        holderEt = (EditText) findViewById(R.id.add_card_holder_edit);
        CommonUtils.setFont(this, numberEt, "Montserrat-SemiBold");
        CommonUtils.setFont(this, expiryEt, "Montserrat-SemiBold");
        CommonUtils.setFont(this, cvvEt, "Montserrat-SemiBold");
        CommonUtils.setFont(this, holderEt, "Montserrat-SemiBold");
        Button saveBtn = (Button) findViewById(R.id.add_card_save_btn);
        CommonUtils.setFont(this, saveBtn, "Montserrat-Bold");
        saveBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click; only the save button goes on to checkCard.
        super.onClick(v);
        if (v.getId() == R.id.add_card_save_btn) {
            checkCard();
        }
    }

    private void checkCard() {
        // Spaces and hyphens are stripped from the number, so "1234 5678-9012" becomes
        // "123456789012". The other fields are only trimmed, so expiry is sent in whatever form
        // was typed.
        String number = numberEt.getText().toString().replaceAll("[\\s-]", "");
        String expiry = expiryEt.getText().toString().trim();
        String cvv = cvvEt.getText().toString().trim();
        String holder = holderEt.getText().toString().trim();
        // Only emptiness is checked here; digits, length and expiry format are left to the server,
        // whose reply decides success.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(expiry) || TextUtils.isEmpty(cvv) || TextUtils.isEmpty(holder)) {
            Toast.makeText(this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
        } else {
            saveCard(number, expiry, cvv, holder);
        }
    }

    private void saveCard(String number, String expiry, String cvv, String holder) {
        // The dialog is dismissed at the start of both callbacks, so it closes on every reply or
        // error.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40010");
        // If no token is saved, the default string "null" is sent in its place.
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "6");
        map.put("cardNumber", number);
        map.put("expirationDate", expiry);
        map.put("cardCode", cvv);
        map.put("cardHolder", holder);
        // enqueue runs the call in the background, and Retrofit on Android delivers both callbacks
        // on the main thread, so the views and toasts below can be touched directly.
        Call<JSONObject> call = RetrofitHttp.getRetrofit(0).create(PersonalService.class).saveCard(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AddCardActivity.this);
                JSONObject object = response.body();
                // A null body, as on a non-2xx status, is routed to onFailure with an
                // HttpException built from the response, so one error path handles both cases.
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    // getInt throws if code is missing. The catch only prints the trace, leaving
                    // the screen open without a message.
                    int code = object.getInt("code");
                    if (code == 200) {
                        // Success needs both code 200 and data equal to "1"; any other data value
                        // under code 200 shows the generic failure toast.
                        if ("1".equals(object.getString("data"))) {
                            sendBroadcast(new Intent("save_card_success"));
                            finish();
                        } else {
                            Toast.makeText(AddCardActivity.this, getString(R.string.operation_failure), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any non-200 code goes to the shared handler, labelled with TAG.
                        CommonUtils.onFailure(AddCardActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Network errors and the null-body case both end here, so the dialog is dismissed
                // before the shared error report.
                RequestDialog.dismiss(AddCardActivity.this);
                CommonUtils.serviceError(AddCardActivity.this, t);
            }
        });
    }
}
