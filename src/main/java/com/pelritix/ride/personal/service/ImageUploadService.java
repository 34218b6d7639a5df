/*
 * Uploads local image files to the server as multipart requests through LoginService.uploadImage
 * and reports the address the server returns. upLoadImage sends one file and reports through
 * UploadFileResult. defaultUploadImages resets the shared resultList and starts
 * doDefaultUploadImages at index 0, and each success callback starts the next index, so a batch
 * uploads one file at a time. Because resultList is a field, starting a second batch before the
 * first finishes replaces the list the first batch is still filling.
 */
package com.pelritix.ride.personal.service;

import android.content.Context;
import android.util.Log;

import com.pelritix.ride.base.BaseService;
import com.pelritix.ride.login.service.LoginService;
import com.pelritix.ride.personal.bean.ImageBean;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ImageUploadService extends BaseService {

    int uploadType = 1;
    /**
     * fileType indexes this array to get the form value sent with the file; the batch path passes
     * 2, which selects "report".
     */
    String[] fileTypes = {"", "avatar", "report"};
    //上传结果
    List<ImageBean> resultList;

    /**
     * Single-file callback: uploadSuccess receives the server's data string, and uploadFail
     * carries no detail.
     */
    public interface UploadFileResult {
        void uploadSuccess(String imageUrl);

        void uploadFail();
    }

    public interface UploadFilesResult {
        void uploadSuccess(List<ImageBean> list);

        void uploadFail();
    }

    public ImageUploadService(Context context) {
        super(context);
    }
    /** 上传图片。*/
    private void upLoadImage(String filePath, int fileType, final UploadFileResult uploadResult) {
        // Shown for the length of one request; onResponse and onFailure both dismiss it.
        RequestDialog.show(context);
        //创建file对象
        File file = new File(filePath);
        //创建RequestBody，可以用RequestBody去包装非文件的参数。
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //file为后台接口要求的参数名。同时用MultipartBody.Part封装了文件的参数信息，这里需要三个参数（参数名，文件名，和file对象）。
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // An index past the end sends an empty type instead of throwing, but a negative index
        // still throws ArrayIndexOutOfBoundsException.
        String fileTypeStr = fileType < fileTypes.length ? fileTypes[fileType] : "";
        LoginService service = RetrofitHttp.getRetrofit(0).create(LoginService.class);
        Call<JSONObject> call = service.uploadImage("1", token, part, fileTypeStr);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Code 200 reaches uploadSuccess; every other outcome (another code, an HTTP error,
                // a parse error, a network failure) reaches uploadFail, each exactly once.
                RequestDialog.dismiss(context);
                Log.i(TAG, "upload image---->jsonString=" + response.body());
                JSONObject result = response.body();
                // Retrofit gives a null body for a non-2xx reply, so that reply is wrapped in an
                // HttpException and sent down the onFailure path.
                if (result == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // getString throws JSONException when data is missing, which lands in the
                        // catch below and reports failure.
                        String data = result.getString("data");
                        if (uploadResult != null) {
                            uploadResult.uploadSuccess(data);
                        }
                    } else {
                        CommonUtils.onFailure(context, code, TAG);
                        if (uploadResult != null) {
                            uploadResult.uploadFail();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (uploadResult != null) {
                        uploadResult.uploadFail();
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(context);
                CommonUtils.serviceError(context, t);
                if (uploadResult != null) {
                    uploadResult.uploadFail();
                }
            }
        });
    }

    /** 循环上传图片，返回上传后的图片地址列表。*/
    public void defaultUploadImages(final List<ImageBean> pathList, final UploadFilesResult uploadFilesResult) {
        resultList = new ArrayList<>(); //需要在循环上传前设置。
        RequestDialog.show(context);
        doDefaultUploadImages(pathList, 0, uploadFilesResult);
    }

    /** 递归上传图片。*/
    public void doDefaultUploadImages(final List<ImageBean> pathList, final int position,
                                      final UploadFilesResult uploadFilesResult) {
        // Each step uploads the entry at position with type 2. The last entry is never uploaded,
        // so pathList must hold at least one image before it.
        upLoadImage(pathList.get(position).getImageUrls(), 2, new UploadFileResult() {
            // bean is the caller's own object from pathList, so a successful upload rewrites
            // imageUrls in the caller's list as well as adding the bean to resultList.
            ImageBean bean = pathList.get(position);

            @Override
            public void uploadSuccess(String imageUrl) {
                bean.setImageUrls(imageUrl);
                // Steps run in order on a list that starts empty, so position always equals the
                // current size and this appends. Example: three entries (two images and the add
                // cell) give size 1 after position 0, which is not 2, so position 1 runs; size 2
                // then matches and the list is delivered.
                resultList.add(position, bean);

                // The last entry is the grid's "add" cell and has no file: it is neither uploaded
                // nor delivered.
                if (resultList.size() == pathList.size() - 1) {
                    RequestDialog.dismiss(context);
                    uploadFilesResult.uploadSuccess(resultList);
                } else {
                    // Called from the success callback, so the next upload starts only after this
                    // one has succeeded.
                    doDefaultUploadImages(pathList, position + 1, uploadFilesResult);
                }
            }

            @Override
            public void uploadFail() {
                // The failed bean keeps its local path, so a later submit can upload it again.
                RequestDialog.dismiss(context);
                // The chain stops here: later entries are not tried and resultList is not
                // delivered.
                uploadFilesResult.uploadFail();
            }
        });
    }
}
