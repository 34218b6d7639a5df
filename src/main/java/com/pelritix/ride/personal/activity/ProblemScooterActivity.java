/*
 * Lets a rider report a fault with a scooter by ticking one or more fault checkboxes, typing an
 * optional note and attaching photos from the camera or the album, then submitting. Each checked
 * box adds its code to indexList. Photos go into list, which feeds the grid adapter, gains entries
 * through addImage and loses them through the DELETE_IMG_BROAD receiver registered in init and
 * unregistered in onDestroy. Camera and album both go through checkPermission, and
 * cameraAndAlbumFlag records which one to open once permissions are in place; the picked image
 * comes back through onActivityResult. On submit, photos are uploaded first when any were added,
 * and submitData then posts the form built by setMapParameter.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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

public class ProblemScooterActivity extends BaseActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ProblemBikeActivity";

    /**
     * The six fault checkboxes in display order. Position i here pairs with countList entry i, and
     * positions 0 and 1 draw their check mark on the left while the rest draw it on the right.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();

    private CheckBox one;
    private CheckBox two;
    private CheckBox three;
    private CheckBox four;
    private CheckBox five;
    private CheckBox six;
    private GridView addImageGrid;
    private EditText contentEt;
    private String curLat, curLng;
    private String bikeNumber, content;
    /**
     * Fault codes sent to the server, one per checkbox at the same index, filled in initView in
     * the order one to six.
     */
    private List<String> countList = new ArrayList<>();
    /**
     * Codes of the currently checked boxes, in the order they were checked. They are joined with
     * commas into errorType on submit, and an empty list blocks submission.
     */
    private List<String> indexList = new ArrayList<String>();
    private AddImageGridAdapter gridAdapter = null;
    /**
     * Photo entries shown in the grid, starting as the list passed in the intent. The last entry
     * is treated as the add tile: clicking it opens the album, new photos are inserted at index 0
     * so it stays last, and a size of 6 counts as full.
     */
    private List<ImageBean> list = new ArrayList<>();
    private static final int CAMERA = 100;
    private static final int PHOTO_ALBUM = 101;
    /**
     * The file the camera writes to. It is set by startCameraAndAlbum and read back in
     * onActivityResult, so it must keep its value between the two.
     */
    private File inputPhotoFile;
    public static final String DELETE_IMG_BROAD = "delete_img_broad";
    private ProblemBikeBroad problemBikeBroad = null;

    @Override
    protected void init() {
        // Location, scooter number, earlier note text and photo list come from the caller; the
        // note is put back into the edit box in initView.
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        bikeNumber = getIntent().getStringExtra("bikeNumber");
        content = getIntent().getStringExtra("content");
        list = (List<ImageBean>) getIntent().getSerializableExtra("list");
        IntentFilter filter = new IntentFilter();
        filter.addAction(DELETE_IMG_BROAD);
        problemBikeBroad = new ProblemBikeBroad();
        // Only broadcasts from senders holding CommonUtils.APP_BROADCAST_PERMISSION are delivered
        // to this receiver, and onDestroy unregisters it.
        registerReceiver(problemBikeBroad, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.problem_scooter_title));
        CommonUtils.setFont(this, findViewById(R.id.problem_scooter_description_text),
                "Montserrat-SemiBold");
        CommonUtils.setFont(this, findViewById(R.id.problem_scooter_description_two_text),
                "Montserrat-Medium");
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
        checkBoxList.add(one);
        checkBoxList.add(two);
        checkBoxList.add(three);
        checkBoxList.add(four);
        checkBoxList.add(five);
        checkBoxList.add(six);
        // Codes line up with checkBoxList by index, so checkbox_one maps to "9" and checkbox_six
        // to "12". Reordering either list changes what gets reported.
        countList.add("9");
        countList.add("6");
        countList.add("14");
        countList.add("8");
        countList.add("13");
        countList.add("12");
        //为所有单选框设置选中监听
        for (int i = 0; i < checkBoxList.size(); i++) {
            checkBoxList.get(i).setOnCheckedChangeListener(this);
        }
        contentEt = findViewById(R.id.problem_scooter_edit);
        contentEt.setText(content);
        CommonUtils.setFont(this, contentEt, "Montserrat-SemiBold");
        Button button = findViewById(R.id.problem_submit_btn);
        button.setOnClickListener(this);
        CommonUtils.setFont(this, button, "Montserrat-Bold");
        findViewById(R.id.problem_camera_image).setOnClickListener(this);
        addImageGrid = findViewById(R.id.add_image_grid);
        addImageGrid.setOnItemClickListener(this);
        setAdapter();
    }

    private void setAdapter() {
        // More than 3 entries get 125dp of grid height and 3 or fewer get 60dp. For example, the
        // add tile plus three photos is 4 entries and takes the taller size.
        int height = 0;
        if (list.size() > 3) {
            height = CommonUtils.dip2px(this, 125);
        } else {
            height = CommonUtils.dip2px(this, 60);
        }
        LinearLayout.LayoutParams messageFrameParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        messageFrameParam.setMargins(CommonUtils.dip2px(this, 50), CommonUtils.dip2px(this, 10),
                CommonUtils.dip2px(this, 50), 0);
        addImageGrid.setLayoutParams(messageFrameParam);
        // The adapter is created once, and later calls only hand it the current list. This matters
        // because uploadImages replaces list and the receiver shrinks it.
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
            // The changed box is found by comparing its label text with each box in checkBoxList,
            // so the index used for both the code and the icon side comes from that label match.
            String buttonText = buttonView.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (buttonText.equals(checkBoxList.get(i).getText().toString())) {
                    // Appends the code, so indexList keeps check order. For example, ticking box
                    // four and then box one gives ["8", "9"].
                    indexList.add(countList.get(i));
                    // Boxes at index 2 and above carry their icon on the right and the first two
                    // on the left. The icon swaps between check_img and uncheck_img on the same
                    // side.
                    if (i > 1) {
                        checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.check_img, 0);
                    } else {
                        checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_img,
                                0, 0, 0);
                    }
                }
            }
        } else {
            String buttonText = buttonView.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (buttonText.equals(checkBoxList.get(i).getText().toString())) {
                    // remove(Object) drops the first matching code string and leaves the other
                    // codes in their order.
                    indexList.remove(countList.get(i));
                    if (i > 1) {
                        checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.uncheck_img, 0);
                    } else {
                        checkBoxList.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_img,
                                0, 0, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a click on the last grid cell, the add tile, is handled here.
        if (position == list.size() - 1) {
            // Adding stops once list holds 6 entries; the same check guards the camera button in
            // onClick.
            if (list.size() == 6) {
                Toast.makeText(ProblemScooterActivity.this,
                        getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
            } else {
                // Flag 2 means album. It is kept in a field because a permission prompt may come
                // in between, and startCameraAndAlbum reads it later when called from
                // onRequestPermissionsResult.
                cameraAndAlbumFlag = 2;
                checkPermission();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.problem_camera_image:
                if (list.size() == 6) {
                    Toast.makeText(ProblemScooterActivity.this,
                            getString(R.string.maximum_number), Toast.LENGTH_LONG).show();
                } else {
                    cameraAndAlbumFlag = 1;
                    checkPermission();
                }
                break;
            case R.id.problem_submit_btn:
                // The note is read at submit time, trimmed and kept in content for
                // setMapParameter, which leaves it out of the request when it is empty.
                content = contentEt.getText().toString().trim();
                if (indexList.size() <= 0) {
                    Toast.makeText(ProblemScooterActivity.this,
                            getString(R.string.please_check), Toast.LENGTH_LONG).show();
                } else {
                    // More than one entry means at least one photo besides the add tile. In that
                    // case images are uploaded first and submitData runs from the upload callback;
                    // otherwise the form goes straight out.
                    if (list.size() > 1) {
                        uploadImages(list);
                    } else {
                        submitData();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 1 for camera, 2 for album and 0 before any choice; startCameraAndAlbum opens nothing for 0.
     */
    private int cameraAndAlbumFlag = 0;
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Scratch list of the permissions still missing, cleared at the start of each check.
     */
    private List<String> permissionList = new ArrayList<>();

    private void checkPermission() {
        permissionList.clear();
        // Storage write and camera access are both checked, whichever source was chosen.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            startCameraAndAlbum();
        } else {
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            // Request code 2 must match the case handled in onRequestPermissionsResult, which
            // continues to startCameraAndAlbum.
            ActivityCompat.requestPermissions(ProblemScooterActivity.this, permissions, 2);
        }
    }

    private void startCameraAndAlbum() {
        if (cameraAndAlbumFlag == 1) { // 拍照
            // The camera path writes to external storage, so it needs that storage mounted; the
            // album path has no such check.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                inputPhotoFile = CommonUtils.startCameraPicCut(this, CAMERA);
            } else {
                Toast.makeText(this, "no SD card", Toast.LENGTH_LONG).show();
            }
        } else if (cameraAndAlbumFlag == 2) { // 相册
            CommonUtils.startImageCapture(this, PHOTO_ALBUM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2:
                // The picker is opened only when every entry is granted. The first denied entry
                // shows a toast and ends the check. An empty result array does nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (i == grantResults.length - 1) {
                            startCameraAndAlbum();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.operation_failure),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void submitData() {
        RequestDialog.show(ProblemScooterActivity.this);
        // Posts the form from setMapParameter. The progress dialog shown above is dismissed in
        // both callbacks, including the null-body path that forwards to onFailure.
        Retrofit retrofit = RetrofitHttp.getRetrofit(0);
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.submitOpinion(setMapParameter());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("onResponse: " + response.body());
                RequestDialog.dismiss(ProblemScooterActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    // Success needs both code 200 and data equal to the string "1". Code 200 with
                    // any other data shows the submit failure toast and keeps the screen open,
                    // while other codes go to CommonUtils.onFailure.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        if ("1".equals(jsonObject.getString("data"))) {
                            Intent intent = new Intent(ProblemScooterActivity.this,
                                    SubmitSuccessActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(ProblemScooterActivity.this,
                                    getString(R.string.submit_fail), Toast.LENGTH_LONG).show();
                            Timber.i("onResponse: 提交失败！！");
                        }
                    } else {
                        CommonUtils.onFailure(ProblemScooterActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A body missing code or data ends up here and is only printed; the dialog was
                    // already dismissed before parsing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(ProblemScooterActivity.this);
                CommonUtils.serviceError(ProblemScooterActivity.this, t);
            }
        });
    }

    private Map<String, String> setMapParameter() {
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "30012");
        // A missing token is sent as the literal string "null".
        params.put("token", sp.getString("token", "null"));
        params.put("number", bikeNumber);
        params.put("lat", curLat);
        params.put("lng", curLng);
        String errorType = "";
        // Codes are joined in check order with no trailing comma. For example, ["9", "14"] becomes
        // "9,14", and an empty list gives an empty errorType.
        for (int i = 0; i < indexList.size(); i++) {
            if (i == 0) {
                errorType += indexList.get(i);
            } else {
                errorType += "," + indexList.get(i);
            }
        }
        params.put("errorType", errorType);
        Timber.i("======indexList======" + indexList.toString());
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        String imageUrls = "";
        String imageWidths = "";
        String imageHeights = "";
        // The loop stops at the first entry whose URL is null, so entries from there on are not
        // sent. URLs, widths and heights are built as three parallel comma lists in the same
        // order; for example, photos of 800x600 and 640x480 give imageWidths "800,640" and
        // imageHeights "600,480".
        for (int i = 0; i < list.size() && list.get(i).getImageUrls() != null; i++) {
            if (i == 0) {
                imageUrls += list.get(i).getImageUrls();
                imageWidths += list.get(i).getImageWidths();
                imageHeights += list.get(i).getImageHeights();
            } else {
                imageUrls += "," + list.get(i).getImageUrls();
                imageWidths += "," + list.get(i).getImageWidths();
                imageHeights += "," + list.get(i).getImageHeights();
            }
        }
        // The three image fields are sent together, and only when at least one URL was collected.
        if (!TextUtils.isEmpty(imageUrls)) {
            params.put("imageUrls", imageUrls);
            params.put("imageWidths", imageWidths);
            params.put("imageHeights", imageHeights);
        }
        return params;
    }

    //上传图片，成功后提交数据
    private void uploadImages(List<ImageBean> imageList) {
        // On success the field list is replaced by the list the upload service returns, so
        // setMapParameter then reads URLs and sizes from those beans; nothing here runs when the
        // upload fails.
        ImageUploadService uploadService = new ImageUploadService(ProblemScooterActivity.this);
        uploadService.defaultUploadImages(imageList, new ImageUploadService.UploadFilesResult() {
            @Override
            public void uploadSuccess(List<ImageBean> imageList) {
                list = imageList;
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
        // The camera result carries no data of its own, so the photo is read back from
        // inputPhotoFile.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            String imageUrl = null;
            Bitmap bitmap = null;
            ContentResolver contentResolver = getContentResolver();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.fromFile(inputPhotoFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The output of CommonUtils.comp is saved to the gallery and the returned path becomes
            // the entry's URL. The size recorded by addImage is that of the bitmap read from the
            // file.
            imageUrl = CommonUtils.saveImageToGallery(ProblemScooterActivity.this, CommonUtils.comp(bitmap));
            addImage(bitmap, imageUrl);
        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK) {
            String path = null;
            // A null data Intent adds nothing.
            if (data != null) {
                ContentResolver contentResolver = getContentResolver();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The file path is taken from the DATA column of the picked URI. When the query
                // returns no row, path stays null, and the entry is still added if the bitmap
                // decoded.
                Cursor cursor = contentResolver.query(data.getData(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
                addImage(bitmap, path);
            }
        }
    }

    private void addImage(Bitmap bitmap, String imageUrl) {
        // An image that could not be decoded is not added.
        if (bitmap == null) {
            return;
        }
        ImageBean bean = new ImageBean();
        bean.setImageUrls(imageUrl);
        bean.setImageHeights(bitmap.getHeight() + "");
        bean.setImageWidths(bitmap.getWidth() + "");
        // Inserting at index 0 keeps the add tile at the end, where onItemClick and onClick expect
        // it.
        list.add(0, bean);
        setAdapter();
    }

    /**
     * Removes the grid entry at the position carried in the broadcast and refreshes the grid.
     */
    private class ProblemBikeBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DELETE_IMG_BROAD.equals(action)) {
                int position = intent.getIntExtra("position", -1);
                // A missing extra defaults to -1 and, like any other index outside list, is
                // ignored.
                if (position < 0 || position >= list.size()) {
                    return;
                }
                list.remove(position);
                setAdapter();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(problemBikeBroad);
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.problem_scooter_activity;
    }
}
