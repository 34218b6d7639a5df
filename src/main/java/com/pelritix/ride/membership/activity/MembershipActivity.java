/*
 * Shows the list of membership plans and marks the plan the user currently holds. initView starts
 * two independent requests, one for the user's member info and one for the plan list. Each stores
 * its result in a field, and setAdapter joins them by marking the plan whose id matches the first
 * member info record. A receiver registered in init reruns both requests after pay or cancel
 * broadcasts and is unregistered in onDestroy. Tapping a plan opens the details screen with that
 * plan and the current member info.
 */
package com.pelritix.ride.membership.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.membership.adapter.MembershipAdapter;
import com.pelritix.ride.membership.bean.MembershipBean;
import com.pelritix.ride.membership.bean.MembershipInfo;
import com.pelritix.ride.membership.service.MembershipService;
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

public class MembershipActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "MembershipActivity";

    private ListView listView;

    private MembershipAdapter membershipAdapter;

    private RelativeLayout noMembership;

    /**
     * Member info records from request type 20027; only the first one is used. The list starts
     * empty, so setAdapter marks nothing if the plan list arrives first.
     */
    private List<MembershipInfo> membershipInfos = new ArrayList<>();

    /**
     * Plans from request type 30000. Each response replaces this list, and checkMembership marks
     * the beans in place.
     */
    private List<MembershipBean> list = new ArrayList<>();

    private MembershipUpdateBroad membershipUpdateBroad;

    /**
     * Passed to the details screen; stays null when the user has no member info.
     */
    private MembershipInfo membershipInfo = null;

    @Override
    protected void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pay_membership");
        filter.addAction("cancel_membership");
        membershipUpdateBroad = new MembershipUpdateBroad();
        // The permission argument means only senders holding CommonUtils.APP_BROADCAST_PERMISSION
        // reach this receiver, and the null handler runs onReceive on the main thread.
        registerReceiver(membershipUpdateBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(R.string.membership);
        listView = (ListView) findViewById(R.id.membership_list);
        listView.setOnItemClickListener(this);
        noMembership = (RelativeLayout) findViewById(R.id.no_available_membership_layout);
        CommonUtils.setFont(this, findViewById(R.id.no_available_membership_text), "Montserrat-Medium");
        // Both requests run at once and each one shows the RequestDialog. Whichever answers last
        // marks the user's plan in setAdapter.
        getMembershipInfo();
        getMembershipList();
    }

    private void getMembershipInfo(){
        // The dialog is shown for each request and dismissed in both callbacks.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20027");
        // With no saved token, the literal string null is sent.
        map.put("token",sp.getString("token","null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        MembershipService service = retrofit.create(MembershipService.class);
        Call<JSONObject> call = service.getMembershipInfo(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                JSONObject jsonObject = response.body();
                // Retrofit gives a null body for a non-2xx reply, which is then handled as a
                // failure so that the user sees the service error.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG,"获得会员信息: "+jsonObject.toString());
                Gson gson = new Gson();
                int code = 0;
                try {
                    code = jsonObject.getInt("code");
                    if(code == 200){
                        JSONArray array = jsonObject.getJSONArray("data");
                        membershipInfos = (List<MembershipInfo>)gson.fromJson(array.toString(),
                                new TypeToken<List<MembershipInfo>>(){}.getType());
                        // Redraws only when the plans are already here. If the info arrives first,
                        // the list is empty and this step is skipped; the later list response then
                        // calls setAdapter, which finds the info. If the list arrives first,
                        // setAdapter runs with no info, and this call marks the plan afterwards.
                        if (list.size() > 0) setAdapter();
                    }else{
                        // Any code other than 200 goes to the shared handler and leaves the
                        // previous data in place.
                        CommonUtils.onFailure(MembershipActivity.this,code, TAG);
                    }

                } catch (JSONException e) {
                    // A missing code or data key ends here, after the dialog has already been
                    // dismissed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipActivity.this);
                CommonUtils.serviceError(MembershipActivity.this,t);
            }
        });
    }

    private void getMembershipList(){
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30000");
        map.put("token",sp.getString("token","null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        MembershipService service = retrofit.create(MembershipService.class);
        Call<JSONObject> call = service.getMembershipList(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new Gson();
                Log.i(TAG,"获得会员列表: "+jsonObject.toString());

                int code = 0;
                try {
                    code = jsonObject.getInt("code");
                    if(code == 200){
                        JSONArray array = jsonObject.getJSONArray("data");
                        list = (List<MembershipBean>)gson.fromJson(array.toString(),
                                new TypeToken<List<MembershipBean>>(){}.getType());
                        // An empty array shows the no-plan placeholder and skips setAdapter, so
                        // the adapter is not touched.
                        if(array.length() > 0){
                            listView.setVisibility(View.VISIBLE);
                            noMembership.setVisibility(View.GONE);
                            setAdapter();
                        }else{
                            listView.setVisibility(View.GONE);
                            noMembership.setVisibility(View.VISIBLE);
                        }
                    }else{
                        CommonUtils.onFailure(MembershipActivity.this,code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipActivity.this);
                CommonUtils.serviceError(MembershipActivity.this,t);
            }
        });
    }

    private void setAdapter(){
        // With no member info, no plan is marked and membershipInfo is null.
        if(membershipInfos.size() > 0){
            membershipInfo = membershipInfos.get(0);
            checkMembership(membershipInfo.getMembershipPlanId());
        }else{
            membershipInfo = null;
            checkMembership(null);
        }
        // The adapter is created once. Later calls hand it the new list because each response
        // replaces the list object instead of changing it.
        if(membershipAdapter == null){
            membershipAdapter = new MembershipAdapter(this,list);
            listView.setAdapter(membershipAdapter);
        }else{
            membershipAdapter.setList(list);
            membershipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks every plan whose id equals the given id and clears the mark of every other plan, so a
     * mark set from older member info does not stay.
     */
    private void checkMembership(String id){
        for (int i = 0; i < list.size(); i++) {
            String membershipId = list.get(i).getId();
            // Example: with id P2 and plans P1, P2 and P3, only P2 is marked. With a null id,
            // equals is false for every plan, so all marks are cleared.
            list.get(i).setUserPlan(membershipId.equals(id));
        }
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.membership_activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bean comes from the adapter at the tapped position, so it reflects the latest list.
        MembershipBean membershipBean = (MembershipBean) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, MembershipDetailsActivity.class);
        intent.putExtra("membershipBean",membershipBean);
        intent.putExtra("membershipInfo",membershipInfo);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in init; without this call the receiver would outlive the
        // destroyed activity.
        unregisterReceiver(membershipUpdateBroad);
    }

    private class MembershipUpdateBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions trigger the same full reload of member info and plans.
            if("pay_membership".equals(intent.getAction()) ||
                    "cancel_membership".equals(intent.getAction())){
                getMembershipInfo();
                getMembershipList();
            }
        }
    }

}
