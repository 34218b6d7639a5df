/*
 * Turns a list of RunBikeState records into rows showing the rider name, the ride duration and a
 * stop panel driven by the out_area flag. Rows are recycled through a ViewHolder held in each
 * view's tag. setBikes swaps the backing list, which getCount and getItem then read directly.
 */
package com.pelritix.ride.map.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.RunBikeState;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

public class PopupAdapter extends BaseAdapter {

    private Context myContext;
    private List<RunBikeState> bikes;
    private LayoutInflater inflater;

    /**
     * Replaces only the list reference; visible rows change once notifyDataSetChanged runs.
     */
    public void setBikes(List<RunBikeState> bikes) {
        this.bikes = bikes;

    }

    public PopupAdapter(Context context, List<RunBikeState> bikes) {
        myContext = context;
        this.bikes = bikes;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return bikes.size();
    }

    @Override
    public RunBikeState getItem(int position) {
        return bikes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row inflates the layout and caches its four views; recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.popup_adapter, null);
            holder.name = (TextView) convertView.findViewById(R.id.popup_adapter_name);
            holder.time = (TextView) convertView.findViewById(R.id.popup_adapter_time);
            holder.stop = (LinearLayout) convertView.findViewById(R.id.popup_adapter_stop_layout);
            holder.areaText = (TextView) convertView.findViewById(R.id.popup_adapter_out_of_area_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RunBikeState bikestate = getItem(position);
        String out_area = bikestate.getOut_area();
        CommonUtils.setFont(myContext, holder.name, "Montserrat-SemiBold");
        CommonUtils.setFont(myContext, holder.areaText, "Montserrat-SemiBold");
        CommonUtils.setFont(myContext, holder.time, "Montserrat-ExtraBold");
        // An empty or null rider name falls back to the "me" string resource; either way the name
        // follows a dot and the blank separator.
        if (TextUtils.isEmpty(bikestate.getRideUser())) {
            holder.name.setText("·" + myContext.getString(R.string.blank) + myContext.getString(R.string.me));
        } else {
            holder.name.setText("·" + myContext.getString(R.string.blank) + bikestate.getRideUser());
        }
        // Any out_area value other than "0", null included, shows the stop panel; both branches
        // set visibility because recycled rows keep their last state.
        if(!"0".equals(out_area)){
            holder.stop.setVisibility(View.VISIBLE);
        }else {
            holder.stop.setVisibility(View.GONE);
        }
        // Duration must be a numeric string or parseLong throws; CommonUtils.setTime renders that
        // number into the time view.
        CommonUtils.setTime(Long.parseLong(bikestate.getDuration()), holder.time);
        return convertView;
    }

    private class ViewHolder {
        TextView name, time,areaText;
        LinearLayout stop;
    }
}
