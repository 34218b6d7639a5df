/*
 * Pops up an advertisement bitmap sized to fit the screen. The bitmap is scaled down but never up,
 * and the ad's id is saved to SharedPreferences. The constructor calls show(), which runs
 * onCreate, then initViews, then initListeners. Tapping the image forwards the view to ImageClick
 * and then closes the dialog; the cancel image only closes it.
 */
package com.pelritix.ride.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.AdvertisementBean;

public class AdvertisementDialog extends Dialog implements View.OnClickListener {

  private Activity activity;
  private Bitmap urlBitmap;
  private ImageView image;
  private AdvertisementBean advertisementBean;
  private int reference = 0;
  private ImageClick imageClick;
  private SharedPreferences shared;

  public AdvertisementDialog(Activity activity, AdvertisementBean advertisementBean,
      Bitmap urlBitmap, ImageClick imageClick, SharedPreferences shared) {
    super(activity, R.style.myDialog);
    this.activity = activity;
    this.advertisementBean = advertisementBean;
    this.urlBitmap = urlBitmap;
    this.imageClick = imageClick;
    this.shared = shared;
    show();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.advertisement_dialog);
    setCanceledOnTouchOutside(false);
    initViews();
    initListeners();
  }

  private void initViews() {
    image = (ImageView) findViewById(R.id.advertisement_image);
    // The image's width and height arrive as strings; a value that does not parse throws
    // NumberFormatException while the dialog is being created.
    double defaultBitmapWidth = Double.parseDouble(advertisementBean.getImageVo().getWidth());
    double defaultBitmapHeight = Double.parseDouble(advertisementBean.getImageVo().getHeight());

    // reference is 1 for landscape images (wider than tall) and 2 for portrait or square ones;
    // this picks which dimension is fitted first.
    if (defaultBitmapWidth > defaultBitmapHeight) {
      //横向图片
      reference = 1;
    } else {
      //纵向图片和正方形图片
      reference = 2;
    }
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    // Twice the status bar height plus twice 55dp are reserved vertically. On a 1920px-tall screen
    // at density 3 with a 72px status bar, that is 144 + 330, leaving 1446px for the image.
    int statusBarHeight = 2 * getStatusBarHeight();
    int moreHeight = 2 * dip2px(activity, 55);
    double bitmapHeight = Double.parseDouble((height - statusBarHeight - moreHeight) + "");
    // The usable width leaves 20dp on each side: on a 1080px-wide screen at density 3 this is 1080
    // - 120 = 960px.
    double bitmapWidth = Double.parseDouble((width - dip2px(activity, 20) * 2) + "");
    // Landscape images are scaled only by width: 1200x600 against 960 gives a ratio of 0.8 and a
    // size of 960x480. Portrait images are first fitted to height, then to width if still too
    // wide: 800x2000 against 1446 gives about 578x1446.
    if (reference == 1) {
      //横向图片
      if (defaultBitmapWidth > bitmapWidth) {
        double bitmapRatio = bitmapWidth / defaultBitmapWidth;
        defaultBitmapWidth = bitmapRatio * defaultBitmapWidth;
        defaultBitmapHeight = bitmapRatio * defaultBitmapHeight;
      }
    } else if (reference == 2) {
      //纵向图片和正方形图片
      if (defaultBitmapHeight > bitmapHeight) {
        double bitmapRatioBitmap = bitmapHeight / defaultBitmapHeight;
        defaultBitmapHeight = bitmapRatioBitmap * defaultBitmapHeight;
        defaultBitmapWidth = bitmapRatioBitmap * defaultBitmapWidth;
        if (defaultBitmapWidth > bitmapWidth) {
          double bitmapRatioBitmapTwo = bitmapWidth / defaultBitmapWidth;
          defaultBitmapWidth = bitmapRatioBitmapTwo * defaultBitmapWidth;
          defaultBitmapHeight = bitmapRatioBitmapTwo * defaultBitmapHeight;
        }
      } else {
        if (defaultBitmapWidth > bitmapWidth) {
          double bitmapRatioBitmapTwo = bitmapWidth / defaultBitmapWidth;
          defaultBitmapWidth = bitmapRatioBitmapTwo * defaultBitmapWidth;
          defaultBitmapHeight = bitmapRatioBitmapTwo * defaultBitmapHeight;
        }
      }
    }
    // Sizes are rounded to whole pixels; an image that already fits keeps its declared size.
    RelativeLayout.LayoutParams linearParams =
        new RelativeLayout.LayoutParams((int) Math.round(defaultBitmapWidth),
            (int) Math.round(defaultBitmapHeight));
    image.setLayoutParams(linearParams);
    image.setImageBitmap(urlBitmap);
    // commit() writes synchronously, so the ad id is saved as soon as the ad is shown, before any
    // click.
    SharedPreferences.Editor edit = shared.edit();
    edit.putString("sp_advertisement_id", advertisementBean.getId());
    edit.commit();
  }

  private void initListeners() {
    findViewById(R.id.cancel_image).setOnClickListener(this);
    image.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancel_image:
        dismiss();
        break;
      case R.id.advertisement_image:
        // The callback gets the clicked view before the dialog is dismissed.
        imageClick.imageClick(v);
        dismiss();
        break;
    }
  }

  /**
   * Looks up the platform's status_bar_height dimension and returns 0 when the resource is not
   * found.
   */
  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = activity.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Adding 0.5 before the int cast rounds to the nearest pixel: 20dp at density 2.75 is 55.5,
   * which becomes 56.
   */
  private int dip2px(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5f);
  }

  /**
   * Customize a callback so that button clicks can be customized on the acitivity that uses the
   * dialog.
   */
  public interface ImageClick {
    void imageClick(View v);
  }
}
