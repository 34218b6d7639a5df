/*
 * Lets the user type a vehicle number instead of scanning it, with a flashlight toggle. The
 * location, feedback flag, area and rider values read in init are passed on unchanged to whichever
 * screen comes next. When the field holds exactly 10 characters, skipUnlocking either broadcasts
 * the number with action scan_success or opens UnlockingActivity, then finishes. Torch state lives
 * in isLight: lightClick flips it, openLight applies it through CameraManager on API 23+ or the
 * legacy Camera below, and onPause switches it off.
 */
package com.pelritix.ride.map.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.PricingDialog;

/**
 * 输入手机车号
 */
public class InputActivity extends BaseActivity {

    private static final String TAG = "InputActivity";

    private TextView titleText;
    private EditText numberEdit;
    private PricingDialog pricingDialog = null;
    private String curLat = null;
    private String curLng = null;
    /**
     * When true, the typed number is broadcast with action scan_success instead of starting
     * UnlockingActivity.
     */
    private boolean isFeedback = false;
    private String outArea;
    private String rideUser;

    /**
     * Set in init only on API 23 and above; older devices use camera instead.
     */
    private CameraManager cameraManager;
    /**
     * Wanted torch state. lightClick flips it and onPause forces it to false.
     */
    private boolean isLight = false;

    /**
     * Below API 23, holds the opened camera while the torch is on; it is released when the torch
     * turns off or in onPause.
     */
    private Camera camera = null;
    private Camera.Parameters parameters;

    @Override
    protected int setLayoutViewId() {
        return R.layout.input_activity;
    }

    @Override
    protected void init() {
        // CameraManager.setTorchMode needs API 23, so the manager is fetched only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        }
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        isFeedback = getIntent().getBooleanExtra("isFeedback", false);
        outArea = getIntent().getStringExtra("outArea");
        rideUser = getIntent().getStringExtra("rideUser");
    }

    @Override
    protected void initView() {
        this.findViewById(R.id.main_back_layout).setOnClickListener(this);
        titleText = (TextView) this.findViewById(R.id.main_title_text);
        titleText.setText(getString(R.string.scan_title_text));
        CommonUtils.setFont(InputActivity.this, titleText, "Montserrat-SemiBold");
        numberEdit = (EditText) findViewById(R.id.bike_number_edit);
        CommonUtils.setFont(InputActivity.this, numberEdit, "Montserrat-SemiBold");
        CommonUtils.setFont(InputActivity.this, this.findViewById(R.id.bike_id_text), "Montserrat-Medium");
        CommonUtils.setFont(InputActivity.this, this.findViewById(R.id.pricing_text), "Montserrat-Bold");
        CommonUtils.setFont(InputActivity.this, this.findViewById(R.id.input_scan_text), "Montserrat-Bold");

        this.findViewById(R.id.input_open_image).setOnClickListener(this);
        this.findViewById(R.id.input_pricing_layout).setOnClickListener(this);
        this.findViewById(R.id.input_scan_layout).setOnClickListener(this);

        numberEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence s;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.s = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly 10 characters navigates at once. The length is checked on the untrimmed
                // text, but the trimmed text is passed on.
                if (s.toString().length() == 10) {
                    skipUnlocking(numberEdit.getText().toString().trim());
                }
            }
        });

        int currentTime = CommonUtils.getCurrentHour();
        // The torch turns on by itself from hour 19 through hour 7: hours 19 and 7 turn it on,
        // hours 18 and 8 do not.
        if (currentTime > 18 || currentTime < 8) {
            lightClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The torch is switched off whenever the screen leaves the foreground; "0" is the camera
        // id given to setTorchMode. Below API 23 the camera is released instead.
        isLight = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode("0", isLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_back_layout:
                finish();
                break;
            case R.id.input_scan_layout:
                // Scanning receives the same extras, and this screen finishes, so going back does
                // not return here.
                Intent intent = new Intent(InputActivity.this, CaptureActivity.class);
                intent.putExtra("curLat", curLat);
                intent.putExtra("curLng", curLng);
                intent.putExtra("isFeedback", isFeedback);
                intent.putExtra("outArea", outArea);
                intent.putExtra("rideUser", rideUser);
                startActivity(intent);
                finish();
                break;
            case R.id.input_pricing_layout:
                // The dialog is built on the first tap and kept. Later taps show it only when it
                // is not already showing.
                if (pricingDialog == null) {
                    pricingDialog = new PricingDialog(InputActivity.this, 0);
                } else {
                    if (!pricingDialog.isShowing()) {
                        pricingDialog.show();
                    }
                }
                break;
            case R.id.input_open_image:
                lightClick();
                break;
        }
    }

    /**
     * 跳转至开锁页面
     */
    private void skipUnlocking(String number) {
        // The keyboard is hidden before leaving; both branches finish this screen.
        CommonUtils.hideSoftinput(InputActivity.this);
        if (isFeedback) {
            Intent intent = new Intent();
            intent.putExtra("number", number);
            intent.setAction("scan_success");
            sendBroadcast(intent);
            finish();
        } else {
            Intent intent = new Intent(InputActivity.this, UnlockingActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("curLat", curLat);
            intent.putExtra("curLng", curLng);
            intent.putExtra("outArea", outArea);
            intent.putExtra("inputNumber", "1");
            intent.putExtra("rideUser", rideUser);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 当点击手电筒按钮时
     */
    private void lightClick() {
        // Only flips the wanted state; openLight applies it.
        if (isLight) {
            isLight = false;
        } else {
            isLight = true;
        }
        openLight();
    }

    /**
     * 开灯（改变摄像头闪光灯状态）
     */
    public void openLight() {
        // On API 23+ the torch of camera "0" is set directly; any exception is printed and
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode("0", isLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Below API 23 the torch needs an open camera in torch flash mode with a running
            // preview. Turning it off reuses the camera and parameters saved when it was turned
            // on, then releases the camera.
            if (isLight) {
                camera = Camera.open();
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
            }
        }
    }
}
