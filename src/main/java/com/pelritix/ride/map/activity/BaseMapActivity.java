/*
 * Sets up a Google map screen: a Retrofit directions service, a location client, marker
 * clustering, and the last accurate position kept in fields and preferences. Fixes arrive through
 * locationCall, which updates curLat/curLng, centers the camera and broadcasts an action once,
 * then forwards each fix to the listener the map hands to activate. Parking areas enter through
 * addAreaList and setMapStopArea, which draw polygons and markers and keep the last drawn batch in
 * existAreaList. outAreaStatus then tests the current position against that batch and the boundary
 * polygon. Drawing methods return early while mMap is null, so they have effect only after
 * onMapReady.
 */
package com.pelritix.ride.map.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.pelritix.ride.R;
import com.pelritix.ride.map.MyItem;
import com.pelritix.ride.map.MyRenderer;
import com.pelritix.ride.map.bean.BoundaryArea;
import com.pelritix.ride.map.bean.LatLngBean;
import com.pelritix.ride.map.bean.LocationCall;
import com.pelritix.ride.map.bean.StopArea;
import com.pelritix.ride.map.bean.StopAreaBean;
import com.pelritix.ride.map.overlay.MyClusterMan;
import com.pelritix.ride.map.overlay.WalkRouteOverlay;
import com.pelritix.ride.map.service.MapService;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.LocationClient;
import com.pelritix.ride.utils.converter.JsonConverterFactory;
import com.omni.ble.library.activity.BaseScooterServiceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import timber.log.Timber;

/**
 * 地图页面的基类
 */
