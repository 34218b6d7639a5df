/*
 * Shows a non-cancellable notice listing a trip's cost, the account balance and the amount owed.
 * The first two are caller-supplied strings; the amount owed is derived by passing both strings,
 * parsed as double, to CommonUtils.sub. Two buttons close the dialog and then report 0 (edit) or 1
 * (deposit) through UnpaidTripCallBack.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * 未支付行程提示框
 *
 */
public class UnpaidTripDialog extends Dialog {

    private Context mContext;
    private Button editBtn, addBtn;
    private TextView tripCost, accountBalance, amountOwed;
    private UnpaidTripCallBack unpaidTripCallBack;
    private String cost, balance;

    public UnpaidTripDialog(Context context, UnpaidTripCallBack unpaidTripCallBack, String cost, String balance, int flag) {
        super(context, R.style.myDialog);
        this.mContext = context;
        this.unpaidTripCallBack = unpaidTripCallBack;
        this.cost = cost;
        // Cost and balance are stored before show(), since onCreate reads them while show() runs.
        this.balance = balance;
        show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unpaid_trip_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        initListeners();
    }

    private void initViews() {
        CommonUtils.setFont(getContext(), findViewById(R.id.unpaid_trips_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.unpaid_trips_content_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.trip_cost_description), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.account_balance_description), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.amount_owed_description), "Montserrat-SemiBold");

        tripCost = (TextView) findViewById(R.id.trip_cost_text);
        accountBalance = (TextView) findViewById(R.id.account_balance_text);
        amountOwed = (TextView) findViewById(R.id.amount_owed_text);

        // The currency string goes before the cost but after the balance and after the owed
        // amount.
        tripCost.setText(mContext.getString(R.string.currency) + cost);
        accountBalance.setText(balance + mContext.getString(R.string.currency));
        // Both strings must parse as numbers: a null value throws NullPointerException and a
        // non-numeric value throws NumberFormatException, so the dialog fails to build. For
        // example, "12.50" parses to 12.5. The result is shown using double's default text form.
        double owed = CommonUtils.sub(Double.parseDouble(cost), Double.parseDouble(balance));
        amountOwed.setText(owed + mContext.getString(R.string.currency));

        CommonUtils.setFont(getContext(), tripCost, "Montserrat-ExtraBold");
        CommonUtils.setFont(getContext(), accountBalance, "Montserrat-ExtraBold");
        CommonUtils.setFont(getContext(), amountOwed, "Montserrat-ExtraBold");
        editBtn = (Button) findViewById(R.id.edit_btn);
        addBtn = (Button) findViewById(R.id.deposit_btn);
        CommonUtils.setFont(getContext(), editBtn, "Montserrat-Bold");
        CommonUtils.setFont(getContext(), addBtn, "Montserrat-Bold");
    }

    private void initListeners() {
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike ScanCardDialog, this dialog dismisses first and then reports 0; the
                // deposit button below does the same and reports 1.
                dismiss();
                unpaidTripCallBack.unpaidTripIndex(0);
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                unpaidTripCallBack.unpaidTripIndex(1);
            }
        });
    }

    public interface UnpaidTripCallBack {
        public void unpaidTripIndex(int index);
    }
}
