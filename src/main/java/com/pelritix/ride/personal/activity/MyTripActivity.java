/*
 * Shows the signed-in rider's riding totals and a paged trip history, and opens detail screens for
 * a trip or a ride. On start it sends two separate Retrofit requests: one fills the four total
 * views, the other loads page pageNo of history into the shared list behind the adapter. The pull
 * gestures set pageNo and isPullUpRefresh before they re-request, and the failure paths read those
 * same fields to roll the page back. A broadcast carrying a hostId reuses the history request
 * without paging. On success it opens RideSummaryActivity instead of changing the list; the
 * receiver is registered in init and unregistered in onDestroy.
 */
package com.pelritix.ride.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.common.StringFormatUtil;
import com.pelritix.ride.map.activity.RideSummaryActivity;
import com.pelritix.ride.map.bean.RideSummaryBean;
import com.pelritix.ride.personal.adapter.MyTripAdapter;
import com.pelritix.ride.personal.bean.HistoryBean;
import com.pelritix.ride.personal.bean.PersonalCenterBean;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.refresh.PullToRefreshBase;
import com.pelritix.ride.refresh.PullToRefreshListView;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.io.Serializable;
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

public class MyTripActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2,AdapterView.OnItemClickListener {

    private final static String TAG = "MyTripActivity";
    private TextView activeDays,totalMiles,totalCalories,totalEmissions;
    /**
     * Holds the adapter's data. A successful page 1 clears it first; every other non-empty page is
     * appended, so it grows with each pull-up.
     */
    private List<HistoryBean> list = new ArrayList<HistoryBean>();
    private MyTripAdapter myTripAdapter;
    private PullToRefreshListView listView;

    /**
     * The 1-based page sent by the next list load. It is raised before a pull-up request and
     * lowered again when that request fails or returns nothing, so it stays on the last page that
     * held data.
     */
    private int pageNo = 1;
    private boolean isPullUpRefresh = false;//是否上拉刷新

    private String curLat,curLng;

    /**
     * The intent for this action must carry a hostId extra; the receiver matches the same text as
     * a literal.
     */
    public static final String CLICK_DETAILS = "click_details";
    private DetailsClickBroad detailsClickBroad;

    @Override
    protected int setLayoutViewId() {
        return R.layout.my_trip_activity;
    }

