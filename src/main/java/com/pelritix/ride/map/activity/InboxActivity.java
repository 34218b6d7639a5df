/*
 * Shows a paged message inbox in a pull-to-refresh list and changes message status on request.
 * Pulling down resets pageNo to 1 and reloads. Pulling up advances pageNo and appends;
 * requestInboxData fills the shared list, and setAdapter redraws it and picks the pull mode. Item
 * clicks toggle each item's checked flag in place. Broadcasts with the delete or collect action
 * carry an index and id; the receiver, registered in init and removed in onDestroy, turns them
 * into requestStatusUpdate calls whose success edits that same list by position.
 */
package com.pelritix.ride.map.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.map.adapter.InboxAdapter;
import com.pelritix.ride.map.bean.InboxBean;
import com.pelritix.ride.map.service.MapService;
import com.pelritix.ride.refresh.PullToRefreshBase;
import com.pelritix.ride.refresh.PullToRefreshListView;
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

import timber.log.Timber;

/**
 * 收件箱
 */

public class InboxActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    private static final String TAG = "InboxActivity";

    private PullToRefreshListView inboxList;
    /**
     * Backing rows for the adapter. Page 1 replaces its contents, later pages append to it, and
     * status updates edit or remove entries by index.
     */
    private List<InboxBean> list = new ArrayList<>();
    private InboxAdapter inboxAdapter = null;

    private StatusUpdateBroad statusUpdateBroad = null;
    /**
     * Actions handled by StatusUpdateBroad; a broadcast reaches it only if the sender holds
     * CommonUtils.APP_BROADCAST_PERMISSION.
     */
    public static final String DELETE_INBOX = "delete_inbox";
    public static final String COLLECT_INBOX = "collect_inbox";

    /**
     * Page number sent with each request, starting at 1. A pull-up advances it before the request
     * and steps it back when that request yields no new rows.
     */
    private int pageNo = 1;
    /**
     * Set only by the refresh callbacks; pageNo is rolled back only while this is true.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected int setLayoutViewId() {
        return R.layout.inbox_activity;
    }

    @Override
    protected void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DELETE_INBOX);
        filter.addAction(COLLECT_INBOX);
        statusUpdateBroad = new StatusUpdateBroad();
        // Passing a permission here limits delivery to broadcasters that hold it. The matching
        // unregister is in onDestroy.
        registerReceiver(statusUpdateBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.inbox_title));

        inboxList = (PullToRefreshListView) findViewById(R.id.inbox_list);
        inboxList.setOnRefreshListener(this);
        inboxList.setOnItemClickListener(this);

        // The first load uses the initial pageNo of 1, so it fills an empty list.
        requestInboxData();
    }

    /**
     * Fetches one page of messages (requestType 60001) using the saved token, or the text "null"
     * when none is saved. The progress dialog shown here is dismissed on every reply and on
     * failure.
     */
    private void requestInboxData() {
        RequestDialog.show(InboxActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "60001");
        map.put("industryId", "1");
        map.put("token", sp.getString("token", "null"));
        map.put("pageNo", pageNo + "");
        RetrofitHttp.getRetrofit(0).create(MapService.class)
                .getMessage(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(InboxActivity.this);
                JSONObject json = response.body();
                // A reply with no body goes through onFailure, so it ends the refresh and rolls
                // back the page the same way a network error does.
                if (json == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    final int code = json.getInt("code");
                    if (code == 200) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        // Page 1 replaces the list, so a pull-down never duplicates earlier rows.
                        if (pageNo == 1) {
                            list.clear();
                        }

                        List<InboxBean> inboxBeans = gson.fromJson(jsonArray.toString(),
                                new TypeToken<List<InboxBean>>() {
                                }.getType());
                        // An empty page adds no rows. The adapter still redraws (on page 1 the list
                        // was cleared, and the view is hidden below) and the refresh completes.
                        if (jsonArray.length() != 0) {
                            list.addAll(inboxBeans);
                        }
                        setAdapter();
                        if (list.size() > 0) {
                            inboxList.setVisibility(View.VISIBLE);
                        } else {
                            inboxList.setVisibility(View.GONE);
                        }
                        // A pull-up that got nothing undoes its advance and leaves only pull-down
                        // enabled, overriding the mode setAdapter just chose. Example: an empty
                        // page 3 sets pageNo back to 2.
                        if (isPullUpRefresh && jsonArray.length() == 0) {
                            pageNo--;
                            inboxList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // A refused request still ends the refresh animation; setAdapter is not
                        // called, so the rows stay as they were.
                        inboxList.onRefreshComplete();
                        if (isPullUpRefresh) {
                            pageNo--;
                        }
                        CommonUtils.onFailure(InboxActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(InboxActivity.this);
                inboxList.onRefreshComplete();
                // As for a refused page: the next pull-up asks for the same page again.
                if (isPullUpRefresh) {
                    pageNo--;
                }
                CommonUtils.serviceError(InboxActivity.this, t);
            }
        });
    }

    /**
     * Builds the adapter on first use; later calls hand it the same list and redraw. Then it ends
     * the refresh and chooses the pull mode. Pull-up stays on only while the row count is a
     * multiple of 10, read as a full last page: 20 rows give BOTH, 23 give PULL_FROM_START. An
     * empty list also gives BOTH, since 0 % 10 is 0.
     */
    private void setAdapter() {
        if (inboxAdapter == null) {
            inboxAdapter = new InboxAdapter(this, list);
            inboxList.setAdapter(inboxAdapter);
        } else {
            inboxAdapter.setList(list);
            inboxAdapter.notifyDataSetChanged();
        }
        inboxList.onRefreshComplete();
        if (list.size() % 10 == 0) {
            inboxList.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            inboxList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is one ahead of the list index, so position 1 maps to list.get(0).
        InboxBean item = list.get(position - 1);
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }
        // Redraws the toggled row; as a side effect it also ends any refresh and resets the pull
        // mode.
        setAdapter();
    }

    /**
     * 请求修改收件箱状态
     */
    private void requestStatusUpdate(String id, final String status, final int position) {
        // Sends a new status for message id (requestType 60005). On success, "-1" removes the row
        // at position, while "1" and "0" set that row's status. position must still point at the
        // same row when the reply arrives.
        RequestDialog.show(InboxActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "60005");
        map.put("industryId", "1");
        map.put("token", sp.getString("token", "null"));
        map.put("id", id);
        map.put("status", status);
        RetrofitHttp.getRetrofit(0).create(MapService.class).updateMessage(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(InboxActivity.this);
                Timber.i("onResponse: " + response.body());
                JSONObject json = response.body();
                if (json == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    final int code = json.getInt("code");
                    if (code == 200) {
                        String data = json.getString("data");
                        // data "1" means the change was applied. Any other value shows a toast and
                        // leaves the list unchanged.
                        if ("1".equals(data)) {
                            if ("-1".equals(status)) {
                                // The row is dropped locally instead of reloading the page.
                                list.remove(position);
                                setAdapter();
                            } else if ("1".equals(status)) {
                                list.get(position).setStatus("1");
                                setAdapter();
                            } else if ("0".equals(status)) {
                                list.get(position).setStatus("0");
                                setAdapter();
                            }
                        } else {
                            Toast.makeText(InboxActivity.this, getString(R.string.unsuccessful), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        CommonUtils.onFailure(InboxActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(InboxActivity.this);
                CommonUtils.serviceError(InboxActivity.this, t);
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing the flag and resetting to page 1 makes the reply replace the list.
        isPullUpRefresh = false;
        pageNo = 1;
        requestInboxData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advance before the request; requestInboxData steps it back when the page is empty, the
        // code is not 200 or the request fails.
        isPullUpRefresh = true;
        pageNo += 1;
        requestInboxData();
    }

    /**
     * Maps inbox broadcasts to status requests. Delete sends "-1". Collect flips the current
     * status extra: "1" sends "0", and any other value, including a missing one, sends "1".
     */
    private class StatusUpdateBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DELETE_INBOX.equals(intent.getAction())) {
                int position = intent.getIntExtra("index", -1);
                String id = intent.getStringExtra("id");
                // An index of -1 means the extra was missing; such a delete sends no request.
                if (position >= 0) {
                    requestStatusUpdate(id, "-1", position);
                }
            } else if (COLLECT_INBOX.equals(intent.getAction())) {
                int position = intent.getIntExtra("index", -1);
                String id = intent.getStringExtra("id");
                String status = intent.getStringExtra("status");
                if ("1".equals(status)) {
                    requestStatusUpdate(id, "0", position);
                } else {
                    requestStatusUpdate(id, "1", position);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init.
        unregisterReceiver(statusUpdateBroad);
    }
}
