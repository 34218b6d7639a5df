// Stand-in for the scooter maker's BLE library base activity: plays the one scooter of ScooterService.scooter.
package com.omni.ble.library.activity;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.omni.ble.library.service.ScooterService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseScooterServiceActivity extends Activity {
    private static final String TAG = "BaseScooterService";
    private static final List<BaseScooterServiceActivity> RECEIVERS = new ArrayList<>();
    private static ScooterService service;
    private static Handler scanHandler;
    private static Runnable scanTimeout;
    private boolean registered;

    private interface Event {
        void on(BaseScooterServiceActivity a);
    }

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                onSystemBLEOpen();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                sendDisconnectScooter();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (service == null) {
            service = new ScooterService();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isDestroyed()) {
                onServiceConnectedCallBack(service);
            }
        });
    }

    private static ScooterService.Scooter scooter() {
        return ScooterService.scooter;
    }

    private static boolean matches(ScooterService.Scooter s, String mac) {
        return mac != null && (s.mac == null || s.mac.equalsIgnoreCase(mac));
    }

    private static void dispatch(Application app, Event e) {
        for (BaseScooterServiceActivity a : new ArrayList<>(RECEIVERS)) {
            if (a.registered && a.getApplication() == app) {
                e.on(a);
            }
        }
    }

    private void emit(Event e) {
        Application app = getApplication();
        new Handler(Looper.getMainLooper()).post(() -> dispatch(app, e));
    }

    private boolean ready() {
        ScooterService.Scooter s = scooter();
        if (!s.connected) {
            return false;
        }
        if (s.key == null) {
            emit(a -> a.onBLECommandError(2));
            return false;
        }
        return true;
    }

    protected void registerLocalReceiver() {
        if (registered) {
            return;
        }
        registered = true;
        for (Iterator<BaseScooterServiceActivity> it = RECEIVERS.iterator(); it.hasNext(); ) {
            if (it.next().getApplication() != getApplication()) {
                it.remove();
            }
        }
        RECEIVERS.add(this);
        registerReceiver(systemReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    protected void unRegisterReceiver() {
        if (!registered) {
            return;
        }
        registered = false;
        RECEIVERS.remove(this);
        unregisterReceiver(systemReceiver);
    }

    protected boolean isConnectedDevice(String mac) {
        ScooterService.Scooter s = scooter();
        return s.connected && matches(s, mac);
    }

    protected void startScanBLEDevice(final String mac, long timeout) {
        stopScanBLEDevice();
        ScooterService.Scooter s = scooter();
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (s.inRange && matches(s, mac) && adapter != null) {
            try {
                device = adapter.getRemoteDevice(mac);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "not a MAC: " + mac);
            }
        }
        if (device != null) {
            s.mac = device.getAddress();
            final BluetoothDevice found = device;
            emit(a -> a.onScanBLEDeviceCallBack(found));
        } else {
            final Application app = getApplication();
            scanHandler = new Handler(Looper.getMainLooper());
            scanTimeout = () -> {
                scanTimeout = null;
                dispatch(app, a -> a.onScanBLEDeviceNotCallBack(mac));
            };
            scanHandler.postDelayed(scanTimeout, timeout);
        }
    }

    protected void stopScanBLEDevice() {
        if (scanTimeout != null) {
            scanHandler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
    }

    protected void connectScooter(String address) {
        ScooterService.Scooter s = scooter();
        if (s.inRange && matches(s, address)) {
            s.connected = true;
            s.key = null;
            emit(a -> a.onBLEWriteNotify());
        } else {
            emit(a -> a.onBLEDisconnected());
        }
    }

    protected void sendGetKeyCommand(String key) {
        ScooterService.Scooter s = scooter();
        if (s.connected) {
            s.key = s.commKey;
            emit(a -> a.onBLEGetKey(s.commKey, (byte) 1));
        }
    }

    protected void sendGetDeviceInfo() {
        ScooterService.Scooter s = scooter();
        if (ready()) {
            int state = (s.hasOldData ? 0x40 : 0) | (s.locked ? 0x02 : 0x01);
            emit(a -> a.onBLEDeviceInfo(0, state, "1.0"));
        }
    }

    protected void sendGetScooterInfo() {
        ScooterService.Scooter s = scooter();
        if (ready()) {
            int speed = s.locked ? 0 : s.speed;
            emit(a -> a.onBLEScooterInfo(s.battery, s.mode, speed, 0, 0));
        }
    }

    protected void sendGetOldData() {
        ScooterService.Scooter s = scooter();
        if (ready() && s.hasOldData) {
            long ts = s.oldTimestamp, runTime = s.oldRunTime, uid = s.oldUid;
            emit(a -> a.onBLEScooterOldData(ts, runTime, uid));
        }
    }

    protected void sendClearOldData() {
        if (ready()) {
            scooter().hasOldData = false;
        }
    }

    protected void sendScooterOpenCommand(int uid, long timestamp, byte outArea) {
        ScooterService.Scooter s = scooter();
        if (!ready()) {
            return;
        }
        if (s.jammed) {
            emit(a -> a.onBLEScooterOpenCallBack(2, timestamp));
            return;
        }
        s.locked = false;
        s.uid = uid;
        s.timestamp = timestamp;
        s.openedAt = SystemClock.elapsedRealtime();
        s.openAcked = false;
        emit(a -> a.onBLEScooterOpenCallBack(1, timestamp));
    }

    protected void sendScooterCloseCommand() {
        ScooterService.Scooter s = scooter();
        if (!ready()) {
            return;
        }
        long ts = s.timestamp;
        if (s.jammed) {
            emit(a -> a.onBLEScooterCloseCallBack(2, ts, 0));
            return;
        }
        long runTime = s.locked ? 0 : (SystemClock.elapsedRealtime() - s.openedAt) / 1000;
        s.locked = true;
        s.closeAcked = false;
        emit(a -> a.onBLEScooterCloseCallBack(1, ts, runTime));
    }

    protected void sendOpenResponseCommand() {
        if (ready()) {
            scooter().openAcked = true;
        }
    }

    protected void sendCloseResponseCommand() {
        if (ready()) {
            scooter().closeAcked = true;
        }
    }

    protected void sendDisconnectScooter() {
        ScooterService.Scooter s = scooter();
        if (s.connected) {
            s.connected = false;
            s.key = null;
            emit(a -> a.onBLEDisconnected());
        }
    }

    protected void onServiceConnectedCallBack(ScooterService scooterService) {
    }

    protected void onScanBLEDeviceCallBack(BluetoothDevice bluetoothDevice) {
    }

    protected void onScanBLEDeviceNotCallBack(String mac) {
    }

    protected void onBLEWriteNotify() {
    }

    protected void onBLEGetKeyError() {
    }

    protected void onBLEGetKey(String key, byte keyType) {
    }

    protected void onBLEScooterInfo(int power, int mode, int speed, int current, int voltage) {
    }

    protected void onBLEDeviceInfo(int voiceCount, int state, String version) {
    }

    protected void onBLEScooterOldData(long timestamp, long runTime, long uid) {
    }

    protected void onBLEScooterCloseCallBack(int status, long timestamp, long runTime) {
    }

    protected void onBLEScooterOpenCallBack(int status, long timestamp) {
    }

    protected void onBLEDisconnected() {
    }

    protected void onSystemBLEOpen() {
    }

    protected void onBLECommandError(int error) {
    }
}