public class BaseMapActivity extends BaseScooterServiceActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterItemClickListener<MyItem>, DrawerLayout.DrawerListener,
        LocationSource, GoogleMap.OnInfoWindowClickListener,
        LocationClient.LocationCallBack{
    private static final String TAG = "BaseMapActivity";
    protected DrawerLayout drawerLayout;
    /**
     * Preferences file "save_name"; locationCall writes sp_feedback_lat and sp_feedback_lng into
     * it on every non-null fix.
     */
    protected SharedPreferences sp;
    /**
     * Preferences file "save_login", holding update_lat and update_lng; it must be assigned before
     * saveUpdateLatLng runs at the end of onCreate.
     */
    protected SharedPreferences shared;
    protected boolean isOpenMenu; // 侧滑菜单是否打开的了
    protected MapService apiService; //发送请求service

    // Google地图相关
    protected GoogleMap mMap = null; //  谷歌地图
    /**
     * Default position, used until a fix replaces it; setCenter, isArea and the preference writes
     * all read curLat and curLng.
     */
    protected double curLat = 50.064154; //  纬度科瑞克 50.064154
    protected double curLng = 19.9473675; // 经度  科瑞克 19.9473675
    protected String curAddress; // 地图中心的详细地址

    // 定位相关
    protected LocationClient mLocationClient; // 定位service
    /**
     * Cleared on the first non-null fix, so the camera centering and the "map_init_get_bike"
     * broadcast happen once per activity instance.
     */
    private boolean isFirstLocation = true; // 是否是第一次定位
    /**
     * Set in activate and cleared in deactivate; fixes reach the map's my-location layer only
     * while it is non-null.
     */
    private OnLocationChangedListener mListener; // 定位回调

    // 扫描附近车相关
    protected MyClusterMan<MyItem> mClusterManager;
    private static final int DEFAULT_ZOOM = 15; // 地图缩放级别
    protected List<StopAreaBean> redList = new ArrayList<>(); // 幸运地推停车点集合
    /**
     * addAreaList merges a red batch into the first entry when one exists and appends a new
     * StopArea otherwise; setMapStopArea reads only entry 0.
     */
    protected List<StopArea> areaList = new ArrayList<>(); // 停车点集合  主要是为了区分幸运区域和其他停车区域
    protected boolean isDrawStartImg = false; // 是否绘制骑行的小车标记
    protected WalkRouteOverlay overlay;
    /**
     * Holds only the polyline from the latest drawRidingLine call; earlier polylines stay on the
     * map without a reference here.
     */
    protected Polyline polyline = null;
    /**
     * Bike numbers searched by isExistBike with a linear equals scan.
     */
    protected List<String> numbers = new ArrayList<>();
    /**
     * The bean list most recently drawn by setMapStopArea; isExistArea dedupes against it and
     * outAreaStatus tests the position against it.
     */
    protected List<StopAreaBean> existAreaList = new ArrayList<>(); // 已存在的停车点集合
    /**
     * Encoded polyline of the last boundary passed to setBoundaryArea; empty means no boundary,
     * which outAreaStatus treats as no outer limit.
     */
    protected String boundaryAreaDetail = ""; // 标记已经绘制的覆盖物区域静态字段

    // 权限相关变量
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 6;

    /**
     * Every lifecycle callback below is forwarded to this view, as MapView requires its host to
     * do.
     */
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls that follow, or they return null.
        setContentView(R.layout.menu);
        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        shared = getSharedPreferences("save_login", MODE_PRIVATE);
        drawerLayout = findViewById(R.id.sliding_menu_view); // 侧滑菜单
        drawerLayout.addDrawerListener(this); // 设置侧滑菜单的监听
        mapView = findViewById(R.id.mapview);
        // mapView.onCreate must run before getMapAsync; the map later calls onMapReady on this
        // activity, which is where mMap and mLocationClient are created.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        initNet(); // 初始化网络
        initStatusBarView(); // 添加假的状态栏

        // 初始化经纬度相关数据
        saveUpdateLatLng(curLat,curLng,true); // 清空保存的经纬度
    }

    /**
     * 初始化网络
     */
    private void initNet() {
        // One client with 60-second connect, read and write timeouts, used by every call made
        // through apiService.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Retrofit requires the base URL to end with a slash, which the appended path provides.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.server_base_url) + "maps/api/directions/")
                .client(httpClient)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        apiService = retrofit.create(MapService.class);
    }

    /**
     * 添加假的状态栏
     */
    private void initStatusBarView() {
        // Placeholder views in the main content and in the drawer, sized to the status bar height
        // so content drawn under the translucent status bar is pushed below it.
        View main_status = findViewById(R.id.main_status_bar_view);
        View menu_status = findViewById(R.id.menu_status_bar_view);
        // Translucent status bars exist from KitKat, so on older versions the placeholders keep
        // their layout sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    CommonUtils.getStatusBarHeight(this)); // 获取状态栏高度
            // Both views share one LayoutParams instance, which is enough because neither changes
            // it afterwards.
            main_status.setLayoutParams(params);
            menu_status.setLayoutParams(params);
        }
    }

    /**
     * 同步MapView的生命周期
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle method calls super first, then the matching MapView method, so the map
        // starts, resumes, pauses and stops with the activity.
        mapView.onStart();
    }

    /**
     * 同步MapView的生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 当您的应用程序从页面向后移动到一半或部分可见时，该方法被调用，例如转到另一个活动，
     * <p>
     * 或者堆栈中的某项活动可以看到部分透明的活动堆叠在正在活动后面。
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 同步MapView的生命周期
     */
    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * 回调方法
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map state is saved into the same bundle that onCreate later passes to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 系统内存内存不足的时候调用的方法
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * 该方法在活动的最终销毁时被调用。
     * <p>
     * 因为要进行定位，所以在onDestroy里销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped and the client dropped, so no fixes are delivered once the
        // activity is gone.
        mapView.onDestroy();
        if (mLocationClient!=null){
            mLocationClient.stopLocation();
            mLocationClient = null;
        }
    }

    /**
     * google 地图回调类
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The client gets this activity as both context and callback, so its fixes arrive in
        // locationCall.
        mLocationClient = new LocationClient(this,this,3000);
        Timber.i("onMapReady: map ready");
        // 画线
        overlay =  new WalkRouteOverlay(mMap);
        // 集群
        mClusterManager = new MyClusterMan<>(this,mMap);
        mClusterManager.setOnClusterItemClickListener(this); // 点击回调
        // The renderer is bound to the same map and cluster manager that will receive camera-idle
        // and marker-click events below.
        MyRenderer renderer = new MyRenderer(this,mMap,mClusterManager);
        renderer.setMinClusterSize(10); // 集群最小为10个
        mClusterManager.setRenderer(renderer);
        // 当相机停止的时候进行监听
        googleMap.setOnCameraIdleListener(mClusterManager);
        //当相机空闲或点击时
        googleMap.setOnMarkerClickListener(mClusterManager);
        // 设置中心点
        LatLng centerLatlng = new LatLng(50.064154, 19.9473675);
        // Until a fix arrives the camera sits on this fixed point at zoom 15; the first fix then
        // animates it to the device position.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatlng, DEFAULT_ZOOM));
        // 默认定位图片去掉
        mMap.setLocationSource(this);// 实现LocationSource接口的activate方法
        // 设置是否可以定位
        getLocationPermission();

        // 点击标记时出现的infowindow点击事件监听
        mMap.setOnInfoWindowClickListener(this);
    }
    /**
     * 检测 定位权限，并设置我的位置是否可用
     */
    private void getLocationPermission() {
        // With permission already granted, location starts at once; otherwise the result comes
        // back through onRequestPermissionsResult with request code 6.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            updateLocationUI();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because only one permission is requested; on denial
        // nothing is enabled and no fix ever arrives.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户已授予定位权限后再次显示定位UI
                updateLocationUI();
            }
        }
    }

    /**
     * 如果用户授予我们定位权限则设置这个定位按钮为可用
     */
    private void updateLocationUI() {
        // setMyLocationEnabled throws SecurityException without a location permission, so this
        // guard returns unless fine or coarse access is granted.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Shows the my-location layer, fed by this activity as LocationSource, while the built-in
        // button is hidden for a custom one.
        mMap.setMyLocationEnabled(true);
        // 这里隐藏默认定位button 进行自定义样式
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        initLocation();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Guard for calls before onMapReady; on the path shown, mLocationClient has already been
        // created in onMapReady by this point.
        if(mMap == null){
            return;
        }
        mLocationClient.startLocation();
    }

    /**
     * 设置中心点
     */
    protected void setCenter() {
        // Animates to curLat/curLng at zoom 15; does nothing before the map is ready.
        if(mMap != null){
            LatLng latlng = new LatLng(curLat, curLng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, DEFAULT_ZOOM));
        }
    }

    /**
     * 保存最后一次的定位信息
     * 解释：第一个参数是纬度，第二个参数是经度，第三个布尔参数是用于判断是定位结束后
     *      还是因为服务停止的时候将经纬度置为空。
     */
    protected void saveUpdateLatLng(double lat, double lng, boolean isClear){
        SharedPreferences.Editor editor = shared.edit();
        // Clearing writes empty strings rather than removing the keys, so readers see "" and not a
        // missing value.
        if(isClear){
            editor.putString("update_lat", "");
            editor.putString("update_lng", "");
        }else{
            editor.putString("update_lat", lat + "");
            editor.putString("update_lng", lng + "");
        }
        // apply writes asynchronously, so a reader in another process may briefly see the old
        // values.
        editor.apply();
    }

    /**
     * 获取定位信息
     */
    @Override
    public void locationCall(LocationCall locationCall) {
        // Fixes with accuracy of 10 m or less update the position; for example 8.5 m updates it
        // and 25 m leaves the previous values.
        if(locationCall != null){
            float accuracy = locationCall.getAccuracy();
            // 每次的定位进行精准度判断，如果小于等于10米则更新数据，否则不更新
            if(accuracy <= 10) {
                curLat = locationCall.getLat();
                curLng = locationCall.getLon();
                curAddress = locationCall.getMyAddress();
                // 保存最新定位的经纬度
                saveUpdateLatLng(curLat,curLng,false);
            }
            Log.i(TAG, "onLocationChanged: 定位精确度=" + accuracy);
            // 第一次定位移动到中心地址,后面就不会再次移动到这个位置
            if (isFirstLocation) {
                isFirstLocation = false;
                curLat = locationCall.getLat();
                curLng = locationCall.getLon();
                curAddress = locationCall.getMyAddress();
                setCenter();
                Log.i(TAG, "onLocationChanged: 移动到中心位置");
                Intent intent = new Intent();
                intent.setAction("map_init_get_bike");
                sendBroadcast(intent);
            }
            Log.i(TAG, "onLocationChanged: lat=" + curLat);
            Log.i(TAG, "onLocationChanged: lng=" + curLng);
            // These values come from curLat/curLng, so after an inaccurate fix they repeat the
            // last accurate (or first) position.
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("sp_feedback_lat", curLat + "");
            edit.putString("sp_feedback_lng", curLng + "");
            edit.apply();
            // 创建一个android源码中定义的位置对象Location,用于表示我定位的location
            Location location = new Location("LocationProvider");
            // 经纬度数据
            location.setLatitude(locationCall.getLat());
            location.setLongitude(locationCall.getLon());
            // 设置定位的精准度信息
            location.setAccuracy(locationCall.getAccuracy());
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }

        }else {
            Log.i(TAG, "locationCall: ===  定位异常  Location Error");
        }
    }

    /**
     * 添加停车区域
     */
    protected void addAreaList(List<StopAreaBean> list, boolean isRedBike) {
        // When a red batch arrives and an area exists, matching beans in the first area are
        // flagged red by equal detail and the batch itself is not stored; otherwise the batch is
        // appended as a new StopArea.
        if (areaList.size() > 0 && isRedBike) {
            List<StopAreaBean> areaBeans = areaList.get(0).getList();
            for (int i = 0; i < areaBeans.size(); i++) {
                StopAreaBean areaBean = areaBeans.get(i);
                String detail = areaBean.getDetail();
                for (int j = 0; j < list.size(); j++) {
                    StopAreaBean stopAreaBean = list.get(j);
                    String redDetail = stopAreaBean.getDetail();
                    if (detail.equals(redDetail)) {
                        areaBeans.get(i).setRed(true);
                    }
                }
            }
        } else {
            StopArea stopArea = new StopArea();
            stopArea.setList(list);
            stopArea.setRedBike(isRedBike);
            areaList.add(stopArea);
        }
    }

    /**
     * 添加停车区域图标到地图
     */
    protected void setMapStopArea(List<StopArea> areas, BoundaryArea boundaryArea) {
        // Both guards return before existAreaList or the boundary is touched, so an empty call
        // keeps the previous batch.
        if(mMap == null) {
            return;
        }
        if (areas.size() <= 0) {
            return;
        }
        // Only the first StopArea is drawn. Beans whose detail was in the previous batch are
        // skipped, unless newly marked red, so each call dedupes against the last batch only.
        List<StopAreaBean> areaBeans = areas.get(0).getList();
        for (int i = 0; i < areaBeans.size(); i++) {
            StopAreaBean areaBean = areaBeans.get(i);
            // A bean already drawn in the last batch is skipped, unless it was plain then and is
            // red now, so an upgrade to red is drawn on top.
            if (isExistArea(areaBean.getDetail(), areaBean.isRed())) {
                continue;
            }
            List<LatLngBean> latLngBeans = areaBean.getLatLngs();
            String areaType = areaBean.getType();
            // The red flag wins over type: a red bean gets the red polygon and lucky marker
            // whatever its type.
            if (areaBean.isRed()) {
                drawLine(latLngBeans, 2);
                mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.red_area_img))
                        .position(new LatLng(Double.parseDouble(areaBean.getLat()), Double.parseDouble(areaBean.getLng())))
                        .title(getString(R.string.map_lucky_window_info)));

            } else {
                // Types "1", "2" and "3" select recommended, no-parking and restricted styles; any
                // other type draws nothing for that bean.
                if (areaType.equals("1")) {
                    drawLine(latLngBeans, 1);
                    mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.area_img))
                            .position(new LatLng(Double.parseDouble(areaBean.getLat()), Double.parseDouble(areaBean.getLng())))
                            .title(getString(R.string.map_recommended_window_info)));
                } else if (areaType.equals("2")) {
                    drawLine(latLngBeans, 4);
                    mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.forbid_area_img))
                            .position(new LatLng(Double.parseDouble(areaBean.getLat()), Double.parseDouble(areaBean.getLng())))
                            .title(getString(R.string.map_forbid_window_info)));
                } else if (areaType.equals("3")) {
                    drawLine(latLngBeans, 5);
                    mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.constraint_area_img))
                            .position(new LatLng(Double.parseDouble(areaBean.getLat()), Double.parseDouble(areaBean.getLng())))
                            .title(getString(R.string.map_forced_window_info)));
                }
            }
        }

        // The whole list, including skipped beans, becomes the dedupe base for the next call, so
        // dedupe covers only the latest batch.
        existAreaList = areaBeans; // 已存在的停车点集合
        setBoundaryArea(boundaryArea);
    }

    /**
     * 画多边形
     *
     * @param list  停车区域
     * @param index 颜色类型
     */
    private void drawLine(List<LatLngBean> list, int index) {
        // Polygon building and adding are serialized on the activity's monitor.
        synchronized (BaseMapActivity.this) {
            PolygonOptions polygon = new PolygonOptions();
            // Vertices arrive as strings and are parsed here; a non-numeric value throws
            // NumberFormatException.
            for (int j = 0; j < list.size(); j++) {
                polygon.add(new LatLng(Double.parseDouble(list.get(j).getLatitude()), Double.parseDouble(list.get(j).getLongitude())));
            }
            // Width 3 is the default; style 3, used for the boundary, widens to 5 with no fill,
            // while styles 2 and 4 share red colors and 1 and 5 share the main colors.
            polygon.strokeWidth(3);
            if (index == 1) {
                polygon.strokeColor(ContextCompat.getColor(this, R.color.main_colors));
                polygon.fillColor(ContextCompat.getColor(this, R.color.stop_area_color));
            } else if (index == 2) {// 红地推点
                polygon.strokeColor(ContextCompat.getColor(this, R.color.red));
                polygon.fillColor(ContextCompat.getColor(this, R.color.red_stop_area_color));
            } else if (index == 3) {
                polygon.strokeWidth(5);
                polygon.strokeColor(ContextCompat.getColor(this, R.color.main_colors));
            } else if (index == 4) { // 禁停区域
                polygon.strokeColor(ContextCompat.getColor(this, R.color.red));
                polygon.fillColor(ContextCompat.getColor(this, R.color.red_stop_area_color));
            } else if (index == 5) { // 限制区域
                polygon.strokeColor(ContextCompat.getColor(this, R.color.main_colors));
                polygon.fillColor(ContextCompat.getColor(this, R.color.stop_area_color));
            }
            if(mMap != null) {
                mMap.addPolygon(polygon);
            }
        }
    }

    /**
     * 绘制骑行线
     */
    protected void drawRidingLine(String drawLine) {

        // Both guards return silently, so a null map or empty string draws nothing and leaves
        // polyline as it was.
        if(mMap == null){
            return;
        }

        if (TextUtils.isEmpty(drawLine)) {
            return;
        }
        List<LatLng> latLngs = PolyUtil.decode(drawLine);
        if (latLngs == null) {
            return;
        }

        // The start marker goes at the first decoded point, and only once while isDrawStartImg
        // stays false; later calls add only line segments.
        if (!isDrawStartImg) {
            mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_start))
                    .position(latLngs.get(0)));
            isDrawStartImg = true;
        }

        PolylineOptions options = new PolylineOptions();
        options.addAll(latLngs).color(ContextCompat.getColor(this, R.color.main_colors)).width(8);
        // Each call adds a new polyline of the whole decoded path with width 8.
        polyline = mMap.addPolyline(options);
    }

    /**
     * 初始化地图覆盖区域
     */
    protected void setBoundaryArea(BoundaryArea area) {
        // A null area returns without touching boundaryAreaDetail, so the previous boundary still
        // counts in outAreaStatus.
        if (area == null) {
            return;
        }
        // 判断传入的覆盖物详情是否正确
        String area_detail = area.getArea_detail();
        // 判断之前画的覆盖区域是否和当前传入的是一样的，如果是一样的则返回不再画覆盖区域
        if (!TextUtils.isEmpty(boundaryAreaDetail)&& boundaryAreaDetail.equals(area_detail)){
            return;
        }
        if (!TextUtils.isEmpty(area_detail)) {
            // Decoded points are turned back into string beans because drawLine accepts only
            // LatLngBean lists.
            List<LatLng> latLngs = PolyUtil.decode(area_detail);
            List<LatLngBean> latLngBeans = new ArrayList<>();
            for (LatLng latLng : latLngs) {
                LatLngBean bean = new LatLngBean();
                bean.setLatitude(latLng.latitude + "");
                bean.setLongitude(latLng.longitude + "");
                latLngBeans.add(bean);
            }
            // 画一个覆盖区域
            drawLine(latLngBeans, 3);
        }
        // 记录上一个覆盖区域的详情
        boundaryAreaDetail = area_detail;
    }

    /**
     * 判断当前是否存在扫描到的单车
     */
    protected boolean isExistBike(String bike) {
        // Exact, case-sensitive match; bike must not be null because equals is called on it.
        boolean isExist = false;
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            if (bike.equals(number)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * 查重
     */
    private boolean isExistArea(String detail, boolean isRed) {
        boolean isExist = false;
        for (int i = 0; i < existAreaList.size(); i++) {
            StopAreaBean bean = existAreaList.get(i);
            // Found only when detail matches and the stored bean is red or the incoming one is
            // not; for example stored plain with incoming red is not found, so it is redrawn in
            // red.
            if (detail.equals(bean.getDetail()) && (bean.isRed() || !isRed)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Shared between calls and reset at the start of each outAreaStatus call.
     */
    private String areaFlag = "";

    /**
     * 判断是否在限制区和禁停区内
     */
    protected String outAreaStatus(String radius, String range) {
        // Returns "2" inside a no-parking area and "0" inside or near a restricted area. If
        // restricted areas exist and none matches it returns "1" without checking the boundary;
        // otherwise it returns "0" inside or near the boundary, "1" outside, and "0" when there is
        // no boundary.
        areaFlag = "";
        for (int i = 0; i < existAreaList.size(); i++) {
            StopAreaBean stopAreaBean = existAreaList.get(i);
            String type = stopAreaBean.getType();
            String detail = stopAreaBean.getDetail();
            if ("2".equals(type)) { // 禁停区域
                boolean isArea = isArea(detail, "");
                if (isArea) {
                    return "2";
                }

            } else if ("3".equals(type)) { // 限制区域
                boolean isArea = isArea(detail, radius);
                if (isArea) {
                    return "0";
                }
                // The loop continues after a miss, so a later no-parking or restricted match in
                // the same list still decides the result.
                areaFlag = "1";
            }
        }
        if (!TextUtils.isEmpty(areaFlag)) {
            return areaFlag;
        }
        // 最后判断外面是否有范围区域
        if (!TextUtils.isEmpty(boundaryAreaDetail)) {
            if (isArea(boundaryAreaDetail, range)) {
                return "0";
            } else {
                return "1";
            }
        }
        return "0";
    }

    /**
     * True when radius is non-empty and any polygon vertex lies within that many meters of
     * curLat/curLng, or when the point lies inside the polygon. For example, with radius "50" a
     * vertex 30 m away returns true.
     */
    private boolean isArea(String detail, String radius) {
        boolean isVisualCenterPlot = false;
        List<LatLng> latLngs = PolyUtil.decode(detail);
        // 判断半径是否为空
        if (!TextUtils.isEmpty(radius)) {
            double dRadius = Double.parseDouble(radius);
            for (LatLng latLng : latLngs) {
                LatLng stopLatLng = new LatLng(curLat, curLng);
                double computeDistance = SphericalUtil.computeDistanceBetween(stopLatLng, latLng);
                if (computeDistance <= dRadius) { // 范围可视停车点内
                    return true;
                }
            }
        }
        LatLng stopLatLng = new LatLng(curLat, curLng);
        // The final true argument makes the containment test follow geodesic edges.
        isVisualCenterPlot = PolyUtil.containsLocation(stopLatLng, latLngs, true);
        return isVisualCenterPlot;
    }

    /**
     * DrawerLayout的监听事件
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Mirrors the drawer state so subclasses can read whether the menu is open.
        isOpenMenu = true;
        Timber.i("onDrawerOpened: 侧滑菜单打开了");
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        isOpenMenu = false;
        Timber.i("onDrawerClosed: 侧滑菜单关闭了");
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }


    /////////////////////////////////////////////////////////////////////////////
    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map passes its listener here after setLocationSource, and again when it activates the
        // source after a deactivate. Fixes are forwarded only while it is set, from a client made
        // anew if deactivate dropped it.
        mListener = listener;
        // deactivate drops the client, so reactivation builds a new one before starting updates.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this,this,3000);
        }
        mLocationClient.startLocation();
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener first stops any fix arriving during shutdown from reaching the
        // map.
        mListener = null;
        if(mLocationClient!=null){
            mLocationClient.stopLocation();
        }
        mLocationClient = null;
    }

    /**
     * 集群点击事件
     */
    @Override
    public boolean onClusterItemClick(MyItem item) {
        // Returning false reports the click as not consumed by this activity.
        return false;
    }

    /**
     * InfoWindow 点击事件
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

    }


    /////////////////////////////////////////////////////////////////////////////

}
