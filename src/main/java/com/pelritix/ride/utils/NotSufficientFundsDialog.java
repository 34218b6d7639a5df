/*
 * Modal dialog with two buttons; a click closes it and then calls either the confirm or the
 * dismiss callback. The constructor shows it at once, which runs onCreate to inflate the layout,
 * apply the fonts and wire both buttons.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelritix.ride.R;

/**
 * The balance is too low to unlock: deposit (confirmCall) or leave (dismissCall).
 */
public class NotSufficientFundsDialog extends Dialog implements View.OnClickListener {

    private ConfirmCall confirmCall;
    private DismissCall dismissCall;

    public NotSufficientFundsDialog(Context context, ConfirmCall confirmCall, DismissCall dismissCall, int flag) {
        super(context, R.style.myDialog);
        this.confirmCall = confirmCall;
        this.dismissCall = dismissCall;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_sufficient_funds_dialog);
        // Back press and outside touches are disabled, so the user can only leave through a
        // button, and each button fires one of the two callbacks.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        CommonUtils.setFont(getContext(), findViewById(R.id.funds_dialog_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.funds_dialog_content_text), "Montserrat-Medium");
        CommonUtils.setFont(getContext(), findViewById(R.id.funds_confirm_btn), "Montserrat-Bold");
        CommonUtils.setFont(getContext(), findViewById(R.id.funds_dismiss_btn), "Montserrat-Bold");
        findViewById(R.id.funds_confirm_btn).setOnClickListener(this);
        findViewById(R.id.funds_dismiss_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the callback, so the callback can open another dialog or screen.
        dismiss();
        if (v.getId() == R.id.funds_confirm_btn) {
            confirmCall.confirmCall();
        } else {
            dismissCall.dismissCall();
        }
    }

    public interface ConfirmCall {
        void confirmCall();
    }

    public interface DismissCall {
        void dismissCall();
    }
}
