/*
 * Dialog showing three price values from shared preferences inside a localized sentence. Their
 * placeholders are wrapped in tag0 to tag2 so MyTagHandler highlights them. The constructor shows
 * the dialog at once, the text is rebuilt in onStart, and an outside tap or the close button
 * dismisses it.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * The city's prices (unlock price, price per period, period) kept in "save_login" by the map screen.
 */
public class PricingDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    public PricingDialog(Context context, int flag) {
        super(context, R.style.myDialog);
        this.mContext = context;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pricing_dialog);
        setCanceledOnTouchOutside(true);
        CommonUtils.setFont(getContext(), findViewById(R.id.pricing_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.pricing_content_text), "Montserrat-Medium");
        CommonUtils.setFont(getContext(), findViewById(R.id.pricing_close_btn), "Montserrat-Bold");
        findViewById(R.id.pricing_close_btn).setOnClickListener(this);
    }

    /** Filled on every show, so a kept dialog shows the latest prices. */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences shared = mContext.getSharedPreferences("save_login", Context.MODE_PRIVATE);
        String currency = mContext.getString(R.string.currency);
        // Missing keys fall back to "0". The currency string follows both amounts but not the
        // count, and the three fragments fill the format's placeholders in that order.
        String description = String.format(mContext.getString(R.string.price_description),
                "<tag0>" + shared.getString("unlock_price", "0") + currency + "</tag0>",
                "<tag1>" + shared.getString("price", "0") + currency + "</tag1>",
                "<tag2>" + shared.getString("count", "0") + "</tag2>");
        TextView content = (TextView) findViewById(R.id.pricing_content_text);
        // tagCount 3 matches tag0 to tag2; with a null callback the spans are only styled and
        // clicks report nowhere.
        content.setText(Html.fromHtml(description, null, new MyTagHandler(mContext, null, 3)));
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
