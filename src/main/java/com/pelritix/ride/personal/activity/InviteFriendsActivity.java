/*
 * Shows the invite code held in shared preferences and lets the user reveal the code area and copy
 * the code to the clipboard. init fetches the clipboard service that the copy branch of onClick
 * uses, and initView sets the fonts and sends both buttons' clicks to onClick.
 */
package com.pelritix.ride.personal.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.CommonUtils;

public class InviteFriendsActivity extends BaseActivity {
    private static final String TAG = "InviteFriendsActivity";

    private LinearLayout inviteCodeLayout;          //邀请码布局
    private TextView codeText;                      //邀请码text
    private ClipData myClipData;
    private ClipboardManager myClipboardManager;    //复制控件
    @Override
    protected void init() {
        myClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.invite_friends_title));
        CommonUtils.setFont(this, findViewById(R.id.invite_description_one_text), "Montserrat-SemiBold");
        CommonUtils.setFont(this, findViewById(R.id.invite_description_two_text), "Montserrat-Medium");
        CommonUtils.setFont(this, findViewById(R.id.your_invite_code_text), "Montserrat-Medium");

        inviteCodeLayout = (LinearLayout)findViewById(R.id.invite_code_layout);
        codeText = (TextView) findViewById(R.id.invite_code_text);
        // An empty string is shown when no code is stored, which makes the copy button do nothing.
        codeText.setText(sp.getString("invite_code", ""));
        CommonUtils.setFont(this, codeText, "Montserrat-ExtraBold");

        Button inviteButton = (Button) findViewById(R.id.invite_btn);
        inviteButton.setOnClickListener(this);
        CommonUtils.setFont(this, inviteButton, "Montserrat-Bold");

        Button copyButton = (Button) findViewById(R.id.copy_btn);
        copyButton.setOnClickListener(this);
        CommonUtils.setFont(this, copyButton, "Montserrat-Bold");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //invite
            case R.id.invite_btn:
                // The invite button only reveals the code layout; nothing is sent or copied.
                inviteCodeLayout.setVisibility(View.VISIBLE);
                break;
            //copy
            case R.id.copy_btn:
                // The code is trimmed first; if it is then empty, the method returns without
                // setting a clip or showing a toast.
                String inviteCode = codeText.getText().toString().trim();
                if (TextUtils.isEmpty(inviteCode)) {
                    return;
                }
                //复制文字
                myClipData = ClipData.newPlainText(getString(R.string.simple_text), inviteCode);
                //使用ClipboardManager的setPrimaryClip()方法
                myClipboardManager.setPrimaryClip(myClipData);
                Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.invite_friends_activity;
    }
}
