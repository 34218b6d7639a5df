/*
 * Turns a list of InboxBean messages into recycled rows showing a title, a 12-hour timestamp with
 * an AM or PM suffix, and the message content. Each row's checked flag and status string decide
 * which content view shows and which icons appear. Tapping an icon changes no data here. It only
 * sends a broadcast with the row index, status and id, so a receiver registered for that action
 * must apply the change and refresh the list.
 */
package com.pelritix.ride.map.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.InboxBean;
import com.pelritix.ride.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InboxAdapter extends BaseAdapter {
    private static final String TAG = "InboxAdapter";
    private Context myContext;
    private List<InboxBean> list;
    private LayoutInflater inflater;

    /**
     * Only swaps the list reference; visible rows reflect it once notifyDataSetChanged is called
     * on this adapter.
     */
    public void setList(List<InboxBean> list) {
        this.list = list;

    }

    public InboxAdapter(Context context, List<InboxBean> list) {
        myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InboxBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means nothing can be recycled, so the layout is inflated once and its
        // children are cached in a ViewHolder stored as the tag; recycled rows reuse that holder
        // without further lookups.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.inbox_adapter_item, null);
            holder.title = (TextView) view.findViewById(R.id.inbox_title_text);
            holder.time = (TextView) view.findViewById(R.id.inbox_time_text);
            holder.contentOne = (TextView) view.findViewById(R.id.inbox_content_one_text);
            holder.contentTwo = (TextView) view.findViewById(R.id.inbox_content_two_text);
            holder.collectImg = (ImageView) view.findViewById(R.id.inbox_collect_image);
            holder.deleteImg = (ImageView) view.findViewById(R.id.inbox_delete_image);
            holder.messageText = (TextView) view.findViewById(R.id.inbox_message_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        CommonUtils.setFont(myContext, holder.title, "Montserrat-ExtraBold");
        CommonUtils.setFont(myContext, holder.time, "Montserrat-SemiBold");
        CommonUtils.setFont(myContext, holder.contentOne, "Montserrat-Medium");
        CommonUtils.setFont(myContext, holder.contentTwo, "Montserrat-Medium");
        final InboxBean inboxBean = getItem(position);
        holder.title.setText(inboxBean.getTitle());
        // The stamp is read as seconds and scaled to milliseconds for Date, e.g. "90" becomes
        // 90000; a null or non-numeric stamp makes parseLong throw.
        long time = Long.parseLong(inboxBean.getDateStamp()) * 1000;
        // hh is the 12-hour field, so only the suffix added below tells morning from evening; the
        // default locale and time zone apply.
        String timeStr = new SimpleDateFormat("MM-dd-yyyy hh:mm")
                .format(new Date(time));
        // A result of 0 picks the AM string and any other value picks PM, appended after the blank
        // separator in upper case.
        if (CommonUtils.getAmOrPm(time) == 0) {
            holder.time.setText(timeStr + myContext.getString(R.string.blank) + myContext.getString(R.string.am).toUpperCase());
        } else {
            holder.time.setText(timeStr + myContext.getString(R.string.blank) + myContext.getString(R.string.pm).toUpperCase());
        }
        holder.contentOne.setText(inboxBean.getContent());
        holder.contentTwo.setText(inboxBean.getContent());
        // Checked rows show both icons and the second content view; every visibility is set in
        // both branches because a recycled row may carry the other state.
        if (inboxBean.isChecked()) {
            holder.collectImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setVisibility(View.VISIBLE);
            // Status "1" shows the collected icon, and any other value, null included, shows the
            // uncollected one.
            if ("1".equals(inboxBean.getStatus())) {
                holder.collectImg.setImageResource(R.drawable.inbox_collect);
            } else {
                holder.collectImg.setImageResource(R.drawable.inbox_uncollect);
            }
            holder.contentOne.setVisibility(View.GONE);
            holder.contentTwo.setVisibility(View.VISIBLE);
        } else {
            holder.collectImg.setVisibility(View.GONE);
            holder.deleteImg.setVisibility(View.GONE);
            // Unchecked rows never show the delete icon, and they show the collect icon only for
            // status "1".
            if ("1".equals(inboxBean.getStatus())) {
                holder.collectImg.setVisibility(View.VISIBLE);
                holder.deleteImg.setVisibility(View.GONE);
                holder.collectImg.setImageResource(R.drawable.inbox_collect);
            } else {
                holder.collectImg.setVisibility(View.GONE);
                holder.deleteImg.setVisibility(View.GONE);
                holder.collectImg.setImageResource(R.drawable.inbox_uncollect);
            }
            holder.contentOne.setVisibility(View.VISIBLE);
            holder.contentTwo.setVisibility(View.GONE);
        }
        // Listeners are replaced on each bind so that a recycled row reports its current position
        // and bean, both captured as finals.
        holder.collectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast("collect_inbox", position,inboxBean.getStatus(),inboxBean.getId());
            }
        });
        holder.deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast("delete_inbox", position,inboxBean.getStatus(),inboxBean.getId());
            }
        });
        return view;
    }

    private class ViewHolder{
        ImageView collectImg,deleteImg;
        TextView title,time,contentOne,contentTwo,messageText;
    }
    /**
     * The action string names the operation, and the status sent is the value read at bind time.
     */
    private void sendBroadcast(String action, int position,String status,String id) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("index", position);
        intent.putExtra("status",status);
        intent.putExtra("id",id);
        myContext.sendBroadcast(intent);
    }
}
