/*
 * Lets the user report a bike problem by choosing one of four issue types, optionally adding
 * photos from the camera or gallery, and submitting the report. The location, bike number, text
 * content and any images already chosen arrive through the launching intent in init. The image
 * list is shared by the grid adapter, the delete broadcast receiver, the upload step and the
 * request builder. Submitting requires a chosen type; with more than one grid entry the images are
 * uploaded first and the report is sent from the upload callback, otherwise it is sent directly.
 * Camera and gallery launches both pass through a runtime permission check, and cameraAndAlbumFlag
 * carries the chosen source across the permission dialog.
 */
package com.pelritix.ride.personal.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.personal.adapter.AddImageGridAdapter;
import com.pelritix.ride.personal.bean.ImageBean;
import com.pelritix.ride.personal.service.ImageUploadService;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

/**
 * 自行车故障反馈
 **/
public class ChargingIssuesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Action that other components broadcast, with a position extra, to remove an image from this
     * screen's list; the receiver is registered for this action alone.
     */
    public static final String DELETE_IMG_BROAD = "delete_img_broad"; //删除图片
    private static final String TAG = "ChargingIssuesActivity";
    /**
     * Request codes handed to the CommonUtils launch helpers and matched again in onActivityResult
     * to tell a camera result from a gallery result.
     */
    private static final int CAMERA = 100;
    private static final int PHOTO_ALBUM = 101;
    private RelativeLayout chargingLockingLayout, cannotUnlockLayout, forgetToUnlockLayout, problemWithDepositLayout;
    private TextView chargingLockingText, cannotUnlockText, forgetToUnlockText, problemWithDepositText;
    private ImageView chargingLockingImg, cannotUnlockImg, forgetToUnlockImg, problemWithDepositImg;
    /**
     * Parallel lists: setBtnBg indexes both by the same position that checkedBg uses, so the order
     * of the adds in initView must stay aligned with the switch cases in checkedBg.
     */
    private List<RelativeLayout> layouts = new ArrayList<>();
    private List<TextView> texts = new ArrayList<>();
    private GridView addImageGrid;
    /**
     * malfunctionType stays null until one of the four options is tapped, and the submit button
     * refuses to proceed while it is empty.
     */
    private String curLat, curLng, bikeNumber, content, malfunctionType;
    private AddImageGridAdapter gridAdapter = null;
    /**
     * Backing list for the photo grid; init replaces this empty list with the one from the
     * launching intent, and the upload callback swaps in the list returned by the uploader.
     */
    private List<ImageBean> list = new ArrayList<>();
    private ChargingIssuesBroad chargingIssuesBroad = null;
    /**
     * File the camera writes to; it is set when the camera is launched and read back in
     * onActivityResult.
     */
    private File inputPhotoFile;
    /**
     * 1 means camera and 2 means gallery; the value is stored before the permission check so the
     * right source opens after an asynchronous grant.
     */
    private int cameraAndAlbumFlag = 0;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Reused by each checkPermission call, which clears it first, to collect only the permissions
     * not yet granted.
     */
    private List<String> permissionList = new ArrayList<>();

    @Override
    protected int setLayoutViewId() {
        return R.layout.charging_issues_activity;
    }

    @Override
    protected void init() {
        // All five values come from the launching intent and none are checked here; a missing
        // string extra stays null until it is put into the request map.
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        bikeNumber = getIntent().getStringExtra("bikeNumber");
        content = getIntent().getStringExtra("content");
        list = (List<ImageBean>) getIntent().getSerializableExtra("list");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DELETE_IMG_BROAD);
        chargingIssuesBroad = new ChargingIssuesBroad();
        // Only senders holding the app's broadcast permission can reach the receiver; this
        // registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(chargingIssuesBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.charging_issues));

        chargingLockingLayout = ((RelativeLayout) findViewById(R.id.charging_locking_layout));
        chargingLockingLayout.setOnClickListener(this);

        cannotUnlockLayout = ((RelativeLayout) findViewById(R.id.cannot_unlock_layout));
        cannotUnlockLayout.setOnClickListener(this);

        forgetToUnlockLayout = ((RelativeLayout) findViewById(R.id.forget_to_unlock_layout));
        forgetToUnlockLayout.setOnClickListener(this);

        problemWithDepositLayout = ((RelativeLayout) findViewById(R.id.problem_with_deposit_layout));
        problemWithDepositLayout.setOnClickListener(this);

        // The index in these lists is the position passed to checkedBg: 0 is charging locking, 1
        // cannot unlock, 2 forget to unlock and 3 deposit.
        layouts.add(chargingLockingLayout);
        layouts.add(cannotUnlockLayout);
        layouts.add(forgetToUnlockLayout);
        layouts.add(problemWithDepositLayout);

        chargingLockingText = ((TextView) findViewById(R.id.charging_locking_text));
        CommonUtils.setFont(this, chargingLockingText, "Montserrat-Bold");
        cannotUnlockText = ((TextView) findViewById(R.id.cannot_unlock_text));
        CommonUtils.setFont(this, cannotUnlockText, "Montserrat-Bold");
        forgetToUnlockText = ((TextView) findViewById(R.id.forget_to_unlock_text));
        CommonUtils.setFont(this, forgetToUnlockText, "Montserrat-Bold");
        problemWithDepositText = ((TextView) findViewById(R.id.problem_with_deposit_text));
        CommonUtils.setFont(this, problemWithDepositText, "Montserrat-Bold");

        texts.add(chargingLockingText);
        texts.add(cannotUnlockText);
        texts.add(forgetToUnlockText);
        texts.add(problemWithDepositText);

        chargingLockingImg = ((ImageView) findViewById(R.id.charging_locking_img));
        cannotUnlockImg = ((ImageView) findViewById(R.id.cannot_unlock_img));
        forgetToUnlockImg = ((ImageView) findViewById(R.id.forget_to_unlock_img));
        problemWithDepositImg = ((ImageView) findViewById(R.id.problem_with_deposit_img));

        Button submitBtn = ((Button) findViewById(R.id.charging_submit_btn));
        submitBtn.setOnClickListener(this);
        CommonUtils.setFont(this, submitBtn, "Montserrat-Bold");

        //拍照按钮
        View cameraImage = findViewById(R.id.charging_camera_image);
        cameraImage.setOnClickListener(this);

        addImageGrid = (GridView) findViewById(R.id.add_image_grid);
        addImageGrid.setOnItemClickListener(this);

        // Builds the grid for the list received in init, so images passed in by the caller show at
        // once.
        setAdapter();
    }

    /**
     * Sizes the grid by entry count, then creates the adapter or pushes the current list into the
     * existing one; it runs again after every add and delete so the height tracks the list.
     */
    private void setAdapter() {
        int showHeight = CommonUtils.dip2px(this, 60);
        // Up to three entries fit in 60dp, and four or more switch to 125dp; for example, a list
        // of 5 entries gets the taller grid.
        if (list.size() > 3) {
            showHeight = CommonUtils.dip2px(this, 125);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, showHeight);
        layoutParams.setMargins(CommonUtils.dip2px(this, 50), CommonUtils.dip2px(this, 20), CommonUtils.dip2px(this, 50), 0);
        addImageGrid.setLayoutParams(layoutParams);
        // The adapter is created only on the first call; later calls go through setList because
        // the list field may have been replaced by a new instance.
        if (gridAdapter == null) {
            gridAdapter = new AddImageGridAdapter(this, list, 2);
            addImageGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.setList(list);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on the last grid entry acts as the add-from-gallery button, and taps on other
        // entries are ignored here; six entries is the cap, so at six the user gets a toast
        // instead.
        if (position == list.size() - 1) {   //最后一个按钮
            if (list.size() == 6) {
                Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
            } else {
                cameraAndAlbumFlag = 2;
                checkPermission();   //相册
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each of the four option layouts selects its issue type through checkedBg with a fixed
        // position; the camera button shares the six-entry cap with the gallery path in
        // onItemClick.
        switch (v.getId()) {
            case R.id.cannot_unlock_layout:
                checkedBg(1);
                break;
            case R.id.charging_camera_image:   //拍照
                if (list.size() == 6) {
                    Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
                } else {
                    cameraAndAlbumFlag = 1;
                    checkPermission();
                }
                break;
            case R.id.charging_locking_layout:
                checkedBg(0);
                break;
            case R.id.charging_submit_btn:  //提交
                if (TextUtils.isEmpty(malfunctionType)) {
                    Toast.makeText(this, getString(R.string.please_select_button), Toast.LENGTH_LONG).show();
                } else {
                    // More than one entry triggers an upload first, and submitData then runs from
                    // the upload callback; one entry or fewer submits straight away.
                    if (list.size() > 1) {
                        uploadImages(list);
                    } else {
                        submitData();
                    }
                }
                break;
            case R.id.forget_to_unlock_layout:
                checkedBg(2);
                break;
            case R.id.problem_with_deposit_layout:
                checkedBg(3);
                break;
        }
    }

    //检查权限
    private void checkPermission() {
        // Both storage and camera are checked for either source, and only the missing ones are
        // requested under request code 2; when nothing is missing, the chosen source opens at
        // once.
        permissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 2);
        } else {
            startCameraAndAlbum();
        }
    }

    private void startCameraAndAlbum() {
        // Flag 1 opens the camera only if external storage is mounted and keeps the returned file
        // for onActivityResult; flag 2 opens the gallery; flag 0 does nothing.
        if (cameraAndAlbumFlag == 1) {
            //调用系统相机
            /**判断是否安装sd卡.**/
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {       //如果有sd卡
                inputPhotoFile = CommonUtils.startCameraPicCut(this, CAMERA);
            } else {
                Toast.makeText(this, "no SD card", Toast.LENGTH_LONG).show();
            }
        } else if (cameraAndAlbumFlag == 2) {   //相册
            CommonUtils.startImageCapture(this, PHOTO_ALBUM);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 matches the request made in checkPermission; if the results array is empty the
        // loop never runs, so neither the source opens nor a toast shows.
        if (requestCode == 2) {
            // The camera or album opens only when every entry in the results is granted; the first
            // denied entry shows a toast and ends the check.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (i == grantResults.length - 1) {
                        startCameraAndAlbum();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    //提交数据到服务器
    private void submitData() {
        // The progress dialog shown here is dismissed in both callbacks before any result is
        // handled.
        RequestDialog.show(this);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        final Call<JSONObject> reCall = personalService.submitOpinion(setMapParameter());
        reCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(ChargingIssuesActivity.this);
                JSONObject object = response.body();
                // A missing body is routed to onFailure wrapped in an HttpException, so both kinds
                // of failure share the same error display.
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    // Success needs both code 200 and a data value of "1"; only then does the
                    // success screen open and this activity finish, and any other data value with
                    // code 200 shows a failure toast.
                    if (code == 200) {
                        if ("1".equals(object.getString("data"))) {
                            startActivity(new Intent(ChargingIssuesActivity.this, SubmitSuccessActivity.class));
                            finish();
                        } else {
                            Toast.makeText(ChargingIssuesActivity.this, getString(R.string.submit_fail), Toast.LENGTH_LONG).show();
                            Timber.i("onResponse: 提交失败！！");
                        }
                    } else if (code == 202) {
                        if ("4".equals(malfunctionType)) {
                            CommonUtils.hintDialog(ChargingIssuesActivity.this, getString(R.string.no_cycling_information));
                        } else {
                            Toast.makeText(ChargingIssuesActivity.this, getString(R.string.data_null), Toast.LENGTH_LONG).show();
                        }
                    } else if (code == 203) {
                        CommonUtils.hintDialog(ChargingIssuesActivity.this, getString(R.string.you_have_submitted));
                    } else {
                        CommonUtils.onFailure(ChargingIssuesActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(ChargingIssuesActivity.this);
                CommonUtils.serviceError(ChargingIssuesActivity.this, t);
            }
        });
    }

    /**
     * Builds the form for the submit call from the fields set in init, the chosen type and the
     * image list, adding content only when it is non-empty.
     */
    private Map<String, String> setMapParameter() {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30016");
        map.put("token", sp.getString("token", "null"));
        map.put("number", bikeNumber);
        map.put("type", malfunctionType);
        map.put("lat", curLat);
        map.put("lng", curLng);
        if (!TextUtils.isEmpty(content)) {
            map.put("content", content);
        }

        String imageUrls = "", imageWidths = "", imageHeights = "";
        // Walks the list from the front and stops at the first entry whose URL is null, joining
        // URLs, widths and heights with commas in the same order; entries (a, 640x480) and (b,
        // 800x600) give "a,b", "640,800" and "480,600".
        for (int i = 0; i < list.size() && list.get(i).getImageUrls() != null; i++) {
            if (i == 0) {
                imageUrls += list.get(i).getImageUrls();
                imageWidths += list.get(i).getImageWidths();
                imageHeights += list.get(i).getImageHeights();
            } else {
                imageUrls += ("," + list.get(i).getImageUrls());
                imageWidths += ("," + list.get(i).getImageWidths());
                imageHeights += ("," + list.get(i).getImageHeights());
            }
        }
        // With no photos all three image keys are left out together, never just some of them.
        if (!TextUtils.isEmpty(imageUrls)) {
            map.put("imageUrls", imageUrls);
            map.put("imageWidths", imageWidths);
            map.put("imageHeights", imageHeights);
        }
        return map;
    }

    /**
     * The uploader receives the whole list; on success, its returned list replaces the field so
     * setMapParameter reads the uploaded URLs, and then the report is sent.
     */
    private void uploadImages(List<ImageBean> list) {
        ImageUploadService imageUploadService = new ImageUploadService(this);
        imageUploadService.defaultUploadImages(list, new ImageUploadService.UploadFilesResult() {
            @Override
            public void uploadSuccess(List<ImageBean> list) {
                ChargingIssuesActivity.this.list = list;
                submitData();
            }

            @Override
            public void uploadFail() {

            }
        });
    }

    /**
     * Highlights the layout and text at the given position and resets the other three; a position
     * outside 0 to 3 leaves all four in the normal style.
     */
    private void setBtnBg(int position) {
        for (int i = 0; i < layouts.size(); i++) {
            if (position == i) {
                layouts.get(i).setBackground(ContextCompat.getDrawable(this, R.drawable.feedback_btn_press_bg));
                texts.get(i).setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                layouts.get(i).setBackground(ContextCompat.getDrawable(this, R.drawable.feedback_btn_bg));
                texts.get(i).setTextColor(ContextCompat.getColor(this, R.color.main_colors));
            }
        }
    }

    /**
     * Sets the type code sent to the server and swaps the icons so only the selected option shows
     * its pressed image; positions map 0 to "4", 1 to "1", 2 to "5" and 3 to "10".
     */
    private void checkedBg(int position) {
        setBtnBg(position);
        switch (position) {
            case 0:
                malfunctionType = "4";
                chargingLockingImg.setImageResource(R.drawable.charging_img_press);
                cannotUnlockImg.setImageResource(R.drawable.cannot_unlock);
                forgetToUnlockImg.setImageResource(R.drawable.forget_to_unlock);
                problemWithDepositImg.setImageResource(R.drawable.deposit_img);
                break;
            case 1:
                malfunctionType = "1";
                chargingLockingImg.setImageResource(R.drawable.charging_img);
                cannotUnlockImg.setImageResource(R.drawable.cannot_unlock_press);
                forgetToUnlockImg.setImageResource(R.drawable.forget_to_unlock);
                problemWithDepositImg.setImageResource(R.drawable.deposit_img);
                break;
            case 2:
                malfunctionType = "5";
                chargingLockingImg.setImageResource(R.drawable.charging_img);
                cannotUnlockImg.setImageResource(R.drawable.cannot_unlock);
                forgetToUnlockImg.setImageResource(R.drawable.forget_to_unlock_press);
                problemWithDepositImg.setImageResource(R.drawable.deposit_img);
                break;
            case 3:
                malfunctionType = "10";
                chargingLockingImg.setImageResource(R.drawable.charging_img);
                cannotUnlockImg.setImageResource(R.drawable.cannot_unlock);
                forgetToUnlockImg.setImageResource(R.drawable.forget_to_unlock);
                problemWithDepositImg.setImageResource(R.drawable.deposit_img_press);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        String filePath = null;
        // For a camera result, the photo is read from inputPhotoFile and a compressed copy is
        // saved through CommonUtils, whose path is kept; the width and height stored come from the
        // bitmap as read from the file.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            //调用相机
            ContentResolver cr = getContentResolver();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.fromFile(inputPhotoFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap compBitmap = CommonUtils.comp(bitmap);
            filePath = CommonUtils.saveImageToGallery(this, compBitmap);
            addImage(bitmap, filePath);
        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK && data != null) {    //调用系统相册
            ContentResolver cr = getContentResolver();
            try {
                // A decode failure leaves bitmap null, and addImage then adds nothing.
                bitmap = MediaStore.Images.Media.getBitmap(cr, data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file path is read from the MediaStore data column of the returned URI; it stays
            // null if the query returns no row, and the cursor is closed either way.
            Cursor mCursor = cr.query(data.getData(), null, null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                filePath =
                        mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            if (mCursor != null) {
                mCursor.close();
            }
            addImage(bitmap, filePath);
        }
    }

    //添加图片
    private void addImage(Bitmap imgBitmap, String filePath) {
        // An image that could not be decoded is not added.
        if (imgBitmap == null) {
            return;
        }
        ImageBean imageBean = new ImageBean();
        imageBean.setImageUrls(filePath);
        // Dimensions are stored as decimal strings, the form that setMapParameter joins with
        // commas.
        imageBean.setImageHeights(imgBitmap.getHeight() + "");
        imageBean.setImageWidths(imgBitmap.getWidth() + "");
        // New images go in at index 0, so the entry already at the end of the list stays last,
        // which is where onItemClick looks for the add button.
        list.add(0, imageBean);
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init so the receiver does not outlive the activity.
        unregisterReceiver(chargingIssuesBroad);
    }

    /**
     * An inner class, so it can edit the activity's list and refresh the grid directly.
     */
    private class ChargingIssuesBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DELETE_IMG_BROAD.equals(intent.getAction())) {
                // The index comes from the broadcast's position extra; that entry is removed from
                // the list, and setAdapter then resizes and refreshes the grid.
                int delete_number = intent.getIntExtra("position", -1);
                list.remove(delete_number);
                setAdapter();
            }
        }
    }
}
