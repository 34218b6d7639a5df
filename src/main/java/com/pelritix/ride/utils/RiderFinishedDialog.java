/*
 * Modal dialog with a title, a description, an optional out-of-area line and an OK button that
 * closes it and passes the stored ride id to finishCall. The constructor shows the dialog, so
 * onCreate has bound the views before the caller fills them through setData. setData therefore
 * depends on onCreate having run, because the view fields are null until then.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * A rider of a group ride has locked a bike; OK reports the ride id (finishCall).
 */
public class RiderFinishedDialog extends Dialog implements View.OnClickListener {

    private RiderFinishedCallBack callBack;
    private TextView titleText, descriptionText;
    private View outAreaText;
    private String rideId;

    public RiderFinishedDialog(Context context, RiderFinishedCallBack callBack, int flag) {
        super(context, R.style.myDialog);
        this.callBack = callBack;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rider_finished_dialog);
        setCanceledOnTouchOutside(false);
        // Only the OK button closes it for the user, so leaving it always goes through finishCall.
        setCancelable(false);
        titleText = (TextView) findViewById(R.id.rider_finished_title_text);
        descriptionText = (TextView) findViewById(R.id.rider_finished_description_text);
        outAreaText = findViewById(R.id.rider_finished_out_area_text);
        CommonUtils.setFont(getContext(), titleText, "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), descriptionText, "Montserrat-Medium");
        CommonUtils.setFont(getContext(), outAreaText, "Montserrat-Medium");
        CommonUtils.setFont(getContext(), findViewById(R.id.rider_finished_ok_btn), "Montserrat-Bold");
        findViewById(R.id.rider_finished_ok_btn).setOnClickListener(this);
    }

    /** rideOutArea other than "0" (or empty) shows the locked-outside-the-area line. */
    public void setData(String title, String description, String rideId, String rideOutArea) {
        // Kept for the click; if setData never ran, finishCall receives null.
        this.rideId = rideId;
        titleText.setText(title);
        descriptionText.setText(description);
        // For example, "1" shows the line, while null, "" and "0" hide it with GONE so it takes no
        // space.
        boolean outArea = !TextUtils.isEmpty(rideOutArea) && !"0".equals(rideOutArea);
        outAreaText.setVisibility(outArea ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the callback can open another dialog.
        dismiss();
        callBack.finishCall(rideId);
    }

    public interface RiderFinishedCallBack {
        void finishCall(String rideId);
    }
}
