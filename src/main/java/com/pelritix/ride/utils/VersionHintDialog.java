/*
 * Shows caller-given text about a new version, with one button that calls updateCall and then
 * closes. Outside taps and the back key close it without calling back.
 */
package com.pelritix.ride.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * 新版本发掘提示
 */
public class VersionHintDialog extends Dialog implements View.OnClickListener {

    private String content;
    private VersionUpdateCallBack callBack;

    public VersionHintDialog(Context context, String content, VersionUpdateCallBack callBack, int flag) {
        super(context, R.style.myDialog);
        // Content is stored before show(), because onCreate puts it into the text view during
        // show().
        this.content = content;
        this.callBack = callBack;
        show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_hint_dialog);
        // An outside tap closes the dialog without calling updateCall.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        CommonUtils.setFont(getContext(), findViewById(R.id.version_update_text), "Montserrat-SemiBold");
        CommonUtils.setFont(getContext(), findViewById(R.id.version_update_content), "Montserrat-SemiBold");
        ((TextView) findViewById(R.id.version_update_content)).setText(content);

        findViewById(R.id.update_now_btn).setOnClickListener(this);
        CommonUtils.setFont(getContext(), findViewById(R.id.update_now_btn), "Montserrat-Bold");
    }

    @Override
    public void onClick(View v) {
        // Only the update button is wired to this listener; the id check keeps other views from
        // firing the callback.
        if (v.getId() == R.id.update_now_btn) {
            callBack.updateCall();
            dismiss();
        }
    }

    public interface VersionUpdateCallBack {
        public void updateCall();
    }
}
