/*
 * A screen for reporting a faulty bike. The user ticks one or more fault checkboxes, may type a
 * description and may attach images from the camera or the gallery, then submits. Intent extras
 * seed the coordinates, the bike number, the draft text and the starting image list. Checkbox
 * toggles keep indexList in sync with the fault codes in countList, and list holds the images that
 * the grid shows and that a delete broadcast can shrink. On submit, a list with more than one
 * entry is uploaded first and the returned list replaces it. submitData then builds the form map
 * and posts it, and a reply whose data is "1" opens the success screen.
 */
package com.pelritix.ride.personal.activity;

import android.Manifest;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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

import timber.log.Timber;

/**
 * Grid clicks and checkbox toggles are handled here, and button clicks come through the overridden
 * onClick of the base activity.
 */
public class ProblemBikeActivity extends BaseActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
private static final String TAG = "ProblemBikeActivity";
private GridView addImageGrid;
/**
 * The eight boxes are kept in layout order in checkBoxList, so position i there pairs with
 * position i in countList.
 */
private CheckBox one, two, three, four, five, six, seven, eight;
private EditText contentEt;
private List<CheckBox> checkBoxList = new ArrayList<>();
/**
 * Each fault code sits at the same index as its checkbox, and these codes are what gets sent as
 * errorType.
 */
private List<String> countList = new ArrayList<>();//所对应的数字
//保存已选择的故障的数字
private List<String> indexList = new ArrayList<>();
/**
 * These four come from intent extras in init. content is read again from the edit field on each
 * submit.
 */
private String curLat, curLng, bikeNumber, content;

private AddImageGridAdapter gridAdapter = null;
/**
 * init replaces this empty list with the intent's "list" extra, which becomes null if that extra
 * is absent. setAdapter and the click handlers dereference it, so the caller must pass it.
 */
private List<ImageBean> list = new ArrayList<>();

/**
 * Request codes that let onActivityResult tell a camera result from a gallery result.
 */
private static final int CAMERA = 100, PHOTO_ALBUM = 101;

//相册还是相机图片文件
private File inputPhotoFile;
/**
 * Registered in init and unregistered in onDestroy, so it is live for the whole lifetime of the
 * activity.
 */
private ProblemBikeBroad problemBikeBroad = null;
/**
 * The action a sender must use to remove an image from list. The "position" extra gives the index
 * to drop.
 */
public static final String DELETE_IMG_BROAD = "delete_img_broad";

/**
 * Records what the user asked for, 1 for camera and 2 for gallery, so that startCameraAndAlbum
 * still knows after an asynchronous permission request. At 0 nothing opens.
 */
private int cameraAndAlbumFlag = 0;

@Override
protected int setLayoutViewId() {
    return R.layout.problem_bike_activity;
}

@Override
protected void init() {
    // initView and setAdapter read these fields, so they have to be set before the views are
    // built.
    curLat = getIntent().getStringExtra("curLat");
    curLng = getIntent().getStringExtra("curLng");
    bikeNumber = getIntent().getStringExtra("bikeNumber");
    content = getIntent().getStringExtra("content");
    // This is an unchecked cast of the serialized extra, and the result replaces the default empty
    // list.
    list = (List<ImageBean>) getIntent().getSerializableExtra("list");
    //注册删除图片广播
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(DELETE_IMG_BROAD);
    problemBikeBroad = new ProblemBikeBroad();
    // Because a broadcast permission is passed, only senders that hold it can reach this receiver.
    registerReceiver(problemBikeBroad, intentFilter, CommonUtils.APP_BROADCAST_PERMISSION, null);
}

