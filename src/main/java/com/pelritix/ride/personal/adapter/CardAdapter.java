/*
 * Lists the user's saved payment cards from a single CardBean, taking row count and row data from
 * its payment list. Each bound row shows the brand, a masked number ending in the last four
 * digits, and a badge when the card's id matches the default payment id. A tap on a row broadcasts
 * "card_item_click" with the row position for a listener elsewhere.
 */
package com.pelritix.ride.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.personal.bean.CardBean;
import com.pelritix.ride.personal.bean.CardListBean;
import com.pelritix.ride.utils.CommonUtils;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
    private Context myContext;
    /**
     * Must hold a non-null payment list before the RecyclerView lays out, since getItemCount reads
     * it; setCard does not notify the adapter.
     */
    private CardBean card;

    public void setCard(CardBean card) {
        this.card = card;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView cardNumber, cardName, cardType, defaultText;
        LinearLayout cardLayout;
        RelativeLayout cardDefaultLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            cardNumber = (TextView) itemView.findViewById(R.id.card_number);
            cardName = (TextView) itemView.findViewById(R.id.card_name);
            cardType = (TextView) itemView.findViewById(R.id.card_type) ;
            defaultText = (TextView) itemView.findViewById(R.id.default_card);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.card_layout);
            cardDefaultLayout = (RelativeLayout) itemView.findViewById(R.id.card_default_layout);
        }
    }

    public CardAdapter(Context context, CardBean card) {
        this.myContext = context;
        this.card = card;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(myContext).inflate(R.layout.card_item_layout, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // Attached once per holder, and the position is read at click time through
        // getAdapterPosition so it stays right after rebinding; it can be RecyclerView.NO_POSITION
        // while a removal is pending.
        viewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewHolder.getAdapterPosition();
                Intent intent = new Intent();
                intent.setAction("card_item_click");
                intent.putExtra("position", position);
                myContext.sendBroadcast(intent);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The adapter position indexes the payment list directly, so list order is display order.
        CardListBean cardListBean = card.getPaymentList().get(position);

        CommonUtils.setFont(myContext, holder.defaultText, "Montserrat-Medium");

        // Calls equals on the default id, so that id must be non-null; both branches set
        // visibility because holders are recycled.
        if (card.getDefaultPaymentId().equals(cardListBean.getId())) {
            holder.cardDefaultLayout.setVisibility(View.VISIBLE);
        } else {
            holder.cardDefaultLayout.setVisibility(View.GONE);
        }

        holder.cardType.setText(cardListBean.getBrand());
        CommonUtils.setFont(myContext, holder.cardType, "Montserrat-Medium");


        String substring = cardListBean.getLast4();
        String empty = myContext.getString(R.string.blank);
        // Three "XXXX" groups joined by the blank string resource, followed by last4, so a card
        // with last4 "4242" ends its text with "4242".
        holder.cardNumber.setText("XXXX" + empty + "XXXX" + empty + "XXXX" + empty + substring);
        CommonUtils.setFont(myContext, holder.cardNumber, "Montserrat-Medium");
    }

    @Override
    public int getItemCount() {
        return card.getPaymentList().size();
    }

}
