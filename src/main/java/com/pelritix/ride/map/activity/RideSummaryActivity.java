/*
 * Shows a trip summary: total riding time, total fare and a list of rides. init picks the data
 * source from the type extra: 1 reads a FinishBikeState, 2 an EndBike, 3 a plain ride list, and
 * any other value leaves nothing to show. initView first blanks several saved ride-related
 * preference keys. It then sets fonts and views and calls setData, which sums the durations and
 * fills the list. myShot and dip2px can capture the top strip of the screen as a bitmap.
 */
package com.pelritix.ride.map.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.map.adapter.RideSummaryAdapter;
import com.pelritix.ride.map.bean.EndBike;
import com.pelritix.ride.map.bean.FinishBikeState;
import com.pelritix.ride.map.bean.RideSummaryBean;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.ShareDialog;

import java.util.List;

/**
 * 行程总览
 */
public class RideSummaryActivity extends BaseActivity implements ShareDialog.ShareCallBack {

    private static final String TAG = "RideSummaryActivity";

    //详情标题
    private TextView detailTitle;
    //分享图片控件
    private ImageView shareImg;
    //总时间
    private TextView totalTime;
    //总费用
    private TextView totalFare;
    //列表
    private ListView listView;
    //数据集合
    private List<RideSummaryBean> rideList;
    /**
     * Shown as is, followed by a blank and the currency string; stays null when no source supplied
     * it.
     */
    private String totalAmount;
    /**
     * Selects the data source read in init; 0 when the extra is absent.
     */
    private int type = 0;
    private FinishBikeState bikeState = null;
    private EndBike endBike = null;

    @Override
    protected int setLayoutViewId() {
        return R.layout.ride_summary_activity;
    }

    @Override
    protected void init() {
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            bikeState = (FinishBikeState) getIntent().getSerializableExtra("finishBikeState");
            if (bikeState != null) {
                // getTradeVo is called with no null check, so the state object must carry one.
                totalAmount = bikeState.getTradeVo().getAmount();
                if (bikeState.getRideList() != null) {
                    rideList = bikeState.getRideList();
                }
            }
        } else if (type == 2) {
            endBike = (EndBike) getIntent().getSerializableExtra("endBike");
            if (endBike != null) {
                totalAmount = endBike.getTradeVo().getAmount();
                if (endBike.getRideList() != null) {
                    rideList = endBike.getRideList();
                }
            }
        } else if (type == 3) {
            // For type 3 the fare comes from the first ride whose rideUser is empty; if no ride
            // has an empty one, totalAmount stays null. Example: rides with rideUser "" and "x"
            // take the first ride's amount.
            rideList = (List<RideSummaryBean>) getIntent().getSerializableExtra("rideList");
            if (rideList != null) {
                for (int i = 0; i < rideList.size(); i++) {
                    if (TextUtils.isEmpty(rideList.get(i).getRideUser())) {
                        totalAmount = rideList.get(i).getAmount();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void initView() {
        // Blanks these keys in both preference stores each time this screen is set up; apply
        // writes them in the background.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("sp_red_bike_area_id", "");
        edit.putString("sp_feedback_number", "");
        edit.apply();

        SharedPreferences.Editor shareEdit = shared.edit();
        shareEdit.putString("update_lat", "");
        shareEdit.putString("update_lng", "");
        shareEdit.putString("ble_unlock_flag", "");
        shareEdit.apply();

        this.findViewById(R.id.main_back_layout).setOnClickListener(this);
        this.findViewById(R.id.main_info_layout).setOnClickListener(this);

        detailTitle = (TextView) this.findViewById(R.id.main_title_text);
        detailTitle.setText(getString(R.string.trip_details_title));
        CommonUtils.setFont(RideSummaryActivity.this, detailTitle, "Montserrat-SemiBold");
        shareImg = (ImageView) this.findViewById(R.id.main_info_image);
        shareImg.setImageResource(R.drawable.share_img);
        // The share icon is set but kept hidden.
        shareImg.setVisibility(View.GONE);

        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_text), "Montserrat-SemiBold");
        totalTime = (TextView) this.findViewById(R.id.ride_summary_total_time);
        totalFare = (TextView) this.findViewById(R.id.ride_summary_total_fare);
        CommonUtils.setFont(RideSummaryActivity.this, totalTime, "Montserrat-ExtraBold");
        CommonUtils.setFont(RideSummaryActivity.this, totalFare, "Montserrat-ExtraBold");
        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_total_time_description), "Montserrat-SemiBold");
        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_total_fare_description), "Montserrat-SemiBold");
        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_ride), "Montserrat-SemiBold");
        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_time), "Montserrat-SemiBold");
        CommonUtils.setFont(RideSummaryActivity.this, this.findViewById(R.id.ride_summary_fare), "Montserrat-SemiBold");

        listView = (ListView) this.findViewById(R.id.ride_summary_list);
        setData();
    }

    /**
     * 设置数据
     */
    private void setData() {
        // With no list from any source, nothing is filled and the totals keep their layout text.
        if (rideList != null) {
            long timeCount = 0;
            for (int i = 0; i < rideList.size(); i++) {
                // Each duration must be a numeric string; null or non-numeric text throws
                // NumberFormatException. They add as longs, so rides of 120 and 300 give 420 for
                // CommonUtils.setTime.
                timeCount += Long.parseLong(rideList.get(i).getDuration());
            }
            CommonUtils.setTime(timeCount, totalTime);
            //总费用
            totalFare.setText(totalAmount + getString(R.string.blank) + getString(R.string.currency));
            RideSummaryAdapter adapter = new RideSummaryAdapter(RideSummaryActivity.this, rideList);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button acts. Clicks on the info layout also arrive here and do nothing.
        if (v.getId() == R.id.main_back_layout) {
            finish();
        }
    }

    @Override
    public void shareClick(int id) {

    }

    /**
     * 分享截图
     */
    private void showShare(String title, Bitmap screen) {
    }

    /**
     * 获取当前Activity顶部区域的截屏（状态栏加55dp）
     */
    private Bitmap myShot() {
        // Crops the decor view's drawing cache from its top-left corner. The width is the full
        // display width, and the height is rect.top (the status bar offset) plus 55dp. Example:
        // top 72px at density 3.0 gives 72 + 165 = 237px.
        View view = getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int top = rect.top;

        Display display = getWindowManager().getDefaultDisplay();
        int widths = display.getWidth();

        view.setDrawingCacheEnabled(true);
        Bitmap ret = Bitmap.createBitmap(view.getDrawingCache(), 0, 0, widths, top + dip2px(55));
        view.destroyDrawingCache();

        return ret;
    }

    /**
     * 根据手机的分辨率dip成 px(像素)
     */
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 55dp at density 2.75 is
        // 151.25, plus 0.5 gives 151.75, which becomes 151.
        return (int) (dpValue * scale + 0.5f);
    }
}