@Override
protected void initView() {
    baseTitleLayout.setVisibility(View.VISIBLE);
    baseTitleText.setText(getString(R.string.problem_bike_title));
    baseTitleText.setTextSize(17);

    TextView desText = findViewById(R.id.problem_bike_description_text);
    CommonUtils.setFont(this, desText, "Montserrat-SemiBold");
    TextView desTwoText = findViewById(R.id.problem_bike_description_two_text);
    CommonUtils.setFont(this, desTwoText, "Montserrat-Medium");
    one = findViewById(R.id.checkbox_one);
    CommonUtils.setFont(this, one, "Montserrat-SemiBold");
    two = findViewById(R.id.checkbox_two);
    CommonUtils.setFont(this, two, "Montserrat-SemiBold");
    three = findViewById(R.id.checkbox_three);
    CommonUtils.setFont(this, three, "Montserrat-SemiBold");
    four = findViewById(R.id.checkbox_four);
    CommonUtils.setFont(this, four, "Montserrat-SemiBold");
    five = findViewById(R.id.checkbox_five);
    CommonUtils.setFont(this, five, "Montserrat-SemiBold");
    six = findViewById(R.id.checkbox_six);
    CommonUtils.setFont(this, six, "Montserrat-SemiBold");
    seven = findViewById(R.id.checkbox_seven);
    CommonUtils.setFont(this, seven, "Montserrat-SemiBold");
    eight = findViewById(R.id.checkbox_eight);
    CommonUtils.setFont(this, eight, "Montserrat-SemiBold");

    checkBoxList.add(one);
    checkBoxList.add(two);
    checkBoxList.add(three);
    checkBoxList.add(four);
    checkBoxList.add(five);
    checkBoxList.add(six);
    checkBoxList.add(seven);
    checkBoxList.add(eight);

    // Codes are added in checkbox order: checkbox_one maps to "11", checkbox_three to "6" and
    // checkbox_seven to "1".
    countList.add("11");
    countList.add("10");
    countList.add("6");
    countList.add("5");
    countList.add("8");
    countList.add("9");
    countList.add("1");
    countList.add("12");

    // Every box reports to onCheckedChanged, which finds the box's index by matching its label.
    for (int i = 0; i < checkBoxList.size(); i++) {
        checkBoxList.get(i).setOnCheckedChangeListener(this);
    }

    contentEt = findViewById(R.id.problem_bike_edit);
    contentEt.setText(content);
    CommonUtils.setFont(this, contentEt, "Montserrat-SemiBold");
    Button submitBtn = findViewById(R.id.problem_submit_btn);
    submitBtn.setOnClickListener(this);
    CommonUtils.setFont(this, submitBtn, "Montserrat-Bold");
    //添加图片
    findViewById(R.id.problem_camera_image).setOnClickListener(this);
    addImageGrid = findViewById(R.id.add_image_grid);
    addImageGrid.setOnItemClickListener(this);
    // On first use this creates the adapter, and later calls reuse it.
    setAdapter();
}

/**
 * The grid is 60dp tall for up to three entries and 125dp for four or more. The adapter is created
 * once, then refreshed with setList and notifyDataSetChanged on each change to list.
 */
private void setAdapter() {
    int height = CommonUtils.dip2px(this, 60);
    if (list.size() > 3) {
        height = CommonUtils.dip2px(this, 125);
    }
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    layoutParams.setMargins(CommonUtils.dip2px(this, 50), CommonUtils.dip2px(this, 10),
            CommonUtils.dip2px(this, 50), 0);
    addImageGrid.setLayoutParams(layoutParams);
    if (gridAdapter == null) {
        gridAdapter = new AddImageGridAdapter(this, list, 2);
        addImageGrid.setAdapter(gridAdapter);
    } else {
        gridAdapter.setList(list);
        gridAdapter.notifyDataSetChanged();
    }
}

@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
        // The toggled box is matched by its label text, not by reference, so every box with the
        // same label is updated and adds its own code.
        String checkBoxName = buttonView.getText().toString();
        for (int i = 0; i < checkBoxList.size(); i++) {
            if (checkBoxName.equals(checkBoxList.get(i).getText().toString())) {
                // Codes are appended in tick order. Ticking the third box and then the first gives
                // indexList ["6", "11"], which is sent as "6,11".
                indexList.add(countList.get(i));
                // The first three boxes draw their tick icon on the left and the rest on the
                // right, and the unticked branch below mirrors this.
                if (i > 2) {
                    checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_img, 0);
                } else {
                    checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_img, 0, 0, 0);
                }
            }
        }
    } else {
        String checkBoxName = buttonView.getText().toString();
        for (int i = 0; i < checkBoxList.size(); i++) {
            if (checkBoxName.equals(checkBoxList.get(i).getText().toString())) {
                // remove(Object) drops the first string equal to this box's code.
                indexList.remove(countList.get(i));
                if (i > 2) {
                    checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.uncheck_img, 0);
                } else {
                    checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_img, 0, 0, 0);
                }
            }
        }
    }
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only the last grid cell opens the gallery. Once list holds 6 entries, a toast is shown
    // instead.
    if (position == list.size() - 1) {
        if (list.size() == 6) {
            Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
        } else {
            //选择相册或相机
            cameraAndAlbumFlag = 2;
            checkPermission();
        }
    }
}

