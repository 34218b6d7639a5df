/*
 * Starts payments and recharges along three routes, each a request to app/pay via PersonalService
 * with a map built by getPaymentRequestMap, and reports confirmed success through the optional
 * paymentResult listener. The PayU route stores the returned tradeNo and opens the returned
 * redirect address. A later payu_success broadcast, caught by the receiver the constructor
 * registers, makes checkPaymentResult ask the server about that trade. The PayPal route fetches a
 * Braintree client token, opens PayPal's one-time payment and keeps the request type and params
 * until Braintree calls onPaymentMethodNonceCreated, which sends the nonce through requestPayPal.
 * requestStrip charges the stored card in one request.
 */
package com.pelritix.ride.personal.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseService;
import com.pelritix.ride.personal.activity.AddCardActivity;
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
 * payment service
 */

public class PaymentService extends BaseService implements PaymentMethodNonceCreatedListener {
    //获取 payPay 支付给的一些数据
    private int paymentRequestType = 0;
    /**
     * Together with paymentRequestType, keeps the request type and params of the last successful
     * startRequestPayPayl so the later nonce callback can send them again. A second start before
     * the nonce arrives overwrites both.
     */
    private String[] paymentRequestPrams;

    /**
     * Assigned only by a successful requestPayU and never cleared here. Until the first PayU start
     * every payu_success broadcast is ignored, and after that each broadcast checks the latest
     * trade.
     */
    private String tradeNo;//PayU返回的订单号。
    private PaymentBroadCast payUBroadCast = new PaymentBroadCast();//PayU网页端支付回调广播。
    public PaymentService(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("payu_success");
        // The field is replaced before registering, so release unregisters this instance rather
        // than the one built at field initialisation.
        payUBroadCast = new PaymentBroadCast();
        // Only senders holding CommonUtils.APP_BROADCAST_PERMISSION can reach the receiver. Every
        // construction registers a new receiver, so each instance needs its own release call.
        this.context.registerReceiver(payUBroadCast, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * Optional listener set by the caller, and every use checks it for null. paymentFail comes
     * only from the onFailure paths of requestPayU, requestStrip, startRequestPayPayl and
     * requestPayPal, a null body included. Server error codes and a data of 0 show a dialog or
     * write a log line without notifying the listener.
     */
    public PaymentResult paymentResult;

    /** Unregisters the payu_success receiver; the owning screen calls it when it is destroyed. */
    public void release() {
        context.unregisterReceiver(payUBroadCast);
    }

    public interface PaymentResult {
        void paymentSuccess();

        void paymentFail();
    }
    /**
     * Sends payType 12; the reply carries the trade number and the address where the user
     * completes payment.
     */
    public void requestPayU(int requestType, String... params) {
        RequestDialog.show(context);
        Map<String, String> map = getPaymentRequestMap(requestType, 12, params);
        PersonalService service = RetrofitHttp.getRetrofit(0).create(PersonalService.class);
        Call<JSONObject> paymentCall = service.getPaymentCall(map);
        paymentCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(context);
                JSONObject body = response.body();
                // A non-2xx reply has no body; passing it to onFailure notifies paymentFail and
                // the shared error handler.
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = body.getInt("code");
                    if (code == 200) {
                        JSONObject data = body.getJSONObject("data");
                        // Stored before leaving the app because the payu_success receiver needs it
                        // to check the outcome.
                        tradeNo = data.getString("tradeNo");
                        String redirectUrl = data.getString("redirectUri");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(redirectUrl));
                        context.startActivity(intent);
                    } else if (code == 40001) {
                        CommonUtils.hintDialog(context, context.getResources().getString(R.string.pay_error));
                    } else {
                        CommonUtils.onFailure(context, code, context.getClass().toString());
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the listener is not told.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (paymentResult != null) {
                    paymentResult.paymentFail();
                }
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
            }
        });
    }

    /**
     * Sends payType 6 and learns the outcome from this one reply, with no redirect or broadcast
     * step.
     */
    public void requestStrip(int requestType, String... params) {
        RequestDialog.show(context);
        Map<String, String> map = getPaymentRequestMap(requestType, 6, params);
        PersonalService service = RetrofitHttp.getRetrofit(0)
                .create(PersonalService.class);
        Call<JSONObject> payment = service.aNetPay(map);
        payment.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(context);
                JSONObject result = response.body();
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // paymentSuccess fires only for data 1; data 0 is a failed charge and only
                        // changes the log line.
                        if (paymentResult != null && "1".equals(result.getString("data"))) {
                            paymentResult.paymentSuccess();
                        }
                        String array = result.getString("data");
                        if ("1".equals(array)) {
                            Timber.i("onResponse: 支付成功");
                        } else if ("0".equals(array)) {
                            Timber.i("onResponse: 支付失败！！");
                        }
                    } else if (code == 40001) {
                        // For 40001 the server's own error message is shown.
                        String error = result.getString("error");
                        CommonUtils.hintDialog(context, error);
                    } else if (code == 40003) {//未添加银行卡
                        // Code 40003 sends the user to AddCardActivity to add a card.
                        Toast.makeText(context, context.getString(R.string.no_bank_card), Toast.LENGTH_LONG).show();
                        context.startActivity(new Intent(context, AddCardActivity.class));
                    } else {
                        CommonUtils.onFailure(context, code, context.getClass().toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (paymentResult != null) {
                    paymentResult.paymentFail();
                }
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
            }
        });
    }

    /**
     * The token request always uses requestType 40011 and sends the caller's type separately as
     * payRequestType. The later charge uses the caller's type.
     */
    public void startRequestPayPayl(final int payRequestType, final String... params) {
        RequestDialog.show(context);
        // Example: rechargePayment(2, "50", "3") calls this with 40002 and builds
        // {requestType=40011, amount=50, amountId=3, token, payType=0}; the next line then adds
        // payRequestType=40002.
        Map<String, String> paramMap = getPaymentRequestMap(40011, 0, params);
        paramMap.put("payRequestType", "" + payRequestType);
        PersonalService service = RetrofitHttp.getRetrofit(0).create(PersonalService.class);
        Call<JSONObject> jsonObjectCall = service.getPaymentCall(paramMap);
        // Inside the anonymous callback, this would name the callback, so the service is captured
        // here to register it with Braintree.
        final PaymentService listener = this;
        jsonObjectCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(context);
                JSONObject result = response.body();
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        JSONObject data = (JSONObject) result.get("data");
                        String clientToken = data.getString("token");
                        // The cast requires the service to have been built with an Activity
                        // context.
                        BraintreeFragment mBraintreeFragment = BraintreeFragment.
                                newInstance((Activity) context, clientToken);
                        // mBraintreeFragment is ready to use!
                        mBraintreeFragment.addListener(listener);//设置监听
                        String amount = data.getString("amount");
                        String currency = data.getString("currency");
                        // Amount and currency come from the server's reply, not from the caller's
                        // params.
                        PayPal.requestOneTimePayment(mBraintreeFragment, new PayPalRequest(amount).
                                currencyCode(currency));
                        Log.i(TAG, "onClick: 调起PayPal支付界面");
                        // Saved only once PayPal has been launched, for
                        // onPaymentMethodNonceCreated to read back.
                        paymentRequestType = payRequestType;
                        paymentRequestPrams = params;
                    } else if (code == 40001) {
                        CommonUtils.hintDialog(context, context.getResources().getString(R.string.pay_error));
                    } else {
                        CommonUtils.onFailure(context, code, context.getClass().toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (paymentResult != null) {
                    paymentResult.paymentFail();
                }
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
            }
        });
    }

    /** 支付回调*/
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Braintree calls this once a nonce exists; the names stay empty unless the nonce is a
        // PayPalAccountNonce.
        String nonce = paymentMethodNonce.getNonce();
        String firstName = "";
        String lastName = "";
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
            // Access additional information
            firstName = payPalAccountNonce.getFirstName();
            lastName = payPalAccountNonce.getLastName();
        }
        Log.i(TAG, "onPaymentMethodNonceCreated: PayPal界面支付成功回调 "
                + " firstName=" + firstName + " lastName=" + lastName);
        // The charge uses the type and params saved by startRequestPayPayl, so it depends on that
        // method having reached code 200 first.
        requestPayPal(paymentRequestType, nonce, firstName, lastName, paymentRequestPrams);
    }

    /** PayPal支付 (请求网络)*/
    public void requestPayPal(int requestType, String paymentMethodNonce, String firstName,
                              String lastName, String... param) {
        // Uses payType 4 and adds the nonce and the payer's names to the shared map before posting
        // through aNetPay, the same call requestStrip uses.
        RequestDialog.show(context);
        Map<String, String> paymentRequestMap = getPaymentRequestMap(requestType, 4, param);
        paymentRequestMap.put("paymentMethodNonce", paymentMethodNonce);
        paymentRequestMap.put("firstName", firstName);
        paymentRequestMap.put("lastName", lastName);
        PersonalService service = RetrofitHttp.getRetrofit(0)
                .create(PersonalService.class);
        Call<JSONObject> payment = service.aNetPay(paymentRequestMap);
        payment.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(context);
                JSONObject result = response.body();
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    // As in requestStrip, code 200 with data 1 alone triggers paymentSuccess.
                    if (code == 200) {
                        if (paymentResult != null && "1".equals(result.getString("data"))) {
                            paymentResult.paymentSuccess();
                        }
                        String array = result.getString("data");
                        if ("1".equals(array)) {
                            Timber.i("onResponse: 支付成功");
                        } else if ("0".equals(array)) {
                            Timber.i("onResponse: 支付失败！！");
                        }
                    } else if (code == 40001) {
                        String error = result.getString("error");
                        CommonUtils.hintDialog(context, error);
                    } else {
                        CommonUtils.onFailure(context, code, context.getClass().toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                if (paymentResult != null) {
                    paymentResult.paymentFail();
                }
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
            }
        });
    }

    /** 充值/支付接口公共参数设置。*/
    private Map<String, String> getPaymentRequestMap(int requestType, int payType, String... params) {
        // requestType, token and payType are always set. amount is set only for 40002, or for
        // 40011 when params were given, so a 40002 call with no params throws
        // ArrayIndexOutOfBoundsException. amountId is added only when exactly two params are
        // passed.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "" + requestType);
        if (requestType == 40002 || (requestType == 40011
                && params.length > 0)) { //充值需要额外设置金额和赠送的金额Id
            // Example: requestStrip(40002, "20") yields {requestType=40002, amount=20, token,
            // payType=6} with no amountId.
            map.put("amount", params[0]);
            if (params.length == 2) {
                map.put("amountId", params[1]);
            }
        }
        map.put("token", token);
        map.put("payType", "" + payType);
        return map;
    }
    /** 回调广播类，PayU专用回调广播。*/
    private class PaymentBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits deliveries to this action; a check runs only once
            // requestPayU has stored a tradeNo.
            if ("payu_success".equals(intent.getAction())) {
                if (!TextUtils.isEmpty(tradeNo)) {
                    checkPaymentResult(tradeNo);
                }
            }
        }
    }

    /** 检查支付结果。*/
    private void checkPaymentResult(String tradeNo) {
        // Queries with requestType 40006, the token and the stored tradeNo; no payType or amount
        // is sent.
        RequestDialog.show(context);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40006");
        map.put("token", token);
        map.put("tradeNo", tradeNo);
        PersonalService service = RetrofitHttp.getRetrofit(0).create(PersonalService.class);
        Call<JSONObject> paymentCall = service.getPaymentCall(map);
        paymentCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(context);
                JSONObject result = response.body();
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // Only data 1 counts as paid; any other value is logged without notifying
                        // the listener.
                        if ("1".equals(result.getString("data"))) {
                            Timber.i(TAG, "onResponse: payment success");
                            if (paymentResult != null) {
                                paymentResult.paymentSuccess();
                            }
                        } else {
                            Timber.i(TAG, "onResponse: pay fail");
                        }
                    } else {
                        CommonUtils.onFailure(context, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Unlike the four request methods, a failure here does not call paymentFail.
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
            }
        });
    }

    /**
     * type 1 routes to PayU, 2 to PayPal and any other value to the stored card. All three use
     * requestType 40002 and pass both amount and amountId.
     */
    public void rechargePayment(int type, String amount, String amountId) {
        String[] params = {amount, amountId};
        if (type == 1) {
            requestPayU(40002, params);
        } else if (type == 2) {
            startRequestPayPayl(40002, params);
        } else {
            requestStrip(40002, params);
        }
    }
}
