package com.pelritix.ride.map.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.pelritix.ride.R;
import com.pelritix.ride.base.MyApplication;
import com.pelritix.ride.bluetooth.BLEService;
import com.pelritix.ride.map.MyItem;
import com.pelritix.ride.map.Route;
import com.pelritix.ride.map.adapter.MenuListAdapter;
import com.pelritix.ride.map.bean.AdvertisementBean;
import com.pelritix.ride.map.bean.ApkUpdateBean;
import com.pelritix.ride.map.bean.BoundaryArea;
import com.pelritix.ride.map.bean.EndBike;
import com.pelritix.ride.map.bean.FinishBikeState;
import com.pelritix.ride.map.bean.LocationCall;
import com.pelritix.ride.map.bean.MenuListBean;
import com.pelritix.ride.map.bean.NearbyBike;
import com.pelritix.ride.map.bean.OrderBikeState;
import com.pelritix.ride.map.bean.PriceVo;
import com.pelritix.ride.map.bean.RunBikeState;
import com.pelritix.ride.map.bean.StopAreaBean;
import com.pelritix.ride.map.service.MapService;
import com.pelritix.ride.personal.activity.AddCardActivity;
import com.pelritix.ride.personal.activity.FeedbackActivity;
import com.pelritix.ride.personal.activity.InviteFriendsActivity;
import com.pelritix.ride.personal.activity.MyTripActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.personal.activity.PaymentActivity;
import com.pelritix.ride.personal.activity.PersonalInfoEditActivity;
import com.pelritix.ride.personal.activity.RechargeActivity;
import com.pelritix.ride.personal.activity.UserManualActivity;
import com.pelritix.ride.personal.activity.WebActivity;
import com.pelritix.ride.personal.bean.EditInfoBean;
import com.pelritix.ride.personal.service.PersonalService;
import com.pelritix.ride.utils.AddRiderDialog;
import com.pelritix.ride.utils.AdvertisementDialog;
import com.pelritix.ride.utils.AnnularProgressView;
import com.pelritix.ride.utils.BorderDialog;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.DownloadService;
import com.pelritix.ride.utils.GifDialog;
import com.pelritix.ride.utils.MyTagHandler;
import com.pelritix.ride.utils.ReceiptDialog;
import com.pelritix.ride.utils.RedAwardDialog;
import com.pelritix.ride.utils.RequestDialog;
import com.pelritix.ride.utils.RetrofitHttp;
import com.pelritix.ride.utils.RiderFinishedDialog;
import com.pelritix.ride.utils.RiderPopupWindow;
import com.pelritix.ride.utils.UnpaidTripDialog;
import com.pelritix.ride.utils.VersionHintDialog;
import com.omni.ble.library.service.ScooterService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The screen implements the callbacks of its dialogs (advertisement, unpaid trip, receipt, add
 * rider, rider finished, border), so each dialog created with `this` as its listener reports back
 * through the matching method below.
 */
