/*
 * Turns a list of MenuListBean entries into menu rows of one icon and one title, and reuses
 * recycled row views through a ViewHolder kept in each view's tag.
 */
package com.pelritix.ride.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.MenuListBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    private Context myContext;
    private List<MenuListBean> list;
    private LayoutInflater inflater;

    /**
     * The list is held by reference and must be non-null, because getCount calls size on it
     * directly.
     */
    public MenuListAdapter(Context context, List<MenuListBean> list) {
        myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MenuListBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row inflates the layout and looks up its two children; recycled rows take
        // the cached holder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.menu_list_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.menu_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.meu_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MenuListBean menuListBean = getItem(position);
        // getImageId must be a drawable resource id because it goes straight to setImageResource;
        // the title font is reapplied on every bind.
        holder.image.setImageResource(menuListBean.getImageId());
        holder.title.setText(menuListBean.getTitle());
        CommonUtils.setFont(myContext, holder.title, "Montserrat-Medium");
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView title;
    }
}
