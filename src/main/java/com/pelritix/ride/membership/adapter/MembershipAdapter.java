/*
 * Binds MembershipBean entries to rows of an AdapterView. getView inflates a row once, caches its
 * four text views in a ViewHolder stored as the row's tag, and fills them on every call. It shows
 * the title, the price with currency, the description and the current-plan marker. setList only
 * swaps the backing list, so notifyDataSetChanged must follow for the widget to redraw.
 */
package com.pelritix.ride.membership.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.membership.bean.MembershipBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

/**
 * List adapter showing each membership plan with its price; the user's own plan is marked.
 */
public class MembershipAdapter extends BaseAdapter {

    private Context myContext;
    private List<MembershipBean> list;
    private LayoutInflater inflater;

    public MembershipAdapter(Context context, List<MembershipBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    /**
     * A null list passed here makes the next getCount throw.
     */
    public void setList(List<MembershipBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MembershipBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View lookups and font setup run only when a new row is inflated; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.membership_adapter, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.membership_item_title);
            holder.price = (TextView) convertView.findViewById(R.id.membership_item_price);
            holder.description = (TextView) convertView.findViewById(R.id.membership_item_description);
            holder.current = (TextView) convertView.findViewById(R.id.membership_item_current);
            CommonUtils.setFont(myContext, holder.title, "Montserrat-Bold");
            CommonUtils.setFont(myContext, holder.price, "Montserrat-ExtraBold");
            CommonUtils.setFont(myContext, holder.description, "Montserrat-Medium");
            CommonUtils.setFont(myContext, holder.current, "Montserrat-SemiBold");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MembershipBean bean = getItem(position);
        holder.title.setText(bean.getTitle());
        // Joins the plan price with the blank and currency resource strings; a null price prints
        // as "null".
        holder.price.setText(bean.getPlanPrice() + myContext.getString(R.string.blank) + myContext.getString(R.string.currency));
        holder.description.setText(bean.getDescription());
        // Set in both directions on every bind, because a recycled row may still show the marker
        // from the plan it displayed before.
        holder.current.setVisibility(bean.isUserPlan() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView price;
        TextView description;
        TextView current;
    }
}
