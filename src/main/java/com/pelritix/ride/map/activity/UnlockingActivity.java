/*
 * Runs one unlock attempt for a bike or scooter. It first posts the unlock request with the number
 * and position from the launching intent. On a granted unlock, two tracks then race to one
 * success. In one, deblocking polls the server once a second through handler message 0. In the
 * other, the lock is opened over Bluetooth: bike type 1 goes through BLEService broadcasts and
 * other types through the scooter base-class callbacks, and the opening is reported with
 * setUnLockSuccess. The flags isTCP, isBLE, isUploadUnlockSuccess and isPause keep the success
 * broadcast, the success upload and the error dialog from running twice, and onDestroy stops the
 * handler and releases the service and receivers.
 */
package com.pelritix.ride.map.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelritix.ride.R;
import com.pelritix.ride.base.MyApplication;
import com.pelritix.ride.bluetooth.BLEService;
import com.pelritix.ride.map.bean.BoundaryArea;
import com.pelritix.ride.map.bean.LockBean;
import com.pelritix.ride.map.service.MapService;
import com.pelritix.ride.personal.activity.RechargeActivity;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.NotSufficientFundsDialog;
import com.pelritix.ride.utils.RetrofitHttp;
import com.omni.ble.library.activity.BaseScooterServiceActivity;
import com.omni.ble.library.service.ScooterService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * 描        述：开锁页面
 */

public class UnlockingActivity extends BaseScooterServiceActivity implements View.OnClickListener {