@Override
public void onClick(View v) {
    // Base class click handling runs before the screen-specific cases.
    super.onClick(v);
    switch (v.getId()) {
        case R.id.problem_submit_btn:
            content = contentEt.getText().toString().trim();
            // At least one fault must be ticked. With more than one list entry the images are
            // uploaded first; otherwise the form goes out without any upload.
            if (indexList.size() > 0) {
                if (list.size() > 1) {
                    uploadImages(list);
                } else {
                    submitData();
                }
            } else {
                Toast.makeText(this, getString(R.string.please_check), Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.problem_camera_image://选择图片
            // Uses the same 6-entry limit as the grid's last cell.
            if (list.size() == 6) {
                Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
            } else {
                // 1 selects the camera in startCameraAndAlbum, once permissions allow.
                cameraAndAlbumFlag = 1;
                checkPermission();
            }
            break;
        default:
            break;
    }
}

/**
 * 检查权限
 */
private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
/**
 * Cleared and refilled on every check, so it only holds the permissions still missing.
 */
private List<String> permissionList = new ArrayList<>();

private void checkPermission() {
    permissionList.clear();
    for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
        }
    }
    if (!permissionList.isEmpty()) { //有未授予的权限，需要申请
        // Request code 2 is the one onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 2);
    } else {
        // When everything is already granted, the picker opens at once with no prompt.
        startCameraAndAlbum();
    }
}

/**
 * The camera needs mounted external storage and keeps the returned file in inputPhotoFile for
 * onActivityResult to read. Flag 2 opens the gallery.
 */
private void startCameraAndAlbum() {
    if (cameraAndAlbumFlag == 1) {
        //相机
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            inputPhotoFile = CommonUtils.startCameraPicCut(this, CAMERA);
        } else {
            Toast.makeText(this, "no SD card", Toast.LENGTH_LONG).show();
            return;
        }
    } else if (cameraAndAlbumFlag == 2) {
        //相册
        CommonUtils.startImageCapture(this, PHOTO_ALBUM);
    }
}

@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
        case 2:
            // The picker opens only when every result is granted. The first denied entry shows a
            // toast and ends the check.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults array, as when the request is cancelled, opens nothing
                    // and shows no toast.
                    if (i == grantResults.length - 1) {
                        //打开相机或相册
                        startCameraAndAlbum();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            break;
    }
}

