/*
 * Shows a full-screen popup listing the rider's bikes whose ride status is "1" or "2", and makes
 * their durations count up on screen. A Handler drives a once-per-second tick: on each tick, every
 * bike with status "1" has its duration raised by one, and the filtered list is rebuilt into the
 * adapter. The flag isSendHandler ensures handlerData starts the tick chain only once per showing.
 * Dismissing the popup clears that flag and removes pending ticks, so a later setBikes starts a
 * fresh chain.
 */
package com.pelritix.ride.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelritix.ride.R;
import com.pelritix.ride.map.adapter.PopupAdapter;
import com.pelritix.ride.map.bean.RunBikeState;

import java.util.ArrayList;
import java.util.List;

/**
 * 骑行中的popupwindow 显示骑行进度
 */

public class RiderPopupWindow extends PopupWindow {
    private static final String TAG = "MyPopupWindow";

    private Context mContext;
    private ListView listView;
    private PopupAdapter popupAdapter = null;
    private List<RunBikeState> bikes;
    private List<RunBikeState> list = new ArrayList<>();

    private static final int HANDLER_RIDER_TIME = 1;
    /**
     * 是否发送一秒一次的骑行时间计数 的handler
     */
    private boolean isSendHandler = false;
    /**
     * Runs on the looper of the thread that builds the popup, so ticks touch bikes and the
     * ListView from that thread. Each tick posts the next one, forming a self-sustaining chain
     * that stops only when removeRiderTime clears the queued message.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_RIDER_TIME:
                // Only status "1" bikes advance; for example, duration "59" becomes "60". A
                // duration that is not a whole number makes Long.parseLong throw
                // NumberFormatException inside the tick.
                for (int i = 0; i < bikes.size(); i++) {
                    if ("1".equals(bikes.get(i).getRideStatus())) {
                        long nowtime = Long.parseLong(bikes.get(i)
                                .getDuration());
                        nowtime += 1;
                        bikes.get(i).setDuration(nowtime + "");
                    }
                }
                setAdapter();
                // The next tick is scheduled after the redraw, so the chain keeps going until the
                // popup is dismissed.
                handler.sendEmptyMessageDelayed(HANDLER_RIDER_TIME, 1000);
                break;
            default:
                break;
            }
        }
    };

    public RiderPopupWindow(Context context, List<RunBikeState> bikes) {
        this.mContext = context;
        this.bikes = bikes;
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.rider_popup_window, null);
        CommonUtils.setFont(mContext, contentView.findViewById(R.id.rider_popup_window_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(mContext, contentView.findViewById(R.id.rider_popup_window_rider_text), "Montserrat-SemiBold");
        CommonUtils.setFont(mContext, contentView.findViewById(R.id.rider_popup_window_time_text), "Montserrat-SemiBold");
        listView = (ListView) contentView.findViewById(R.id.rider_popup_list);
        handlerData();
        contentView.findViewById(R.id.close_brn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(contentView);
        setAnimationStyle(R.style.RiderPopupAnimation);
        setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clearing the flag lets a later handlerData call, such as through setBikes,
                // rebuild the list and restart ticking.
                isSendHandler = false;
                removeRiderTime();
            }
        });
    }

    /**
     * 骑行进度时间计数 1秒1次
     */
    private void sendRiderTime() {
        // Pending ticks are cleared before posting, so repeated starts never run two chains at
        // once.
        removeRiderTime();
        handler.sendEmptyMessageDelayed(HANDLER_RIDER_TIME, 1000);
    }

    /**
     * 停止骑行进度时间计数
     */
    private void removeRiderTime() {
        handler.removeMessages(HANDLER_RIDER_TIME);
        handler.removeMessages(HANDLER_RIDER_TIME);
        handler.removeMessages(HANDLER_RIDER_TIME);
    }

    /**
     * 设置listview的adapter
     */
    private void setAdapter() {
        // The same list instance is refilled each time and handed to the adapter, so rows follow
        // the current statuses in bikes order.
        list.clear();
        for (int i = 0; i < bikes.size(); i++) {
            RunBikeState item = bikes.get(i);
            String status = item.getRideStatus();
            if ("1".equals(status) || "2".equals(status)) {
                list.add(item);
            }
        }

        // The adapter is built and attached only on the first call; later calls pass in the
        // refreshed list and notify the adapter.
        if (popupAdapter == null) {
            popupAdapter = new PopupAdapter(mContext, list);
            listView.setAdapter(popupAdapter);
        } else {
            popupAdapter.setBikes(list);
            popupAdapter.notifyDataSetChanged();
        }
    }

    public void setBikes(List<RunBikeState> bikes) {
        // While ticking is already on, handlerData does nothing here, so the new bikes appear at
        // the next tick, within about a second.
        this.bikes = bikes;
        handlerData();
    }

    /**
     * 获取数据绑定到adapter上
     */
    private void handlerData() {
        // Only the first call per showing rebuilds the list and starts ticking immediately; the
        // flag is set after both steps.
        if (isSendHandler == false) {
            setAdapter();
            sendRiderTime();
            isSendHandler = true;
        }
    }
}
