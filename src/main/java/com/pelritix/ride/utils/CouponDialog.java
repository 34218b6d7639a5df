/*
 * Shows a coupon value in a dialog that closes from its close layout or a tap outside. The
 * constructor stores the value and its kind, then shows itself. Showing runs onCreate, which
 * inflates the layout and calls initView to set fonts, format the value and register the click
 * listener.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

public class CouponDialog extends Dialog implements View.OnClickListener {

    private String type;

    private Context myContext;
    private TextView minutesText;
    private String minutes;

    public CouponDialog(Context context, String minute, String type, int flag) {
        super(context, R.style.myDialog);
        myContext = context;
        minutes = minute;
        this.type = type;

        // This is called after the fields are set, because showing runs onCreate and initView,
        // which read minutes and type.
        show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_dialog);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        minutesText = findViewById(R.id.coupon_dialog_time_text);

        CommonUtils.setFont(getContext(),
                findViewById(R.id.coupon_dialog_title_text),
                "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(),
                minutesText,
                "Montserrat-SemiBold");

        findViewById(R.id.close_layout).setOnClickListener(this);

        // type "1" is a percentage discount, anything else a currency amount
        if ("1".equals(type)) {
            // For minutes "20" this gives 20 followed by the per_cent, blank and off strings.
            minutesText.setText(minutes + myContext.getString(R.string.per_cent) +
                    myContext.getString(R.string.blank) + myContext.getString(R.string.off));
        } else {
            // A null type or any other value lands here, so minutes "5" gives a plus sign, the
            // currency string, the blank string, then 5.
            minutesText.setText("+" + myContext.getString(R.string.currency) +
                    myContext.getString(R.string.blank) + minutes);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the close layout gets this listener, so the default branch does nothing.
        switch (v.getId()) {
            case R.id.close_layout:
                dismiss();
                break;
            default:
                break;

        }

    }

}
