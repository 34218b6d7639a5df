/*
 * Turns a list of RideSummaryBean records into summary rows of rider name, ride duration and fare,
 * and reuses row views through a ViewHolder in each view's tag.
 */
package com.pelritix.ride.map.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.RideSummaryBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

public class RideSummaryAdapter extends BaseAdapter {

    private Context mContext;
    private List<RideSummaryBean> rideList;
    private LayoutInflater inflater;

    /**
     * The list is held by reference and must be non-null, since getCount and getItem read it
     * directly.
     */
    public RideSummaryAdapter(Context context, List<RideSummaryBean> list) {
        mContext = context;
        rideList = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return rideList.size();
    }

    @Override
    public RideSummaryBean getItem(int position) {
        return rideList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row inflates the layout and finds its three text views; recycled rows take
        // the holder from the tag.
        if(convertView==null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.ride_summary_adapter, null);
            holder.name = (TextView) convertView.findViewById(R.id.ride_summary_item_ride);
            holder.time = (TextView) convertView.findViewById(R.id.ride_summary_item_time);
            holder.amount = (TextView) convertView.findViewById(R.id.ride_summary_item_fare);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        RideSummaryBean rideSummaryBean  = getItem(position);
        CommonUtils.setFont(mContext, holder.name, "Montserrat-SemiBold");
        CommonUtils.setFont(mContext, holder.time, "Montserrat-ExtraBold");
        CommonUtils.setFont(mContext, holder.amount, "Montserrat-ExtraBold");

        // Rows with no rider name fall back to the "me" string resource; either way the name
        // follows a dot and the blank separator.
        if (TextUtils.isEmpty(rideSummaryBean.getRideUser())) {
            holder.name.setText("·" + mContext.getString(R.string.blank) + mContext.getString(R.string.me));
        } else {
            holder.name.setText("·" + mContext.getString(R.string.blank) + rideSummaryBean.getRideUser());
        }
        // A null or non-numeric duration makes parseLong throw and stops the row from binding.
        CommonUtils.setTime(Long.parseLong(rideSummaryBean.getDuration()),holder.time);
        // The fare shows the raw amount string unchanged, followed by the blank separator and the
        // currency string resource.
        holder.amount.setText(rideSummaryBean.getRideAmount()+mContext.getString(R.string.blank)+mContext.getString(R.string.currency));
        return convertView;
    }

    private class ViewHolder{
        TextView name,time,amount;
    }
}
