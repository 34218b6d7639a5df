/*
 * Shows the selectable recharge amounts in a grid, each cell with its amount, a bonus line when
 * the gift is above zero, and checked or unchecked styling. Selection lives in each
 * RechargeSelectBean's isChecked flag, which this adapter only reads. To move the highlight, the
 * caller changes the flags on the shared list and then refreshes the grid.
 */
package com.pelritix.ride.personal.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.personal.bean.RechargeSelectBean;
import com.pelritix.ride.utils.CommonUtils;

import java.util.List;

public class MoneyGridAdapter extends BaseAdapter {

    private List<RechargeSelectBean> list;
    private Context myContext;
    private LayoutInflater inflater;

    /**
     * Caches the four views of a cell so reused cells skip findViewById.
     */
    private class ViewHolder {

        LinearLayout selectLayout;
        TextView moneySymbol;
        TextView money;
        TextView moneyDescription;

    }

    public void setList(List<RechargeSelectBean> list) {
        this.list = list;
    }

    public MoneyGridAdapter(Context context, List<RechargeSelectBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RechargeSelectBean getItem(int position) {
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
            convertView = inflater.inflate(R.layout.money_grid_adapter_layout, null);
            holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.money_select_item_layout);
            holder.moneySymbol = (TextView) convertView.findViewById(R.id.money_symbol);
            holder.money = (TextView) convertView.findViewById(R.id.select_money_text);
            holder.moneyDescription = (TextView) convertView.findViewById(R.id.select_money_description_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RechargeSelectBean item = getItem(position);
        // The amount string is shown as is, with the currency symbol held in its own view.
        holder.money.setText(item.getAmount()) ;
        // The gift is parsed as a double, so a null or non-numeric gift throws; e.g. gift "5"
        // shows the description with "5" formatted into it, while "0" takes the else branch.
        if (Double.parseDouble(item.getGift()) > 0) {
            holder.moneyDescription.setVisibility(View.VISIBLE);
            holder.moneyDescription.setText(String.format(myContext.getString(R.string.select_money_text_description), item.getGift()));
        }else {
            // INVISIBLE rather than GONE keeps the line's space, so cells with and without a bonus
            // keep the same height.
            holder.moneyDescription.setVisibility(View.INVISIBLE);
            holder.moneyDescription.setText(myContext.getString(R.string.select_money_text_description_two));
        }

        // Background and all three text colours are set in both branches because a reused cell may
        // carry the other state.
        if (item.isChecked()) {
            holder.selectLayout.setBackgroundResource(R.drawable.money_checked_bg);
            holder.moneySymbol.setTextColor(ContextCompat.getColor(myContext, R.color.white));
            holder.money.setTextColor(ContextCompat.getColor(myContext, R.color.white));
            holder.moneyDescription.setTextColor(ContextCompat.getColor(myContext, R.color.white));
        } else {
            holder.selectLayout.setBackgroundResource(R.drawable.money_unchecked_bg);
            holder.moneySymbol.setTextColor(ContextCompat.getColor(myContext, R.color.black));
            holder.money.setTextColor(ContextCompat.getColor(myContext, R.color.black));
            holder.moneyDescription.setTextColor(ContextCompat.getColor(myContext, R.color.black));
        }
        CommonUtils.setFont(myContext, holder.moneySymbol, "Montserrat-Medium");
        CommonUtils.setFont(myContext, holder.moneyDescription, "Montserrat-Medium");
        CommonUtils.setFont(myContext, holder.money, "Montserrat-ExtraBold");
        return convertView;
    }


}
