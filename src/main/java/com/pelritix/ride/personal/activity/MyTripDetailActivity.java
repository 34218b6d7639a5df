/*
 * Shows one past trip passed in as a HistoryBean: its date, cost, times, distance, calories,
 * carbon, a static route map and the start and end addresses. setData fills the text at once and
 * defers the map load until the image view has been laid out. It also starts one background thread
 * per address, and each result comes back to the UI through the handler. The report button opens
 * feedback for the trip's bike with the caller's location extras. The share path captures the
 * window as a bitmap, saves it, and hands its path to the OnekeyShare UI.
 */
package com.pelritix.ride.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.common.DateTimeStringFormater;
import com.pelritix.ride.common.GoogleStaticMapUtil;
import com.pelritix.ride.common.ReverseGeocode;
import com.pelritix.ride.common.StringFormatUtil;
import com.pelritix.ride.personal.bean.HistoryBean;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.ShareDialog;

public class MyTripDetailActivity extends BaseActivity implements ShareDialog.ShareCallBack{

    private final static String TAG = "MyTripDetailActivity";

    private HistoryBean historyBean;
    private TextView date,cost,startTime,startAddress,endTime,endAddress,distance,calories,emissions,btn;
    private ImageView mapView;

    private LinearLayout rightLayout;

    private String curLat,curLng;

    /**
     * Message codes that tell the handler which address view a geocoding result belongs to.
     */
    private static final int HANDLER_START_ADDRESS = 0;
    private static final int HANDLER_END_ADDRESS = 1;

