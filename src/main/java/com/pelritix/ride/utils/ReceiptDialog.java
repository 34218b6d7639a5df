/*
 * Modal dialog that shows three amounts, each followed by the currency string, and a pay button
 * that closes it and calls receiptCall. The constructor stores the amounts and calls show, so
 * onCreate fills the views from those stored values; nothing updates them afterwards.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * After a deposit for an unpaid trip: the deposit, the balance before it and the amount due, with
 * a pay button (receiptCall).
 */
public class ReceiptDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private ReceiptCallBack callBack;
    /**
     * Shown exactly as given; string concatenation turns a null amount into the text "null".
     */
    private String rechargeBalance, balance, unpaidAmount;

    public ReceiptDialog(Context context, ReceiptCallBack callBack, String rechargeBalance, String balance,
                         String unpaidAmount, int flag) {
        super(context, R.style.myDialog);
        this.mContext = context;
        this.callBack = callBack;
        this.rechargeBalance = rechargeBalance;
        this.balance = balance;
        this.unpaidAmount = unpaidAmount;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_dialog);
        setCanceledOnTouchOutside(false);
        // Neither back nor outside touches close it, so the pay button is the user's only way out.
        setCancelable(false);
        String currency = mContext.getString(R.string.currency);
        setValue(R.id.receipt_deposit_text, rechargeBalance + currency);
        setValue(R.id.receipt_balance_text, balance + currency);
        setValue(R.id.receipt_unpaid_text, unpaidAmount + currency);
        CommonUtils.setFont(getContext(), findViewById(R.id.receipt_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.receipt_deposit_description), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.receipt_balance_description), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.receipt_unpaid_description), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.receipt_pay_btn), "Montserrat-Bold");
        findViewById(R.id.receipt_pay_btn).setOnClickListener(this);
    }

    /**
     * Sets the text and gives each amount view the ExtraBold face, distinct from the SemiBold
     * labels.
     */
    private void setValue(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        CommonUtils.setFont(getContext(), view, "Montserrat-ExtraBold");
    }

    @Override
    public void onClick(View v) {
        // Closed before the callback runs, so the callback may show something else.
        dismiss();
        callBack.receiptCall();
    }

    public interface ReceiptCallBack {
        void receiptCall();
    }
}
