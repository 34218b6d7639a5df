/*
 * Shows a bottom-anchored dialog with a title, two description lines and an image, closed by its
 * close button or a tap outside. The constructor shows the dialog at once, which runs onCreate.
 * onCreate inflates the layout, resizes and repositions the window, then calls initView to set
 * fonts and register the close listener.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelritix.ride.R;

public class GifDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    public GifDialog(Context context, int height) {
        super(context, R.style.myDialog);
        this.mContext = context;
        show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_dialog_layout);
        // full-width dialog anchored to the bottom of the screen
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Copying the current attributes first keeps everything the theme already set, so only
        // width, height and gravity change.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        // lp is a separate copy, so the new size and gravity take effect only once it is written
        // back to the window.
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {

        CommonUtils.setFont(getContext(),
                findViewById(R.id.gif_dialog_title_text),
                "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(),
                findViewById(R.id.gif_dialog_description_one),
                "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(),
                findViewById(R.id.gif_dialog_description_two),
                "Montserrat-SemiBold");
        findViewById(R.id.gif_dialog_close_btn).setOnClickListener(this);
        ImageView imageView = (ImageView) findViewById(R.id.gif_dialog_image);
    }


    @Override
    public void onClick(View v) {
        // Only the close button is given this listener, so the default branch does nothing.
        switch (v.getId()) {
            case R.id.gif_dialog_close_btn:
                dismiss();
                break;
            default:
                break;

        }
    }
}