public class MainActivity extends BaseMapActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdvertisementDialog.ImageClick, UnpaidTripDialog.UnpaidTripCallBack,
        ReceiptDialog.ReceiptCallBack, AddRiderDialog.AddRiderCallBack, RiderFinishedDialog.RiderFinishedCallBack,
        BorderDialog.EndRideCallBack{
    private static final String TAG = "MainActivity";
    /**
     * Request code given to startActivityForResult when the ride summary is opened by
     * skipTripDetail or updateRidingEnd.
     */
    private static final int TRIP_DETAIL_REQUEST = 1;
    /**
     * Message codes 2 to 11 below are the `what` values that handleMessage switches on; each timer
     * or deferred action is scheduled by sending one of them, and onStop removes most of them.
     */
    private static final int HANDLER_RESERVATION_DOWN_TIME = 2;//预约倒计时
    private static final int HANDLER_USE_TIME = 3;//骑行计时
    private static final int HANDLER_MAP_MOVE_UPDATE = 4;//地图移动刷新间隔
    private static final int HANDLER_MAP_RED_AREA = 5;//红包区域
    private static final int HANDLER_LOCATION_MAP_CENTER = 6;//地图移动到中央
    private static final int HANDLER_DISCONNECT = 7;//断开蓝牙
    private static final int HANDLER_DELAYED_STOP_UPDATE_BIKE_WAY = 8;//停止更新路径
    private static final int HANDLER_LOCKING_HINT = 9;//蓝牙开锁提示
    private static final int HANDLER_DOWNLOAD_IMAGE = 10;//广告图片下载完成
    private static final int HANDLER_IN_THE_LOCK = 11;//开锁中
    /**
     * The five menu keys below are the values skipType can hold; onItemClick stores one and
     * skipActivity opens the matching screen once the drawer has finished closing.
     */
    private static final String MY_TRIPS = "myTrips";//我的行程
    private static final String MY_WALLET = "myWallet";//我的钱包
    private static final String INFO_EDIT = "infoEdit";//信息编辑
    private static final String INVITE_FRIENDS = "inviteFriends";//邀请朋友
    private static final String USER_MANUAL = "userManual";//用户手册
    private static final String NOT_TAKEN = "notTaken";//没有动作
    /**
     * Pending menu navigation; NOT_TAKEN means nothing to open, and skipActivity resets it to that
     * after each drawer close so a later close opens nothing.
     */
    private String skipType = NOT_TAKEN;
    private BLEService mBLEService = null;//主界面BLE服务
    private ScooterService scooterService = null;//滑板车服务
    private MyApplication myApplication;
    /**
     * Written by makeAnAppointment (1, or 0 when the reservation has expired), areRiding (2),
     * ridingEnd (3) and normalState (0); the map_init_get_bike broadcast reads it to decide
     * whether to load nearby bikes and whether to redraw the reservation route.
     */
    private int bikeState = 0;//当前单车状态标志 0 正常 1预约 2骑行 3骑行结束
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BorderDialog borderDialog = null;
    /**
     * Guard that keeps showBorderDialog from re-showing while the border dialog is up;
     * dismissBorderDialog and the unlocking_success broadcast reset it.
     */
    private boolean isShowBorder = false;//是否显示边境弹窗
    private BoundaryArea boundaryArea = null;
    /**
     * Taken from the host ride in areRiding; "1" routes Bluetooth work through BLEService, any
     * other value through scooterService.
     */
    private String bikeType;//可用单车类型 （1 普通车 2 滑板车）
    /**
     * Area status string as the server sends it ("0", "1" or "2"). locationCall compares it with
     * outAreaStatus and uploads the path when it changes, and it is passed on to CaptureActivity
     * and updateRideInfo.
     */
    private String outArea = "0";//是否在禁停区
    private String forcedBorderDistance;//超出边境区的强制距离
    private String cityBorderDistance;//返回城市的距离
    /**
     * Time in milliseconds of the last back press that showed the exit toast, used by onKeyDown's
     * two-second double-press check.
     */
    private long exitTime = 0;
    /**
     * True from onStart until onStop (showBorderDialog also sets it); most Bluetooth callbacks and
     * broadcasts act only when both this and isRiding are true.
     */
    private boolean isWindowFocus = false;
    private MyBroadCast myBroadCast;
    private boolean isRiding = false;//是否骑行中
    /**
     * Stops the ride summary from being opened twice for one ride end; skipScan clears it before
     * the next ride.
     */
    private boolean isRidingEnd = false;//是否结束骑行
    /**
     * Non-empty while an unpaid bill is pending. startScan then shows the payment dialogs instead
     * of the scanner, and skipTripDetail empties it.
     */
    private String balancePay;
    private String unpaidAmount;//未支付金额
    /**
     * Amount reported by the recharge_pay_success broadcast; handlerUnpaidTrip subtracts it from
     * currentBalance for the receipt dialog, so it starts as "0" to keep that subtraction valid.
     */
    private String rechargeBalance = "0";
    private String currentBalance;//单车骑行后的钱包余额
    private GifDialog gifDialog = null;
    private Intent gattServiceIntent;//主界面BLE服务意图
    /**
     * Cap on simultaneous rides. It is compared with bikes.size() to hide the scan button, and a
     * value above 1 enables the add-rider dialog and the finished_riding broadcast handling.
     */
    private int maxRideCount = 1;//最大骑行数量
    /**
     * When true, onDestroy skips killing the process; it is set by the logout dialog and the
     * remote_login_broadcast, and cleared in onStart.
     */
    private boolean isLogOut = false;
    /**
     * Set once the scooter hands over its key and cleared on disconnect, command error or ride
     * end; the ride clock polls scooter info only while it is true.
     */
    private boolean isGetKey = false;
    /**
     * Set when the scan screen is opened and cleared in onStart; while it is true, scooter close
     * callbacks are ignored.
     */
    private boolean isScanUnlock= false;

    /**
     * Binding to the local BLEService started in initService; the connected service is stored both
     * here and in MyApplication so the application object holds the same instance.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBLEService = ((BLEService.LocalBinder) service).getService();
            myApplication.mBLEService = mBLEService;
            Log.i(TAG, "onServiceConnected: 获取到蓝牙Service 的绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBLEService = null;
        }
    };
    private ImageView menuImg;
    private ListView menuListView;
    private TextView versionsText;
    private String apkUrl = null;
    private TextView userName;
    private List<MenuListBean> menuList;
    private LinearLayout mainTitleLayout;
    private ImageView alarmImg;
    private ImageView closeReserve;
    private TextView message;
    private LinearLayout useLayout;
    private TextView topDescription;
    private TextView powerText;
    private TextView modeText;
    private TextView useTime;
    private TextView useAddress;
    private TextView useStartTime;
    private TextView scooterTime;
    private TextView speedText;
    private Button scooterLockingBtn;
    private TextView bleUnlockHint;
    private TextView useBleHint;
    private TextView useTopDescription;
    private Button lockingBtn;
    private View intervalView;
    private AdvertisementBean advertisementBean;
    private Bitmap imageBitmap = null;
    private String title;
    private String newsId;
    private TextView distanceText;
    private TextView walkingText;
    private TextView batteryText;
    private TextView priceDescription;
    private LinearLayout reserveLayout;
    private LinearLayout useScooterLayout;
    private AnnularProgressView reserveTime;
    private TextView reserveAddress;
    private ImageView reserveImage;
    private ImageView scanImage;
    private TextView bikeNumber;
    private List<OrderBikeState> reserves = null;
    private String reserveId;
    private RelativeLayout messageLayout;
    private LinearLayout scanLayout;
    private LinearLayout routeLayout;
    /**
     * Makes onResume request the location permission only on the first resume.
     */
    private boolean firstInit = true;
    private AddRiderDialog addRiderDialog = null;
    private String lockStatus;
    /**
     * Remaining reservation seconds. The 900 default (15 × 60) is replaced by startDownTime, and
     * each countdown tick lowers it by one.
     */
    private int reservationSecond = 60 * 15;//15分钟预约
    /**
     * Seconds ridden so far; startUseTime seeds it from the server duration and each
     * HANDLER_USE_TIME tick adds one.
     */
    private long useTimestamp = 0;//骑行计时 以秒为单位
    private String bikeId;
    private String rideId;
    /**
     * Makes stopUpdateWay schedule its delayed disconnect only once; skipScan clears it.
     */
    private boolean isStopUpdateWay = false;//是否在停止更新预约和骑行路径
    /**
     * Refresh throttle shared by the map-move and reservation-route refreshes. True means one
     * refresh may run; the refresh clears it and HANDLER_MAP_MOVE_UPDATE sets it again 5 seconds
     * later. onStart also sets it.
     */
    private boolean isMapMoveUpdate = false;
    /**
     * Close timestamp from the unlocking_success broadcast; once set, getBikeUseInfo sends it as
     * the "data" parameter.
     */
    private String closeTimestamp;//关锁时间
    /**
     * Set right after each close report is dispatched and checked at the top of setUnLockClose, so
     * later reports are skipped until a network failure or an unlocking_success broadcast clears
     * it.
     */
    private boolean isUnLockClose = false;
    /**
     * True lets locationCall schedule one delayed recentring; it is cleared once scheduled and set
     * again by onResume, or whenever a panel is visible.
     */
    private boolean isMoveMapCenter = false;
    private ImageView riderUpImg;
    /**
     * Current rides from the type 2 response (the host ride plus any added riders); null outside a
     * ride, which makes startScan go straight to the scanner.
     */
    List<RunBikeState> bikes;
    private RiderPopupWindow riderPopupWindow = null;
    private RiderFinishedDialog riderFinishedDialog = null;
    /**
     * Date field of the host ride, sent as the close time to the scooter lock request (30030) and
     * the forced settlement request (30034).
     */
    private String lockingDate;//单车关锁时间
    private FinishBikeState finishBikeState;
    /**
     * Makes the red-area request run once per ride. It is set after that request in areRiding, the
     * unlock broadcast or map_init_get_bike, and cleared by skipScan and the ride-end handlers.
     */
    private boolean callUnlocking = false;//是否调用解锁初始化界面
    /**
     * Points of the ride collected by locationCall; uploadRideInfo encodes them and clearMap
     * empties them.
     */
    private List<LatLng> ridePath = new ArrayList<>();//骑行路径
    /**
     * Ride length in meters, built up in locationCall from distances between consecutive points.
     */
    private double totalDistance = 0;//骑行总距离

    /** 主界面相关创建的各种handler事件*/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // One tick per second. While the reservation panel is visible, the walking route
                // is re-requested at most once per 5-second throttle window. When the count
                // reaches zero, the reservation is cancelled on the server and the tick is not
                // rescheduled.
                case HANDLER_RESERVATION_DOWN_TIME: {//预约倒计时
                    reservationSecond--;
                    if (reservationSecond > 0) {
                        if (reserveLayout.getVisibility() == View.VISIBLE) {
                            if (isMapMoveUpdate) {
                                // Target coordinates are the ones stored by onClusterItemClick or
                                // makeAnAppointment under "latitude" and "longitude" in sp.
                                LatLng target = new LatLng(Double.parseDouble(sp.getString("latitude", "null")), Double.parseDouble(sp.getString("longitude", "null")));
                                getRoute(target);
                                isMapMoveUpdate = false;
                                handler.sendEmptyMessageDelayed(HANDLER_MAP_MOVE_UPDATE, 1000 * 5);
                                Timber.i("onReceive: 5s刷新预约线路数据");
                            } else {
                                Timber.i("onReceive: 没到刷新预约线路数据时间！！！！");
                            }
                        }
                        // The ring shows remaining seconds against the total that startDownTime
                        // loaded from sp_reservation_sum_time.
                        reserveTime.setProgress(reservationSecond);
                        handler.sendEmptyMessageDelayed(HANDLER_RESERVATION_DOWN_TIME, 1000);
                    } else {
                        setUnReserve();
                    }
                    break;
                }
                // Ride clock. For example, useTimestamp 3725 gives hours 1, minutes 2, seconds 5
                // and the text "01:02:05"; 125 gives minutes 2, seconds 5 and the text "02:05".
                // Both the bicycle and scooter panels show the text.
                case HANDLER_USE_TIME: {//骑行计时
                    useTimestamp++;
                    long hours = useTimestamp / 3600;
                    long minutes = useTimestamp % 3600 / 60;
                    long seconds = useTimestamp % 3600 % 60;
                    String useTimeText;
                    if (hours > 0) {
                        useTimeText = String.format("%s:%s:%s", setTimeFormat(hours), setTimeFormat(minutes), setTimeFormat(seconds));
                    } else {
                        useTimeText = String.format("%s:%s", setTimeFormat(minutes), setTimeFormat(seconds));
                    }
                    useTime.setText(useTimeText);
                    scooterTime.setText(useTimeText);
                    // For a scooter with its key obtained, live speed, power and mode are
                    // requested on every tick; the answer arrives in onBLEScooterInfo.
                    if ("2".equals(bikeType) && scooterService != null && isGetKey) {
                        sendGetScooterInfo();
                    }
                    // The clock reschedules itself until stopUseTime or onStop removes the pending
                    // message.
                    handler.sendEmptyMessageDelayed(HANDLER_USE_TIME, 1000);
                    break;
                }
                // Ends the 5-second throttle window so the next map move or countdown tick may
                // refresh again.
                case HANDLER_MAP_MOVE_UPDATE:
                    isMapMoveUpdate = true;
                    break;
                // Sent by getStopArea after it stores the red-packet areas; this second request,
                // made without ids, loads the stop areas and merges the red ones in before
                // drawing.
                case HANDLER_MAP_RED_AREA:
                    getStopArea(curLat, curLng, curLat, curLng, "");
                    break;
                case HANDLER_LOCATION_MAP_CENTER:
                    // Recentres the map after the 20-second idle delay and re-arms isMoveMapCenter
                    // so locationCall can schedule the next one.
                    setCenter();
                    isMoveMapCenter = true;
                    break;
                case HANDLER_DISCONNECT:
                    // Bicycles disconnect through BLEService; anything else disconnects the
                    // scooter when its service is bound.
                    if ("1".equals(bikeType)) {
                        if (mBLEService != null) {
                            mBLEService.disconnect();
                        }
                    } else if (scooterService != null) {
                        sendDisconnectScooter();
                    }
                    break;
                // Only forwards to the disconnect case. stopUpdateWay sends it 15 seconds after
                // the border state appears, and skipScan sends it at once.
                case HANDLER_DELAYED_STOP_UPDATE_BIKE_WAY:
                    handler.sendEmptyMessage(HANDLER_DISCONNECT);
                    break;
                case HANDLER_LOCKING_HINT:
                    CommonUtils.hintDialog(MainActivity.this, getString(R.string.ble_unlock_hint));
                    break;
                case HANDLER_DOWNLOAD_IMAGE: {
                    // The bytes come from the OkHttp worker thread in asyncGetImg; decoding and
                    // showing the dialog happen here on the main thread.
                    byte[] imageData = (byte[]) msg.obj;
                    imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    popupDialog();
                    break;
                }
                case HANDLER_IN_THE_LOCK:
                    // Repeats the unlock request for the bike number stored in sp while the server
                    // keeps answering 30010.
                    deblocking(sp.getString("number", "null"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The back key exits only on a second press within 2000 ms. For example, presses at t=0 and
     * t=1500 finish the screen, while presses at t=0 and t=2500 show the toast twice. Returning
     * true consumes the key either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, getString(R.string.return_desktop), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with CommonUtils; onDestroy removes it again.
        CommonUtils.add(this);
        initView();
    }

    /**
     * Views, receivers, services and panels are set up in this order. Broadcasts registered here
     * are delivered on the main thread only after onCreate returns, so the panel fields looked up
     * afterwards are already set when the first one arrives.
     */
    private void initView() {
        myApplication = (MyApplication) getApplication();
        findViewById(R.id.main_back_layout).setOnClickListener(this);//左侧菜单按钮
        menuImg = (ImageView) findViewById(R.id.main_back_image);//菜单状态
        menuImg.setImageResource(R.drawable.menu_img);
        CommonUtils.setFont(this, findViewById(R.id.main_title_text), "Montserrat-SemiBold");//主界面标题
        messageLayout = (RelativeLayout) findViewById(R.id.main_email_message_layout);//邮箱消息布局 
        alarmImg = (ImageView) findViewById(R.id.main_alarm_image);//正常状态显示 寻车按钮图片
        closeReserve = (ImageView) findViewById(R.id.main_close_image);//正常状态显示 取消预约按钮图片
        findViewById(R.id.main_info_image).setVisibility(View.VISIBLE);//主界面邮箱消息 图片
        message = (TextView) findViewById(R.id.main_message_text);//主界面邮箱消息布局 消息提示
        findViewById(R.id.main_info_layout).setOnClickListener(this);//主界面最右侧邮箱消息布局 
        mainTitleLayout = (LinearLayout) findViewById(R.id.main_title_layout);//主界面顶部布局
        scanLayout = (LinearLayout) findViewById(R.id.main_scan_image_layout);//主界面扫描布局
        scanLayout.setOnClickListener(this);
        scanImage = (ImageView) findViewById(R.id.main_scan_image);//扫码图片
        findViewById(R.id.main_location_image).setOnClickListener(this);//重新定位点击事件

        findViewById(R.id.main_malfunction_image).setOnClickListener(this);//故障上报点击事件
        initMenuView();
        registerLocalReceiver();//注册本地广播
        registerBroad();
        initService();
        initBluetooth();

        initRouteLayout();
        initReserveLayout();
        initUseLayout();
        initScooterLayout();
    }

    //骑行路程相关
    private void initRouteLayout() {
        routeLayout = (LinearLayout) findViewById(R.id.main_route_layout);
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.distance_text) ,"Montserrat-SemiBold");
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.time_walking_text) ,"Montserrat-SemiBold");
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.remaining_battery_text) ,"Montserrat-SemiBold");
        distanceText = (TextView) routeLayout.findViewById(R.id.route_distance);
        CommonUtils.setFont(this, distanceText ,"Montserrat-SemiBold");
        walkingText = (TextView) routeLayout.findViewById(R.id.route_time);
        CommonUtils.setFont(this, walkingText ,"Montserrat-SemiBold");
        batteryText = (TextView) routeLayout.findViewById(R.id.route_battery);
        CommonUtils.setFont(this, batteryText ,"Montserrat-SemiBold");
        priceDescription = (TextView) routeLayout.findViewById(R.id.route_price_description);
        CommonUtils.setFont(this, priceDescription ,"Montserrat-SemiBold");
        routeLayout.findViewById(R.id.reserve_btn).setOnClickListener(this);
        routeLayout.findViewById(R.id.ring_btn_layout).setOnClickListener(this);
        routeLayout.findViewById(R.id.report_btn_layout).setOnClickListener(this);
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.ring_text) ,"Montserrat-Bold");
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.report_text) ,"Montserrat-Bold");
        CommonUtils.setFont(this, routeLayout.findViewById(R.id.reserve_btn) ,"Montserrat-Bold");
    }

    //预订相关
    private void initReserveLayout() {
        reserveLayout = (LinearLayout) findViewById(R.id.main_reserve_layout);
        CommonUtils.setFont(this, reserveLayout.findViewById(R.id.reserve_bike_id_text) ,"Montserrat-SemiBold");
        bikeNumber = (TextView) reserveLayout.findViewById(R.id.reserve_bike_number);
        CommonUtils.setFont(this, bikeNumber ,"Montserrat-SemiBold");
        reserveTime = (AnnularProgressView) reserveLayout.findViewById(R.id.reserve_time);
        CommonUtils.setFont(this, reserveTime ,"Montserrat-SemiBold");
        CommonUtils.setFont(this, reserveTime ,"Montserrat-SemiBold");
        reserveAddress = (TextView) reserveLayout.findViewById(R.id.reserve_address_text);
        CommonUtils.setFont(this, reserveAddress ,"Montserrat-SemiBold");
        reserveLayout.findViewById(R.id.cancel_btn).setOnClickListener(this);
        CommonUtils.setFont(this, reserveLayout.findViewById(R.id.cancel_btn) ,"Montserrat-Bold");
        reserveImage = (ImageView) reserveLayout.findViewById(R.id.reserve_bike_image);
    }

    //普骑相关
    private void initUseLayout() {
        useLayout = (LinearLayout) findViewById(R.id.main_use_layout);
        useTopDescription = (TextView) useLayout.findViewById(R.id.bike_use_top_text_description);
        CommonUtils.setFont(this, useLayout.findViewById(R.id.bike_use_top_text_description), "Montserrat-SemiBold");
        useTime = (TextView) useLayout.findViewById(R.id.bike_use_time);
        CommonUtils.setFont(this, useTime, "Montserrat-SemiBold");
        useAddress = (TextView) useLayout.findViewById(R.id.pickup_location);
        CommonUtils.setFont(this, useAddress, "Montserrat-SemiBold");
        useStartTime = (TextView) useLayout.findViewById(R.id.pickup_time);
        CommonUtils.setFont(this, useStartTime, "Montserrat-SemiBold");
        useBleHint = (TextView) useLayout.findViewById(R.id.bike_use_ble_unlock_hint);
        CommonUtils.setFont(this, useBleHint, "Montserrat-SemiBold");
        CommonUtils.setFont(this, useLayout.findViewById(R.id.bike_use_pickup_location_text), "Montserrat-SemiBold");
        CommonUtils.setFont(this, useLayout.findViewById(R.id.bike_use_pickup_time_text), "Montserrat-SemiBold");
        lockingBtn = (Button) useLayout.findViewById(R.id.how_to_lock_the_bike);
        lockingBtn.setOnClickListener(this);
        CommonUtils.setFont(this, useLayout.findViewById(R.id.how_to_lock_the_bike), "Montserrat-Bold");
        intervalView = useLayout.findViewById(R.id.interval_view);
        riderUpImg = (ImageView) useLayout.findViewById(R.id.rider_up_image);
        riderUpImg.setOnClickListener(this);
    }
    
    //滑板车相关
    private void initScooterLayout() {
        useScooterLayout = (LinearLayout) findViewById(R.id.main_use_scooter_layout);
        topDescription = (TextView) useScooterLayout.findViewById(R.id.scooter_top_description);
        CommonUtils.setFont(this, topDescription, "Montserrat-SemiBold");
        bleUnlockHint = (TextView) useScooterLayout.findViewById(R.id.scooter_ble_unlock_hint);
        CommonUtils.setFont(this, bleUnlockHint, "Montserrat-SemiBold");
        scooterTime = (TextView) useScooterLayout.findViewById(R.id.scooter_time);
        CommonUtils.setFont(this, scooterTime, "Montserrat-SemiBold");
        CommonUtils.setFont(this, findViewById(R.id.scooter_speed_description), "Montserrat-SemiBold");
        speedText = (TextView) useScooterLayout.findViewById(R.id.scooter_speed_text);
        CommonUtils.setFont(this, speedText, "Montserrat-SemiBold");
        CommonUtils.setFont(this, findViewById(R.id.scooter_power_description), "Montserrat-SemiBold");
        powerText = (TextView) useScooterLayout.findViewById(R.id.scooter_power_text);
        CommonUtils.setFont(this, powerText, "Montserrat-SemiBold");
        CommonUtils.setFont(this, findViewById(R.id.scooter_mode_description), "Montserrat-SemiBold");
        modeText = (TextView) useScooterLayout.findViewById(R.id.scooter_mode_text);
        CommonUtils.setFont(this, modeText, "Montserrat-SemiBold");
        scooterLockingBtn = (Button) useScooterLayout.findViewById(R.id.scooter_locking_btn);
        scooterLockingBtn.setOnClickListener(this);
        CommonUtils.setFont(this, scooterLockingBtn, "Montserrat-Bold");
    }

    /**
     * Registered with the app's broadcast permission, so only senders holding that permission
     * reach MyBroadCast; onDestroy unregisters it.
     */
    private void registerBroad() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("unlocking_success");// 解锁成功广播
        filter.addAction("map_init_get_bike");// 主界面附近单车
        filter.addAction("map_move_end");// 触发地图移动事件
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_CLOSE_STATUS");//监听设备的关锁通知
        filter.addAction("update_user_info");//更新用户信息
        filter.addAction("com.pgt.lockble.ACTION_BLE_WRITE_NOTIFY");//注册通知回调成功
        filter.addAction("com.pgt.lockble.ACTION_BLE_GET_KEY");//获取key成功 获得锁状态
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_STATUS");//获取锁状态成功
        filter.addAction("com.pgt.lockble.ACTION_BLE_HAVE_OLD_DATA");//有旧数据
        filter.addAction("com.pgt.lockble.ACTION_BLE_GET_DATA_TIME_OUT");//获取数据超时
        filter.addAction("remote_login_broadcast");//远程登录广播
        filter.addAction("google_push_broadcast");//google推送广播
        filter.addAction("push_email_message_count");//邮箱消息数量 推送消息
        filter.addAction("refresh_bike_use_info");//刷新主界面单车使用信息
        filter.addAction("recharge_pay_success");//充值支付成功
        filter.addAction("finished_riding");//一个子骑士已经结束骑行
        myBroadCast = new MyBroadCast();
        registerReceiver(myBroadCast, filter, CommonUtils.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * mBluetoothAdapter is null on devices without Bluetooth, and isOpenBlue checks for that.
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }
    
    /*判断蓝牙是否开启*/
    private boolean isOpenBlue() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * The service is both started and bound, so it runs independently of the binding; onDestroy
     * unbinds it and then stops it.
     */
    private void initService() {
        gattServiceIntent = new Intent(this, BLEService.class);
        startService(gattServiceIntent);//开启蓝牙服务
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /*初始化左侧栏视图*/
    private void initMenuView() {
        findViewById(R.id.close_menu).setOnClickListener(this);//关闭左侧菜单
        userName = (TextView) findViewById(R.id.personal_name_text);
        CommonUtils.setFont(this, userName, "Montserrat-SemiBold");
        menuListView = (ListView) findViewById(R.id.menu_list);
        menuListView.setOnItemClickListener(this);
        Button logOutBtn = (Button) findViewById(R.id.log_out_btn);
        CommonUtils.setFont(this, logOutBtn, "Montserrat-Bold");
        logOutBtn.setOnClickListener(this);
        versionsText = (TextView) findViewById(R.id.versions_text);
        CommonUtils.setFont(this, versionsText, "Montserrat-Medium");
        // Version label is the "versions" string, a blank, version info 2, then version info 1 in
        // parentheses.
        versionsText.setText(getString(R.string.versions) + getString(R.string.blank) + CommonUtils.getVersionInfo(this,2) + "("+CommonUtils.getVersionInfo(this,1)+")");
        menuList = new ArrayList<>();
        String[] titleList = getResources().getStringArray(R.array.menu_list_title_array);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.menu_list_img_array);
        for (int i = 0; i < typedArray.length(); i++) {
            MenuListBean menuListBean = new MenuListBean();
            menuListBean.setImageId(typedArray.getResourceId(i, 0));
            menuListBean.setTitle(titleList[i]);
            menuList.add(menuListBean);
        }
        // Recycling returns the TypedArray's storage after its resource ids have been copied into
        // the beans.
        typedArray.recycle();
        menuListView.setAdapter(new MenuListAdapter(this, menuList));
        getUserDetailInfo();
    }

    /*获得用户详细信息*/
    private void getUserDetailInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20008");
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0)
                .create(PersonalService.class)
                .getUserDetailInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        Timber.i("获得用户详细信息UserDetailInfo=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            // A missing body is handled as an HTTP failure so the same error path
                            // shows the message.
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONObject dataDetailInfo = jsonObject.getJSONObject("data");
                                saveUserDetails(dataDetailInfo, gson);
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /*保存用户详细信息*/
    private void saveUserDetails(JSONObject dataDetailInfo, Gson gson) {
        EditInfoBean editInfoBean = gson.fromJson(dataDetailInfo.toString(), EditInfoBean.class);
        String nickname = editInfoBean.getUserInfo().getFirstname();
        String surname = editInfoBean.getUserInfo().getLastname();
        String firstName = sp.getString("info_firstName", "");
        String lastName = sp.getString("info_lastName", "");
        if ("null".equals(nickname) || TextUtils.isEmpty(nickname)) {
            if (!TextUtils.isEmpty(firstName)) {
                userName.setText(getString(R.string.hi) + getString(R.string.blank) + firstName + getString(R.string.blank) + lastName);
            } else {
                userName.setText(getString(R.string.hi) + getString(R.string.blank) + sp.getString("phone", "null"));
            }
        } else {
            userName.setText(getString(R.string.hi) + getString(R.string.blank) + nickname + getString(R.string.blank) + surname);
            CommonUtils.saveUserInfo(sp, editInfoBean);
        }
    }

    /**
     * Every time the screen becomes visible, the flags are reset and the drawer is unlocked;
     * areRiding locks it closed again if a ride is running. The ride state is then reloaded, which
     * restarts the timers onStop removed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isScanUnlock = false;
        isLogOut = false;
        isWindowFocus = true;
        isMapMoveUpdate = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getBikeUseInfo();
    }

    /*用户骑自行车信息*/
    private void getBikeUseInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30006");
        map.put("token", sp.getString("token", "null"));
        map.put("versionCode", CommonUtils.getVersionInfo(this, 1));
        map.put("moreRide", "1");
        if (!TextUtils.isEmpty(closeTimestamp)) {
            map.put("data", closeTimestamp);//关锁时间戳
        }
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .getBikeUseInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        Timber.i("获得单车的使用信息jsonString=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                // Border distances are saved before the state branch so that
                                // outAreaStatus in locationCall has them during the ride.
                                if (jsonObject.has("forcedBorderDistance")) {
                                    forcedBorderDistance = jsonObject.getString("forcedBorderDistance");
                                }
                                if (jsonObject.has("cityBorderDistance")) {
                                    cityBorderDistance = jsonObject.getString("cityBorderDistance");
                                }
                                // A "type" of 1 is a reservation, 2 a ride and 3 an ended ride
                                // with a bill. A 200 response without "type", or a 202 response,
                                // puts the map in its normal state.
                                if (jsonObject.has("type")) {
                                    int type = jsonObject.getInt("type");
                                    Timber.i("---->type=" + type);
                                    if (type == 1) {
                                        JSONArray reserveBikeArray = jsonObject.getJSONArray("data");
                                        makeAnAppointment(gson, reserveBikeArray);
                                    } else if (type == 2) {
                                        JSONArray ridingBikeArray = jsonObject.getJSONArray("data");
                                        areRiding(gson, ridingBikeArray);
                                    } else if (type == 3) {
                                        JSONObject endJSONObject = jsonObject.getJSONObject("data");
                                        ridingEnd(gson, endJSONObject);
                                    }
                                } else {
                                    normalState(code);
                                }
                            } else if (code == 202) {
                                normalState(code);
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                            // News, version, message count, prices and city are read after the
                            // state branch for any code, as long as the JSON parses.
                            if (jsonObject.has("newsVo")) {
                                JSONObject newsJSONObject = jsonObject.getJSONObject("newsVo");
                                advertisementClick(gson, newsJSONObject);
                            }
                            if (jsonObject.has("topVersion")) {
                                JSONObject newVersionJSONObject = jsonObject.getJSONObject("topVersion");
                                newVersion(gson, newVersionJSONObject);
                            }
                            // Without a message count the badge is hidden.
                            if (jsonObject.has("messageCount")) {
                                int messageCount = jsonObject.getInt("messageCount");
                                showMessage("" + messageCount);
                            } else {
                                message.setVisibility(View.GONE);
                            }
                            // Prices are cached so later screens and endRideCall can read them;
                            // "out_Area_Price" feeds the forced settlement dialog.
                            if (jsonObject.has("priceVo")) {
                                JSONObject priceJSONObject = jsonObject.getJSONObject("priceVo");
                                PriceVo priceVo = gson.fromJson(priceJSONObject.toString(), PriceVo.class);
                                saveCurrency("unlock_price", priceVo.getUnlockPrice());
                                saveCurrency("price", priceVo.getPrice());
                                saveCurrency("count", priceVo.getCount());
                                saveCurrency("out_Area_Price", priceVo.getOutAreaPrice());
                            }
                            if (jsonObject.has("cityVo")) {
                                JSONObject boundaryJSONObject = jsonObject.getJSONObject("cityVo");
                                boundaryArea = gson.fromJson(boundaryJSONObject.toString(), BoundaryArea.class);
                                setBoundaryArea(boundaryArea);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * Writes one string into the `shared` preferences with apply, which commits asynchronously.
     */
    private void saveCurrency(String key, String value) {
        SharedPreferences.Editor edit = shared.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /*显示邮箱消息数量*/
    private void showMessage(String count) {
        message.setText(count);
        message.setVisibility(View.VISIBLE);
    }

    /*APP新版本信息*/
    private void newVersion(Gson gson, JSONObject versionJSONObject) {
        if (!myApplication.isUpdateVersions()) {
            return;
        }
        ApkUpdateBean apkUpdateBean = gson.fromJson(versionJSONObject.toString(), ApkUpdateBean.class);
        apkUrl = apkUpdateBean.getUrl();
        String content = apkUpdateBean.getContent().replace("\\n", "\n");
        versionsUpdateDialog(content);
        myApplication.setUpdateVersions(false);
    }

    /**
     * The update button downloads only with storage permission. Without it, permission request
     * code 5 is raised, and onRequestPermissionsResult starts the same DownloadService with apkUrl
     * once it is granted.
     */
    private void versionsUpdateDialog(String content) {
        new VersionHintDialog(this, content, new VersionHintDialog.VersionUpdateCallBack() {
            @Override
            public void updateCall() {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //先判断有没有sd卡的写权限
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                } else {
                    //有写权限之后才去下载
                    Intent intent = new Intent(MainActivity.this, DownloadService.class);
                    intent.putExtra("apkUrl", apkUrl);
                    startService(intent);
                }
            }
        }, 0);
    }

    /*广告界面点击事件**/
    private void advertisementClick(Gson gson, JSONObject newsJSONObject) {
        advertisementBean = gson.fromJson(newsJSONObject.toString(), AdvertisementBean.class);
        Timber.i("=-=-=-=advertisementBean = " + advertisementBean.toString());
        title = advertisementBean.getTitle();
        newsId = advertisementBean.getId();
        String imageUrl = advertisementBean.getImageVo().getPath();
        Timber.i("=======imageUrl=======" + imageUrl);
        if (imageUrl != null && !newsId.equals(shared.getString("sp_advertisement_id", "null"))) {
            asyncGetImg(imageUrl);
        }
    }

    /*下载广告图片*/
    private void asyncGetImg(String imageUrl) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder().get();
        Request request = builder.url(imageUrl).build();
        okhttp3.Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.i(TAG, "onFailure: 下载广告图片异常！");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    Message message = handler.obtainMessage();
                    message.what = HANDLER_DOWNLOAD_IMAGE;
                    message.obj = response.body().bytes();
                    message.sendToTarget();
                    Log.i(TAG, "onResponse: 下载广告图片成功");
                } else {
                    Log.i(TAG, "onFailure: 下载广告图片失败！");
                }
            }
        });
    }

    /*弹出广告界面**/
    private void popupDialog() {
        new AdvertisementDialog(this, advertisementBean,imageBitmap,this,shared);
    }

    /*广告界面点击事件实现**/
    @Override
    public void imageClick(View v) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("newsId", newsId);
        intent.putExtra("type", 100);
        intent.putExtra("title", title);
        startActivity(intent);
    }
    
    //预约
    private void makeAnAppointment(Gson gson, JSONArray reserveBikeArray) {
        if (reserveBikeArray.length() == 0) {
            return;
        }
        reserves = gson.fromJson(reserveBikeArray.toString(), new TypeToken<List<OrderBikeState>>() {
        }.getType());
        bikeState = 1;
        OrderBikeState orderBikeState = reserves.get(reserves.size() - 1);
        reserveId = orderBikeState.getRid();
        bikeId = orderBikeState.getBikeVo().getBid();
        Timber.i("预约中" + orderBikeState.toString());
        //presentTime = 当前时间 - 预约过期时间，小于0则预约还未过期
        long presentTime = System.currentTimeMillis() - Long.valueOf(orderBikeState.getOut_date()) * 1000;
        if (presentTime < 0) {
            long startTime = Long.parseLong(orderBikeState.getDate());
            long endTime = (Long.parseLong(orderBikeState.getOut_date()) - startTime) * 1000;
            // Dividing by 60000 and multiplying by 60 later rounds the total down to whole
            // minutes, so 930000 ms still stores 900 seconds.
            int totalSeconds = (int) (endTime / 60000);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("sp_reservation_sum_time", "" + totalSeconds * 60);
            edit.putString("longitude", "" + orderBikeState.getBikeVo().getgLng());
            edit.putString("latitude", "" + orderBikeState.getBikeVo().getgLat());
            edit.apply();
            reserveAddress.setText(sp.getString("address", ""));
            bikeNumber.setText(orderBikeState.getBikeVo().getNumber());
            routeLayout.setVisibility(View.GONE);
            reserveLayout.setVisibility(View.VISIBLE);
            useLayout.setVisibility(View.GONE);
            useScooterLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
            mainTitleLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            alarmImg.setVisibility(View.VISIBLE);
            closeReserve.setVisibility(View.GONE);
            // Remaining seconds are the absolute value of the negative presentTime, converted from
            // ms.
            startDownTime((int) (Math.abs(presentTime) / 1000));
            // The walking route is requested only once a location fix exists; 0,0 counts as no fix
            // here and elsewhere in this screen.
            if (curLat != 0 || curLng != 0) getRoute(new LatLng(Double.parseDouble(sp.getString("latitude", "null")), Double.parseDouble(sp.getString("longitude", "null"))));
        } else {
            bikeState = 0;// the reservation has run out: the map is in its normal state
            routeLayout.setVisibility(View.GONE);
            reserveLayout.setVisibility(View.GONE);
            useLayout.setVisibility(View.GONE);
            useScooterLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
            mainTitleLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            alarmImg.setVisibility(View.GONE);
            closeReserve.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the "update_lat" and "update_lng" strings from `shared` when both are set; otherwise it
     * falls back to curLat and curLng.
     */
    private LatLng getPreciseLatLng() {
        String updateLat = shared.getString("update_lat", "");
        String updateLng = shared.getString("update_lng", "");
        if (TextUtils.isEmpty(updateLat) || TextUtils.isEmpty(updateLng)) {
            return new LatLng(curLat, curLng);
        } else {
            return new LatLng(Double.parseDouble(updateLat), Double.parseDouble(updateLng));
        }
    }

    /*开单车钥匙*/
    private void deblocking(String number) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30004");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", number);
        RetrofitHttp.getRetrofit(0).create(MapService.class).deblocking(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject != null) {
                    Timber.i("onResponse: 单车开锁中---GET：" + jsonObject.toString());
                    try {
                        int code = jsonObject.getInt("code");
                        if (code == 30010) {
                            handler.sendEmptyMessageDelayed(HANDLER_IN_THE_LOCK, 2000);
                        } else {
                            handler.removeMessages(HANDLER_IN_THE_LOCK);
                            RequestDialog.dismiss(MainActivity.this);
                            getBikeUseInfo();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    CommonUtils.onFailure(MainActivity.this, 500, TAG);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MainActivity.this);
                CommonUtils.serviceError(MainActivity.this, t);
            }
        });
    }

    //是否在骑行中
    private void areRiding(Gson gson, JSONArray startBikeArray) {
        if (startBikeArray.length() == 0) {
            return;
        }
        bikes = gson.fromJson(startBikeArray.toString(), new TypeToken<List<RunBikeState>>() {}.getType());
        if (bikes.size() == 1 && ("0".equals(bikes.get(0).getRideStatus()) || "-2".equals(bikes.get(0).getRideStatus()))) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("number", bikes.get(0).getBikeVo().getNumber());
            editor.apply();
            deblocking(bikes.get(0).getBikeVo().getNumber());
            return;
        }
        isRiding = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        bikeState = 2;
        // With several riders, the single clock gives way to the arrow that opens the rider popup.
        if (bikes.size() > 1) {
            useTopDescription.setText(getString(R.string.bike_use_top_text_two));
            intervalView.setVisibility(View.GONE);
            riderUpImg.setVisibility(View.VISIBLE);
            useTime.setVisibility(View.GONE);
        } else {
            useTopDescription.setText(getString(R.string.bike_use_top_text));
            intervalView.setVisibility(View.VISIBLE);
            riderUpImg.setVisibility(View.GONE);
            useTime.setVisibility(View.VISIBLE);
        }
        // The scan button is hidden once the number of rides reaches maxRideCount; the outArea
        // branches below may show it again.
        if (maxRideCount == bikes.size()) {
            scanLayout.setVisibility(View.GONE);
        } else {
            scanLayout.setVisibility(View.VISIBLE);
        }
        // This local variable shadows the bikeState field and holds the host ride, the entry whose
        // hostId is "0".
        RunBikeState bikeState = null;
        for (int i=0;i<bikes.size();i++) {
            if ("0".equals(bikes.get(i).getHostId())) {
                bikeState = bikes.get(i);
                break;
            }
        }
        rideId = bikeState.getId();
        Timber.i("骑行中" + bikeState.toString());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("number", bikeState.getBikeVo().getNumber());
        editor.apply();

        // Pending ticks are removed before the restart so a repeated response does not run two
        // clocks.
        handler.removeMessages(HANDLER_USE_TIME);
        startUseTime(Long.parseLong(bikeState.getDuration()));
        useAddress.setText(curAddress);
        // "hh" is 12-hour time, and CommonUtils.getAmOrPm picks the suffix (0 gives am). For
        // example, a 13:05 start shows "01:05" with pm.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
        long startTime = Long.parseLong(bikeState.getStartTime()) * 1000;
        String startTimeText = timeFormat.format(new Date(startTime));
        int amPm = CommonUtils.getAmOrPm(startTime);
        if (amPm == 0) {
            useStartTime.setText(startTimeText + getString(R.string.blank) + getString(R.string.am));
        } else {
            useStartTime.setText(startTimeText + getString(R.string.blank) + getString(R.string.pm));
        }
        if (!TextUtils.isEmpty(shared.getString("ble_unlock_flag", ""))) {
            useBleHint.setVisibility(View.VISIBLE);
        } else {
            useBleHint.setVisibility(View.GONE);
        }

        outArea = bikeState.getOut_area();
        lockStatus = bikeState.getStatus();
        bikeType = bikeState.getBikeVo().getBikeType();
        lockingDate = bikeState.getDate();
        // For outArea "1" or "2" with lockStatus "0", the border dialog appears, the scan button
        // is shown so a new ride can start, and the Bluetooth disconnect is scheduled 15 s later.
        // Otherwise only the rider-count rule decides the scan button.
        if ("0".equals(outArea)) {
            if (maxRideCount == bikes.size()) {
                scanLayout.setVisibility(View.GONE);
            }
        } else if ("1".equals(outArea)) {
            if ("0".equals(lockStatus)) {
                showBorderDialog(getString(R.string.border_description_text));
                scanLayout.setVisibility(View.VISIBLE);
                stopUpdateWay();
            } else {
                if (maxRideCount == bikes.size()) {
                    scanLayout.setVisibility(View.GONE);
                }
            }
        } else if ("2".equals(outArea)) {
            if ("0".equals(lockStatus)) {
                showBorderDialog(getString(R.string.border_description_text));
                scanLayout.setVisibility(View.VISIBLE);
                stopUpdateWay();
            } else {
                if (maxRideCount == bikes.size()) {
                    scanLayout.setVisibility(View.GONE);
                }
            }
        }
        routeLayout.setVisibility(View.GONE);
        reserveLayout.setVisibility(View.GONE);
        if ("1".equals(bikeType)) {
            useLayout.setVisibility(View.VISIBLE);
            useScooterLayout.setVisibility(View.GONE);
        } else {
            useLayout.setVisibility(View.GONE);
            useScooterLayout.setVisibility(View.VISIBLE);
        }
        mainTitleLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        alarmImg.setVisibility(View.GONE);
        closeReserve.setVisibility(View.GONE);
        // Bike markers and the walking route are removed while riding.
        if (mClusterManager != null) {
            Timber.i("单车骑行中路径与单车图标清理了。。。。。");
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
        if (overlay != null) {
            overlay.removeFromMap();
        }
        // Without a fix, the red-area request waits for the map_init_get_bike broadcast instead.
        if (curLat != 0 || curLng != 0) {
            setCenter();
            if (!callUnlocking) {
                Timber.i("初始化调用了");
                String bikeAreaId = sp.getString("sp_red_bike_area_id", "");
                getRedArea(curLat, curLng, curLat, curLng, bikeAreaId);
                callUnlocking = true;
            }
            Timber.i("每次初始化界面调用了骑行状态");
        }
        // A bicycle reconnects through BLEService.autoConnect with the stored MAC when its
        // scanForStemMAC is empty. A scooter starts a 20-second scan for the upper-cased MAC when
        // the system reports no connection to it.
        if ("1".equals(bikeType)) {
            if (mBLEService != null) {
                if (TextUtils.isEmpty(mBLEService.scanForStemMAC)) {//蓝牙未连接 开始扫描蓝牙 重新连接
                    if (isOpenBlue()) {
                        String macAddress = sp.getString("sp_mac_address", "");
                        if (!TextUtils.isEmpty(macAddress)) {
                            mBLEService.autoConnect(macAddress);
                        }
                    } else {
                        Log.i(TAG, "areRiding: 蓝牙开关未开启");
                    }
                } else {//蓝牙已经连接 正常通信
                    Log.i(TAG, "areRiding: 单车蓝牙已经连接，可以通讯");
                }
            }
        } else {
            if (scooterService != null) {
                if (isOpenBlue()) {//系统蓝牙开关是否开启
                    String bikeMac = sp.getString("sp_mac_address", "");
                    if (!TextUtils.isEmpty(bikeMac)) {
                        if (!isConnectedDevice(bikeMac.toUpperCase())) {//当前系统蓝牙没有连接设备
                            startScanBLEDevice(bikeMac.toUpperCase(), 20 * 1000);
                        } else {//蓝牙已经连接，什么都不用干 可以正常通讯
                            Log.i(TAG, "areRiding: 滑板车蓝牙已经连接，可以通讯");
                        }
                    }
                } else {
                    Log.i(TAG, "areRiding: 蓝牙开关未开启");
                }
            }
        }
    }

    /**
     * 强制关锁弹窗
     *
     * @param borderDescription 禁停区的描述
     */
    private void showBorderDialog(String borderDescription) {
        if ((addRiderDialog != null && addRiderDialog.isShowing()) || isShowBorder) {
            return;
        }
        if (borderDialog == null) {
            //边境/城市更改 强制关锁弹窗
            borderDialog = new BorderDialog(this, this, 0);
        } else {
            if (!borderDialog.isShowing()) {
                borderDialog.show();
            }
        }
        isWindowFocus = true;
        isShowBorder = true;
        borderDialog.setContent(borderDescription);
        dismissRiderFinishedDialog();
        dismissRiderPopupWindow();
        dismissGifDialog();
    }

    /*取消边境弹窗*/
    private void dismissBorderDialog() {
        if (borderDialog != null) {
            if (borderDialog.isShowing()) {
                borderDialog.dismiss();
            }
            borderDialog = null;
        }
        isShowBorder = false;
    }

    /**
     * Border dialog choice. Type 1 asks to confirm the forced settlement, quoting the cached
     * out_Area_Price followed by the currency string; any other type closes the dialog and runs
     * the scan flow.
     */
    @Override
    public void endRideCall(int type) {
        if (type == 1) {
            String outAreaPrice = shared.getString("out_Area_Price", "");
            String description = String.format(getString(R.string.compulsory_settlement_fee_description), outAreaPrice + getString(R.string.currency));
            showMandatoryKnotFeeDialog(description);
        } else {
            dismissBorderDialog();
            startScan();
        }
    }

    /**
     * 显示强制结费dialog
     *
     * @param content dialog内容描述
     */
    private void showMandatoryKnotFeeDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(content);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String number = sp.getString("number", "");
                mandatoryKnotFee(number, lockingDate);
                dialogInterface.dismiss();
                dismissBorderDialog();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 边境状态-城市边境强制提交（强制结费）
     *
     * @param bikeNumber 单车编号
     * @param date       关锁时间
     */
    public void mandatoryKnotFee(String bikeNumber, String date) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30034");
        map.put("token", sp.getString("token", ""));
        map.put("number", bikeNumber);                                //单车编号
        map.put("date", date);                                        //关锁时间
        map.put("forced", "1");
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .mandatoryKnotFee(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject != null) {
                            Log.i(TAG, "强制结费 : " + jsonObject.toString());
                            try {
                                int code = jsonObject.getInt("code");
                                if (code == 200) {
                                    // The "data" field must be present; without it the
                                    // JSONException skips the state reload.
                                    jsonObject.getString("data");
                                    getBikeUseInfo();
                                } else {
                                    CommonUtils.onFailure(MainActivity.this, code, TAG);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            CommonUtils.onFailure(MainActivity.this, 500, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    //骑行结束
    private void ridingEnd(Gson gson, JSONObject endJSONObject) {
        bikes = null;
        dismissRiderFinishedDialog();
        dismissAddRiderDialog();
        dismissRiderPopupWindow();
        dismissBorderDialog();
        dismissGifDialog();
        isRiding = false;
        callUnlocking = false;
        isGetKey = false;
        bikeState = 3;
        finishBikeState = gson.fromJson(endJSONObject.toString(), FinishBikeState.class);
        if (finishBikeState.getBalancePay() != null) {//返回未付清账单
            balancePay = finishBikeState.getBalancePay();
            unpaidAmount = finishBikeState.getTradeVo().getAmount();
            currentBalance = finishBikeState.getBalance();
            handlerUnpaidTrip();
        } else {
            skipTripDetail();
        }
        routeLayout.setVisibility(View.GONE);
        reserveLayout.setVisibility(View.GONE);
        useLayout.setVisibility(View.GONE);
        useScooterLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        mainTitleLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.VISIBLE);
        alarmImg.setVisibility(View.GONE);
        closeReserve.setVisibility(View.GONE);
        setCenter();
        handler.sendEmptyMessage(HANDLER_DISCONNECT);
        clearMap();

    }

    /**
     * Clearing the bill fields lets startScan go straight to the scanner again. isRidingEnd keeps
     * a repeated end response from opening a second summary.
     */
    private void skipTripDetail() {
        scanImage.setImageResource(R.drawable.scan_one);
        balancePay = "";
        unpaidAmount = "";
        currentBalance = "";
        Timber.i("骑行完成跳转界面");
        Intent intent = new Intent(this, RideSummaryActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("finishBikeState", finishBikeState);
        if (!isRidingEnd) {
            isRidingEnd = true;
            startActivityForResult(intent,TRIP_DETAIL_REQUEST);
        }
    }

    /*处理未支付行程*/
    private void handlerUnpaidTrip() {
        if ("0".equals(balancePay)) {
            new UnpaidTripDialog(this,this, unpaidAmount, currentBalance, 0);
        }else if ("1".equals(balancePay)){
            double balance = CommonUtils.sub(Double.parseDouble(currentBalance), Double.parseDouble(rechargeBalance));
            new ReceiptDialog(this, this, rechargeBalance, "" + balance, unpaidAmount, 0);
        }
    }

    /*网络支付按钮点击事件实现**/
    @Override
    public void unpaidTripIndex(int index) {
        if (index == 0) {
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("tag", 4);
            startActivity(intent);
        }else if (index == 1){
            Intent intent = new Intent(this, RechargeActivity.class);
            startActivity(intent);
        }
    }

    /*支付回调实现接口**/
    @Override
    public void receiptCall() {
        requestOrderFormPay();
    }

    /**
     * Pays the open order (40003, payType 1). data "1" opens the summary and "0" reloads the
     * state. 40001 shows the server's error text, 40002 shows insufficient funds, and 40003 opens
     * the add-card screen.
     */
    private void requestOrderFormPay() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40003");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "1");
        RetrofitHttp.getRetrofit(0)
                .create(PersonalService.class)
                .aNetPay(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String data = jsonObject.getString("data");
                                if ("1".equals(data)) {
                                    skipTripDetail();
                                } else if ("0".equals(data)) {
                                    Toast.makeText(MainActivity.this, getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
                                    getBikeUseInfo();
                                }
                            } else if (code == 40001) {
                                String error = jsonObject.getString("error");
                                payError(error);
                            } else if (code == 40002) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.not_sufficient_funds));
                            } else if (code == 40003) {
                                Toast.makeText(MainActivity.this, getString(R.string.no_bank_card), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(MainActivity.this, AddCardActivity.class);
                                startActivity(intent);
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /*支付失败*/
    private void payError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(error);
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getBikeUseInfo();
            }
        });
        builder.create().show();
    }

    /**
     * 正常状态
     *
     * @param httpCode onResponse回调code
     */
    private void normalState(int httpCode) {
        bikeState = 0;
        Timber.i("正常状态onResponse:http code=" + httpCode + "-----data null");
        routeLayout.setVisibility(View.GONE);
        reserveLayout.setVisibility(View.GONE);
        useLayout.setVisibility(View.GONE);
        useScooterLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        mainTitleLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.VISIBLE);
        alarmImg.setVisibility(View.GONE);
        closeReserve.setVisibility(View.GONE);
        if (overlay != null) {
            overlay.removeFromMap();
        }
    }

    /*获取步行到单车的路线*/
    private void getRoute(LatLng target) {
        Map<String, String> map = new HashMap<>();
        map.put("origin", String.format("%s,%s", curLat, curLng));
        map.put("destination", String.format("%s,%s", target.latitude, target.longitude));
        map.put("mode", "walking");
        map.put("key", "YOUR_GOOGLE_MAPS_API_KEY");
        apiService.getRoute(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MainActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Timber.i("onResponse: " + jsonObject.toString());
                try {
                    jsonObject.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Route.parser builds the route from the whole response, and startRouteToPoint
                // checks isRouteOk before drawing.
                Route route = Route.parser(jsonObject);
                Timber.i("onResponse: distance=" + route.getDistance());
                startRouteToPoint(route);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MainActivity.this);
                CommonUtils.serviceError(MainActivity.this, t);
            }
        });
    }

    /*在地图上显示路线*/
    private void startRouteToPoint(Route route) {
        if (route.isRouteOk()) {
            Timber.i("okokokok");
            overlay.removeFromMap();
            overlay.setRoute(route);
            overlay.addToMap();
            overlay.zoomToSpan();
            double distance = route.getDistance();
            distanceText.setText(CommonUtils.DoubleRetainTwo(distance / 1000.0) + getString(R.string.kilometer));
            walkingText.setText(route.getDurationMinute() + getString(R.string.minutes_text));
            reserveAddress.setText(route.getEndAddress());
        } else {
            Timber.i("nononono!!!!");
        }
        // The address text is saved to sp either way, so a failed route re-saves the previous
        // address; setReserve and makeAnAppointment show it later.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("address", reserveAddress.getText().toString());
        edit.apply();
    }

    /*显示退出登录对话框**/
    private void showLogOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.network_hint));
        builder.setMessage(getResources().getString(R.string.confirm_exit_login));
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isLogOut = true;
                CommonUtils.logOut(MainActivity.this);
                finish();
            }
        });
        builder.create().show();
    }

    /*实现主界面各按钮点击事件**/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_back_layout://打开菜单
                openMenu();
                break;
            case R.id.close_menu://关闭菜单
                drawerLayout.closeDrawers();
                break;
            case R.id.main_info_layout://主界面标题 消息or关闭
                mainTitleRightClick();
                break;
            case R.id.main_scan_image_layout://扫码解锁
                // Request code 1 ties the camera permission result to startScan.
                getCameraPermission(1);
                break;
            case R.id.main_location_image://重新定位
                // Request code 2 ties the location permission result to setCenter.
                getLocationPermission(2);
                break;
            case R.id.main_malfunction_image://故障上报
            case R.id.report_btn_layout:
                // The header fault button and the route panel's report button share one handler.
                skipMalfunction();
                break;
            case R.id.reserve_btn://预约
                setReserve();
                break;
            case R.id.cancel_btn://取消预约
                setUnReserve();
                break;
            case R.id.rider_up_image://多骑士弹窗
                showRiderPopup();
                break;
            case R.id.ring_btn_layout://寻车
                lookingForMyCar();
                break;
            case R.id.how_to_lock_the_bike://如何关锁
                showGifDialog();
                break;
            case R.id.scooter_locking_btn:
                lockingDialog();
                break;
            case R.id.log_out_btn://退出登录
                showLogOutDialog();
                break;
            default:
                break;
        }
    }

    /*显示Gif对话框**/
    private void showGifDialog() {
        if (gifDialog == null) {
            gifDialog = new GifDialog(this, 0);
        } else {
            if (!gifDialog.isShowing()) {
                gifDialog.show();
            }
        }
    }

    /*销毁Gif对话框**/
    private void dismissGifDialog() {
        if (gifDialog != null) {
            if (gifDialog.isShowing()) {
                gifDialog.dismiss();
            }
            gifDialog = null;
        }
    }

    /**
     * Confirming sends the scooter close command over Bluetooth when the service is bound, then
     * sends the server lock request in any case.
     */
    private void lockingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(getString(R.string.confirm_lock_closing));
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (scooterService != null) {
                    sendScooterCloseCommand();
                }
                locking();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //关锁
    private void locking() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30030");                            //关锁接口
        map.put("token", sp.getString("token", "null"));
        map.put("date", lockingDate);                               //关锁时间
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .locking(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        Timber.i("滑板车关锁jsonString=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String lockingState = jsonObject.getString("data");
                                if ("1".equals(lockingState)) {
                                    getBikeUseInfo();
                                }
                            } else if (code != 202) {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /*故障上报**/
    private void skipMalfunction() {
        if (curLat == 0 && curLng == 0) {
            CommonUtils.hintDialog(MainActivity.this, getString(R.string.in_the_location));
        } else {
            Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
            intent.putExtra("curLat", "" + curLat);
            intent.putExtra("curLng", "" + curLng);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A disabled location service brings up a dialog offering its settings on every resume.
        if (!CommonUtils.isOpenLocService(this)) openGPSLocationHint();
        if (firstInit) {
            getLocationPermission(2);
            firstInit = false;
        }
        isMoveMapCenter = true;
        // Outside a ride, location updates restart on resume; during a ride they were never
        // stopped by onStop.
        if (!isRiding) {
            if (mLocationClient != null) mLocationClient.startLocation();
        }
    }

    /*Gps定位提示**/
    private void openGPSLocationHint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.gps_location_hint));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this, getString(R.string.rejection_hint), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.gotoLocServiceSettings(MainActivity.this);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /*权限判断-定位**/
    private void getLocationPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //先判断有没有定位权限
            Timber.i("getPermission: 没有定位权限");
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        } else {
            if (requestCode == 2) setCenter();
        }
    }

    /*** 获取拍照权限*/
    private void getCameraPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Timber.i("getPermission: 没有照相权限");
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, requestCode);
        } else {
            if (requestCode == 1) {
                startScan();
            }
        }
    }

    /**
     * Codes: 1 camera opens the scan flow, 2 location recentres, 5 storage starts the APK
     * download. An empty result array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {//开启照相权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
                Timber.i("onRequestPermissionsResult: 请求照相权限OK");
            } else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_permission));
            }
        } else if (requestCode == 2) {//开启定位权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCenter();
                Timber.i("onRequestPermissionsResult: 请求定位权限OK");
            } else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_location_permission));
            }
        } else if (requestCode == 5) {//开启下载权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //有写权限之后才去下载
                Intent intent = new Intent(this, DownloadService.class);
                intent.putExtra("apkUrl", apkUrl);
                startService(intent);
                Timber.i("onRequestPermissionsResult: 请求sd卡的写权限OK");
            } else {
                CommonUtils.hintDialog(this, getString(R.string.refuse_hint));
            }
        }
    }

    /**
     * Single-button prompt that reloads the ride state when confirmed.
     */
    private void requestBikeUseInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(getString(R.string.get_credit_card));
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBikeUseInfo();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /*扫一扫界面实现**/
    private void skipScan(String rideUser) {
        handler.sendEmptyMessage(HANDLER_DELAYED_STOP_UPDATE_BIKE_WAY);
        isScanUnlock = true;
        isStopUpdateWay = false;
        callUnlocking = false;
        isRidingEnd = false;
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("curLat", "" + curLat);
        intent.putExtra("curLng", "" + curLng);
        intent.putExtra("outArea", outArea);
        intent.putExtra("rideUser", rideUser);
        startActivity(intent);
    }

    /**
     * An unpaid bill blocks scanning and re-shows the payment dialogs. During a ride with
     * maxRideCount above 1, the add-rider dialog asks who rides next, and its addCall then opens
     * the scanner.
     */
    private void startScan() {
        if (TextUtils.isEmpty(balancePay)) {
            if (bikes == null) {
                skipScan("");
            } else {
                if (maxRideCount > 1) {
                    showAddRiderDialog();
                } else {
                    skipScan("");
                }
            }
        } else {
            handlerUnpaidTrip();
        }
    }

    /*显示添加骑士弹窗*/
    private void showAddRiderDialog() {
        if (addRiderDialog == null) {
            addRiderDialog = new AddRiderDialog(this, this, 0);
        } else {
            if (!addRiderDialog.isShowing()) {
                addRiderDialog.show();
            }
        }
        addRiderDialog.clearEt();
    }

    /*关闭添加骑士弹窗*/
    private void dismissAddRiderDialog() {
        if (addRiderDialog != null) {
            if (addRiderDialog.isShowing()) {
                addRiderDialog.dismiss();
            }
            addRiderDialog = null;
        }
    }

    /*添加骑士回调*/
    @Override
    public void addCall(String rideUser) {
        skipScan(rideUser);
    }

    /*点击地图上的单车**/
    @Override
    public boolean onClusterItemClick(MyItem item) {
        if (reserveLayout.getVisibility() == View.GONE) {
            reserveLayout.setVisibility(View.GONE);
            useLayout.setVisibility(View.GONE);
            useScooterLayout.setVisibility(View.GONE);
            mainTitleLayout.setVisibility(View.VISIBLE);
            scanLayout.setVisibility(View.VISIBLE);
            alarmImg.setVisibility(View.GONE);
            // Bike type 1 uses the second image and other types the default one.
            if (item.getBikeType() == 1) {
                reserveImage.setImageResource(R.drawable.reserve_bike_two);
            } else {
                reserveImage.setImageResource(R.drawable.reserve_bike);
            }
            if (item.getReadpack() == 0) {//普通单车
                RequestDialog.show(this);
                bikeNumber.setText(item.getNumber());
                batteryText.setText(item.getPowerPercent() + "%");
                setRoutePriceDescription(item.getTypeVo().getUnlockPrice(), item.getTypeVo().getPrice(), item.getTypeVo().getCount());
                routeLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);
                closeReserve.setVisibility(View.VISIBLE);
                bikeId = "" + item.getBid();
                getRedArea(curLat, curLng, curLat, curLng, "");
                getBike(curLat, curLng, curLat, curLng);
                getRoute(item.getPosition());
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("longitude", "" + item.getPosition().longitude);
                edit.putString("latitude", "" + item.getPosition().latitude);
                edit.putString("sp_feedback_number", item.getNumber());
                edit.apply();
            } else if (item.getReadpack() == 1) {//红包
                routeLayout.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                closeReserve.setVisibility(View.GONE);
                overlay.removeFromMap();
                new RedAwardDialog(this, item.getRedpackRuleVo().getCoupon_num(), 0);
                getRedArea(curLat, curLng, curLat, curLng, item.getRedpackRuleVo().getArea_ids());
                getBike(curLat, curLng, curLat, curLng);
            }
        }
        return super.onClusterItemClick(item);
    }

    /*单车价格描述*/
    private void setRoutePriceDescription(String unlockPrice, String price, String count) {
        String currency = getString(R.string.currency);
        String unlockPriceText = "<tag0>" + unlockPrice + currency + "</tag0>";
        String priceText = "<tag1>" + price + currency + "</tag1>";
        String countText = "<tag2>" + count + "</tag2>";
        String description = String.format(getString(R.string.price_description), unlockPriceText, priceText, countText);
        priceDescription.setText(Html.fromHtml(description, null, new MyTagHandler(this, null, 3)));
        priceDescription.setClickable(true);
        priceDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*菜单关闭后跳转到对应界面*/
    private void skipActivity(String type, boolean isOpen) {
        if (!isOpen) {
            if (INFO_EDIT.equals(type)) {
                startActivity(new Intent(this, PersonalInfoEditActivity.class));
            } else if (MY_TRIPS.equals(type)) {
                Intent intent = new Intent(this, MyTripActivity.class);
                intent.putExtra("curLat", "" + curLat);
                intent.putExtra("curLng", "" + curLng);
                startActivity(intent);
            } else if (MY_WALLET.equals(type)) {
                startActivity(new Intent(this, MyWalletActivity.class));
            } else if (USER_MANUAL.equals(type)) {
                startActivity(new Intent(this, UserManualActivity.class));
            } else if (INVITE_FRIENDS.equals(type)) {
                startActivity(new Intent(this, InviteFriendsActivity.class));
            }
            skipType = NOT_TAKEN;
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        skipActivity(skipType, isOpenMenu);
    }

    /*打开或关闭菜单*/
    private void openMenu() {
        if (isOpenMenu) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /*左侧菜单点击事件*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                skipType = INFO_EDIT;
                openMenu();
                break;
            case 1:
                skipType = MY_TRIPS;
                openMenu();
                break;
            case 2:
                skipType = MY_WALLET;
                openMenu();
                break;
            case 3:
                skipType = USER_MANUAL;
                openMenu();
                break;
            case 4:
                skipType = INVITE_FRIENDS;
                openMenu();
                break;
            default:
                break;
        }
    }

    /*主界面标题右侧点击事件：寻车、关闭或消息*/
    private void mainTitleRightClick() {
        if (alarmImg.getVisibility() == View.VISIBLE) {
            lookingForMyCar();
        } else if (closeReserve.getVisibility() == View.VISIBLE) {
            normalState(0);
        } else {
            startActivity(new Intent(this, InboxActivity.class));
            message.setVisibility(View.GONE);
        }
    }

    /*展示寻车 按钮界面事件**/
    private void lookingForMyCar() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30019");                            //寻车
        map.put("token", sp.getString("token", ""));
        map.put("bikeId", bikeId);
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .carLocating(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        Timber.i("寻车铃jsonString=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String carLocating = jsonObject.getString("data");
                                if ("1".equals(carLocating)) {
                                    Toast.makeText(MainActivity.this, getString(R.string.successful), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(MainActivity.this, getString(R.string.unsuccessful), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /*获取附近单车*/
    private void getBike(double cur_lat, double cur_lng, double target_lat, double target_lng) {
        Map map = new HashMap<>();
        map.put("token", sp.getString("token", "null"));
        map.put("industryType", "1");
        map.put("requestType", "30001");
        map.put("cur_lat", "" + cur_lat);
        map.put("cur_lng", "" + cur_lng);
        map.put("lat", "" + target_lat);
        map.put("lng", "" + target_lng);
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .getBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        Timber.i("附近的单车onResponse:" + jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                List<MyItem> items = new ArrayList<>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject bikeJSONObject = (JSONObject) dataArray.get(i);
                                    NearbyBike bike = gson.fromJson(bikeJSONObject.toString(), NearbyBike.class);
                                    if (!isExistBike(bike.getNumber())) {
                                        MyItem item = new MyItem(bike.getgLat(), bike.getgLng());
                                        item.setNumber(bike.getNumber());
                                        item.setPrice("" + bike.getPrice());
                                        item.setBid(Integer.valueOf(bike.getBid()));
                                        item.setRedpackRuleVo(bike.getRedpackRuleVo());
                                        item.setTypeVo(bike.getTypeVo());
                                        item.setPowerPercent(bike.getPowerPercent());
                                        item.setReadpack(bike.getReadpack());
                                        item.setTypeCount(bike.getTypeCount());
                                        item.setBikeType(bike.getBikeType());
                                        items.add(item);
                                        numbers.add(item.getNumber());
                                    }
                                }
                                if (mClusterManager != null) {
                                    mClusterManager.addItems(items);
                                    mClusterManager.cluster();
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /** 禁停区域请求，传入ids时请求红包区域*/
    private void getStopArea(double cur_lat, double cur_lng, double target_lat, double target_lng, String redArea) {
        Map map = new HashMap<>();
        map.put("requestType", "30014");
        map.put("token", sp.getString("token", "null"));
        map.put("cur_lat", "" + cur_lat);
        map.put("cur_lng", "" + cur_lng);
        map.put("lat", "" + target_lat);
        map.put("lng", "" + target_lng);
        if (!TextUtils.isEmpty(redArea)) {
            map.put("ids", redArea);
        }
        RetrofitHttp.getRetrofit(0).create(MapService.class)
                .getStopArea(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        Timber.i("获得停车区域: " + jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONArray dataJSONArray = jsonObject.getJSONArray("data");
                                List<StopAreaBean> stopAreaList = gson.fromJson(dataJSONArray.toString(), new TypeToken<List<StopAreaBean>>(){}.getType());
                                if (dataJSONArray.length() == 0) {
                                    return;
                                }
                                if (!TextUtils.isEmpty(redArea)) {
                                    redList = stopAreaList;
                                    handler.sendEmptyMessage(HANDLER_MAP_RED_AREA);
                                } else {
                                    addAreaList(stopAreaList, false);
                                    if (redList.size() > 0) addAreaList(redList, true);
                                    setMapStopArea(areaList, boundaryArea);
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * 预约单车
     */
    private void setReserve() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30002");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeId", bikeId);
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .subscribeBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.i(TAG, "预约单车: " + jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                reserveId = jsonObject.getString("data");
                                int timeOutSum = jsonObject.getInt("timeOut");
                                if (Integer.parseInt(reserveId) > 0) {
                                    routeLayout.setVisibility(View.GONE);
                                    reserveLayout.setVisibility(View.VISIBLE);
                                    useLayout.setVisibility(View.GONE);
                                    useScooterLayout.setVisibility(View.GONE);
                                    messageLayout.setVisibility(View.GONE);
                                    alarmImg.setVisibility(View.VISIBLE);
                                    closeReserve.setVisibility(View.GONE);
                                    reserveAddress.setText(sp.getString("address", ""));
                                    SharedPreferences.Editor edit = sp.edit();
                                    edit.putString("bike_id", bikeId);
                                    int totalSeconds = timeOutSum * 60;
                                    edit.putString("sp_reservation_sum_time", "" + totalSeconds);
                                    edit.apply();
                                    startDownTime(totalSeconds);
                                } else {
                                    CommonUtils.hintDialog(MainActivity.this, getString(R.string.operation_failure));
                                }
                            } else if (code == 20004) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.suspension_of_cycling));
                            } else if (code == 30001) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_is_use));
                            } else if (code == 30002) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_damaged));
                            } else if (code == 30003) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_scrapped));
                            } else if (code == 30004) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_reservation));
                            } else if (code == 30005) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bike_lock_success));
                            } else if (code == 30006) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.has_a_bike_of_appointment));
                            } else if (code == 30007) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.not_through_the_certification));
                            } else if (code == 30008) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.not_sufficient_funds));
                            } else if (code == 30009) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.have_unpaid_orders));
                            } else if (code == 30016) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.reservation_exceeded));
                            } else if (code == 30019) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bike_not_activated));
                            } else if (code == 30022) {
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.low_battery));
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /*取消单车预约*/
    public void setUnReserve() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30003");
        map.put("token", sp.getString("token", "null"));
        map.put("reserveId", reserveId);
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .cancelSubscribeBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.i(TAG, "取消预约单车: " + jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String cancelReserve = jsonObject.getString("data");
                                if ("1".equals(cancelReserve)) {//取消成功
                                    stopDownTime();
                                    routeLayout.setVisibility(View.GONE);
                                    reserveLayout.setVisibility(View.GONE);
                                    useLayout.setVisibility(View.GONE);
                                    useScooterLayout.setVisibility(View.GONE);
                                    scanLayout.setVisibility(View.VISIBLE);
                                    mainTitleLayout.setVisibility(View.VISIBLE);
                                    messageLayout.setVisibility(View.VISIBLE);
                                    alarmImg.setVisibility(View.GONE);
                                    closeReserve.setVisibility(View.GONE);
                                    overlay.removeFromMap();
                                } else {
                                    CommonUtils.hintDialog(MainActivity.this, getString(R.string.operation_failure));
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * sp_reservation_sum_time must already hold a number; both callers write it just before
     * calling, and an empty value would make parseInt throw. The first tick runs immediately.
     */
    private void startDownTime(int remainingTime) {
        reservationSecond = remainingTime;
        reserveTime.setSumProgress(Integer.parseInt(sp.getString("sp_reservation_sum_time", "")));
        Timber.i("startDownTime: 开始倒计时");
        handler.sendEmptyMessage(HANDLER_RESERVATION_DOWN_TIME);
    }
    
    //停止预约倒计时
    private void stopDownTime() {
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
    }

    /**
     * A negative server duration is clamped to 0, and the first tick comes after one second.
     */
    private void startUseTime(long seconds) {
        Timber.i( "startUseTime: 开始骑行计时");
        useTimestamp = (seconds < 0) ? 0 : seconds;
        handler.sendEmptyMessageDelayed(HANDLER_USE_TIME, 1000);
    }

    private void stopUseTime() {
        handler.removeMessages(HANDLER_USE_TIME);
    }

    /**
     * Schedules the disconnect 15 seconds ahead only once; further calls do nothing until skipScan
     * clears the flag.
     */
    private void stopUpdateWay() {
        if (!isStopUpdateWay) {
            isStopUpdateWay = true;
            handler.sendEmptyMessageDelayed(HANDLER_DELAYED_STOP_UPDATE_BIKE_WAY, 1000 * 15);
        }
    }

    /** 时间不足两位时补零*/
    private String setTimeFormat(long time) {
        return time < 10 ? "0" + time : "" + time;
    }
    
    /**
     * Reuses the popup, refreshing its list only while hidden, then shows it anchored to the arrow
     * image at the top. Without a ride list it does nothing.
     */
    private void showRiderPopup() {
        if (bikes != null) {
            if (riderPopupWindow == null) {
                riderPopupWindow = new RiderPopupWindow(this, bikes);
            } else {
                if (!riderPopupWindow.isShowing()){
                    riderPopupWindow.setBikes(bikes);
                }
            }
            riderPopupWindow.showAtLocation(riderUpImg, Gravity.TOP, 0, 0);
        }
    }

    private void dismissRiderPopupWindow() {
        if (riderPopupWindow != null) {
            if (riderPopupWindow.isShowing()) {
                riderPopupWindow.dismiss();
            }
            riderPopupWindow = null;
        }
    }

    /*更新骑行状态**/
    private void updateRidingEnd(Gson gson, JSONObject endJSONObject) {
        bikes = null;
        dismissRiderFinishedDialog();
        dismissAddRiderDialog();
        dismissRiderPopupWindow();
        dismissBorderDialog();
        dismissGifDialog();
        isRiding = false;
        callUnlocking = false;
        isGetKey = false;
        EndBike endBike = gson.fromJson(endJSONObject.toString(), EndBike.class);
        if (endBike.getBalancePay() != null) {//返回未付清账单
            balancePay = endBike.getBalancePay();
            unpaidAmount = endBike.getTradeVo().getAmount();
            currentBalance = endBike.getBalance();
            handlerUnpaidTrip();
        } else {
            scanImage.setImageResource(R.drawable.scan_one);
            balancePay = "";
            unpaidAmount = "";
            currentBalance = "";
            Timber.i("更新骑行路径(骑行结束)");
            Intent intent = new Intent(MainActivity.this, RideSummaryActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("endBike", endBike);
            if (!isRidingEnd) {
                isRidingEnd = true;
                startActivityForResult(intent, TRIP_DETAIL_REQUEST);
            }
        }
        routeLayout.setVisibility(View.GONE);
        reserveLayout.setVisibility(View.GONE);
        useLayout.setVisibility(View.GONE);
        useScooterLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        mainTitleLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.VISIBLE);
        alarmImg.setVisibility(View.GONE);
        closeReserve.setVisibility(View.GONE);
        setCenter();
        handler.sendEmptyMessageDelayed(HANDLER_DISCONNECT, 2000);
        clearMap();

    }

    /*通知服务器关锁（本地关锁或上传旧数据）**/
    private void setUnLockClose(int oldDataUid, int runTime, long timestamp) {
        if (isUnLockClose) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30018");
        map.put("token", sp.getString("token", "null"));
        map.put("number", sp.getString("number", "null"));//单车编号
        if (oldDataUid > 0) {
            map.put("uid", "" + oldDataUid);
        } else {
            map.put("uid", sp.getString("uId", "null"));
        }
        map.put("date", "" + timestamp);//关锁时间戳
        map.put("runTime", "" + runTime);//使用时间
        String ble_power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(ble_power)) {//锁电量
            map.put("power", ble_power);
        }
        RetrofitHttp.getRetrofit(0).create(MapService.class).runEnd(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Timber.i("通知服务器关锁jsonString=" + response.body());
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    // The lock drops its close record once answered, so it is answered only when the server took it.
                    boolean taken = code == 200 || code == 202 || code == 30012 || code == 30015;
                    // A bicycle's record is cleared or acknowledged through BLEService, and a
                    // scooter's through the scooter commands; old records are cleared and live
                    // closes acknowledged.
                    if ("1".equals(bikeType)) {
                        if (mBLEService != null && taken) {
                            if (oldDataUid > 0) {
                                mBLEService.clearData();
                                Log.i(TAG, "onResponse: 主界面 清除旧数据");
                            } else {
                                mBLEService.setLockResponse();
                                Log.i(TAG, "onResponse: 主界面 关锁成功回复锁");
                            }
                        }
                    } else {
                        if (scooterService != null && taken) {
                            if (oldDataUid > 0) {
                                sendClearOldData();
                                Log.i(TAG, "onResponse: 主界面 滑板车清除旧数据");
                            } else {
                                sendCloseResponseCommand();
                                Log.i(TAG, "onResponse: 主界面 滑板车关锁成功回复锁");
                            }
                        }
                    }
                    // A 200 response carries the finished ride in "data" when the close ended it;
                    // type 2 opens the summary, and an empty string leaves the screen as it is.
                    if (code == 200) {
                        Object data = jsonObject.get("data");
                        if (data != null && !"".equals(data)) {
                            JSONObject endJSONObject = (JSONObject)data;
                            int type = jsonObject.getInt("type");
                            Timber.i("---->type=" + type);
                            if (type == 2) {
                                updateRidingEnd(gson, endJSONObject);
                                Timber.i("onResponse: ===============关锁成功，跳转结束界面");
                            }
                        }
                    } else if (code != 202) {
                        // 30012 and 30015 put the ride into the border state with area "1" or "2":
                        // the scan button is shown, the border dialog opens and the delayed
                        // disconnect is scheduled.
                        if (code == 30012) {//已关锁 在强制禁停区域
                            lockStatus = "0";//设置为未关锁状态
                            outArea = "1";//设置为禁停区域状态
                            scanLayout.setVisibility(View.VISIBLE);
                            showBorderDialog(getString(R.string.border_description_text));
                            stopUpdateWay();
                        } else if (code == 30015) {//已关锁 在城市外
                            lockStatus = "0";
                            outArea = "2";
                            scanLayout.setVisibility(View.VISIBLE);
                            showBorderDialog(getString(R.string.border_description_text));
                            stopUpdateWay();
                        } else {
                            CommonUtils.onFailure(MainActivity.this, code, TAG);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                isUnLockClose = false;// not uploaded: the next close report is sent again
                CommonUtils.serviceError(MainActivity.this, t);
            }
        });
    }

    /**
     * Pending timers are dropped while hidden and rebuilt by getBikeUseInfo on the next start.
     * Disconnect messages are left queued, so a scheduled disconnect still fires.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isWindowFocus = false;
        isMoveMapCenter = false;
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
        handler.removeMessages(HANDLER_USE_TIME);
        handler.removeMessages(HANDLER_MAP_MOVE_UPDATE);
        handler.removeMessages(HANDLER_MAP_RED_AREA);
        handler.removeMessages(HANDLER_LOCATION_MAP_CENTER);
        handler.removeMessages(HANDLER_IN_THE_LOCK);
        // During a ride, location keeps running in the background so the ride path and area checks
        // continue.
        if (!isRiding) {//如果手机不是骑行状态就停止地图定位。节省手机电量
            if (mLocationClient != null) mLocationClient.stopLocation();
        }
    }

    /**
     * 清空Map图层数据
     */
    private void clearMap() {
        numbers.clear();
        existAreaList.clear();//禁停区域
        boundaryAreaDetail = "";
        ridePath.clear();
        totalDistance = 0;
        if (redList.size() > 0) {
            redList.clear();
        }
        if (mMap != null) {
            mMap.clear();//清空地图单车
            isDrawStartImg = false;
            Timber.i("getRedArea: 调用了清空Map方法");
        }
    }

    /**
     * 初始化获取获取禁停区域
     */
    private void getRedArea(double cur_lat, double cur_lng, double target_lat, double target_lng, String ids) {
        areaList.clear();
        if (!TextUtils.isEmpty(ids)) {
            getStopArea(cur_lat, cur_lng, target_lat, target_lng, ids);
        } else {
            if (redList.size() > 0) redList.clear();
            getStopArea(cur_lat, cur_lng, target_lat, target_lng, "");
        }
    }

    /**
     * 更新骑行信息
     *
     * @param orbit     骑行轨迹
     * @param totalDistance 骑行总距离
     */
    public void updateRideInfo(String orbit, String totalDistance) {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30031");
        map.put("token", sp.getString("token", "null"));
        map.put("rideId", rideId);
        map.put("outArea", outArea);
        map.put("orbit", orbit);
        //骑行距离
        map.put("distance", totalDistance);

        map.put("lat", "" + curLat);
        map.put("lng", "" + curLng);
        RetrofitHttp.getRetrofit(0)
                .create(MapService.class)
                .updateRideInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        JSONObject jsonObject = response.body();
                        if (jsonObject != null) {
                            Log.i(TAG, "更新骑行信息: " + jsonObject.toString());
                        } else {
                            CommonUtils.onFailure(MainActivity.this, 500, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * 显示子骑士单车已结束骑行dialog
     *
     * @param title       dialog标题
     * @param description dialog描述
     * @param rideId      骑行Id
     * @param rideOutArea 是否在禁停区
     */
    private void showRiderFinishedDialog(String title, String description, String rideId, String rideOutArea) {
        if (riderFinishedDialog == null) {
            riderFinishedDialog = new RiderFinishedDialog(this, this, 0);
        } else {
            if (!riderFinishedDialog.isShowing()) {
                riderFinishedDialog.show();
            }
        }
        riderFinishedDialog.setData(title, description, rideId, rideOutArea);
    }
    
    //关闭单车已结束骑行dialog
    private void dismissRiderFinishedDialog() {
        if (riderFinishedDialog != null) {
            if (riderFinishedDialog.isShowing()) {
                riderFinishedDialog.dismiss();
            }
            riderFinishedDialog = null;
        }
    }

    /**
     * 子骑士进度回调
     *
     * @param rideId 骑行Id
     */
    @Override
    public void finishCall(String rideId) {
        for (int i = 0; i < bikes.size(); i++) {
            if (rideId.equals(bikes.get(i).getId())) {
                bikes.get(i).setRideStatus("2");//单车已经被关锁
            }
        }
        showRiderPopup();
    }

    /**
     * 维护骑行路径
     * @param locationCall 当前位置信息回调
     */
    @Override
    public void locationCall(LocationCall locationCall) {
        super.locationCall(locationCall);
        //维护骑行路径
        if (isRiding) {
            if (ridePath.size() > 0) {
                //上次保存的经纬度
                LatLng lastLatLng = ridePath.get(ridePath.size()-1);
                //此次定位的经纬度
                LatLng cur_latLng = getPreciseLatLng();
                if (lastLatLng.latitude != cur_latLng.latitude || lastLatLng.longitude != cur_latLng.longitude) {
                    ridePath.add(cur_latLng);
                    double distance = SphericalUtil.computeDistanceBetween(lastLatLng, cur_latLng);
                    totalDistance = CommonUtils.add(totalDistance, distance);
                    Log.i(TAG, "onLocationChanged: ------ 添加了也计算了---距离：" + totalDistance);
                }
            } else {
                Log.i(TAG, "onLocationChanged: ------ 添加了");
                ridePath.add(getPreciseLatLng());
            }
            //禁停状态改变时上传骑行信息
            String isOutArea = outAreaStatus(forcedBorderDistance, cityBorderDistance);
            if (!outArea.equals(isOutArea)) {
                outArea = isOutArea;
                uploadRideInfo();
            }
        }

        //地图一定时间无操作，将地图移动到中央
        if (routeLayout.getVisibility() == View.GONE && reserveLayout.getVisibility() == View.GONE
                && useLayout.getVisibility() == View.GONE && useScooterLayout.getVisibility() == View.GONE) {
            if (isMoveMapCenter) {
                handler.sendEmptyMessageDelayed(HANDLER_LOCATION_MAP_CENTER, 20*1000);
                isMoveMapCenter = false;
            }
        } else {
            isMoveMapCenter = true;
            handler.removeMessages(HANDLER_LOCATION_MAP_CENTER);
        }
    }

    /**
     * PolyUtil.encode packs the points into an encoded polyline string; an empty path uploads
     * nothing.
     */
    private void uploadRideInfo() {
        if (ridePath.size() > 0) {
            updateRideInfo(PolyUtil.encode(ridePath), ""+totalDistance);
        }
    }

    /**
     * Removes the screen, both receivers and the Bluetooth service. Unless the user logged out,
     * the whole app process is killed.
     */
    @Override
	protected void onDestroy() {
        super.onDestroy();
        CommonUtils.remove(this);
        unregisterReceiver(myBroadCast);
        unRegisterReceiver();
        unbindService(mServiceConnection);
        stopService(gattServiceIntent);
        if (!isLogOut) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
	protected void onServiceConnectedCallBack(ScooterService scooterService) {
        Log.i(TAG, "onServiceConnectedCallBack: ---主界面----初始化绑定服务回调");
        this.scooterService = scooterService;
    }

    /**
     * A found scooter is connected only while the screen is visible and riding; scanning stops
     * first.
     */
    @Override
	protected void onScanBLEDeviceCallBack(BluetoothDevice bluetoothDevice) {
        if (isWindowFocus && isRiding) {
            stopScanBLEDevice();
            connectScooter(bluetoothDevice.getAddress());//打招呼
            Log.i(TAG, "onScanBLEDeviceCallBack: -----主界面-----扫描蓝牙设备成功连接蓝牙--" +
                    "蓝牙mac地址为：" + bluetoothDevice.getAddress() + "---蓝牙名称为：" + bluetoothDevice.getName());
        }
    }

    /**
     * A scan that missed the scooter restarts for another 20 seconds until the device is found or
     * already connected.
     */
    @Override
	protected void onScanBLEDeviceNotCallBack(String address) {
        if (isWindowFocus && isRiding) {
            if (!isConnectedDevice(address)) {
                startScanBLEDevice(address, 20 * 1000);
                Log.i(TAG, "onScanBLEDeviceNotCallBack: ---主界面---扫描蓝牙失败！！！接着扫描");
            } else {
                Log.i(TAG, "onScanBLEDeviceNotCallBack: ---主界面---滑板车蓝牙已经连接，可以通讯");
            }
        }
    }

    /**
     * Start of the scooter handshake: notify registered, then key request, then device info in
     * onBLEGetKey, then an old-record check in onBLEDeviceInfo.
     */
    @Override
	protected void onBLEWriteNotify() {
        if (isWindowFocus && isRiding) {
            sendGetKeyCommand("YOUR_BLE_KEY");
            Log.i(TAG, "onBLEWriteNotify: -----主界面-----注册了通知回调，去获取key");
        }
    }

    /**
     * A key failure disconnects the scooter; onBLEDisconnected then rescans while riding.
     */
    @Override
	protected void onBLEGetKeyError() {
        sendDisconnectScooter();
        Log.i(TAG, "onBLEGetKeyError: ---主界面--获取Key失败，先断开蓝牙再扫描连接");
    }

    /**
     * The key flag is set even when hidden, so the ride clock can poll scooter info as soon as the
     * screen is back.
     */
    @Override
	protected void onBLEGetKey(String key, byte keyType) {
        isGetKey = true;
        if (isWindowFocus && isRiding) {
            sendGetDeviceInfo();
            Log.i(TAG, "onBLEGetKey: ----主界面----获取Key成功,去获取锁状态");
        }
    }

    /**
     * Speed arrives in tenths: 153 becomes 15.3 followed by the km/h unit. Mode 1 is intermediate,
     * 2 high, and any other value low.
     */
    @Override
	protected void onBLEScooterInfo(int power, int mode, int speed, int current, int voltage) {
        if (isWindowFocus && isRiding) {
            Log.i(TAG, "onBLEScooterInfo: ---主界面---获取到滑板车信息 电量= " + power + " 模式= " + mode + " 速度= " + speed);
            speedText.setText(Double.parseDouble(""+speed)/10+getString(R.string.km_h));
            powerText.setText(power+"%");
            if (mode == 1) {
                modeText.setText(getString(R.string.intermediate_speed));
            } else if (mode == 2) {
                modeText.setText(getString(R.string.high_speed));
            } else {
                modeText.setText(getString(R.string.low_speed));
            }
        }
    }

    /**
     * State bits are checked in order: 0x40 (stored record) first, then 0x01 (open), then 0x02
     * (closed). For example, 0x41 takes the stored-record branch only.
     */
    @Override
	protected void onBLEDeviceInfo(int voiceCount, int state, String version) {
        if (isWindowFocus && isRiding) {
            Log.i(TAG, "onBLEDeviceInfo: ---主界面---获取到锁状态信息");
            if ((state & 0b01000000) != 0) {//有旧数据
                sendGetOldData();
                Log.i(TAG, "onBLEDeviceInfo:  ---主界面--有旧数据，去获得旧数据");
            } else if ((state & 0b00000001) != 0) {//无旧数据 锁是开着的状态
                Log.i(TAG, "onBLEDeviceInfo:  ---主界面---无旧数据，锁是开着的状态，可以进行通信了");
            } else if ((state & 0b00000010) != 0) {//无旧数据 锁是关着的状态
                Log.i(TAG, "onBLEDeviceInfo:  ----主界面---无旧数据，锁是关着的状态");
            }
        }
    }

    /**
     * A stored record is reported with its own user id, so setUnLockClose clears it rather than
     * acknowledging a live close.
     */
    @Override
	protected void onBLEScooterOldData(long timestamp, long time, long userId) {
        if (isWindowFocus && isRiding) {
            Log.i(TAG, "onBLEScooterOldData: ----主界面---- 获取到旧数据 向服务器上传旧数据");
            setUnLockClose(Integer.parseInt("" + userId), Integer.parseInt("" + time), timestamp);
        }
    }

    /**
     * Ignored while the scan screen is open. Status 1 reports the close to the server and blocks
     * duplicate reports; status 2 shows a failure toast.
     */
    @Override
	protected void onBLEScooterCloseCallBack(int closeStatus, long timestamp, long time) {
        if (!isScanUnlock) {
            Log.i(TAG, "onBLEBicnmanOpenCallBack: ---主界面---收到蓝牙关锁通知 status = " + closeStatus);
            if (closeStatus == 1) {
                setUnLockClose(0, Integer.parseInt("" + time), timestamp);
                isUnLockClose = true;
                Log.i(TAG, "onBLEBicnmanOpenCallBack: ---主界面---关锁成功,通知服务器关锁成功");
            } else if (closeStatus == 2) {
                Toast.makeText(MainActivity.this, getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
                Log.i(TAG, "onBLEBicnmanOpenCallBack: ---主界面---关锁失败！！");
            }
        }
    }

    /**
     * Only scooters react. The key is dropped, and while visible and riding, a 20-second scan for
     * the stored MAC starts if system Bluetooth is on.
     */
    @Override
	protected void onBLEDisconnected() {
        if ("2".equals(bikeType)) {
            isGetKey = false;
            if (isWindowFocus && isRiding) {
                if (isOpenBlue()) {//系统蓝牙开关是否开启
                    startScanBLEDevice(sp.getString("sp_mac_address","").toUpperCase(), 20*1000);
                    Log.i(TAG, "onBLEDisconnected: --主界面--蓝牙断开连接,重新扫描");
                } else {
                    Log.i(TAG, "onBLEDisconnected: --主界面--蓝牙断开连接,系统蓝牙开关被用户关闭！！！");
                }
            }
        }
    }

    /**
     * When system Bluetooth is switched back on during a scooter ride, scanning for the stored
     * scooter resumes.
     */
    @Override
	protected void onSystemBLEOpen() {
        if ("2".equals(bikeType)) {
            if (isWindowFocus && isRiding) {
                if (isOpenBlue()) {
                    startScanBLEDevice(sp.getString("sp_mac_address","").toUpperCase(), 20*1000);
                    Log.i(TAG, "onSystemBLEClose: ---主界面---接收到系统蓝牙 开关 开启 ，重新扫描连接蓝牙");
                }
            }
        }
    }

    /**
     * Any command error drops the key; while visible and riding, the scooter is disconnected so
     * the reconnect cycle starts again.
     */
    @Override
	protected void onBLECommandError(int errorStatus) {
        isGetKey = false;
        if (isWindowFocus && isRiding) {
            Log.i(TAG, "onBLECommandError: ---主界面---发送某个指令失败，先断开蓝牙再扫描连接状态"
                    + "原因是 "
                    + "1：CRC认证错误 "
                    + "2：未获取通信KEY "
                    + "3：通信KEY错误"
                    +"---status = "+errorStatus);
            sendDisconnectScooter();
        }
    }

    /**
     * Dispatches app broadcasts by action; delivery runs on the main thread, so views and the
     * handler are used directly.
     */
    private class MyBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Result of the unlock screen. Ride displays are reset to zero and the reservation
            // countdown stops. An empty closeTimestamp means the lock opened and the ride is on; a
            // value means it already closed there, and that close is reported to the server.
            if ("unlocking_success".equals(intent.getAction())) {//解锁成功
                isShowBorder = false;
                useTime.setText("00:00");
                scooterTime.setText("00:00");
                speedText.setText("0"+getString(R.string.km_h));
                powerText.setText("0%");
                modeText.setText(getString(R.string.low_speed));

                isUnLockClose = false;
                handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
                //单车编号 骑行时间 关锁时间戳
                String number = intent.getStringExtra("number");
                String runTime = intent.getStringExtra("runTime");
                closeTimestamp = intent.getStringExtra("timestamp");
                boundaryArea = (BoundaryArea) intent.getSerializableExtra("boundaryArea");
                if (boundaryArea != null) {
                    setBoundaryArea(boundaryArea);
                }
                Timber.i("=====bike_number=====" + number + "--runTime--" + runTime+"--closeTimestamp--"+closeTimestamp);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("number", number);
                edit.apply();
                if (!callUnlocking) {//调用红包区域
                    String bike_area_id = sp.getString("sp_red_bike_area_id", "");
                    getRedArea(curLat, curLng, curLat, curLng, bike_area_id);
                    if (TextUtils.isEmpty(closeTimestamp)) {//开锁成功 closeTimestamp 为空
                        callUnlocking = true;
                        useScooterLayout.setVisibility(View.VISIBLE);
                        scanLayout.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(shared.getString("ble_unlock_flag", ""))) {
                            handler.sendEmptyMessage(HANDLER_LOCKING_HINT);
                        }
                    } else {//已关锁
                        if (!TextUtils.isEmpty(runTime)) {
                            setUnLockClose(0, Integer.parseInt(runTime), Long.parseLong(closeTimestamp));
                            isUnLockClose = true;
                            Timber.i("onReceive: 开锁界面结束，调用了主界面通知服务器关锁");
                        }
                        callUnlocking = false;
                    }
                }
            } else if ("map_init_get_bike".equals(intent.getAction())) {//附近单车
                getRedArea(curLat, curLng, curLat, curLng, "");
                if (bikeState != 2) {
                    // 目标地点的位置（经纬度）
                    getBike(curLat, curLng, curLat, curLng);
                }
                if (bikeState == 1) {
                    LatLng target = new LatLng(Double.parseDouble(sp.getString("latitude", "null")), Double.parseDouble(sp.getString("longitude", "null")));
                    getRoute(target);
                } else if (bikeState == 2) {
                    if (!callUnlocking) {
                        String bikeAreaId = sp.getString("sp_red_bike_area_id", "");
                        getRedArea(curLat, curLng, curLat, curLng, bikeAreaId);
                        Log.i("-------------", "地图初始化调用了骑行状态");
                        callUnlocking = true;
                    }
                }

            } else if ("map_move_end".equals(intent.getAction())) {
                double target_lat = intent.getDoubleExtra("Latitude", 0.0);
                double target_lng = intent.getDoubleExtra("Longitude", 0.0);
                Timber.i("目的地经纬度=" + target_lat + "---" + target_lng + "当前经纬度=" + curLat + ">>" + curLng);
                if (routeLayout.getVisibility() == View.GONE && reserveLayout.getVisibility() == View.GONE
                        && useLayout.getVisibility() == View.GONE && useScooterLayout.getVisibility() == View.GONE) {
                    if (isMapMoveUpdate) {
                        overlay.removeFromMap();
                        areaList.clear();
                        getStopArea(curLat, curLng, target_lat, target_lng, "");
                        getBike(curLat, curLng, target_lat, target_lng);
                        isMapMoveUpdate = false;
                        handler.sendEmptyMessageDelayed(HANDLER_MAP_MOVE_UPDATE, 1000 * 5);
                        Timber.i("onReceive: 地图移动刷新数据了");
                    } else {
                        Timber.i("onReceive: 地图移动了，但没到刷新数据时间！！！！");
                    }
                    handler.removeMessages(HANDLER_LOCATION_MAP_CENTER);
                    handler.sendEmptyMessageDelayed(HANDLER_LOCATION_MAP_CENTER, 1000 * 20);
                    isMoveMapCenter = false;
                }

            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_CLOSE_STATUS".equals(intent.getAction())) {
                Timber.i("onReceive: 主界面接收到设备关锁指令");
                int status = intent.getIntExtra("status", 0);
                int runTime = intent.getIntExtra("runTime", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Timber.i("onReceive: runTime="+runTime);
                Timber.i("onReceive: status="+status);
                Timber.i("onReceive: timestamp="+timestamp);
                if (status == 0) {
                    setUnLockClose(0, runTime, timestamp);
                    isUnLockClose = true;
                    Timber.i("onReceive: 设备通知关锁了，调用了主界面通知服务器关锁");
                }
            } else if ("update_user_info".equals(intent.getAction())) {
                getUserDetailInfo();
            } else if ("com.pgt.lockble.ACTION_BLE_WRITE_NOTIFY".equals(intent.getAction())) {//注册通知回调成功
                if (isWindowFocus && isRiding) {
                    Timber.i("onReceive: 主界面 通知写成功，准备获取key");
                    mBLEService.getOpenKey();
                }
            } else if ("com.pgt.lockble.ACTION_BLE_GET_KEY".equals(intent.getAction())) {//kEY获取成功
                if (isWindowFocus && isRiding) {
                    Timber.i("onReceive: 主界面 KEY获取成功，去获得锁状态");
                    mBLEService.getLockStatus();
                }
            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_STATUS".equals(intent.getAction())) {//获取锁状态成功
                if (isWindowFocus && isRiding) {
                    int openStatus = intent.getIntExtra("openStatus", 1);
                    int power = intent.getIntExtra("power", 0);
                    int hasOld = intent.getIntExtra("hasOld", 1);
                    long timeStamp = intent.getLongExtra("timestamp", 0);
                    if (hasOld == 0) {
                        Timber.i("onReceive: 主界面 获取到锁状态 , 有旧数据，去获得旧数据");
                        mBLEService.getOldData();
                    } else {
                        Timber.i("onReceive: 主界面 获取到锁状态 , 无旧数据，可以通讯了");
                    }
                }
            } else if ("com.pgt.lockble.ACTION_BLE_HAVE_OLD_DATA".equals(intent.getAction())) {
                if (isWindowFocus && isRiding) {
                    Timber.i("onReceive: 主界面 获取到旧数据 向服务器上传旧数据");
                    int uid = intent.getIntExtra("uid", 0);
                    int runTime = intent.getIntExtra("runTime", 0);
                    long timestamp = intent.getLongExtra("timestamp", 0);
                    // The record is reported with its own uid, so a successful reply clears it
                    // from the lock.
                    setUnLockClose(uid, runTime, timestamp);
                }
            } else if ("com.pgt.lockble.ACTION_BLE_GET_DATA_TIME_OUT".equals(intent.getAction())) {
                if (isWindowFocus && isRiding) {
                    Timber.i("onReceive: 主界面 获取设备数据超时,5秒后检查还未获取到设备数据,先断开再重新连接");
                    mBLEService.disconnect();
                    String mac = sp.getString("sp_mac_address", "");
                    if (!TextUtils.isEmpty(mac)) {
                        mBLEService.autoConnect(mac);
                    }
                }
            } else if ("remote_login_broadcast".equals(intent.getAction())) { //远程登录广播
                // Keeps onDestroy from killing the process when another login ends this session.
                isLogOut = true;
            } else if ("google_push_broadcast".equals(intent.getAction())) {//google推送广播
                if (isWindowFocus) {
                    CommonUtils.remoteLoginDialog(MainActivity.this);
                }
            } else if ("push_email_message_count".equals(intent.getAction())) { //邮箱推送消息count
                String messageCount = intent.getStringExtra("messageCount");
                showMessage(messageCount);
            } else if ("refresh_bike_use_info".equals(intent.getAction())) {
                if (isWindowFocus && isRiding) {
                    getBikeUseInfo();
                }
            } else if ("recharge_pay_success".equals(intent.getAction())) {//充值支付成功
                // Kept for the receipt dialog's balance calculation in handlerUnpaidTrip.
                rechargeBalance = intent.getStringExtra("amount");
            } else if ("finished_riding".equals(intent.getAction())) {//子骑士已经结束骑行
                if (maxRideCount > 1) {
                    if (isWindowFocus && isRiding) {
                        String finishedRideId = intent.getStringExtra("rideId");
                        String rideUserPhone = intent.getStringExtra("rideUser");
                        String finishedRideOutArea = intent.getStringExtra("rideOutArea");
                        if (rideId.equals(finishedRideId)) {
                            String title = getString(R.string.your_bike_is_locked);
                            showRiderFinishedDialog(title, getString(R.string.your_bike_is_locked_description), finishedRideId, finishedRideOutArea);
                        } else {
                            String title = getString(R.string.a_rider_is_finished_title);
                            String description = String.format(getString(R.string.finished_description), rideUserPhone);
                            showRiderFinishedDialog(title, description, finishedRideId, finishedRideOutArea);
                        }
                    }
                }
            }
        }
    }
}
