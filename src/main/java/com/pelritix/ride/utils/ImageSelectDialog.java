/*
 * Offers two choices in a dialog, reports the tapped one to a caller-supplied callback as index 0
 * or 1, then dismisses. The constructor stores the callback and shows the dialog, which runs
 * onCreate. There initViews must run before initListeners, because the listeners are attached to
 * the two text views it looks up.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

public class ImageSelectDialog extends Dialog {

    private ImageSelectCallBack imageSelectCallBack;
    private TextView image_dialog_message_one;
    private TextView image_dialog_message_two;

    public ImageSelectDialog(Context context, ImageSelectCallBack imageSelectCallBack, int height) {
        super(context, R.style.myDialog);
        // The listeners call this without a null check, so it must be non-null before a choice is
        // tapped.
        this.imageSelectCallBack = imageSelectCallBack;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_dialog);
        setCanceledOnTouchOutside(true);
        initViews();
        initDatas();
        initListeners();
    }

    private void initViews() {
        image_dialog_message_one = (TextView) findViewById(R.id.image_dialog_message_one);
        image_dialog_message_two = (TextView) findViewById(R.id.image_dialog_message_two);

        CommonUtils.setFont(getContext(), image_dialog_message_one, "Montserrat-Medium");
        CommonUtils.setFont(getContext(), image_dialog_message_two, "Montserrat-Medium");

    }

    private void initDatas() {

    }

    private void initListeners() {
        image_dialog_message_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageSelectCallBack.imageSelectIndex(0);
                // The callback has already returned by the time the dialog is dismissed.
                dismiss();
            }
        });
        image_dialog_message_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageSelectCallBack.imageSelectIndex(1);
                dismiss();
            }
        });
    }

    /**
     * The caller implements this to receive 0 for the first message and 1 for the second, once per
     * tap.
     */
    public interface ImageSelectCallBack {
        public void imageSelectIndex(int index);
    }
}
