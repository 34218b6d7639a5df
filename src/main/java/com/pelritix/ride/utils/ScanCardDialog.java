/*
 * Shows a modal prompt with two buttons and reports the user's pick through ScanCardCallBack. The
 * left button reports 0 and the right button reports 1; each then dismisses the dialog. Because
 * the dialog cannot be cancelled, the callback fires once per showing.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelritix.ride.R;

/**
 * 添加银行卡提示框
 *
 */
public class ScanCardDialog extends Dialog {

    private Button leftBtn, rightBtn;
    private ScanCardCallBack scanCardCallBack;

    public ScanCardDialog(Context context, ScanCardCallBack scanCardCallBack, int flag) {
        super(context, R.style.myDialog);
        this.scanCardCallBack = scanCardCallBack;
        // The callback is stored before show(), because show() runs onCreate, which wires the
        // buttons to it.
        show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_card_dialog);
        // Back-press and outside taps are disabled, so one of the two buttons is the only way to
        // close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        initListeners();
    }

    private void initViews() {
        CommonUtils.setFont(getContext(), findViewById(R.id.add_card_dialog_title_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.add_card_dialog_content_text), "Montserrat-Medium");
        leftBtn = (Button) findViewById(R.id.got_it_btn);
        rightBtn = (Button) findViewById(R.id.dismiss_btn);
        CommonUtils.setFont(getContext(), leftBtn, "Montserrat-Bold");
        CommonUtils.setFont(getContext(), rightBtn, "Montserrat-Bold");
    }

    private void initListeners() {
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the callback runs before the dialog dismisses.
                scanCardCallBack.scanCardIndex(0);
                dismiss();
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanCardCallBack.scanCardIndex(1);
                dismiss();
            }
        });
    }

    public interface ScanCardCallBack {
        public void scanCardIndex(int index);
    }
}
