/*
 * Fills the trip history list, one row per ride, with the date and time range, cost, distance,
 * calories and carbon figures. Group rides show a details link instead of the consumption figures,
 * and tapping it broadcasts "click_details" with the ride id. Each row's route map is a static map
 * image whose URL depends on the ImageView's pixel size. The load is therefore posted to run after
 * layout, through loadMapView and pxToDp.
 */
package com.pelritix.ride.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelritix.ride.R;
import com.pelritix.ride.common.DateTimeStringFormater;
import com.pelritix.ride.common.GoogleStaticMapUtil;
import com.pelritix.ride.common.StringFormatUtil;
import com.pelritix.ride.personal.bean.HistoryBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

public class MyTripAdapter extends BaseAdapter {

    private List<HistoryBean> list;
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Caches every view of a row so a reused row skips findViewById.
     */
    private class ViewHolder {
        ImageView map;
        TextView date;
        TextView cost;
        TextView distance;
        TextView calories;
        TextView emissions;
        LinearLayout detailsLayout;
        LinearLayout consumeLayout;
        TextView groupRideText;
        TextView details;
    }

    public void setList(List<HistoryBean> list) {
        this.list = list;
    }

    public MyTripAdapter(Context context, List<HistoryBean> list) {
        this.mContext = context;
        this.list = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HistoryBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.my_trip_adapter, null);
            holder.map = (ImageView) convertView.findViewById(R.id.map_view);
            holder.date = (TextView) convertView.findViewById(R.id.trip_history_date_and_time);
            holder.cost = (TextView) convertView.findViewById(R.id.trip_history_cost);
            holder.distance = (TextView) convertView.findViewById(R.id.trip_history_distance);
            holder.calories = (TextView) convertView.findViewById(R.id.trip_history_calories);
            holder.emissions = (TextView) convertView.findViewById(R.id.trip_history_emissions);
            holder.detailsLayout = (LinearLayout) convertView.findViewById(R.id.trip_history_details_layout);
            holder.consumeLayout = (LinearLayout) convertView.findViewById(R.id.trip_history_consume_layout);
            holder.groupRideText = (TextView) convertView.findViewById(R.id.trip_history_group_ride_text);
            holder.details = (TextView) convertView.findViewById(R.id.trip_history_details_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final HistoryBean historyBean = getItem(position);

        // Fonts are reapplied on every bind, for reused rows as well as new ones.
        CommonUtils.setFont(mContext, holder.date, "Montserrat-SemiBold");
        CommonUtils.setFont(mContext, holder.cost, "Montserrat-SemiBold");
        CommonUtils.setFont(mContext, holder.distance, "Montserrat-Medium");
        CommonUtils.setFont(mContext, holder.calories, "Montserrat-Medium");
        CommonUtils.setFont(mContext, holder.emissions, "Montserrat-Medium");
        CommonUtils.setFont(mContext, holder.groupRideText, "Montserrat-Medium");
        CommonUtils.setFont(mContext, holder.details, "Montserrat-Medium");
        // Only the string "1" counts as a group ride; any other value, null included, shows the
        // consumption layout.
        if ("1".equals(historyBean.getGroupRide())) {
            holder.detailsLayout.setVisibility(View.VISIBLE);
            holder.consumeLayout.setVisibility(View.GONE);
        } else {
            holder.detailsLayout.setVisibility(View.GONE);
            holder.consumeLayout.setVisibility(View.VISIBLE);
        }
        // Builds "date, start - end" from the ride's date and its start and end stamps.
        holder.date.setText(String.format("%s, %s - %s", DateTimeStringFormater.getDateFromUnixTimestamp(historyBean.getDate()),
                DateTimeStringFormater.hourMinuteFormat(historyBean.getStartStamp()),
                DateTimeStringFormater.hourMinuteFormat(historyBean.getEndStamp())));

        // A null amount and an amount that parses to zero both show "Free"; otherwise the currency
        // string is prefixed to the double, e.g. "2.5" shows as currency then "2.5".
        if (historyBean.getRideAmount() != null) {
            double rideAmount = Double.parseDouble(historyBean.getRideAmount());
            if (rideAmount != 0) {
                holder.cost.setText(String.format(mContext.getString(R.string.currency) + " %s", rideAmount));
            } else {
                holder.cost.setText(String.format("Free", rideAmount));
            }
        } else {
            holder.cost.setText(String.format("Free", 0.0));
        }
        // Distance arrives in meters as a string, e.g. "2500" becomes 2.5 km, and its toString
        // goes to StringFormatUtil.formatValue with 2 before the kilometer string is appended.
        holder.distance.setText(String.format("%s " + mContext.getString(R.string.kilometer),
                StringFormatUtil.formatValue(convertMetersToKm(Double.parseDouble(historyBean.getDistance())).toString(), 2)));
        holder.calories.setText(String.format("%s cals", historyBean.getCalorie()));
        holder.emissions.setText(String.format("%s " + mContext.getString(R.string.emissions_reduced), historyBean.getCarbon()));
        // holder is reassigned above and so not effectively final, so this copy is what the
        // anonymous Runnable can capture.
        final ViewHolder finalHolder = holder;
        // Load the map once the view has been laid out and has a size
        holder.map.post(new Runnable() {
            @Override
            public void run() {
                loadMapView(historyBean, finalHolder.map);
            }
        });
        // Rebound on each bind so the click carries the id of the ride now in this row.
        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hostId = historyBean.getId();
                Intent intent = new Intent();
                intent.setAction("click_details");
                intent.putExtra("hostId",hostId);
                mContext.sendBroadcast(intent);
            }
        });

        return convertView;
    }

    /**
     * A plain division by 1000, e.g. 1234 meters gives 1.234.
     */
    private Double convertMetersToKm(Double meters){
        return meters/1000;
    }

    /**
     * Converts the view's pixel size to dp for the static map request, picks a scale from screen
     * density, and parses the four start and end coordinates as doubles, so a non-numeric
     * coordinate throws.
     */
    private void loadMapView(HistoryBean historyBean, ImageView map) {

        float density = mContext.getResources().getDisplayMetrics().density;
        // A density above 2 asks for scale 4, e.g. 3.0 gives 4, while 2.0 or lower gives 2.
        int scale = density > 2 ? 4 : 2;
        float dpHeight = pxToDp(map.getHeight());
        int picHeight = (int) dpHeight;
        float dpWidth = pxToDp(map.getWidth());
        int picWidth = (int) dpWidth;
        Uri uri = GoogleStaticMapUtil.getGoogleStaticMapURL(picWidth,
                picHeight,
                scale,
                historyBean.getOrbit(),
                Double.parseDouble(historyBean.getStartLat()),
                Double.parseDouble(historyBean.getStartLng()),
                Double.parseDouble(historyBean.getEndLat()),
                Double.parseDouble(historyBean.getEndLng()));

        Glide.with(mContext.getApplicationContext())
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(map);
    }

    /**
     * Divides by xdpi over DENSITY_DEFAULT (160) rather than by density, e.g. 1080 px at an xdpi
     * of 480 gives 1080 / 3 = 360; the same horizontal factor is used for the height.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }
}
