/*
 * Shows the user's coupons in a paged pull-to-refresh list and redeems either a listed coupon or a
 * typed promo code. initView wires the listeners and loads page 1. requestCouponsData then appends
 * each page to list, and setAdapter decides whether pulling up for more stays enabled. Tapping a
 * row asks for confirmation and then calls requestActivateCoupon; the confirm button calls it
 * directly with the typed code. A successful redemption sends a broadcast and reloads from page 1.
 * pageNo and isPullUpRefresh are shared between the refresh callbacks and the response handlers,
 * which roll pageNo back when a pull-up load fails or returns nothing.
 */
package com.pelritix.ride.personal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.personal.adapter.CouponsAdapter;
import com.pelritix.ride.personal.bean.CouponsBean;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.refresh.PullToRefreshBase;
import com.pelritix.ride.refresh.PullToRefreshListView;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.CouponDialog;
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

import timber.log.Timber;

public class CouponsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {

    private static final String TAG = "CouponsActivity";

    private EditText promoCodeEt;
    private PullToRefreshListView promoList;

    /**
     * Backing data for the list; the adapter is given this same list object, and it is cleared
     * only when page 1 arrives.
     */
    private List<CouponsBean> list = new ArrayList<>();
    private CouponsAdapter adapter = null;

    /**
     * One-based page sent to the server. It is incremented before a pull-up request and
     * decremented again if that request fails or returns an empty page.
     */
    private int pageNo = 1;
    /**
     * Set only by the two refresh callbacks; the first load from initView runs with it false, so
     * an empty first page never decrements pageNo.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected int setLayoutViewId() {
        return R.layout.coupons_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.coupons));

        CommonUtils.setFont(this, findViewById(R.id.enter_your_promo_code_text), "Montserrat-Medium");
        promoCodeEt = findViewById(R.id.promo_code_edit);
        CommonUtils.setFont(this, promoCodeEt, "Montserrat-SemiBold");

        promoList = findViewById(R.id.promo_list);
        promoList.setOnRefreshListener(this);
        promoList.setOnItemClickListener(this);

        Button promoCodeConfirmBtn = findViewById(R.id.promo_code_confirm_btn);
        // Clicks are handled by this activity's onClick override, which passes the event to super
        // first.
        promoCodeConfirmBtn.setOnClickListener(this);
        CommonUtils.setFont(this, promoCodeConfirmBtn, "Montserrat-Bold");

        requestCouponsData();
    }

    private void requestCouponsData() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20009");
        // Falls back to the literal text "null" when no token is stored.
        map.put("token", sp.getString("token", "null"));
        map.put("pageNo", pageNo + "");
        map.put("showAll", "1");
        RetrofitHttp.getRetrofit(0).create(PersonalService.class)
                .getCoupons(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(CouponsActivity.this);
                        Timber.i("onResponse: " + response.body());
                        JSONObject object = response.body();
                        // A missing body is routed into onFailure wrapped in an HttpException, so
                        // the refresh reset, page rollback and error display happen in one place.
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                JSONArray jsonArray = object.getJSONArray("data");
                                // Page 1 replaces the contents, for example after a pull-down or
                                // after a redemption; later pages append.
                                if (pageNo == 1) {
                                    list.clear();
                                }
                                List<CouponsBean> couponsBeans = gson.fromJson(jsonArray.toString(), new TypeToken<List<CouponsBean>>() {
                                }.getType());
                                // An empty page skips setAdapter, so the list mode is not
                                // recomputed here and only the refresh indicator is stopped.
                                if (jsonArray.length() != 0) {
                                    list.addAll(couponsBeans);
                                    setAdapter();
                                } else {
                                    promoList.onRefreshComplete();
                                }
                                if (list.size() > 0) {
                                    promoList.setVisibility(View.VISIBLE);
                                } else {
                                    promoList.setVisibility(View.GONE);
                                }
                                // 上拉加载时到最后一页时
                                if (isPullUpRefresh && jsonArray.length() == 0) {
                                    // Example: after two full pages, a pull-up asks for page 3 and
                                    // gets nothing back, so pageNo returns to 2 and pulling up is
                                    // switched off.
                                    pageNo--;
                                    promoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            } else {
                                promoList.onRefreshComplete();
                                // A non-200 code on a pull-up leaves pageNo where it was before
                                // the pull, so the next pull-up asks for the same page again.
                                if (isPullUpRefresh) pageNo--;
                                CommonUtils.onFailure(CouponsActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable e) {
                        RequestDialog.dismiss(CouponsActivity.this);
                        promoList.onRefreshComplete();
                        // Same rollback as the error-code path, so a network failure does not skip
                        // a page.
                        if (isPullUpRefresh) pageNo--;
                        CommonUtils.serviceError(CouponsActivity.this, e);
                    }
                });
    }

    private void setAdapter() {
        // The adapter is created once on first data; after that the list is handed over again and
        // the view is refreshed.
        if (adapter == null) {
            adapter = new CouponsAdapter(CouponsActivity.this, list);
            promoList.setAdapter(adapter);
        } else {
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
        promoList.onRefreshComplete();
        // A count that is a multiple of 10 is taken to mean more pages may exist. For example, 20
        // items allows pulling from both ends, while 23 items allows only pull-down.
        if (list.size() % 10 == 0) {
            promoList.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            promoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.promo_code_confirm_btn) {
            // Whitespace is trimmed, so a code made only of spaces counts as empty and shows the
            // not_null message.
            String couponCode = promoCodeEt.getText().toString().trim();
            if (TextUtils.isEmpty(couponCode)) {
                Toast.makeText(CouponsActivity.this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
            } else {
                // Empty minutes and type make requestActivateCoupon treat the text as a promo code
                // and send it as couponCode.
                requestActivateCoupon(couponCode, "", "");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions reported by the list are one ahead of indices in list, so position 1 maps to
        // the first coupon.
        CouponsBean couponsBean = list.get(position - 1);
        // The coupon's value is passed as minutes. When it is non-empty, requestActivateCoupon
        // sends the id as couponId; when it is empty, the id is sent as a couponCode instead.
        activateCoupon(couponsBean.getId(), couponsBean.getCouponVo().getValue(), couponsBean.getCouponVo().getType());
    }

    /**
     * Nothing is sent to the server unless the positive button is pressed; cancel only closes the
     * dialog.
     */
    private void activateCoupon(final String activateId, final String minutes, final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CouponsActivity.this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(getString(R.string.use_coupon));
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestActivateCoupon(activateId, minutes, type);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void requestActivateCoupon(String activateId, final String minutes, final String type) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("token", sp.getString("token", "null"));
        // minutes selects the request kind: non-empty uses 20012 with couponId, and empty uses
        // 20024 with couponCode.
        if (!TextUtils.isEmpty(minutes)) {
            map.put("requestType", "20012");
            map.put("couponId", activateId);
        } else {
            map.put("requestType", "20024");
            map.put("couponCode", activateId);
        }
        RetrofitHttp.getRetrofit(0).create(PersonalService.class)
                .activateCoupon(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(CouponsActivity.this);
                        Timber.i("onResponse: " + response.body());
                        JSONObject object = response.body();
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                // Success is the data field read as the text "1"; any other value,
                                // including "0", shows the unsuccessful toast.
                                String data = object.getString("data");
                                if ("1".equals(data)) {
                                    Intent intent = new Intent();
                                    intent.setAction("recharge_pay_success");
                                    // The amount extra is "0" when type is "1" or minutes is
                                    // empty, and minutes otherwise. For example, minutes "30" with
                                    // type "2" sends "30", and the same minutes with type "1"
                                    // sends "0".
                                    intent.putExtra("amount", "1".equals(type) || TextUtils.isEmpty(minutes) ? "0" : minutes);
                                    sendBroadcast(intent);
                                    // Resetting to page 1 makes the reload clear and refill list,
                                    // so the redeemed coupon's new state replaces the stale rows.
                                    pageNo = 1;
                                    requestCouponsData();
                                    if (!TextUtils.isEmpty(minutes)) {
                                        // A CouponDialog is created only for coupons chosen from
                                        // the list, since a typed promo code arrives with empty
                                        // minutes.
                                        new CouponDialog(CouponsActivity.this, minutes, type, 0);
                                    }
                                } else {
                                    Timber.i("onResponse: 激活优惠劵失败！！！");
                                    Toast.makeText(CouponsActivity.this, getString(R.string.unsuccessful), Toast.LENGTH_LONG).show();
                                }
                            } else if (code == 202) {
                                // Codes 202, 20001 and 20002 each show their own hint dialog; any
                                // other non-200 code goes to CommonUtils.onFailure.
                                CommonUtils.hintDialog(CouponsActivity.this, getString(R.string.coupon_does_not_exist));
                            } else if (code == 20001) {
                                CommonUtils.hintDialog(CouponsActivity.this, getString(R.string.coupon_has_expired));
                            } else if (code == 20002) {
                                CommonUtils.hintDialog(CouponsActivity.this, getString(R.string.coupon_used));
                            } else {
                                CommonUtils.onFailure(CouponsActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable e) {
                        RequestDialog.dismiss(CouponsActivity.this);
                        // Redemption does not touch pageNo or the list mode, so there is nothing
                        // to roll back here.
                        CommonUtils.serviceError(CouponsActivity.this, e);
                    }
                });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing the flag before the request means an empty or failed reload never decrements
        // pageNo below 1.
        isPullUpRefresh = false;
        pageNo = 1;
        requestCouponsData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // Incremented before the request is made; the response handlers undo this if no new rows
        // come back.
        pageNo++;
        requestCouponsData();
    }

}
