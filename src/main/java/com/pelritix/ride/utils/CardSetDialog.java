/*
 * Dialog that reports card actions to a CardSetCallBack. The constructor stores the callback and
 * the default flag, then calls show(), which makes onCreate inflate the layout, hide the
 * set-default row for the default card and wire all three rows. Any tap dismisses first, then
 * reports 0 for set default or 1 for delete. Cancel and outside touches report nothing.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelritix.ride.R;

/**
 * Actions on a bank card: set as default (0, hidden for the default card) or delete (1).
 */
public class CardSetDialog extends Dialog implements View.OnClickListener {

    private CardSetCallBack callBack;
    private boolean isDefaultCard;

    public CardSetDialog(Context context, CardSetCallBack callBack, boolean isDefaultCard, int flag) {
        super(context, R.style.myDialog);
        this.callBack = callBack;
        this.isDefaultCard = isDefaultCard;
        // Fields are assigned before show(), because onCreate reads isDefaultCard. Callers receive
        // an already visible dialog.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_set_dialog);
        setCanceledOnTouchOutside(true);
        View setDefault = findViewById(R.id.card_set_default_text);
        setDefault.setVisibility(isDefaultCard ? View.GONE : View.VISIBLE);
        setDefault.setOnClickListener(this);
        findViewById(R.id.card_delete_text).setOnClickListener(this);
        findViewById(R.id.card_cancel_text).setOnClickListener(this);
        CommonUtils.setFont(getContext(), setDefault, "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.card_delete_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.card_cancel_text), "Montserrat-SemiBold");
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.card_set_default_text) {
            callBack.cardSetIndex(0);
        } else if (v.getId() == R.id.card_delete_text) {
            callBack.cardSetIndex(1);
        }
    }

    public interface CardSetCallBack {
        void cardSetIndex(int index);
    }
}
