/*
 * Binds a list of region entries to list rows, showing each region's English name next to its
 * phone code with a plus sign in front. getView inflates a row only when no recycled view is
 * passed in. It caches the row's two text views in a holder stored as the view's tag, then refills
 * both texts and fonts from the item at that position.
 */
package com.pelritix.ride.login.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.login.bean.RegionsBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

/**
 * 手机区号
 *
 * */
public class RegionsAdapter extends BaseAdapter {
    private List<RegionsBean> list;
    private Context myContext;
    private SharedPreferences shared;
    private LayoutInflater inflater;

    public RegionsAdapter(Context context, List<RegionsBean> list, SharedPreferences shared) {
        this.myContext = context;
        this.list = list;
        this.shared = shared;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        // The list must not be null, since it is read directly; the adapter keeps the caller's
        // list reference and does not make a copy.
        return list.size();
    }

    @Override
    public RegionsBean getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so only a new row needs inflation
        // and view lookups.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.regions_adapter, null);
            holder.name = view.findViewById(R.id.regions_name);
            holder.value = view.findViewById(R.id.regions_value);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        RegionsBean bean = getItem(i);
        holder.name.setText(bean.getEnglish_name());
        // A phone code stored as "44" is shown as "+44".
        holder.value.setText("+" + bean.getPhone_code());
        CommonUtils.setFont(myContext, holder.name, "Montserrat-Medium");
        CommonUtils.setFont(myContext, holder.value, "Montserrat-Medium");
        return view;
    }

    private class ViewHolder {
        TextView name, value;
    }
}
