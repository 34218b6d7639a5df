/*
 * Shows a sharing sheet whose five option rows each report a fixed code, 1 to 5, through
 * ShareCallBack and then close the dialog. The close image, outside taps and the back key all
 * dismiss it without any callback. The dialog routes every click through its own onClick,
 * dispatching on the view id.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelritix.ride.R;

/**
 * 分享提示框
 *
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private ShareCallBack shareCallBack;

    public ShareDialog(Context context, ShareCallBack shareCallBack, int flag) {
        super(context, R.style.myDialog);
        this.mContext = context;
        // Both fields are assigned before show(), because onCreate, which runs during show(),
        // reads mContext and the clicks use shareCallBack.
        this.shareCallBack = shareCallBack;
        show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        // Closing by an outside tap skips shareCallBack, so callers cannot treat the dialog as
        // always reporting a choice.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        findViewById(R.id.share_dialog_close_image).setOnClickListener(this);

        findViewById(R.id.share_facebook_layout).setOnClickListener(this);
        findViewById(R.id.share_twitter_layout).setOnClickListener(this);
        findViewById(R.id.share_linkedin_layout).setOnClickListener(this);
        findViewById(R.id.share_instagram_layout).setOnClickListener(this);
        findViewById(R.id.share_tumblr_layout).setOnClickListener(this);

        CommonUtils.setFont(mContext, findViewById(R.id.share_dialog_description), "Montserrat-Medium");
    }

    @Override
    public void onClick(View v) {
        // The codes are facebook 1, twitter 2, linkedin 3, instagram 4 and tumblr 5. Any other id,
        // including the close image, sends no code.
        switch (v.getId()) {
            case R.id.share_dialog_close_image:
                dismiss();
                break;

            case R.id.share_facebook_layout:
                shareCallBack.shareClick(1);
                dismiss();
                break;
            case R.id.share_twitter_layout:
                shareCallBack.shareClick(2);
                dismiss();
                break;
            case R.id.share_linkedin_layout:
                shareCallBack.shareClick(3);
                dismiss();
                break;
            case R.id.share_instagram_layout:
                shareCallBack.shareClick(4);
                dismiss();
                break;
            case R.id.share_tumblr_layout:
                shareCallBack.shareClick(5);
                dismiss();
                break;
        }
    }

    public interface ShareCallBack {
        public void shareClick(int which);
    }
}
