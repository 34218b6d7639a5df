/*
 * Fills a list with one row per coupon, showing its discount and expiry date. A coupon of type "1"
 * is shown as a percentage off, and any other type as a fixed amount with the currency string.
 * end_time is read as Unix seconds and formatted as month/day/year. Fonts are applied on every
 * bind.
 */
package com.pelritix.ride.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.personal.bean.CouponsBean;
import com.pelritix.ride.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CouponsAdapter extends BaseAdapter {

    private Context myContext;
    private List<CouponsBean> list;
    private LayoutInflater inflater;

    public void setList(List<CouponsBean> list) {
        this.list = list;
    }

    public CouponsAdapter(Context context, List<CouponsBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CouponsBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.coupons_adapter, null);
            holder.time = (TextView) convertView.findViewById(R.id.coupons_time_text);
            holder.date = (TextView) convertView.findViewById(R.id.coupons_date_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CouponsBean couponsBean = getItem(position);
        String discountRate;
        // getCouponVo must be non-null for every coupon, since type, value and end_time all come
        // from it.
        String couponsType = couponsBean.getCouponVo().getType();
        String couponsValue = couponsBean.getCouponVo().getValue();
        // The constant sits on the left, so a null type falls through to the fixed-amount branch
        // and does not throw.
        if ("1".equals(couponsType)) {
            discountRate = couponsValue + myContext.getString(R.string.per_cent) + myContext.getString(R.string.blank) + myContext.getString(R.string.off);
            holder.time.setText(discountRate);
        } else {
            discountRate = couponsValue + myContext.getString(R.string.blank) + myContext.getString(R.string.currency);
            holder.time.setText(discountRate);
        }
        CommonUtils.setFont(myContext, holder.time, "Montserrat-ExtraBold");

        String end_time = couponsBean.getCouponVo().getEnd_time();
        // Seconds are turned into milliseconds for Date, e.g. "1600000000" becomes 1600000000000;
        // a null or non-numeric end_time throws NumberFormatException.
        long millis = Long.parseLong(end_time) * 1000;
        // Created on each bind; it formats using the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        String date = formatter.format(new Date(millis));

        holder.date.setText(myContext.getString(R.string.expires_on) + myContext.getString(R.string.blank) + date);
        CommonUtils.setFont(myContext, holder.date, "Montserrat-Medium");
        return convertView;
    }


    private class ViewHolder {
        TextView time;
        TextView date;
    }

}