// 提交数据
private void submitData() {
    // The dialog stays up until one of the two callbacks below dismisses it.
    RequestDialog.show(this);
    PersonalService service = RetrofitHttp.getRetrofit(0).create(PersonalService.class);
    Call<JSONObject> jsonObjectCall = service.submitOpinion(setMapParameter());
    jsonObjectCall.enqueue(new Callback<JSONObject>() {
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            Timber.i("onResponse: " + response.body());
            RequestDialog.dismiss(ProblemBikeActivity.this);
            JSONObject jsonObject = response.body();
            // A missing body is passed to onFailure wrapped in an HttpException, so it gets the
            // same error display as a network failure.
            if (jsonObject == null) {
                onFailure(call, new HttpException(response));
                return;
            }
            try {
                int code = jsonObject.getInt("code");
                // Success needs both code 200 and data "1". The screen then finishes after
                // starting SubmitSuccessActivity, so it leaves the back stack.
                if (code == 200) {
                    if ("1".equals(jsonObject.getString("data"))) {
                        Intent intent = new Intent(ProblemBikeActivity.this, SubmitSuccessActivity.class);
                        startActivity(intent);
                        ProblemBikeActivity.this.finish();
                    } else {
                        Toast.makeText(ProblemBikeActivity.this, getString(R.string.submit_fail), Toast.LENGTH_LONG).show();
                        Timber.i("onResponse: 提交失败！！");
                    }
                } else {
                    // Other codes go to the shared handler. A JSONException is only logged, but
                    // the dialog has already been dismissed.
                    CommonUtils.onFailure(ProblemBikeActivity.this, code, TAG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            RequestDialog.dismiss(ProblemBikeActivity.this);
            CommonUtils.serviceError(ProblemBikeActivity.this, t);
        }
    });
}

/**
 * Builds the form for submitOpinion. Fault codes and image fields are comma-joined with no
 * trailing comma.
 */
private Map<String, String> setMapParameter() {
    Map<String, String> map = new HashMap<>();
    map.put("requestType", "30012");
    map.put("token", sp.getString("token", "null"));
    map.put("number", bikeNumber);
    map.put("lat", curLat);
    map.put("lng", curLng);
    // For indexList ["6", "11"] the loop yields "6,11". An empty indexList gives "", which onClick
    // prevents.
    String errorType = "";
    for (int i = 0; i < indexList.size(); i++) {
        if (i == 0) {
            errorType += indexList.get(i);
        } else {
            errorType += "," + indexList.get(i);
        }
    }
    map.put("errorType", errorType);
    Timber.i("======indexList======" + indexList.toString());
    // An empty description is left out of the map entirely.
    if (!TextUtils.isEmpty(content))
        map.put("content", content);
    //图片的URL，需要将list中的ImageBean转换为字符串
    String url = "";
    String width = "";
    String height = "";
    // The loop stops at the first entry whose URL is null, so that entry and everything after it
    // are left out. URL, width and height stay aligned by index.
    for (int i = 0; i < list.size() && list.get(i).getImageUrls() != null; i++) {
        if (i == 0) {
            url += list.get(i).getImageUrls();
            width += list.get(i).getImageWidths();
            height += list.get(i).getImageHeights();
        } else {
            url += "," + list.get(i).getImageUrls();
            width += "," + list.get(i).getImageWidths();
            height += "," + list.get(i).getImageHeights();
        }
    }
    // The three image keys are sent only when at least one URL was collected.
    if (!TextUtils.isEmpty(url)) {
        map.put("imageUrls", url);
        map.put("imageWidths", width);
        map.put("imageHeights", height);
    }
    return map;
}

/**
 * 上传图片
 */
private void uploadImages(List<ImageBean> uploadImgs) {
    //上传图片
    ImageUploadService imageUploadService = new ImageUploadService(this);
    // On success the uploaded list replaces list before submitData reads it. A failure does
    // nothing, and the user stays on this screen.
    imageUploadService.defaultUploadImages(uploadImgs, new ImageUploadService.UploadFilesResult() {
        @Override
        public void uploadSuccess(List<ImageBean> uploadImgList) {
            list = uploadImgList;
            submitData();
        }

        @Override
        public void uploadFail() {

        }
    });
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    ContentResolver resolver = getContentResolver();
    // The compressed copy is saved and its path stored, but the recorded width and height come
    // from the original bitmap.
    if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {//相机
        Bitmap originalBitmap = null; //原图
        try {
            originalBitmap = MediaStore.Images.Media.getBitmap(resolver,
                    Uri.fromFile(inputPhotoFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap compressBitmap = CommonUtils.comp(originalBitmap); //压缩后的图片
        String imgPath = CommonUtils.saveImageToGallery(this, compressBitmap);
        addImage(originalBitmap, imgPath);
    } else if (requestCode == PHOTO_ALBUM && resultCode == Activity.RESULT_OK && null != intent) {//相册
        getImage(resolver, intent);
    }
}

/**
 * 添加图片用于上传
 */
private void addImage(Bitmap bitmap, String path) {
    // An image that could not be decoded is not added.
    if (bitmap == null) {
        return;
    }
    ImageBean bean = new ImageBean();
    bean.setImageUrls(path);
    bean.setImageHeights(bitmap.getHeight() + "");
    bean.setImageWidths(bitmap.getWidth() + "");
    // New images go to the front, so the last entry keeps its place as the cell that opens the
    // gallery.
    list.add(0, bean);
    setAdapter();
}

/**
 * 获取相册中的图片
 */
private void getImage(ContentResolver resolver, Intent data) {
    Bitmap originalBitmap = null;// 所选择的图片
    try {
        // Decoding the bitmap and looking up the path use the same URI but fail on their own. A
        // decode failure leaves originalBitmap null, and addImage then drops the image.
        originalBitmap = MediaStore.Images.Media.getBitmap(resolver, data.getData());
    } catch (IOException e) {
        e.printStackTrace();
    }
    String imgPath = null;
    // 获得图片对应的ContentProvider
    Cursor cursor = resolver.query(data.getData(),
            null, null, null, null);
    // imgPath stays null when the provider returns no row.
    if (null != cursor && cursor.moveToFirst()) {
        // 获得图片对应的数据库中的路径
        imgPath = cursor
                .getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    }
    // The cursor is closed whether or not a row was found.
    if (cursor != null) {
        cursor.close();
    }
    addImage(originalBitmap, imgPath);
}

@Override
protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registerReceiver call in init.
    unregisterReceiver(problemBikeBroad);
}

private class ProblemBikeBroad extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DELETE_IMG_BROAD.equals(intent.getAction())) {
            // A missing extra defaults to -1, and any index outside list is ignored.
            int position = intent.getIntExtra("position", -1);
            if (position < 0 || position >= list.size()) {
                return;
            }
            // Only the image entry is removed. indexList and the fault checkboxes are not touched.
            list.remove(position);
            setAdapter();
        }
    }
}
}
