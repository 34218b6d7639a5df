/*
 * initView builds the adapter over the list field, then getRegions() loads the list with
 * requestType 50003. On code 200 the list is emptied and refilled in place, and the adapter is
 * told to redraw. A tap saves the row's phone code to "save_login" and hands the row back.
 */
package com.pelritix.ride.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.adapter.RegionsAdapter;
import com.pelritix.ride.login.bean.RegionsBean;
import com.pelritix.ride.login.service.LoginService;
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
import retrofit2.Response;

/**
 * Lists the server's regions; a tapped row is returned to the caller (result 105, extra
 * "regionsBean") and remembered as the default phone code.
 */
public class AreaCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Hides the instance TAG of BaseActivity within this class; it is passed to
     * CommonUtils.onFailure.
     */
    private static final String TAG = "AreaCodeActivity";
    /**
     * Sent instead of RESULT_OK; LoginActivity accepts a result only with this code.
     */
    public static final int AREA_CODE_RESULT = 105;
    /**
     * The adapter keeps this same object, so it must be changed in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    private List<RegionsBean> list = new ArrayList<>();
    private RegionsAdapter adapter;

    @Override
    protected int setLayoutViewId() {
        return R.layout.area_code_activity;
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.login_area_code_title));
        ListView listView = (ListView) findViewById(R.id.area_code_list);
        adapter = new RegionsAdapter(this, list, shared);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Loaded after the adapter is attached, so notifyDataSetChanged redraws the list.
        getRegions();
    }

    private void getRegions() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "1");
        map.put("requestType", "50003");
        RetrofitHttp.getRetrofit(0).create(LoginService.class).getRegions(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // The dialog is dismissed first in both callbacks, so it is closed on every
                // outcome.
                RequestDialog.dismiss(AreaCodeActivity.this);
                JSONObject jsonObject = response.body();
                // Retrofit gives a null body for non-2xx or unconvertible responses; these are
                // reported as code 500.
                if (jsonObject == null) {
                    CommonUtils.onFailure(AreaCodeActivity.this, 500, TAG);
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // A missing "code" or "data" throws JSONException, which is only printed
                        // and leaves the list as it was.
                        List<RegionsBean> regions = new Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                                new TypeToken<List<RegionsBean>>() {
                                }.getType());
                        list.clear();
                        list.addAll(regions);
                        adapter.notifyDataSetChanged();
                    } else {
                        CommonUtils.onFailure(AreaCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AreaCodeActivity.this);
                CommonUtils.serviceError(AreaCodeActivity.this, t);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RegionsBean bean = adapter.getItem(position);
        SharedPreferences.Editor editor = shared.edit();
        // LoginActivity.initView reads this key back as its default area code.
        editor.putString("phone_login_phone_code", bean.getPhone_code());
        editor.apply();
        Intent intent = new Intent();
        // RegionsBean goes in as a Serializable extra; LoginActivity reads it with
        // getSerializableExtra.
        intent.putExtra("regionsBean", bean);
        // Leaving with back returns no data and a different result code, so the caller keeps its
        // old code.
        setResult(AREA_CODE_RESULT, intent);
        finish();
    }
}