    @Override
    protected void init() {
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLICK_DETAILS);
        detailsClickBroad = new DetailsClickBroad();
        // Only senders holding the permission in CommonUtils.APP_BROADCAST_PERMISSION reach this
        // receiver, which stays registered until onDestroy.
        registerReceiver(detailsClickBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.my_trip_title));
        activeDays = (TextView) findViewById(R.id.total_active_days);
        totalMiles = (TextView) findViewById(R.id.total_miles);
        totalCalories = (TextView) findViewById(R.id.total_calories);
        totalEmissions = (TextView) findViewById(R.id.total_emissions);

        CommonUtils.setFont(this,activeDays,"Montserrat-ExtraBold");
        CommonUtils.setFont(this,findViewById(R.id.total_active_days_label),"Montserrat-SemiBold");
        CommonUtils.setFont(this,totalMiles,"Montserrat-ExtraBold");
        CommonUtils.setFont(this,findViewById(R.id.total_miles_label),"Montserrat-SemiBold");
        CommonUtils.setFont(this,totalCalories,"Montserrat-ExtraBold");
        CommonUtils.setFont(this,findViewById(R.id.total_calories_label),"Montserrat-SemiBold");
        CommonUtils.setFont(this,totalEmissions,"Montserrat-ExtraBold");
        CommonUtils.setFont(this,findViewById(R.id.total_emissions_unit),"Montserrat-ExtraBold");
        CommonUtils.setFont(this,findViewById(R.id.total_emissions_label),"Montserrat-SemiBold");

        listView = (PullToRefreshListView) findViewById(R.id.my_trip_list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        // Both requests run at the same time and may finish in either order; each one writes only
        // its own views.
        requestTripInfo();
        // An empty hostId selects list mode, which sends the current pageNo (1 at this point).
        requestHistory("");
    }

    //总骑行信息
    private void requestTripInfo() {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("requestType", "20001");
        stringMap.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0).create(PersonalService.class).getUserDetailInfo(stringMap).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                Log.i(TAG,"获得个人骑行总信息 : " + jsonObject);
                // Retrofit gives a null body for a non-2xx response; routing it through onFailure
                // shows the same service error as a network failure.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new Gson();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        PersonalCenterBean personalCenterBean = gson.fromJson(jsonObject.getJSONObject("data").toString(), PersonalCenterBean.class);
                        setData(personalCenterBean);
                    }else {
                        CommonUtils.onFailure(MyTripActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(MyTripActivity.this,t);
            }
        });
    }

    /**
     * Fills the four totals from the nested use-info object. The trailing formatValue argument is
     * 1 for distance and 0 for days, calories and carbon.
     */
    private void setData(PersonalCenterBean personalCenterBean) {
        activeDays.setText(StringFormatUtil.formatValue(personalCenterBean.getUseInfo().getActiveDay(),0));
        totalMiles.setText(StringFormatUtil.formatValue(personalCenterBean.getUseInfo().getDistance(),1));
        totalCalories.setText(StringFormatUtil.formatValue(personalCenterBean.getUseInfo().getCalorie(),0));
        totalEmissions.setText(StringFormatUtil.formatValue(personalCenterBean.getUseInfo().getCarbon(),0));
    }

    //公里到英里
    public String convertKmsToMiles(String kms){
        // Multiplies by 0.621371, so "10" gives about 6.21371 as Float text; input that is not a
        // number throws NumberFormatException.
        Float miles=Float.parseFloat(kms)*0.621371f;
        return miles.toString();
    }

    //骑行历史记录
    private void requestHistory(final String hostId) {
        // Loads either one history page (empty hostId, sending pageNo) or one ride's details
        // (non-empty hostId, sending hostId and no page). Both callbacks dismiss this dialog
        // before doing anything else.
        RequestDialog.show(this);
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("requestType", "30023");
        stringMap.put("industryType", "1");

        if (TextUtils.isEmpty(hostId)) {
            stringMap.put("pageNo", pageNo + "");
        } else {
            stringMap.put("hostId", hostId);
        }

        stringMap.put("token", sp.getString("token", ""));

        RetrofitHttp.getRetrofit(0).create(PersonalService.class).getHistory(stringMap).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyTripActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                setData(jsonObject,hostId);
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyTripActivity.this);
                // Paging state applies only to list loads. The spinner stops, and a failed pull-up
                // gives back its page: pageNo 3 returns to 2, so the next pull-up asks for 3
                // again.
                if (TextUtils.isEmpty(hostId)) {
                    listView.onRefreshComplete();
                    if (isPullUpRefresh) {
                        pageNo--;
                    }
                }
                CommonUtils.serviceError(MyTripActivity.this,t);
            }
        });
    }

    /**
     * Handles a history response in either mode, chosen by whether hostId is empty; a JSON error
     * is only logged.
     */
    private void setData(JSONObject jsonObject, String hostId) {
        Gson gson = new Gson();
        try {
            int code = jsonObject.getInt("code");
            if (code == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (TextUtils.isEmpty(hostId)) {
                    Log.i(TAG,"骑行历史记录 : " + jsonObject.toString());
                    // Page 1 replaces the list, which covers both the first load and a pull-down;
                    // later pages append.
                    if (pageNo == 1) {
                        list.clear();
                    }
                    List<HistoryBean> newList = gson.fromJson(jsonArray.toString(), new TypeToken<List<HistoryBean>>() {}.getType());
                    // An empty page leaves the list and adapter untouched, and only ends the refresh.
                    if (jsonArray.length() != 0){
                        list.addAll(newList);
                        setAdapter();
                    } else {
                        listView.onRefreshComplete();
                    }
                    // Hides the list view when no trips are held, such as when the first page
                    // comes back empty.
                    if (list.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                    }else {
                        listView.setVisibility(View.GONE);
                    }
                    // An empty pull-up page marks the end of the data. pageNo is rolled back and
                    // pull-up is turned off until a later setAdapter call enables it again.
                    if (isPullUpRefresh && jsonArray.length() == 0) {
                        pageNo--;
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } else {
                    Log.i(TAG,"骑行结束详情 : " + jsonObject.toString());
                    // In details mode the whole data array goes to the summary screen as a
                    // Serializable list with type 3; the list and pageNo are left unchanged.
                    List<RideSummaryBean> newList = gson.fromJson(jsonArray.toString(), new TypeToken<List<RideSummaryBean>>() {}.getType());
                    Intent intent = new Intent(this, RideSummaryActivity.class);
                    intent.putExtra("type",3);
                    intent.putExtra("rideList", (Serializable) newList);
                    startActivity(intent);
                }
            } else {
                // In list mode a non-200 code undoes a pull-up's page step, as the failure
                // callback does.
                if (TextUtils.isEmpty(hostId)) {
                    listView.onRefreshComplete();
                    if (isPullUpRefresh) {
                        pageNo--;
                    }
                }
                CommonUtils.onFailure(MyTripActivity.this, code,TAG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the adapter on first use; after that it passes the same list instance to the adapter
     * and refreshes it.
     */
    private void setAdapter() {
        if (myTripAdapter == null) {
            myTripAdapter = new MyTripAdapter(this,list);
            listView.setAdapter(myTripAdapter);
        }else {
            myTripAdapter.setList(list);
            myTripAdapter.notifyDataSetChanged();
        }
        listView.onRefreshComplete();
        // Pull-up stays enabled only while the total count is a multiple of 10. With 20 items the
        // mode stays BOTH; with 23 it drops to pull-down only.
        if (list.size() % 10 == 0) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = false;
        // Page 1 makes setData clear the list before adding the new page.
        pageNo = 1;
        requestHistory("");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // The step happens before the request; the response and failure handlers undo it if
        // nothing comes back.
        pageNo += 1;
        requestHistory("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryBean historyBean = (HistoryBean) parent.getItemAtPosition(position);
        Intent intent = new Intent(this,MyTripDetailActivity.class);
        // Passes the tapped trip on, together with the location extras this screen was started
        // with.
        intent.putExtra("historyBean",historyBean);
        intent.putExtra("curLat",curLat);
        intent.putExtra("curLng",curLng);
        startActivity(intent);
    }

    private class DetailsClickBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reuses the history request in details mode. A missing hostId extra gives null, which
            // TextUtils.isEmpty treats as list mode.
            if ("click_details".equals(intent.getAction())) {
                String hostId = intent.getStringExtra("hostId");
                requestHistory(hostId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init.
        unregisterReceiver(detailsClickBroad);
    }
}
