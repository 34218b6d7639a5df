/*
 * Lets the user report a bike problem by choosing one of four categories, attaching photos from
 * the camera or album, and submitting the report with the bike number, position and description
 * taken from the launching intent. The shared image list drives the flow: camera and album results
 * are inserted at its front, a broadcast removes entries, and each of those changes goes through
 * setAdapter to resize and refresh the grid. Asking for a photo first runs checkPermission, which
 * either opens the picker at once or leaves it to onRequestPermissionsResult. Submitting needs a
 * category; when the list holds more than one entry the images are uploaded first, and the list
 * the upload service returns replaces the field before submitData builds the request from it.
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

import timber.log.Timber;

/**
 * Grid item clicks arrive through onItemClick; clicks on the category layouts, camera icon and
 * submit button arrive through onClick.
 */
public class IllegalDamageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ImageView parkingViolationImg;                  //停车违规图标
    private RelativeLayout parkingViolationLayout;          //停车违规
    private TextView parkingViolationText;                  //停车违规text
    private ImageView someoneIsStealingTheBikeImg;          //有人盗车图标
    private RelativeLayout someoneIsStealingTheBikeLayout;  //有人盗车
    private TextView someoneIsStealingTheBikeText;          //有人盗车text
    private ImageView someoneIsDamagingTheBikeImg;          //有人破坏单车图标
    private RelativeLayout someoneIsDamagingTheBikeLayout;  //有人破坏单车
    private TextView someoneIsDamagingTheBikeText;          //有人破坏单车text
    private ImageView unclaimedBikeImg;                     //无人认领单车图标
    private RelativeLayout unclaimedBikeLayout;             //无人认领单车
    private TextView unclaimedBikeText;                     //无人认领单车text
    /**
     * Both lists are filled in initView in the same order (parking, stealing, damaging,
     * unclaimed), so one index in setBtnBg picks a matching layout and text.
     */
    private List<RelativeLayout> layouts = new ArrayList<>();   //按钮的layout
    private List<TextView> texts = new ArrayList<>();        //按钮的text

    private String curLat;  //纬度
    private String curLng;  //经度

    private String bikeNumber;              //车牌号
    /**
     * Stays null until a category is clicked, and the submit branch refuses to send while it is
     * empty; checkedBg sets it to the code sent as the "type" parameter.
     */
    private String malfunctionType;         //故障类型
    private String content;                 //故障描述
    private AddImageGridAdapter gridAdapter = null;
    /**
     * Replaced in init by the list from the intent and after upload by the returned list. The code
     * treats its last entry as the grid's add tile: only a click at the last position opens the
     * album, and an upload starts only when the size is above 1.
     */
    private List<ImageBean> list = new ArrayList<>();   //图片地址列表

    /**
     * Action filtered by the receiver registered in init; an intent with this action and a
     * "position" extra removes that entry from the list.
     */
    public static final String DELETE_IMG_BROAD = "delete_img_broad";
    private IllegalDamageBroad illegalDamageBroad = null;

    private static final int CAMERA = 100;              //相机拍照
    private static final int PHOTO_ALBUM = 101;         //相册获取图像
    private static final String TAG = "IllegalDamageActivity";
    private int cameraAndAlbumFlag = 0;                 //0 未指定 1 相机 2相册
    /**
     * Both permissions are checked whether the camera or the album was asked for.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private List<String> permissionList = new ArrayList<>();    //需要申请的权限
    /**
     * Set when the camera is launched and read back in onActivityResult to load the captured
     * photo, so it must keep its value until the camera returns.
     */
    private File inputPhotoFile;
    private GridView addImageGrid;

    @Override
    protected void init() {
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        bikeNumber = getIntent().getStringExtra("bikeNumber");
        content = getIntent().getStringExtra("content");
        list = (List<ImageBean>) getIntent().getSerializableExtra("list");
        IntentFilter filter = new IntentFilter();
        filter.addAction(DELETE_IMG_BROAD);
        illegalDamageBroad = new IllegalDamageBroad();
        // Registering with CommonUtils.APP_BROADCAST_PERMISSION means only senders holding that
        // permission reach the receiver; onDestroy unregisters it.
        registerReceiver(illegalDamageBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.illegal_damage_title));
        baseTitleText.setTextSize(18);

        parkingViolationLayout = (RelativeLayout)findViewById(R.id.parking_violation_layout);
        parkingViolationLayout.setOnClickListener(this);
        someoneIsStealingTheBikeLayout = (RelativeLayout)findViewById(R.id.someone_is_stealing_the_bike_layout);
        someoneIsStealingTheBikeLayout.setOnClickListener(this);
        someoneIsDamagingTheBikeLayout = (RelativeLayout)findViewById(R.id.someone_is_damaging_the_bike_layout);
        someoneIsDamagingTheBikeLayout.setOnClickListener(this);
        unclaimedBikeLayout = (RelativeLayout)findViewById(R.id.unclaimed_bike_layout);
        unclaimedBikeLayout.setOnClickListener(this);
        layouts.add(parkingViolationLayout);
        layouts.add(someoneIsStealingTheBikeLayout);
        layouts.add(someoneIsDamagingTheBikeLayout);
        layouts.add(unclaimedBikeLayout);

        parkingViolationText = (TextView)findViewById(R.id.parking_violation_text);
        CommonUtils.setFont(this, parkingViolationText, "Montserrat-Bold");
        someoneIsStealingTheBikeText = (TextView)findViewById(R.id.someone_is_stealing_the_bike_text);
        CommonUtils.setFont(this, someoneIsStealingTheBikeText, "Montserrat-Bold");
        someoneIsDamagingTheBikeText = (TextView)findViewById(R.id.someone_is_damaging_the_bike_text);
        CommonUtils.setFont(this, someoneIsDamagingTheBikeText, "Montserrat-Bold");
        unclaimedBikeText = (TextView)findViewById(R.id.unclaimed_bike_text);
        CommonUtils.setFont(this, unclaimedBikeText, "Montserrat-Bold");
        texts.add(parkingViolationText);
        texts.add(someoneIsStealingTheBikeText);
        texts.add(someoneIsDamagingTheBikeText);
        texts.add(unclaimedBikeText);

        parkingViolationImg = (ImageView)findViewById(R.id.parking_violation_img);
        someoneIsStealingTheBikeImg = (ImageView)findViewById(R.id.someone_is_stealing_the_bike_img);;
        someoneIsDamagingTheBikeImg = (ImageView)findViewById(R.id.someone_is_damaging_the_bike_img);;
        unclaimedBikeImg = (ImageView)findViewById(R.id.unclaimed_bike_img);;

        Button button = (Button)findViewById(R.id.illegal_submit_btn);
        button.setOnClickListener(this);
        CommonUtils.setFont(this, button, "Montserrat-Bold");
        findViewById(R.id.illegal_camera_image).setOnClickListener(this);
        addImageGrid = (GridView) findViewById(R.id.add_image_grid);
        addImageGrid.setOnItemClickListener(this);
        // The grid must be found above before setAdapter can size and fill it.
        setAdapter();
    }
    /**
     * 设置adapter,监听
     */
    private void setAdapter() {
        // The grid grows once more than three entries exist: with 3 entries it is 60dp high, with
        // 4 it becomes 125dp.
        int height = CommonUtils.dip2px(this, 60);
        if (list.size() > 3) {
            height = CommonUtils.dip2px(this, 125);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(CommonUtils.dip2px(this, 50), CommonUtils.dip2px(this, 20),
                CommonUtils.dip2px(this, 50), 0);
        addImageGrid.setLayoutParams(params);

        // The adapter is built on the first call only; later calls pass the current list because
        // the field may now point at a different list object rather than a modified one.
        if (gridAdapter == null) {
            gridAdapter = new AddImageGridAdapter(this, list, 3);
            addImageGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.setList(list);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the last position reacts here; a list size of 6 is the cap, checked the same way as
        // for the camera button.
        if (position == list.size() - 1) {
            if (list.size() == 6) {
                Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
            } else {
                // The flag tells startCameraAndAlbum which picker to open, since it may run later
                // from onRequestPermissionsResult.
                cameraAndAlbumFlag = 2;
                checkPermission();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //停车违规
            case R.id.parking_violation_layout:
                checkedBg(0);
                break;
            //有人盗车
            case R.id.someone_is_stealing_the_bike_layout:
                checkedBg(1);
                break;
            //有人破坏单车
            case R.id.someone_is_damaging_the_bike_layout:
                checkedBg(2);
                break;
            //无人认领单车
            case R.id.unclaimed_bike_layout:
                checkedBg(3);
                break;
            //相机
            case R.id.illegal_camera_image:
                if (list.size() == 6) {
                    Toast.makeText(this, getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
                } else {
                    cameraAndAlbumFlag = 1;
                    checkPermission();
                }
                break;
            //提交
            case R.id.illegal_submit_btn:
                // With a category chosen and one entry or fewer the report is sent directly; with
                // more, uploadImages sends the images and then calls submitData itself.
                if (TextUtils.isEmpty(malfunctionType)) {
                    Toast.makeText(this, getString(R.string.please_select_button), Toast.LENGTH_LONG).show();
                } else {
                    if (list.size() > 1) {
                        uploadImages(list);
                    } else {
                        submitData();
                    }
                }

                break;
        }
    }
    /**
     * 判断检查权限是否赋予
     */
    private void checkPermission() {
        // Cleared on each call so only permissions still missing right now are requested.
        permissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            startCameraAndAlbum();
        } else {
            String[] permissionsStr = permissionList.toArray(new String[permissionList.size()]);
            // Request code 2 is the one onRequestPermissionsResult handles; the picker then opens
            // from there.
            ActivityCompat.requestPermissions(IllegalDamageActivity.this, permissionsStr, 2);
        }
    }
    /**
     * 打开相机或相册获取图片
     */
    private void startCameraAndAlbum() {
        //1 相机
        if (cameraAndAlbumFlag == 1) {
            // The camera path needs mounted external storage because the capture is read back from
            // the file startCameraPicCut returns; otherwise only a toast is shown.
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                //start up the system camera
                inputPhotoFile = CommonUtils.startCameraPicCut(IllegalDamageActivity.this, CAMERA);
            } else {
                Toast.makeText(this, "no SD card", Toast.LENGTH_LONG).show();
            }
        } else if (cameraAndAlbumFlag == 2) {
            // A flag of 0 opens nothing.
            CommonUtils.startImageCapture(this, PHOTO_ALBUM);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            //相机以及其他
            case 2:
                // The picker opens only when every result entry is granted. The first denied entry
                // shows a toast and ends the check. An empty result array opens nothing.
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
                break;
            default:
                break;
        }
    }
    /**
     * 提交数据
     */
    private void submitData() {
        // The dialog shown here is closed in both callbacks, before the response body is examined.
        RequestDialog.show(this);
        PersonalService service = RetrofitHttp.getRetrofit(0).create(PersonalService.class);
        Call<JSONObject> call = service.submitOpinion(setMapParameter());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(IllegalDamageActivity.this);
                JSONObject body = response.body();
                if (body == null) {
                    // A null body is routed to onFailure, so the user gets the same error handling
                    // as for a network failure.
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    // Code 200 with data "1" opens the success screen and finishes this one; 200
                    // with other data shows a toast and stays; 203 shows the already-submitted
                    // hint; any other code goes to CommonUtils.onFailure.
                    int code = body.getInt("code");
                    if (code == 200) {
                        String data = body.getString("data");
                        if ("1".equals(data)) {
                            startActivity(new Intent(IllegalDamageActivity.this, SubmitSuccessActivity.class));
                            finish();
                        } else {
                            Toast.makeText(IllegalDamageActivity.this, getString(R.string.submit_fail), Toast.LENGTH_LONG).show();
                            Timber.i("onResponse: 提交失败！！");
                        }
                    } else if (code == 203) {
                        CommonUtils.hintDialog(IllegalDamageActivity.this, getString(R.string.you_have_submitted));
                    } else {
                        CommonUtils.onFailure(IllegalDamageActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A body lacking "code" or "data" ends here with only a stack trace; the
                    // dialog is already closed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(IllegalDamageActivity.this);
                CommonUtils.serviceError(IllegalDamageActivity.this, t);
            }
        });
    }
    /**
     * 设置map参数
     * @return map
     */
    private Map<String, String> setMapParameter() {
        // Every value is a string; the token falls back to the literal "null" when none is stored,
        // and content is sent only when non-empty.
        Map<String, String> param = new HashMap<>();
        param.put("requestType", "30016");
        param.put("token", sp.getString("token", "null"));
        param.put("number", bikeNumber);
        param.put("type", malfunctionType);
        param.put("lat", curLat);
        param.put("lng", curLng);
        if (!TextUtils.isEmpty(content)) {
            param.put("content", content);
        }
        String imageUrls = "";
        String imageWidths = "";
        String imageHeights = "";
        // The loop stops at the first entry with a null URL. Example: entries (a, 100, 50), (b,
        // 200, 60), then one with a null URL give imageUrls "a,b", imageWidths "100,200",
        // imageHeights "50,60".
        for (int i = 0; i < list.size() && list.get(i).getImageUrls() != null; i++) {
            if (i == 0) {
                imageUrls = imageUrls + list.get(i).getImageUrls();
                imageWidths = imageWidths + list.get(i).getImageWidths();
                imageHeights = imageHeights + list.get(i).getImageHeights();
            } else {
                imageUrls = imageUrls + "," + list.get(i).getImageUrls();
                imageWidths = imageWidths + "," + list.get(i).getImageWidths();
                imageHeights = imageHeights + "," + list.get(i).getImageHeights();
            }
        }
        // The three image keys are left out when no URL was joined.
        if (!TextUtils.isEmpty(imageUrls)) {
            param.put("imageUrls", imageUrls);
            param.put("imageWidths", imageWidths);
            param.put("imageHeights", imageHeights);
        }
        return param;
    }
    /**
     * 上传图片
     * @param imgPathList 图片集合
     */
    private void uploadImages(List<ImageBean> imgPathList){
        ImageUploadService uploadImages = new ImageUploadService(IllegalDamageActivity.this);
        uploadImages.defaultUploadImages(imgPathList, new ImageUploadService.UploadFilesResult() {
            @Override
            public void uploadSuccess(List<ImageBean> list) {
                // Replacing the field lets setMapParameter read the entries the service returned.
                IllegalDamageActivity.this.list = list;
                submitData();
            }
            @Override
            public void uploadFail() {
            }
        });
    }
    /**
     * 监听选中的按钮，改变按钮和图标的效果
     * @param position 选中按钮的位置
     */
    private void setBtnBg(int position) {
        // Example: position 2 gives the damaging layout the pressed background and white text, and
        // the other three the normal background and main colour.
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

    private void checkedBg(int i) {
        setBtnBg(i);
        // Each case sets the type code and swaps all four icons so only the chosen one shows its
        // pressed drawable; an index outside 0 to 3 recolours every layout as unselected but
        // leaves the type and icons unchanged.
        switch (i) {
            case 0:
                malfunctionType = "3";
                parkingViolationImg.setImageResource(R.drawable.parking_violation_img_press);
                someoneIsStealingTheBikeImg.setImageResource(R.drawable.stealing_bike_img);
                someoneIsDamagingTheBikeImg.setImageResource(R.drawable.damaging_bike_img);
                unclaimedBikeImg.setImageResource(R.drawable.unclaimed_bike_img);
                break;
            case 1:
                malfunctionType = "6";
                parkingViolationImg.setImageResource(R.drawable.parking_violation_img);
                someoneIsStealingTheBikeImg.setImageResource(R.drawable.stealing_bike_img_press);
                someoneIsDamagingTheBikeImg.setImageResource(R.drawable.damaging_bike_img);
                unclaimedBikeImg.setImageResource(R.drawable.unclaimed_bike_img);
                break;
            case 2:
                malfunctionType = "7";
                parkingViolationImg.setImageResource(R.drawable.parking_violation_img);
                someoneIsStealingTheBikeImg.setImageResource(R.drawable.stealing_bike_img);
                someoneIsDamagingTheBikeImg.setImageResource(R.drawable.damaging_bike_img_press);
                unclaimedBikeImg.setImageResource(R.drawable.unclaimed_bike_img);
                break;
            case 3:
                malfunctionType = "8";
                parkingViolationImg.setImageResource(R.drawable.parking_violation_img);
                someoneIsStealingTheBikeImg.setImageResource(R.drawable.stealing_bike_img);
                someoneIsDamagingTheBikeImg.setImageResource(R.drawable.damaging_bike_img);
                unclaimedBikeImg.setImageResource(R.drawable.unclaimed_bike_img_press);
                break;
            default:
                break;
        }
    }

    /**
     * 根据请求码区分，并获得返回结果
     * @param requestCode 请求码
     * @param resultCode 返回码
     * @param data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //相机操作时
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            Bitmap bmCompress = null;
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.fromFile(inputPhotoFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            //对照片进行质量压缩
            bmCompress = CommonUtils.comp(bitmap);
            String savePath = CommonUtils.saveImageToGallery(this, bmCompress);
            addImage(bitmap, savePath);
        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK) {
            // The bitmap comes from the returned URI, and the file path from the MediaStore DATA
            // column; the path stays null when the query yields no row.
            if (null != data) {
                ContentResolver resolver = getContentResolver();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(resolver, data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String path = null;
                Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    //存储文件是通过文件名dataColumn
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(column_index);
                }
                // Closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
                addImage(bitmap, path);
            }
        }
    }

    /**
     * Inserting at index 0 keeps the trailing entry last. Height and width are stored as strings
     * so they can be joined in setMapParameter. An image that could not be decoded is not added.
     */
    private void addImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        ImageBean bean = new ImageBean();
        bean.setImageUrls(path);
        bean.setImageHeights("" + bitmap.getHeight());
        bean.setImageWidths("" +  bitmap.getWidth());
        list.add(0, bean);
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init so the receiver does not outlive the activity.
        unregisterReceiver(illegalDamageBroad);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.illegal_damage_activity;
    }

    //广播 delete
    private class IllegalDamageBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The entry at the "position" extra is removed and the grid is refreshed, which also
            // shrinks it when the count drops to three or fewer.
            if (DELETE_IMG_BROAD.equals(intent.getAction())) {
                int indexOf = intent.getIntExtra("position", -1);
                list.remove(indexOf);
                setAdapter();
            }
        }
    }
}
