/*
 * Plays a bundled guide video full screen on a loop, with the media controls hidden. The button
 * text and click depend on the "is_first_login" flag in the shared preferences. On a first visit
 * the click sets the flag and opens registration, and otherwise it just closes the screen.
 */
package com.pelritix.ride.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.CommonUtils;

public class VideoActivity extends BaseActivity {

    private static final String TAG = "VideoActivity";

    private VideoView videoView;
    private Button finishBtn;


    @Override
    protected void init() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.video_activity;
    }

    @Override
    protected void initView() {
        videoView = (VideoView) findViewById(R.id.page_guide_video);
        // An android.resource URI naming the raw resource lets VideoView play the file bundled in
        // the APK.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.product_2;
        videoView.setVideoURI(Uri.parse(path));
        MediaController mediaController = new MediaController(this);
        // The controller is attached but hidden, so no playback controls appear over the video.
        mediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "onCompletion: \u5f00\u59cb\u64ad\u653e");
                mp.start();
            }
        });
        //restart the video when it ends so it loops
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
                Log.i(TAG, "onCompletion: \u64ad\u653e\u5b8c\u6210\u4e86\u7ee7\u7eed\u64ad\u653e---" + videoView.isPlaying());
            }
        });
        finishBtn = (Button) findViewById(R.id.page_guide_video_finish_btn);
        finishBtn.setOnClickListener(this);
        if (isFirstLogin()) {
            finishBtn.setText(getString(R.string.page_btn_text));
        } else {
            finishBtn.setText(getString(R.string.page_btn_text_two));
        }
        CommonUtils.setFont(this, finishBtn, "Montserrat-Bold");
    }

    /**
     * Counts as a first visit when the key is missing (read as the "null" default), holds the text
     * "null", or is empty.
     */
    private boolean isFirstLogin() {
        String firstLogin = shared.getString("is_first_login", "null");
        if ("null".equals(firstLogin) || TextUtils.isEmpty(firstLogin)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.page_guide_video_finish_btn:
                if (isFirstLogin()) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("is_first_login", "1");
                    // commit() writes the flag synchronously before the next screen starts, so a
                    // new launch of either screen sees that the guide was watched.
                    editor.commit();
                    startActivity(new Intent(this, RegisterActivity.class));
                    finish();
                } else {
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Releases the video's playback resources when the screen is destroyed.
            videoView.suspend();
        }
    }
}
