/*
 * Lists the user's saved payment methods in a horizontal RecyclerView with the default first, and
 * lets the user set a method as default or delete it. requestCardList fetches a CardBean into
 * card, and setAdapter reorders it and creates or refreshes the adapter. A tap on a card arrives
 * as a CARD_ITEM_CLICK broadcast with a position. The receiver stores it in cardPosition and opens
 * a CardSetDialog; its cardSetIndex callback leads to a confirmation and then the set-default or
 * delete request, which reloads the list on success. Both dialogs read the method id from card's
 * list at cardPosition, so the two must refer to the same list.
 */
package com.pelritix.ride.personal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.personal.adapter.CardAdapter;
import com.pelritix.ride.personal.bean.CardBean;
import com.pelritix.ride.personal.bean.CardListBean;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.CardSetDialog;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

public class PaymentActivity extends BaseActivity implements CardSetDialog.CardSetCallBack {

    private static final String TAG = "PaymentActivity";
    private RecyclerView recyclerView;
    /**
     * Action for a card tap; the receiver expects an int "position" extra indexing the reordered
     * list.
     */
    public static final String CARD_ITEM_CLICK = "card_item_click";
    private CardAdapter cardAdapter;
    private UpdateCardListBroad updateCardListBroad;
    /**
     * Index into card's reordered payment list; it is set only after the receiver's bounds check.
     */
    private int cardPosition;
    /**
     * Null until the first successful list response; card taps are ignored until then.
     */
    private CardBean card = null;
    /*入口标识,默认为0*/
    private int tag = 0;

    @Override
    protected void init() {
        /*注册绑定银行卡成功广播更新卡列表,以及卡片点击广播*/
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("save_card_success");
        intentFilter.addAction(CARD_ITEM_CLICK);
        updateCardListBroad = new UpdateCardListBroad();
        // Registered with the app broadcast permission and the main-thread default, so onReceive
        // can safely touch card and open dialogs.
        registerReceiver(updateCardListBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        tag = getIntent().getIntExtra("tag", 0);

        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.payment));

        Button addCardBtn = (Button) findViewById(R.id.add_card_btn);
        CommonUtils.setFont(this, addCardBtn, "Montserrat-Bold");
        addCardBtn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.card_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        requestCardList();
    }

    /**
     * 请求银行卡列表数据
     */
    private void requestCardList() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40009");
        map.put("token", sp.getString("token", "null"));
        // The same payType value goes with the set-default and delete requests below.
        map.put("payType", "6");

        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getCardList(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Log.i(TAG, "onResponse: " + response.body());
                RequestDialog.dismiss(PaymentActivity.this);
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        JSONObject data = (JSONObject) object.get("data");
                        // Each successful load replaces card with the server's data; setAdapter
                        // runs only when Gson produced an object.
                        card = gson.fromJson(data.toString(), CardBean.class);
                        if (card != null) {
                            setAdapter();
                        }

                    } else {
                        CommonUtils.onFailure(PaymentActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PaymentActivity.this);
                CommonUtils.serviceError(PaymentActivity.this, t);
            }
        });
    }

    /**
     * 设置card适配器,并把默认支付的支付方式排在第一位
     */
    private void setAdapter() {
        // Moves the default method to the front and keeps the others in order. For methods A, B, C
        // with default B: A is appended giving [A], B is inserted at 0 giving [B, A], C is
        // appended giving [B, A, C]. If no id matches, the order is unchanged.
        List<CardListBean> cardListBeen = new ArrayList<>();
        if (card.getPaymentList() == null) {
            return;
        }
        for (int i = 0; i < card.getPaymentList().size(); i++) {
            if (card.getDefaultPaymentId().equals(card.getPaymentList().get(i).getId())) {
                cardListBeen.add(0, card.getPaymentList().get(i));
            } else {
                cardListBeen.add(card.getPaymentList().get(i));
            }
        }
        card.setPaymentList(cardListBeen);
        // The adapter is created once, then reused with the new card and a full refresh on later
        // loads.
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter(this, card);
            recyclerView.setAdapter(cardAdapter);
        } else {
            cardAdapter.setCard(card);
            cardAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.add_card_btn) {
            startActivity(new Intent(this, AddCardActivity.class));
        }
    }

    /**
     * 设置和删除银行卡回调
     */
    @Override
    public void cardSetIndex(int index) {
        if (index == 0) {
            confirmDialog(index, getString(R.string.set_default_card));
        } else if (index == 1) {
            confirmDialog(index, getString(R.string.delete_card_text));
        }
    }

    /**
     * 弹出设置默认银行卡和删除银行卡的对话框
     */
    private void setDefaultAndDeleteCard() {
        // Tells the dialog whether the tapped method is already the default, by comparing its id
        // with getDefaultPaymentId.
        String cardId = card.getPaymentList().get(cardPosition).getId();
        if (card.getDefaultPaymentId().equals(cardId)) {
            new CardSetDialog(PaymentActivity.this, PaymentActivity.this, true, 0);
        } else {
            new CardSetDialog(PaymentActivity.this, PaymentActivity.this, false, 0);
        }
    }


    /**
     * 提示框
     */
    private void confirmDialog(final int index, String msg) {
        // The id is captured when the dialog is built, so confirming acts on the tapped method
        // even if a reload changes cardPosition's meaning meanwhile.
        final String cardId = card.getPaymentList().get(cardPosition).getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // index passes through as the request type: 0 sets the default and 1 deletes.
                if (index == 0) {
                    requestSetDefaultAndDeleteCard(cardId, index);
                } else if (index == 1) {
                    requestSetDefaultAndDeleteCard(cardId, index);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 设置默认银行卡或者删除银行卡
     */
    private void requestSetDefaultAndDeleteCard(final String cardId, final int type) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        // Only 0 and 1 arrive here from confirmDialog; they select the set-default or delete
        // request type.
        if (type == 0) {
            map.put("requestType", "40012");
        } else if (type == 1) {
            map.put("requestType", "40014");
        }
        map.put("token", sp.getString("token", "null"));
        map.put("customerPaymentProfileId", cardId);
        map.put("payType", "6");
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        // Both operations use the setDefaultCard service call and differ only by requestType.
        Call<JSONObject> call = personalService.setDefaultCard(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(PaymentActivity.this);
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String result = object.getString("data");
                        // A data value of "1" means the server applied the change; the whole list
                        // is then reloaded so the order and default match the server. Any other
                        // value shows a failure toast.
                        if ("1".equals(result)) {
                            requestCardList();
                        } else {
                            Timber.i("onResponse: 设置默认银行卡失败！！");
                            Toast.makeText(PaymentActivity.this, getString(R.string.operation_failure), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        CommonUtils.onFailure(PaymentActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PaymentActivity.this);
                CommonUtils.serviceError(PaymentActivity.this, t);
            }
        });
    }


    private class UpdateCardListBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("save_card_success".equals(intent.getAction())) {
                requestCardList();
            } else if (CARD_ITEM_CLICK.equals(intent.getAction())) {
                // The -1 default and the bounds check drop taps with a missing or stale position,
                // for example position 3 on a three-item list.
                int position = intent.getIntExtra("position", -1);
                if (card == null || card.getPaymentList() == null
                        || position < 0 || position >= card.getPaymentList().size()) {
                    return;
                }
                cardPosition = position;
                setDefaultAndDeleteCard();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init so no card broadcasts reach this instance after it
        // is destroyed.
        unregisterReceiver(updateCardListBroad);
    }


    @Override
    protected int setLayoutViewId() {
        return R.layout.payment_activity;
    }
}
