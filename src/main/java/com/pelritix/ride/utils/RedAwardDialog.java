/*
 * Dialog that shows a coupon amount and closes on an outside tap or a tap on the close area, with
 * no callback.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * The reward of a red-packet bike.
 */
public class RedAwardDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private String couponNum;

    public RedAwardDialog(Context context, String couponNum, int flag) {
        super(context, R.style.myDialog);
        this.mContext = context;
        this.couponNum = couponNum;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.red_award_dialog);
        setCanceledOnTouchOutside(true);
        TextView value = (TextView) findViewById(R.id.red_award_value_text);
        // Plain concatenation in this order: a plus sign, the currency string, the blank string
        // resource, then couponNum, so "5" ends the text.
        value.setText("+" + mContext.getString(R.string.currency) + mContext.getString(R.string.blank) + couponNum);
        CommonUtils.setFont(getContext(), findViewById(R.id.red_award_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), value, "Montserrat-ExtraBold");
        findViewById(R.id.close_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