    /**
     * This handler is created with the activity on the main thread, so handleMessage runs there
     * and can update the views the geocoding threads must not touch.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_START_ADDRESS:
                    String start = (String) msg.obj;
                    startAddress.setText(start);
                    break;
                case HANDLER_END_ADDRESS:
                    String end = (String) msg.obj;
                    endAddress.setText(end);
                    break;
            }
        }
    };

    @Override
    protected int setLayoutViewId() {
        return R.layout.my_trip_detail_activity;
    }

    @Override
    protected void init() {
        // Required: setData and onClick read this bean's fields without null checks.
        historyBean = (HistoryBean) getIntent().getSerializableExtra("historyBean");
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.my_trip_detail_title));
        baseTitleText.setVisibility(View.GONE);

        mapView = (ImageView) findViewById(R.id.map_detail_view);
        date = (TextView) findViewById(R.id.trip_detail_date);
        cost = (TextView) findViewById(R.id.trip_detail_cost);
        startTime = (TextView) findViewById(R.id.trip_start_time);
        startAddress = (TextView) findViewById(R.id.trip_start_address);
        endTime = (TextView) findViewById(R.id.trip_end_time);
        endAddress = (TextView) findViewById(R.id.trip_end_address);
        distance = (TextView) findViewById(R.id.trip_detail_distance);
        calories = (TextView) findViewById(R.id.trip_detail_calories);
        emissions = (TextView) findViewById(R.id.trip_detail_emissions);
        btn = (TextView) findViewById(R.id.malfunction_btn);
        btn.setOnClickListener(this);

        rightLayout = (LinearLayout) findViewById(R.id.right_layout);
        rightLayout.setVisibility(View.GONE);
        rightLayout.setOnClickListener(this);

        CommonUtils.setFont(this,date,"Montserrat-SemiBold");
        CommonUtils.setFont(this,cost,"Montserrat-SemiBold");
        CommonUtils.setFont(this,startTime,"Montserrat-Medium");
        CommonUtils.setFont(this,startAddress,"Montserrat-Medium");
        CommonUtils.setFont(this,endTime,"Montserrat-Medium");
        CommonUtils.setFont(this,endAddress,"Montserrat-Medium");
        CommonUtils.setFont(this,distance,"Montserrat-Medium");
        CommonUtils.setFont(this,calories,"Montserrat-Medium");
        CommonUtils.setFont(this,emissions,"Montserrat-Medium");
        CommonUtils.setFont(this,btn,"Montserrat-ExtraBold");

        setData();
    }

    private void setData() {
        // Posting to the view runs loadMapView after layout, when getWidth and getHeight return
        // real sizes instead of 0.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                loadMapView();
            }
        });
        date.setText(DateTimeStringFormater.getFormattedDateFromDateTime(historyBean.getStartTime()));
        // A missing or zero amount shows "Free"; otherwise the parsed double follows the currency
        // string, so "2.5" shows as the currency then 2.5.
        if(historyBean.getRideAmount()!=null) {
            double rideAmount = Double.parseDouble(historyBean.getRideAmount());
            if (rideAmount != 0.0)
                cost.setText(String.format(getString(R.string.currency) + " %s", rideAmount));
            else
                cost.setText(String.format("Free", rideAmount));
        }else
            cost.setText(String.format("Free", 0.0));
        // Distance arrives in metres, so 2500 becomes 2.5 and is then formatted with a trailing
        // argument of 2.
        distance.setText(String.format("%s " + getString(R.string.kilometer), StringFormatUtil.formatValue(convertMetersToKm(Double.parseDouble(historyBean.getDistance())).toString(), 2)));
        calories.setText(String.format("%s cals", historyBean.getCalorie()));
        emissions.setText(String.format("%s " + getString(R.string.lbs) + getString(R.string.blank) + getString(R.string.emissions_reduced), historyBean.getCarbon()));
        startTime.setText(DateTimeStringFormater.hourMinuteFormat(historyBean.getStartStamp()));
        endTime.setText(DateTimeStringFormater.hourMinuteFormat(historyBean.getEndStamp()));

        // Coordinates arrive as strings; any null or non-numeric value throws
        // NumberFormatException here.
        LatLng startLatLng = new LatLng(Double.parseDouble(historyBean.getStartLat()), Double.parseDouble(historyBean.getStartLng()));
        LatLng endLatLng = new LatLng(Double.parseDouble(historyBean.getEndLat()), Double.parseDouble(historyBean.getEndLng()));

        loadingAddress(startLatLng,HANDLER_START_ADDRESS);
        loadingAddress(endLatLng,HANDLER_END_ADDRESS);
    }

    /**
     * Runs the blocking reverse-geocode off the UI thread and posts the address back with type as
     * the message code, so start and end results can arrive in either order.
     */
    private void loadingAddress(final LatLng latLng, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address =  ReverseGeocode.getAddressFromLatLng(MyTripDetailActivity.this, latLng);
                Message message = handler.obtainMessage();
                message.what = type;
                message.obj = address;
                message.sendToTarget();
            }
        }).start();
    }

    private Double convertMetersToKm(Double rideDistance){
        double distance = rideDistance / 1000;
        return distance;
    }

    /**
     * Builds the static map URL from the view's size in dp and the trip's orbit and end points,
     * with scale 4 on screens denser than 2.0 and 2 otherwise. Glide caches the image on disk.
     */
    private void loadMapView() {
        float mDensity = getResources().getDisplayMetrics().density;
        int mapScale = 2;
        if(mDensity > 2.0f) {
            mapScale = 4;
        }
        float height = pxToDp((mapView.getHeight()));
        int mapHeight = (int) height;
        int mapWidth = pxToDp(mapView.getWidth());

        Uri googleStaticMapURL = GoogleStaticMapUtil.getGoogleStaticMapURL(mapWidth,
                mapHeight,
                mapScale,
                historyBean.getOrbit(),
                Double.parseDouble(historyBean.getStartLat()),
                Double.parseDouble(historyBean.getStartLng()),
                Double.parseDouble(historyBean.getEndLat()),
                Double.parseDouble(historyBean.getEndLng()));
        Glide
                .with(getApplicationContext())
                .load(googleStaticMapURL)
                .diskCacheStrategy( DiskCacheStrategy.ALL )
                .into(mapView);
    }

    /**
     * Divides by xdpi/160, so a 1080 px width with xdpi 320 gives 540.
     */
    public int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.malfunction_btn:
                Intent intent = new Intent(this,FeedbackActivity.class);
                // Feedback receives the trip's bike number and the same location extras this
                // screen received.
                intent.putExtra("bikeNumber",historyBean.getNumber());
                intent.putExtra("curLat",curLat);
                intent.putExtra("curLng",curLng);
                startActivity(intent);
                break;
            case R.id.right_layout:
                new ShareDialog(this,this,0);
                break;
        }
    }

    @Override
    public void shareClick(int type) {
        // Only type 1 starts a share.
        if(type == 1)
            showShare(ShareSDK.getPlatform(Facebook.NAME).getName(),myShot());
    }

    /**
     * Saves a new capture of the window to the gallery and gives its path to the share UI; the
     * platform is preset only when one is given.
     */
    private void showShare(String platform,Bitmap bmp) {
        final OnekeyShare oks = new OnekeyShare();
        if(platform!=null)
            oks.setPlatform(platform);
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setText("");

        oks.setImagePath(CommonUtils.saveImageToGallery(this,myShot()));

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Copies the decor view's drawing cache, cropped from the top-left corner to the display's
     * width and height.
     */
    private Bitmap myShot() {
        // 获取windows中最顶层的view
        View view = getWindow().getDecorView();
        view.buildDrawingCache();
        // 获取状态栏高度
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeights = rect.top;
        Display display = getWindowManager().getDefaultDisplay();
        // 获取屏幕宽和高
        int widths = display.getWidth();
        int heights = display.getHeight();
        // 允许当前窗口保存缓存信息
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, 0, widths,
                heights);
        // 销毁缓存信息
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * Rounds dp times density to the nearest pixel, so 10 dp at density 2.0 gives 20.
     */
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