    /**
     * Application object whose mac and dateTime fields carry the lock address and the server's
     * unlock timestamp text between the reply handlers and the Bluetooth steps.
     */
    private MyApplication myApplication;
    private TextView titleText;
    private ImageView unlockingImg;
    private Animation animation;
    /**
     * Counts poll replies with code 30010 from deblocking. The 121st such reply ends the attempt,
     * which is at least about two minutes at one poll per second.
     */
    private int count = 0;
    private String number;//车辆编号
    /**
     * Set by the first showDialog and by onDestroy. Once true, later error dialogs are skipped and
     * a 30010 reply no longer reschedules the poll.
     */
    private boolean isPause = false;//重复执行标记位
    private SharedPreferences sp;
    private static final String TAG = "UnlockingActivity";
    /**
     * True while an unlock is granted or a lock connection is under way. The back key and the back
     * button then only show a hint. It is cleared when the lock or server reports failure or the
     * bike is in use.
     */
    private boolean isOpen = false;//是否开锁成功
    private BLEService mBLEService = null;
    private ScooterService scooterService = null;
    /**
     * Values from the launching screen. outArea is parsed as a byte whenever an open command is
     * sent, so it must be numeric text. curLat and curLng go into the request and are forwarded by
     * skipActivity.
     */
    private String curLat, curLng, outArea, inputNumber;
    /**
     * Set once the bike lock confirms its old data was cleared. The next bleUnlock then sends the
     * open command at once instead of connecting again.
     */
    private boolean isRepetition = false;
    /**
     * True after the server answers 30001. Lock-status handlers then show the in-use dialog
     * instead of opening the lock.
     */
    private boolean isUse = false;
    /**
     * Optional extra. When it is set, the MAC is saved and the Bluetooth unlock runs only if isMe
     * matches the lock MAC.
     */
    private String rideUser;
    /**
     * 1 selects the BLEService bike path in bleUnlock and any other value the scooter path.
     * onBLEDisconnected rescans only for 2.
     */
    private int bikeBleConnectType;
    /**
     * Power text from the server. Handler message 1 parses it and compares it with 320.
     */
    private String lockPower;
    /**
     * isTCP marks that the server poll confirmed the unlock, and isBLE that the Bluetooth upload
     * did. Either one stops the other track from broadcasting success again and stops rescans and
     * close handling.
     */
    private boolean isTCP = false;
    private boolean isBLE = false;
    /**
     * When it is "0": the BLE unlock flag is saved, declining to enable Bluetooth reports the
     * failure to the server, and an already open scooter is sent a close command before reopening.
     */
    private String tcpConnected;
    /**
     * Every call to setUnLockSuccess is gated on this flag, so the success upload goes out at most
     * once, however many callbacks report the lock open.
     */
    private boolean isUploadUnlockSuccess = false;
    /**
     * City area from the unlock reply, forwarded in the success broadcast. It stays null when the
     * reply has none.
     */
    private BoundaryArea boundaryArea = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept so dismissBlueDialog and dismissErrorDialog can close the dialogs from showDialog,
     * sendBroadCastMain and onDestroy.
     */
    private AlertDialog bleDialog = null;
    private AlertDialog errorDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.add(this);
        // Must run before initView, because initView ends by sending the unlock request, which
        // reads sp, number and position set here.
        init();
        setContentView(R.layout.unlocking_activity);
        initView();
    }

    /**
     * 初始化
     */
    private void init() {
        // save_name holds the token, the uId, the stored MAC and the lock power read throughout.
        // saveExitValue writes to a separate file.
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        myApplication = (MyApplication) getApplication();
        number = getIntent().getStringExtra("number");
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        outArea = getIntent().getStringExtra("outArea");
        inputNumber = getIntent().getStringExtra("inputNumber");
        rideUser = getIntent().getStringExtra("rideUser");
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Receivers and services are registered before initBluetooth sends the unlock request, so
        // the broadcasts and callbacks its reply triggers have a listener.
        findViewById(R.id.main_back_layout).setOnClickListener(this);
        titleText = findViewById(R.id.main_title_text);
        titleText.setText(getString(R.string.unlocking_title_text));
        CommonUtils.setFont(this, titleText, "Montserrat-SemiBold");
        unlockingImg = findViewById(R.id.unlocking_image);
        registerLocalReceiver();
        initBroadCast();
        initService();
        initBluetooth();
        initAnimation();
    }

    /**
     * 注册本地绑定服务发送过来的广播
     */
    private void initBroadCast() {
        // Actions broadcast locally by BLEService on the bike path. The receiver below advances
        // one step of the connect, key, status and open chain per action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pgt.lockble.ACTION_BLE_WRITE_NOTIFY");//注册了通知
        filter.addAction("com.pgt.lockble.ACTION_BLE_GET_KEY");//获取到key
        filter.addAction("com.pgt.lockble.ACTION_BLE_HAVE_OLD_DATA");//设备表示有旧数据未上传
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_OPEN_STATUS");//获取到开锁成功
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_STATUS");//获取到了锁的状态
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_CLEAR_DATA");//清除旧数据
        filter.addAction("com.pgt.lockble.ACTION_BLE_CONNECTED");//连接蓝牙成功
        filter.addAction("com.pgt.lockble.ACTION_BLE_DISCONNECTED");//断开连接
        filter.addAction("com.pgt.lockble.ACTION_BLE_GET_DATA_TIME_OUT");//获取数据超时
        filter.addAction("com.pgt.lockble.ACTION_BLE_DISCONNECTED");//断开连接
        filter.addAction("com.pgt.lock.ble.gprs.ACTION_BLE_STATE_ON");//系统蓝牙开启
        filter.addAction("com.pgt.lockble.ACTION_BLE_LOCK_CLOSE_STATUS");//获取到关锁成功
        // Unregistered in onDestroy with the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * 初始化服务
     */
    private void initService() {
        Intent service = new Intent(this, BLEService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds.
        // mBLEService stays null until onServiceConnected runs.
        startService(service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化蓝牙连接
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on devices without Bluetooth, and isOpenBlue then reports off. The
        // unlock request is sent from here.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        unlock();
    }

    /**
     * 判断蓝牙是否开启
     *
     * @return
     */
    private boolean isOpenBlue() {
        // False for a missing adapter or a disabled one. The reply handlers then show the enable
        // dialog instead of connecting.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * 开锁动画
     */
    private void initAnimation() {
        animation = AnimationUtils.loadAnimation(this, R.anim.refresh);
        LinearInterpolator lir = new LinearInterpolator();
        animation.setInterpolator(lir);
        // The spinning image runs until showDialog, skipActivity, sendBroadCastMain or onDestroy
        // clears it.
        unlockingImg.startAnimation(animation);
    }

    /**
     * 开启蓝牙Dialog
     */
    private void showOpenBlueDialog(final String tcpConnected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so one of the two buttons must be chosen. After a confirm, the state-on
        // broadcast and onSystemBLEOpen dismiss the dialog and resume with bleUnlock.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.network_hint));
        builder.setMessage(getString(R.string.bluetooth_to_sweep_yards));
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 1);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining with tcpConnected "0" reports the failure to the server with the
                // stored timestamp. Otherwise the server poll, if it was started, keeps running.
                if ("0".equals(tcpConnected)) {
                    unLockFail(myApplication.dateTime);
                }
                dialog.dismiss();
            }
        });
        bleDialog = builder.create();
        bleDialog.show();
    }

    /**
     * 关闭蓝牙Dialog
     */
    private void dismissBlueDialog() {
        // Does nothing without a dialog. Nulling the field makes repeated calls from showDialog,
        // sendBroadCastMain and onDestroy harmless no-ops.
        if (null != bleDialog) {
            if (bleDialog.isShowing()) {
                bleDialog.dismiss();
            }
            bleDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches. While isOpen is true it only shows a hint, so the
        // user cannot leave mid-unlock.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOpen) {
                CommonUtils.hintDialog(this, getString(R.string.do_not_return));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开锁请求
     */
    private void unlock() {
        Map<String, String> map = new HashMap<>();
        // Request type 30004 with the token, which is the literal "null" when none is stored. The
        // position is concatenated, so a missing curLat extra is sent as the text "null".
        map.put("requestType", "30004");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", number);
        map.put("startLat", "" + curLat);
        map.put("startLng", "" + curLng);
        // inputNumber and rideUser are sent only when non-empty.
        if (!TextUtils.isEmpty(inputNumber)) {
            map.put("inputNumber", inputNumber);
        }
        map.put("moreRide", "1");
        if (!TextUtils.isEmpty(rideUser)) {
            map.put("rideUser", rideUser);
        }
        // This is sent again after old data is uploaded and cleared, so the reply handling below
        // can run more than once per screen, refreshing the MAC and timestamp each time.
        MapService request = RetrofitHttp.getRetrofit(0).create(MapService.class);
        Call<JSONObject> call = request.unlocking(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                // An empty body is routed to onFailure as an HttpException, so it shows the same
                // service error as a network failure.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                Timber.i("onResponse: 单车开锁---POST：" + jsonObject.toString());
                try {
                    int code = jsonObject.getInt("code");
                    //200是正常返回
                    if (code == 200) {
                        // Code 200 means the unlock is granted. The MAC and timestamp go to the
                        // application object for the Bluetooth steps, and bikeType picks the path
                        // in bleUnlock.
                        isOpen = true;
                        isUse = false;
                        JSONObject obj = (JSONObject) jsonObject.get("data");
                        LockBean lockBean = gson.fromJson(obj.toString(), LockBean.class);
                        lockPower = lockBean.getPower();//锁电量
                        myApplication.mac = lockBean.getMac();
                        myApplication.dateTime = lockBean.getDate();
                        bikeBleConnectType = Integer.parseInt(lockBean.getBikeType());//车辆类型
                        tcpConnected = lockBean.getTcpConnected();
                        if ("0".equals(tcpConnected)) {
                            saveExitValue("ble_unlock_flag", "1");
                        }
                        if (lockBean.getRedpackRule() != null) {
                            saveSpValue("sp_red_bike_area_id", lockBean.getRedpackRule().getArea_ids());
                        }
                        if (null != lockBean.getCityVo()) {
                            boundaryArea = lockBean.getCityVo();
                        }
                        //1: Open 0: FAILED
                        if ("1".equals(lockBean.getData())) {
                            // For data "1", the server poll starts and, for the rider's own lock,
                            // the Bluetooth path runs in parallel. Whichever confirms first sends
                            // the success broadcast.
                            deblocking();
                            if (TextUtils.isEmpty(rideUser) || isMe(myApplication.mac)) {
                                saveSpValue("sp_mac_address", myApplication.mac);
                                // With Bluetooth off, the dialog waits for the user, and bleUnlock
                                // runs later from the state-on handlers.
                                if (!isOpenBlue()) {
                                    showOpenBlueDialog(tcpConnected);
                                    return;
                                }
                                bleUnlock();
                            }
                        } else if ("0".equals(lockBean.getData())) {
                            // Data "0" means the bike number is wrong.
                            showDialog(getResources().getString(R.string.bike_numbers_wrong));
                        }
                    } else if (code == 201) {
                        showDialog(getResources().getString(R.string.in_the_location));
                    } else if (code == 202) {
                        showDialog(getResources().getString(R.string.bike_number_not_exist));
                    } else if (code == 20004) {
                        showDialog(getResources().getString(R.string.suspension_of_cycling));
                    } else if (code == 30001) {
                        // 30001 means the bike is in use. With both mac and date in the reply, the
                        // lock is still connected over Bluetooth, so lock-status handlers can
                        // upload old data or show the in-use dialog. Without them, the in-use
                        // dialog shows at once.
                        isUse = true;
                        String mac = "";
                        String date = "";
                        if (jsonObject.has("mac")) {
                            mac = jsonObject.getString("mac");
                        }
                        if (jsonObject.has("date")) {
                            date = jsonObject.getString("date");
                        }
                        if (jsonObject.has("power")) {
                            lockPower = jsonObject.getString("power");
                        }
                        if (jsonObject.has("bikeType")) {
                            bikeBleConnectType = jsonObject.getInt("bikeType");
                        }
                        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(date)) {
                            myApplication.mac = mac;
                            myApplication.dateTime = date;
                            if (!isOpenBlue()) {
                                // A fixed "0" is passed, so declining Bluetooth here always
                                // reports the failure to the server.
                                showOpenBlueDialog("0");
                            } else {
                                bleUnlock();
                            }
                            Timber.i("onResponse: 30001 蓝牙开锁，单车正在使用中，调用连接蓝牙设备方法");
                        } else {
                            showDialog(getString(R.string.bicycle_is_in_use));
                        }
                    } else if (code == 30002) {
                        showDialog(getString(R.string.bicycle_has_been_damaged));
                    } else if (code == 30003) {
                        showDialog(getResources().getString(R.string.bicycle_has_been_scrapped));
                    } else if (code == 30004) {
                        showDialog(getResources().getString(R.string.bicycle_has_been_reservation));
                    } else if (code == 30005) {
                        // 30005 is treated as already unlocked. The success broadcast carries only
                        // the number, with no boundary area or times.
                        Intent intent = new Intent();
                        intent.setAction("unlocking_success");
                        intent.putExtra("number", number);
                        sendBroadcast(intent);
                        finish();
                    } else if (code == 30006) {
                        showDialog(getResources().getString(R.string.has_a_bike_of_appointment));
                    } else if (code == 30007) {
                        showDialog(getResources().getString(R.string.not_through_the_certification));
                    } else if (code == 30008) {
                        // 30008 means insufficient funds. Confirm opens recharge and dismiss opens
                        // the capture screen, both through skipActivity, which finishes this
                        // screen.
                        new NotSufficientFundsDialog(UnlockingActivity.this, new NotSufficientFundsDialog.ConfirmCall() {
                            @Override
                            public void confirmCall() {
                                skipActivity(1);
                            }
                        }, new NotSufficientFundsDialog.DismissCall() {
                            @Override
                            public void dismissCall() {
                                skipActivity(2);
                            }
                        }, 0);
                    } else if (code == 30009) {
                        showDialog(getResources().getString(R.string.unpaid_orders));
                    } else if (code == 30011) {
                        showDialog(getResources().getString(R.string.you_have_use_other_bike));
                    } else if (code == 30013) {
                        showDialog(getResources().getString(R.string.unbound_bank_card));
                    } else if (code == 30017) {
                        showDialog(getString(R.string.unlock_maximum));
                    } else if (code == 30018) {
                        showDialog(getString(R.string.bicycle_has_been_offline));
                    } else if (code == 30019) {
                        showDialog(getString(R.string.bike_not_activated));
                    } else if (code == 30021) {
                        showDialog(getString(R.string.out_area_no_unlocking));
                    } else if (code == 30022) {
                        showDialog(getString(R.string.low_battery));
                    } else {
                        // Any code not listed goes to the shared failure handler with this
                        // screen's tag.
                        CommonUtils.onFailure(UnlockingActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed, and no dialog is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnlockingActivity.this, t);
            }
        });
    }

    /**
     * 蓝牙开锁逻辑
     */
    private void bleUnlock() {
        // Bike path. Message 1 checks the server power 20000 ms later: for example, lockPower
        // "300" is below 320 and shows the maintenance dialog, while "350" does nothing.
        if (bikeBleConnectType == 1) {
            handler.sendEmptyMessageDelayed(1, 20000);//延时 20秒检查锁电量
            Log.i(TAG, "onResponse: 执行单车蓝牙");
            // isRepetition is set only after the lock confirms its data was cleared. The open
            // command then goes straight out with the new server timestamp and the outArea byte.
            if (isRepetition) {
                Timber.i("onResponse: 蓝牙开锁，直接发开锁指令");
                mBLEService.setOpenLock(Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
            } else {
                Timber.i("onResponse: 蓝牙开锁，调用连接蓝牙设备方法");
                // autoConnect starts the broadcast chain. Connected sets isOpen, notify registered
                // leads to getOpenKey, key leads to getLockStatus, and the status either opens the
                // lock or fetches old data.
                mBLEService.autoConnect(myApplication.mac);
            }
        } else {
            Log.i(TAG, "onResponse: 执行滑板车蓝牙");
            // Scooter path. It needs the base class's service, so nothing is sent before
            // onServiceConnectedCallBack has stored it.
            if (scooterService != null) {
                // The address is upper-cased for both the check and the scan. An unconnected
                // scooter is scanned for 20000 ms, and onScanBLEDeviceCallBack connects when it is
                // found.
                if (!isConnectedDevice(myApplication.mac.toUpperCase())) {
                    startScanBLEDevice(myApplication.mac.toUpperCase(), 20000);
                    Log.i(TAG, "onResponse: 蓝牙未连接,先扫描蓝牙，不然直接连接蓝牙连不上！");
                } else {
                    // An already connected scooter gets the open command directly. uId from
                    // preferences must be numeric text for Integer.parseInt.
                    sendScooterOpenCommand(Integer.parseInt(sp.getString("uId", "")),
                            Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
                    Log.i(TAG, "onResponse: 蓝牙已连接,直接发开锁指令");
                }
            }
        }
    }

    /**
     * 跳转个人中心页面充值页面或拍照开锁页面
     *
     * @param type
     */
    private void skipActivity(int type) {
        // Type 1 opens recharge and any other value the capture screen. The position, outArea and
        // rideUser are forwarded, but not the bike number.
        unlockingImg.clearAnimation();
        Intent intent = new Intent();
        if (type == 1) {//充值
            intent.setClass(this, RechargeActivity.class);//余额不足
        } else {//手动开锁
            intent.setClass(this, CaptureActivity.class);//余额不足
        }
        intent.putExtra("curLat", curLat);
        intent.putExtra("curLng", curLng);
        intent.putExtra("outArea", outArea);
        intent.putExtra("rideUser", rideUser);
        startActivity(intent);
        finish();
    }

    /**
     * 判断是否是当前正在使用的车辆
     *
     * @param mac
     * @return
     */
    private boolean isMe(String mac) {
        // True only when a MAC was stored earlier and equals the given one. An empty store gives
        // false.
        String spMac = sp.getString("sp_mac_address", "");
        if (!TextUtils.isEmpty(spMac) && spMac.equals(mac)) {
            return true;
        }
        return false;
    }

    /**
     * 通知服务器开锁失败
     *
     * @param date
     */
    private void unLockFail(String date) {
        Map<String, String> map = new HashMap<>();
        // Request type 30024 reports the failure with the unlock timestamp. On code 200, the
        // failure dialog closes the screen.
        map.put("requestType", "30024");
        map.put("token", sp.getString("token", "null"));
        map.put("date", date);
        MapService request = RetrofitHttp.getRetrofit(0).create(MapService.class);
        Call<JSONObject> call = request.closeUnlocking(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "调用开锁失败接口成功: " + jsonObject.toString());
                try {
                    int code = jsonObject.getInt("code");
                    //200是正常返回
                    if (code == 200) {
                        String data = jsonObject.getString("data");
                        if ("1".equals(data)) {
                            showDialog(getString(R.string.unlock_failed));
                        } else {
                            showDialog(getString(R.string.unlock_failed));
                        }
                    } else {
                        CommonUtils.onFailure(UnlockingActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnlockingActivity.this, t);
            }
        });
    }

    /**
     * 保存字符串值
     *
     * @param key
     * @param value
     */
    private void saveSpValue(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        // apply writes save_name in the background, but later reads through sp in this process
        // already see the new value.
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 保存字符串值
     *
     * @param key
     * @param value
     */
    private void saveExitValue(String key, String value) {
        // Writes to save_login, a different preferences file from sp.
        SharedPreferences exitSp = getSharedPreferences("save_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = exitSp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 蓝牙连接失败弹窗
     */
    private void showDialog(String error) {
        // The teardown runs on every call, even when isPause then blocks the dialog: the pending
        // poll and power check are removed and the bike connection is dropped.
        dismissBlueDialog();
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (null != mBLEService) {
            mBLEService.disconnect();
        }
        //执行标记位
        if (isPause) return;
        // The first error wins. Errors that arrive later from either track are swallowed, so only
        // one dialog and one finish happen.
        isPause = true;
        unlockingImg.clearAnimation();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.network_hint));
        dialog.setMessage(error);
        dialog.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming the dialog finishes the screen, which ends the attempt through
                // onDestroy.
                finish();
            }
        });
        errorDialog = dialog.create();
        errorDialog.show();
    }

    /**
     * 关闭错误Dialog
     */
    private void dismissErrorDialog() {
        // Same no-op rule as dismissBlueDialog. sendBroadCastMain and onDestroy rely on it.
        if (null != errorDialog) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    /**
     * 通知服务器开锁
     */
    private void deblocking() {
        // Asks the server whether the lock opened. The reply decides whether to poll again after
        // 1000 ms through handler message 0.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30004");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", number);
        MapService request = RetrofitHttp.getRetrofit(0).create(MapService.class);
        Call<JSONObject> call = request.deblocking(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Timber.i("onResponse: 单车解锁---GET：" + response.body().toString());
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 202) {
                        // 202 means the server reports failure. isOpen is cleared so back works
                        // again, and the error dialog ends the screen.
                        isOpen = false;
                        showDialog(getResources().getString(R.string.unlock_failed));
                    } else if (code == 30005) {
                        // 30005 and 30014 both mean the lock opened on the server side, unless
                        // either track already won. isTCP marks the server track as the winner,
                        // and 30014 also forwards the unlock timestamp in the broadcast.
                        if (!isTCP && !isBLE) {
                            saveSpValue("sp_feedback_number", number);
                            isTCP = true;
                            sendBroadCastMain("", "");
                        }
                    } else if (code == 30014) {
                        if (!isTCP && !isBLE) {
                            saveSpValue("sp_feedback_number", number);
                            isTCP = true;
                            sendBroadCastMain("", myApplication.dateTime);
                        }
                    } else if (code == 30010) {
                        // 30010 means not open yet. For example, after 120 such replies the next
                        // makes count 121, which is over 120 and shows the timeout dialog. Earlier
                        // replies reschedule unless isPause was set by an error or onDestroy.
                        count++;
                        if (count > 120) {
                            showDialog(getResources().getString(R.string.unlock_time_out));
                        } else {

                            if (!isPause) {
                                handler.sendEmptyMessageDelayed(0, 1000);
                            }
                        }
                    } else {
                        CommonUtils.onFailure(UnlockingActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnlockingActivity.this, t);
            }
        });
    }

    /**
     * 开锁成功通知执行的代码
     */
    private void sendBroadCastMain(String runTime, String timestamp) {
        // Success exit. The dialogs, the power check and the animation are cleared, then
        // unlocking_success carries the number, boundary area, runTime and timestamp, which are
        // empty strings when unknown, before finishing.
        Timber.i("sendBroadCastMain: 跳转界面成功");
        dismissBlueDialog();
        dismissErrorDialog();
        handler.removeMessages(1);
        unlockingImg.clearAnimation();
        Intent intent = new Intent();
        intent.setAction("unlocking_success");
        intent.putExtra("number", number);
        intent.putExtra("boundaryArea", boundaryArea);
        intent.putExtra("runTime", runTime);
        intent.putExtra("timestamp", timestamp);
        sendBroadcast(intent);
        finish();
    }

    /**
     * 上传历史数据
     *
     * @param uid
     * @param timestamp
     * @param runTime
     */
    private void setOldBikeData(int uid, long timestamp, int runTime) {
        Map<String, String> map = new HashMap<>();
        // Uploads a ride left on the lock (type 30018) with its uid, timestamp and runTime, plus
        // the last stored power when one was saved.
        map.put("requestType", "30018");
        map.put("token", sp.getString("token", "null"));
        map.put("number", number);
        map.put("uid", "" + uid);
        map.put("date", "" + timestamp);
        map.put("runTime", "" + runTime);
        String power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(power)) {
            map.put("power", power);
        }
        MapService request = RetrofitHttp.getRetrofit(0).create(MapService.class);
        Call<JSONObject> call = request.runEnd(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Timber.i("onResponse: 77777777777777上传旧数据  " + response.body().toString());
                try {
                    int code = jsonObject.getInt("code");
                    //200是正常返回
                    if (code == 200) {
                        Timber.i("onResponse: 上传旧数据成功");
                        if (bikeBleConnectType == 1) {
                            mBLEService.clearData();
                        } else {
                            sendClearOldData();
                            unlock();
                        }
                    } else if (code == 202) {
                        Timber.i("onResponse: 上传旧数据成功");
                        if (bikeBleConnectType == 1) {
                            mBLEService.clearData();
                        } else {
                            sendClearOldData();
                            unlock();
                        }
                    } else {
                        CommonUtils.onFailure(UnlockingActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnlockingActivity.this, t);
            }
        });
    }

    /**
     * 开锁成功 向服务器上传开锁数据
     *
     * @param timestamp
     */
    private void setUnLockSuccess(long timestamp) {
        Map<String, String> map = new HashMap<>();
        // Reports the Bluetooth opening (type 30017) with the lock's timestamp. Power is sent only
        // after a lock-status or scooter-info callback saved one.
        map.put("requestType", "30017");
        map.put("token", sp.getString("token", "null"));
        map.put("date", "" + timestamp);
        map.put("number", number);
        String power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(power)) {
            map.put("power", power);
        }
        MapService request = RetrofitHttp.getRetrofit(0).create(MapService.class);
        Call<JSONObject> call = request.runStart(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Timber.i("onResponse: 66666666666666向服务器上传开锁成功  " + response.body().toString());
                try {
                    int code = jsonObject.getInt("code");
                    //200是正常返回
                    if (code == 200) {
                        String data = jsonObject.getString("data");
                        if ("1".equals(data)) {
                            // For data "1", unless the server track already won, the lock gets its
                            // open acknowledgement (through BLEService for bikes, the base class
                            // for scooters). isBLE then marks the Bluetooth track as the winner,
                            // and the success broadcast finishes the screen.
                            if (!isTCP && !isBLE) {
                                if (bikeBleConnectType == 1) {
                                    mBLEService.sendOpenResponse();
                                } else {
                                    sendOpenResponseCommand();
                                }
                                saveSpValue("sp_feedback_number", number);
                                isUploadUnlockSuccess = true;
                                isBLE = true;
                                Timber.i("onResponse: 通知服务器开锁成功");
                                sendBroadCastMain("", "");
                            }
                        } else {
                            // Other data values are only logged.
                            Timber.i("onResponse: 通知服务器开锁成功失败！！");
                        }
                    } else {
                        CommonUtils.onFailure(UnlockingActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnlockingActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Mirrors onKeyDown, so the on-screen back and the hardware key behave alike.
            case R.id.main_back_layout:
                if (isOpen) {
                    CommonUtils.hintDialog(this, getString(R.string.do_not_return));
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissBlueDialog();
        dismissErrorDialog();
        CommonUtils.remove(this);
        unlockingImg.clearAnimation();
        // isPause is set before the messages are removed, so a poll reply already in flight does
        // not reschedule message 0 after destroy.
        isPause = true;//停止执行任务
        handler.removeMessages(0);
        handler.removeMessages(1);
        // Unbinding does not stop the started BLEService. onServiceDisconnected is not called for
        // a normal unbind.
        unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unRegisterReceiver();
    }

    /**
     * 本地广播通知---绑定BLEService
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Every bike-path call goes through this reference, and the receiver's handlers assume
            // it is set.
            mBLEService = ((BLEService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLEService = null;
        }
    };

    /**
     * 电车蓝牙广播接收器
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bike-lock chain from BLEService. Each branch matches one registered action.
            if ("com.pgt.lockble.ACTION_BLE_CONNECTED".equals(intent.getAction())) {
                isOpen = true;
                Timber.i("onReceive: 蓝牙连接");
            } else if ("com.pgt.lockble.ACTION_BLE_DISCONNECTED".equals(intent.getAction())) {
                Timber.i("onReceive: 蓝牙断开");
            } else if ("com.pgt.lockble.ACTION_BLE_GET_DATA_TIME_OUT".equals(intent.getAction())) {
                Timber.i("onReceive: 获取设备数据超时,5秒后检查还未获取到设备数据,先断开再重新连接");
                // A data timeout drops the connection and reconnects to the same MAC, restarting
                // the chain.
                mBLEService.disconnect();
                mBLEService.autoConnect(myApplication.mac);
            } else if ("com.pgt.lockble.ACTION_BLE_WRITE_NOTIFY".equals(intent.getAction())) {
                Timber.i("onReceive: 注册了通知，准备获取key");
                mBLEService.getOpenKey();
            } else if ("com.pgt.lockble.ACTION_BLE_GET_KEY".equals(intent.getAction())) {
                Timber.i("onReceive: 获取到KEY ，去获取锁状态");
                mBLEService.getLockStatus();
            } else if ("com.pgt.lockble.ACTION_BLE_HAVE_OLD_DATA".equals(intent.getAction())) {
                Timber.i("onReceive: 获取到 旧数据 ");
                // Missing extras default to 0 and are uploaded as such.
                int uid = intent.getIntExtra("uid", 0);
                int runtime = intent.getIntExtra("runTime", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Timber.i("onReceive: runtime=" + runtime);
                Timber.i("onReceive: timestamp=" + timestamp);
                Timber.i("onReceive: uid=" + uid);
                setOldBikeData(uid, timestamp, runtime);
            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_OPEN_STATUS".equals(intent.getAction())) {
                Timber.i("onReceive: 接受到开锁成功 广播");
                int status = intent.getIntExtra("status", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Timber.i("onReceive: timestamp=" + timestamp);
                Timber.i("onReceive: status=" + status);
                // On this broadcast, status 0 means opened. Any other value is a failure that ends
                // the attempt.
                if (status == 0) {
                    if (!isUploadUnlockSuccess) {
                        isUploadUnlockSuccess = true;
                        setUnLockSuccess(timestamp);
                    }
                } else {
                    isOpen = false;
                    showDialog(getString(R.string.unlock_failed));
                }
            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_STATUS".equals(intent.getAction())) {
                Timber.i("onReceive: 获取到锁状态");
                // A missing openStatus or hasOld defaults to 1, which counts as closed and as no
                // old data.
                int localLockStatus = intent.getIntExtra("openStatus", 1);
                int power = intent.getIntExtra("power", 0);
                int hasOld = intent.getIntExtra("hasOld", 1);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Timber.i("onReceive: localLockStatus=" + localLockStatus);
                Timber.i("onReceive: power=" + power);
                Timber.i("onReceive: timestamp=" + timestamp);
                // Power is stored multiplied by 10, so 35 is saved as "350" and later sent by the
                // upload requests.
                saveSpValue("sp_lock_power", "" + power * 10);
                // hasOld 0 means old data is waiting. It is fetched, uploaded by setOldBikeData
                // and cleared before the unlock is retried.
                if (hasOld == 0) {
                    Timber.i("onReceive: 获取到锁状态 , 有旧数据");
                    mBLEService.getOldData();
                } else {
                    Timber.i("onReceive: 获取到锁状态 , 无旧数据");
                    // A lock that is already open under this unlock's timestamp needs only the
                    // success upload. For example, lock timestamp 12345 with dateTime "12345" and
                    // openStatus 0 goes here.
                    if (timestamp == Long.parseLong(myApplication.dateTime) && localLockStatus == 0) {
                        if (isUse) {
                            isOpen = false;
                            showDialog(getString(R.string.bicycle_is_in_use));
                            return;
                        }
                        if (!isUploadUnlockSuccess) {
                            isUploadUnlockSuccess = true;
                            setUnLockSuccess(timestamp);
                        }
                    } else {
                        // Any other status means this unlock has not opened the lock yet. An
                        // in-use bike ends the attempt, and otherwise the open command is sent
                        // with the server timestamp and the outArea byte.
                        if (isUse) {
                            isOpen = false;
                            showDialog(getString(R.string.bicycle_is_in_use));
                        } else {
                            if (TextUtils.isEmpty(rideUser) || isMe(myApplication.mac)) {
                                saveSpValue("sp_mac_address", myApplication.mac);
                            }
                            mBLEService.setOpenLock(Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
                        }
                    }
                }
            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_CLEAR_DATA".equals(intent.getAction())) {
                Timber.i("onReceive: 清除旧数据 成功");
                // Marks the old data as handled, so the next bleUnlock sends the open command
                // directly. The repeated server request then supplies a fresh timestamp.
                isRepetition = true;
                unlock();
            } else if ("com.pgt.lock.ble.gprs.ACTION_BLE_STATE_ON".equals(intent.getAction())) {
                Timber.i("onReceive: 检测到系统 蓝牙开启");
                dismissBlueDialog();
                // Bluetooth was just enabled. A rideUser whose lock MAC does not match the stored
                // one skips the Bluetooth unlock.
                if (!TextUtils.isEmpty(rideUser) && !isMe(myApplication.mac)) {
                    return;
                }
                bleUnlock();
            } else if ("com.pgt.lockble.ACTION_BLE_LOCK_CLOSE_STATUS".equals(intent.getAction())) {
                Timber.i("onReceive: 开锁界面接收到设备关锁指令");
                int status = intent.getIntExtra("status", 0);
                int runTime = intent.getIntExtra("runTime", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Timber.i("onReceive: runTime=" + runTime);
                Timber.i("onReceive: status=" + status);
                Timber.i("onReceive: timestamp=" + timestamp);
                // Status 0 ends the screen with the lock's runTime and timestamp, unless either
                // track already succeeded. isPause and isBLE stop the remaining tasks first.
                if (status == 0) {
                    if (isTCP || isBLE) {
                        return;
                    }
                    dismissBlueDialog();
                    handler.removeMessages(0);//删除TCP开锁请求
                    handler.removeMessages(1);//删除超时关闭数据
                    isPause = true;//停掉所有执行任务
                    isBLE = true;//停掉所有执行任务
                    sendBroadCastMain(runTime + "", timestamp + "");
                }
            }
        }
    };
    /**
     * Created on the main thread during construction, so messages run there and may touch views.
     * Message 0 polls the server and message 1 checks lock power.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //轮询服务器开锁结果
                case 0:
                    deblocking();
                    break;
                case 1:
                    // lockPower must be numeric text. Any value below 320 ends the attempt with
                    // the maintenance dialog.
                    if (!TextUtils.isEmpty(lockPower) && Integer.parseInt(lockPower) < 320) {
                        showDialog(getString(R.string.bike_maintain));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onServiceConnectedCallBack(ScooterService scooterService) {
        // bleUnlock sends nothing on the scooter path until this has stored the service.
        this.scooterService = scooterService;
        Log.i(TAG, "onServiceConnectedCallBack: -------初始化绑定服务回调");
    }

    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice bluetoothDevice) {
        // The scan stops before connecting to the reported address. isOpen keeps back blocked
        // meanwhile.
        isOpen = true;
        stopScanBLEDevice();
        connectScooter(bluetoothDevice.getAddress());
        Log.i(TAG, "onScanBLEDeviceCallBack: ----------扫描蓝牙设备成功连接蓝牙--蓝牙mac地址为：" +
                bluetoothDevice.getAddress() + "---蓝牙名称为：" + bluetoothDevice.getName());
    }

    @Override
    protected void onScanBLEDeviceNotCallBack(String macAddress) {
        // After an unsuccessful 20000 ms scan, it scans again while neither track has succeeded.
        if (isTCP || isBLE) {
            return;
        }
        startScanBLEDevice(macAddress, 20000);
        Log.i(TAG, "onScanBLEDeviceNotCallBack: ------扫描蓝牙失败！！！接着扫描");
    }

    @Override
    protected void onBLEWriteNotify() {
        // Notification registration is done, so the communication key is requested next.
        isOpen = true;
        sendGetKeyCommand("BLE_KEY_PLACEHOLDER");
        Log.i(TAG, "onBLEWriteNotify: ----------注册了通知回调，去获取key");
    }

    @Override
    protected void onBLEGetKeyError() {
        // A key failure drops the connection. For type 2, onBLEDisconnected then rescans and
        // reconnects.
        sendDisconnectScooter();
        Log.i(TAG, "onBLEGetKeyError: -----获取Key失败，先断开蓝牙再扫描连接");
    }

    @Override
    protected void onBLEGetKey(String key, byte keyType) {
        // Requests the device state, which onBLEDeviceInfo acts on, and the scooter info, whose
        // battery percent is saved.
        sendGetDeviceInfo();
        sendGetScooterInfo();
        Log.i(TAG, "onBLEGetKey: --------获取Key成功,去获取锁状态和滑板车电量");
    }

    @Override
    protected void onBLEScooterInfo(int percent, int mode, int speed, int current, int voltage) {
        Log.i(TAG, "onBLEScooterInfo: -----获取到滑板车电量信息 " + percent);
        // The scooter percent is stored unchanged, unlike bike power, which is multiplied by 10.
        saveSpValue("sp_lock_power", "" + percent);
    }

    @Override
    protected void onBLEDeviceInfo(int voiceCount, int state, String version) {
        Log.i(TAG, "onBLEDeviceInfo: ------获取到锁状态信息");
        // Bits are tested in order: 0x40 for old data, then 0x01 for open, then 0x02 for closed.
        // For example, state 0x41 fetches old data and ignores the open bit, and a state with none
        // of these bits does nothing.
        if ((state & 0x40) != 0) {
            // 有旧数据
            // 去获取旧数据
            sendGetOldData();
            Log.i(TAG, "onBLEDeviceInfo:  -----有旧数据，去获得旧数据");
        } else if ((state & 0x01) != 0) {
            //开锁状态
            if (isUse) {
                isOpen = false;
                showDialog(getString(R.string.bicycle_is_in_use));
            } else if ("0".equals(tcpConnected)) {
                sendScooterCloseCommand();
            } else {
                if (!isUploadUnlockSuccess) {
                    isUploadUnlockSuccess = true;
                    setUnLockSuccess(Long.parseLong(myApplication.dateTime));
                }
            }
            Log.i(TAG, "onBLEDeviceInfo:  ------无旧数据，开锁状态，已被使用中");
        } else if ((state & 0x02) != 0) {
            // 关锁
            if (isUse) {
                isOpen = false;
                showDialog(getString(R.string.bicycle_is_in_use));
            } else {
                // Closed scooter and not in use: the MAC is saved for the rider's own lock, and
                // the open command is sent with the uId, server timestamp and outArea byte.
                if (TextUtils.isEmpty(rideUser) || isMe(myApplication.mac)) {
                    saveSpValue("sp_mac_address", myApplication.mac);
                }
                sendScooterOpenCommand(Integer.parseInt(sp.getString("uId", "")),
                        Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
                Log.i(TAG, "onBLEDeviceInfo:  -------无旧数据，关锁状态，发送开锁指令");
            }
        }
    }

    @Override
    protected void onBLEScooterOldData(long timestamp, long runTime, long uid) {
        Log.i(TAG, "onBLEScooterOldData: --------获取到旧数据--" + timestamp +
                "------dateTime--" + myApplication.dateTime);
        //上传旧数据到服务器
        setOldBikeData(Integer.parseInt("" + uid),
                timestamp,
                Integer.parseInt("" + runTime));
    }

    @Override
    protected void onBLEScooterCloseCallBack(int status, long timestamp, long runTime) {
        Log.i(TAG, "onBLEBicnmanOpenCallBack: ------开锁界面收到蓝牙关锁通知 status = " + status);
        // Status 1 means the close succeeded, so the open command follows. Status 2 means it
        // failed, so the close is resent.
        if (status == 1) {
            sendScooterOpenCommand(Integer.parseInt(sp.getString("uId", "")),
                    Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
            Log.i(TAG, "onBLEBicnmanOpenCallBack: ------开锁界面关锁成功,重新开锁");
        } else if (status == 2) {
            sendScooterCloseCommand();
            Log.i(TAG, "onBLEBicnmanOpenCallBack: ------开锁界面关锁失败！！重新发送关锁指令");
        }
    }

    @Override
    protected void onBLEScooterOpenCallBack(int status, long timestamp) {
        // For scooters, status 1 means opened, unlike the bike broadcast, where 0 does.
        if (status == 1) {
            if (!isUploadUnlockSuccess) {
                isUploadUnlockSuccess = true;
                setUnLockSuccess(timestamp);
            }
            Log.i(TAG, "onBLEBicnmanOpenCallBack: ------开锁成功,通知服务器开锁成功");
        } else if (status == 2) {
            isOpen = false;
            showDialog(getString(R.string.unlock_failed));
            Log.i(TAG, "onBLEBicnmanOpenCallBack: ------开锁失败！！");
        }
    }

    @Override
    protected void onBLEDisconnected() {
        // Only type 2 reconnects, and only with Bluetooth on and neither track finished.
        if (bikeBleConnectType == 2) {
            if (!isOpenBlue()) {
                return;
            }
            if (isTCP || isBLE) {
                return;
            }
            startScanBLEDevice(myApplication.mac.toUpperCase(), 20000);
            Log.i(TAG, "onBLEDisconnected: ----蓝牙断开连接");
        }
    }

    @Override
    protected void onBLECommandError(int error) {
        Log.i(TAG, "onBLECommandError: ------发送某个指令失败，先断开蓝牙再扫描连接状态" +
                "原因是 1：CRC认证错误 2：未获取通信KEY 3：通信KEY错误---status = " + error);
        // Any command error drops the connection, and the disconnect handler then rescans.
        sendDisconnectScooter();
    }

    @Override
    protected void onSystemBLEOpen() {
        Log.i(TAG, "onSystemBLEOpen: ------检测到系统 蓝牙开启");
        dismissBlueDialog();
        // Same resume rule as the receiver's state-on branch: the dialog closes and bleUnlock runs
        // for the rider's own lock.
        if (TextUtils.isEmpty(rideUser) || isMe(myApplication.mac)) {
            bleUnlock();
        }
    }
}
