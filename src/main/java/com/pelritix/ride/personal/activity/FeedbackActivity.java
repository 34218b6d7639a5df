/*
 * Collects a fault report about a vehicle: its number (typed, restored from preferences, passed
 * in, or received by broadcast after a scan), free text, and up to five photos from the camera or
 * album. onItemClick and onClick store which photo source was chosen and go through
 * checkPermission and startCameraAndAlbum; the picked image comes back through onActivityResult
 * and addImage into the shared list. The category buttons hand the number, text, photo list and
 * coordinates to another screen and finish. Submit first uploads photos when there are any, then
 * posts the form built by setMapParameter. The list normally keeps one empty bean last, which the
 * grid shows as its add cell.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.personal.adapter.AddImageGridAdapter;
import com.pelritix.ride.personal.bean.ImageBean;
import com.pelritix.ride.personal.service.ImageUploadService;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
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

import timber.log.Timber;

/**
 * 告诉我们车辆是否故障
 */

public class FeedbackActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "FeedbackActivity";
    private GridView addImageGrid;
    /**
     * Set when the camera is started and read back in onActivityResult for CAMERA to decode the
     * captured picture.
     */
    private File inputPhotoFile;//拍照输入文件
    /**
     * Request codes for onActivityResult; they are separate from the permission request codes 1
     * (scan) and 2 (camera or album).
     */
    private static final int PHOTO_ALBUM = 101;
    private static final int CAMERA = 100;

    /**
     * Values stored in ACTIVITY_TYPE by onClick and dispatched in setSkipActivity; SUBMIT_REQUEST
     * posts from this screen instead of opening another one.
     */
    private static final int SKIP_ACTIVITY_ONE = 1;
    private static final int SKIP_ACTIVITY_TWO = 2;
    private static final int SKIP_ACTIVITY_THREE = 3;
    private static final int SKIP_ACTIVITY_FIVE = 5;
    private static final int SUBMIT_REQUEST = 4; //提交反馈内容
    private int ACTIVITY_TYPE = 0;

    /**
     * Broadcast action that removes a photo; the index travels in the int extra "position".
     */
    public static final String DELETE_IMG_BROAD = "delete_img_broad";

    private AddImageGridAdapter gridAdapter = null;
    /**
     * Photos newest first, followed by the empty bean added in initView, so size 6 means five
     * photos plus the add cell.
     */
    private List<ImageBean> list = new ArrayList<>();

    private EditText bikeEt, feedBackEt;
    private String bikeNumber, curLat, curLng, content;

    private FeedbackBroad feedbackBroad = null;
    /**
     * 1 means camera, 2 means album; it is stored before the permission check because
     * startCameraAndAlbum may only run later, from onRequestPermissionsResult.
     */
    private int cameraAndAlbumFlag = 0;

    /**
     * Receives two actions: "scan_success" fills the number field from the "number" extra, and
     * DELETE_IMG_BROAD removes one photo.
     */
    private class FeedbackBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("scan_success".equals(intent.getAction())) {
                bikeNumber = intent.getStringExtra("number");
                bikeEt.setText(bikeNumber);

            } else if (DELETE_IMG_BROAD.equals(intent.getAction())) {
                int position = intent.getIntExtra("position", -1);
                // A missing extra yields -1, and out-of-range indexes are ignored, so a stale
                // position cannot throw.
                if (position >= 0 && position < list.size()) {
                    list.remove(position);
                    // setAdapter also recomputes the grid height, which can shrink after a
                    // removal.
                    setAdapter();
                }
            }
        }
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.feedback_activity;
    }

    @Override
    protected void init() {
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        bikeNumber = getIntent().getStringExtra("bikeNumber");

        IntentFilter filter = new IntentFilter();
        filter.addAction("scan_success");
        filter.addAction(DELETE_IMG_BROAD);
        feedbackBroad = new FeedbackBroad();
        // Only broadcasters holding CommonUtils.APP_BROADCAST_PERMISSION can reach this receiver;
        // it stays registered until onDestroy.
        registerReceiver(feedbackBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.feedback_title));

        CommonUtils.setFont(this, findViewById(R.id.input_bike_id_text), "Montserrat-Medium");
        bikeEt = (EditText) findViewById(R.id.feedback_bike_id_edit);
        CommonUtils.setFont(this, bikeEt, "Montserrat-SemiBold");
        String feedback_sn = sp.getString("sp_feedback_number", "");
        if (!TextUtils.isEmpty(feedback_sn)) {
            numberEtFocus(feedback_sn);
        }
        feedBackEt = (EditText) findViewById(R.id.feedback_edit);
        CommonUtils.setFont(this, feedBackEt, "Montserrat-SemiBold");
        addImageGrid = (GridView) findViewById(R.id.add_image_grid);
        addImageGrid.setOnItemClickListener(this);
        findViewById(R.id.feedback_scan_image).setOnClickListener(this);
        findViewById(R.id.charging_issues_layout).setOnClickListener(this);
        findViewById(R.id.bike_problem_layout).setOnClickListener(this);
        findViewById(R.id.scooter_problem_layout).setOnClickListener(this);
        findViewById(R.id.report_parking_layout).setOnClickListener(this);
        findViewById(R.id.feedback_submit_btn).setOnClickListener(this);
        findViewById(R.id.feedback_camera_image).setOnClickListener(this);

        if (!TextUtils.isEmpty(bikeNumber)) {
            numberEtFocus(bikeNumber);
        }
        // The empty bean is the grid's add cell; photos are inserted before it.
        list.add(new ImageBean());
        setAdapter();

        CommonUtils.setFont(this, findViewById(R.id.feedback_submit_btn), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.charging_issues_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.problem_with_the_bike_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.scooter_problem_text), "Montserrat-Bold");
        CommonUtils.setFont(this, findViewById(R.id.report_parking_text), "Montserrat-Bold");
    }

    /**
     * 聚焦一个editText
     *
     * @param number 输入的车車辆编号
     */
    private void numberEtFocus(String number) {
        bikeEt.setText(number);
        bikeEt.requestFocus();
        bikeEt.setSelection(number.length());
    }

    private void setAdapter() {
        // The grid is 60dp tall for up to three items and 125dp once there are more, e.g. three
        // photos plus the add cell gives four items and the taller height.
        int height = CommonUtils.dip2px(FeedbackActivity.this, 60);
        if (list.size() > 3) {
            height = CommonUtils.dip2px(FeedbackActivity.this, 125);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(CommonUtils.dip2px(this, 50), CommonUtils.dip2px(this, 10), CommonUtils.dip2px(this, 50), 0);
        addImageGrid.setLayoutParams(layoutParams);

        // The adapter is created once; later calls pass the current list and refresh it in place.
        if (gridAdapter == null) {
            gridAdapter = new AddImageGridAdapter(this, list, 1);
            addImageGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.setList(list);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on the last cell, the add cell, opens the album; other cells are ignored
        // here.
        if (position == list.size() - 1) {
            if (list.size() == 6) {
                Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
            } else {
                cameraAndAlbumFlag = 2;
                checkPermission();
            }

        }
    }

    /**
     * Both permissions must be granted before either the camera or the album is opened.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private List<String> permissionList = new ArrayList<>();

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.feedback_scan_image:
                getCameraPermission();
                break;
            case R.id.charging_issues_layout:
                ACTIVITY_TYPE = SKIP_ACTIVITY_ONE;
                setSkipActivity();
                break;
            case R.id.bike_problem_layout:
                ACTIVITY_TYPE = SKIP_ACTIVITY_TWO;
                setSkipActivity();
                break;
            case R.id.scooter_problem_layout:
                ACTIVITY_TYPE = SKIP_ACTIVITY_FIVE;
                setSkipActivity();
                break;
            case R.id.report_parking_layout:
                ACTIVITY_TYPE = SKIP_ACTIVITY_THREE;
                setSkipActivity();
                break;
            case R.id.feedback_submit_btn:
                ACTIVITY_TYPE = SUBMIT_REQUEST;
                setSkipActivity();
                break;
            case R.id.feedback_camera_image:
                if (list.size() == 6) {
                    Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
                } else {
                    cameraAndAlbumFlag = 1;
                    checkPermission();
                }
                break;
        }
    }

    /**
     * 检查摄像头拍照权限
     */
    private void checkPermission() {
        // Cleared on every call so denials from an earlier check do not carry over.
        permissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(FeedbackActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {//不是空的表示有权限没有通过
            startCameraAndAlbum();
        } else {
            // Request code 2 sends the outcome to the loop in onRequestPermissionsResult, which
            // resumes startCameraAndAlbum only if all are granted.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 2);
        }
    }

    private void startCameraAndAlbum() {
        if (cameraAndAlbumFlag == 1) {//拍照
            // The camera is started only while external storage is mounted; otherwise a toast is
            // shown and inputPhotoFile keeps its old value.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                inputPhotoFile = CommonUtils.startCameraPicCut(FeedbackActivity.this, CAMERA);
            } else {
                Toast.makeText(FeedbackActivity.this, "no SD card", Toast.LENGTH_LONG).show();
            }
        } else if (cameraAndAlbumFlag == 2) {//相册
            CommonUtils.startImageCapture(this, PHOTO_ALBUM);
        }
    }

    /**
     * 获取摄像头权限
     */
    private void getCameraPermission() {
        // Scanning needs only CAMERA and uses request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        if (requestCode == 1) {
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_permission));
            }
        } else if (requestCode == 2) {
            // An empty result array, as Android returns when the request is interrupted, skips the
            // loop and nothing happens.
            for (int i = 0; i < grantResult.length; i++) {
                if (grantResult[i] == PackageManager.PERMISSION_GRANTED) {
                    // startCameraAndAlbum is called only when every result in the array is a
                    // grant: the first denial shows a toast and returns.
                    if (i == grantResult.length - 1) {
                        startCameraAndAlbum();
                    }
                } else {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    private void startScan() {
        Intent intent = new Intent(FeedbackActivity.this, CaptureActivity.class);
        intent.putExtra("isFeedback", true);
        startActivity(intent);
    }

    /**
     * 跳转到另外一个Activity,
     */
    private void setSkipActivity() {
        // Both fields are re-read on every tap so the latest edits are used; an empty number
        // blocks the category screens and the submit alike.
        bikeNumber = bikeEt.getText().toString().trim();
        content = feedBackEt.getText().toString().trim();
        if (TextUtils.isEmpty(bikeNumber)) {
            Toast.makeText(this, getString(R.string.input_bicycle_number), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        if (ACTIVITY_TYPE == SKIP_ACTIVITY_ONE) {
            intent.setClass(FeedbackActivity.this, ChargingIssuesActivity.class);
            setIntentParam(intent);
        } else if (ACTIVITY_TYPE == SKIP_ACTIVITY_TWO) {
            intent.setClass(FeedbackActivity.this, ProblemBikeActivity.class);
            setIntentParam(intent);
        } else if (ACTIVITY_TYPE == SKIP_ACTIVITY_THREE) {
            intent.setClass(FeedbackActivity.this, IllegalDamageActivity.class);
            setIntentParam(intent);
        } else if (ACTIVITY_TYPE == SKIP_ACTIVITY_FIVE) {
            intent.setClass(FeedbackActivity.this, ProblemScooterActivity.class);
            setIntentParam(intent);
        } else if (ACTIVITY_TYPE == SUBMIT_REQUEST) {
            // More than one entry means at least one real photo besides the add cell, so photos
            // are uploaded before the form is posted.
            if (list.size() > 1) {
                uploadImages(list);
            } else {
                submitData();
            }
        }
    }

    private void setIntentParam(Intent intent) {
        intent.putExtra("bikeNumber", bikeNumber);
        intent.putExtra("content", content);
        // The whole list, add cell included, goes as one Serializable extra.
        intent.putExtra("list", (Serializable) list);
        intent.putExtra("curLat", curLat);
        intent.putExtra("curLng", curLng);
        startActivity(intent);
        //以用户反馈内容的作为提交以后就进行跳转就结束当前Activity
        finish();
    }


    private void submitData() {
        RequestDialog.show(this);
        RetrofitHttp.getRetrofit(0).create(PersonalService.class).submitOpinion(setMapParameter()).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(FeedbackActivity.this);
                JSONObject object = response.body();
                // An empty body is turned into an HttpException and passed to onFailure so error
                // reporting goes through one path.
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    // Code 200 with data "1" opens the success screen and finishes; 200 with other
                    // data shows a failure toast; 203 shows the already-submitted hint; any other
                    // code goes to CommonUtils.onFailure.
                    int code = object.getInt("code");
                    if (code == 200) {//提交成功
                        String data = object.getString("data");
                        if ("1".equals(data)) {
                            startActivity(new Intent(FeedbackActivity.this, SubmitSuccessActivity.class));
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, getString(R.string.submit_fail), Toast.LENGTH_LONG).show();
                            Timber.i("onResponse: 提交失败！！");
                        }
                    } else if (code == 203) {
                        CommonUtils.hintDialog(FeedbackActivity.this, getString(R.string.you_have_submitted));
                    } else {
                        CommonUtils.onFailure(FeedbackActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(FeedbackActivity.this);
                CommonUtils.serviceError(FeedbackActivity.this, t);
            }
        });

    }

    private Map<String, String> setMapParameter() {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30016");
        // Without a saved token the literal string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("number", bikeNumber);
        map.put("type", "9");
        map.put("lat", curLat);
        map.put("lng", curLng);
        // Content is optional and omitted when the text field is empty.
        if (!TextUtils.isEmpty(content)) {
            map.put("content", content);
        }
        String imageUrls = "";
        String imageWidth = "";
        String imageHeight = "";
        //添加照片信息
        for (int i = 0; i < list.size() && list.get(i).getImageUrls() != null; i++) {
            if (i == 0) {
                imageUrls += list.get(i).getImageUrls();
                imageWidth += list.get(i).getImageWidths();
                imageHeight += list.get(i).getImageHeights();
            } else {
                imageUrls += "," + list.get(i).getImageUrls();
                imageWidth += "," + list.get(i).getImageWidths();
                imageHeight += "," + list.get(i).getImageHeights();
            }
        }
        // The three image keys are sent together, and only when at least one URL was joined.
        if (!TextUtils.isEmpty(imageUrls)) {
            map.put("imageUrls", imageUrls);
            map.put("imageWidths", imageWidth);
            map.put("imageHeights", imageHeight);
        }
        return map;
    }

    /**
     * 上传图片的方法
     *
     * @param list 上传的图片路径
     */
    private void uploadImages(List<ImageBean> list) {
        ImageUploadService service = new ImageUploadService(this);
        service.defaultUploadImages(list, new ImageUploadService.UploadFilesResult() {
            @Override
            public void uploadSuccess(List<ImageBean> imageBeanList) {
                // The uploaded beans replace the list so setMapParameter reads their values when
                // the form is posted.
                FeedbackActivity.this.list = imageBeanList;
                submitData();
            }

            @Override
            public void uploadFail() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        Bitmap inputBitmap = null;
        // The full captured file is decoded, a compressed copy is saved to the gallery, and that
        // copy's path is stored with the decoded bitmap's size.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            try {
                inputBitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.fromFile(inputPhotoFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            path = CommonUtils.saveImageToGallery(this, CommonUtils.comp(inputBitmap));
            addImage(inputBitmap, path);
        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK) {
            if (data != null) {
                ContentResolver resolver = getContentResolver();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(resolver, data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The file path is read from the DATA column of the returned content URI; it stays
                // null when the cursor is null or empty.
                Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
                if (cursor != null) {
                    cursor.close();
                }
                addImage(bitmap, path);
            }
        }
    }

    /**
     * 将选择的照片添加到一个集合中
     *
     * @param bitmap 图片
     * @param path   图片路径
     */
    private void addImage(Bitmap bitmap, String path) {
        // A failed decode above reaches here with null, and nothing is added.
        if (bitmap == null) {
            return;
        }
        ImageBean bean = new ImageBean();
        bean.setImageUrls(path);
        bean.setImageHeights(bitmap.getHeight() + "");
        bean.setImageWidths(bitmap.getWidth() + "");
        // Inserting at index 0 keeps the add cell last, so the newest photo shows first.
        list.add(0, bean);
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(feedbackBroad);
    }
}
