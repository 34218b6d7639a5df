/*
 * Keeps at most one GATT connection to a lock and turns its notifications into broadcasts.
 * autoConnect starts connectGatt; the connected callback starts service discovery;
 * onServicesDiscovered finds both characteristics and enables notifications; onNotifyReady then
 * broadcasts ACTION_BLE_WRITE_NOTIFY and starts a 5 s timer that only a 0x82 status reply cancels.
 * write() frames each command with the key from the last 0x81 reply, and onLockData parses each
 * incoming frame into an Intent for send(). gatt, writeChar, notifyReady, key and scanForStemMAC
 * belong to one connection and are cleared together by reset(), so callers should send commands
 * only after ACTION_BLE_WRITE_NOTIFY.
 */
package com.pelritix.ride.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.UUID;

import timber.log.Timber;

/**
 * 单车蓝牙锁服务. The lock has one GATT service with a write and a notify characteristic.
 * Phone to lock: [command, key, payload...]; key is 0 until the lock has given one. Lock to phone:
 * [command | 0x80, payload...]; 0x87 (lock closed) comes unasked. Numbers are big-endian, uid and
 * runTime 4 bytes, timestamps 4 bytes (unix seconds).
 * 0x01 key -> 0x81 [key]; 0x02 status -> 0x82 [openStatus, power, hasOld, timestamp];
 * 0x03 open [uid, timestamp, outArea] -> 0x83 [status, timestamp]; 0x04 open ack;
 * 0x05 old data -> 0x85 [uid, runTime, timestamp]; 0x06 clear old data -> 0x86; 0x07 close ack;
 * 0x87 [status, runTime, timestamp]. Status 0 = done / open, hasOld 0 = old data stored.
 */
public class BLEService extends Service {

    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the lock push frames on NOTIFY_UUID.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Prefix of every broadcast action here except the Bluetooth-on action, which carries its own
     * full name.
     */
    private static final String ACTION = "com.pgt.lockble.";
    /**
     * Milliseconds from notifications being ready until the timeout broadcast, unless a 0x82 reply
     * arrives first.
     */
    private static final long DATA_TIME_OUT = 5000;

    /** 已连接锁的MAC, empty when no lock is connected. */
    public String scanForStemMAC = "";

    private final IBinder binder = new LocalBinder();
    /**
     * GATT callbacks arrive on a binder thread; the timeout is posted to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * Makes onNotifyReady run once per connection, even though it can be reached from both
     * onServicesDiscovered and onDescriptorWrite.
     */
    private boolean notifyReady = false;
    /**
     * Copied into byte 1 of every frame; it stays 0 until a 0x81 reply sets it, and reset() sets
     * it back to 0.
     */
    private byte key = 0;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Removed by a 0x82 reply, by disconnect() and by a disconnect callback for the current gatt.
     */
    private final Runnable dataTimeOut = new Runnable() {
        @Override
        public void run() {
            send(new Intent(ACTION + "ACTION_BLE_GET_DATA_TIME_OUT"));
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 means an intent without the extra is ignored, and only the
            // STATE_ON change is reported.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                send(new Intent("com.pgt.lock.ble.gprs.ACTION_BLE_STATE_ON"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    /** 连接锁 */
    public void autoConnect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // Same lock, compared ignoring case, with notifications already on: the start broadcasts
        // are repeated so a new screen can begin without reconnecting; the key is kept and the
        // timer is not restarted.
        if (gatt != null && notifyReady && mac.equalsIgnoreCase(scanForStemMAC)) {
            send(new Intent(ACTION + "ACTION_BLE_CONNECTED"));
            send(new Intent(ACTION + "ACTION_BLE_WRITE_NOTIFY"));
            return;
        }
        // Any other target drops the current connection first, so only one gatt exists.
        disconnect();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return;
        }
        try {
            // getRemoteDevice needs an upper-case address and throws IllegalArgumentException for
            // a malformed one; the catch below logs it and gatt stays null.
            BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
            // gatt is set right away, so the connection callbacks can tell this connection from a
            // stale one.
            gatt = device.connectGatt(this, false, gattCallback);
        } catch (RuntimeException e) {
            Timber.e(e, "autoConnect %s", mac);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(dataTimeOut);
        // A local copy is kept because reset() clears gatt before the disconnect and close.
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        // If a disconnect callback still arrives after this, g no longer equals gatt, so it is
        // ignored and ACTION_BLE_DISCONNECTED is not sent twice.
        reset();
        g.disconnect();
        g.close();
        send(new Intent(ACTION + "ACTION_BLE_DISCONNECTED"));
    }

    public void getOpenKey() {
        write(0x01);
    }

    public void getLockStatus() {
        write(0x02);
    }

    /** 开锁: the lock keeps the user id and the order timestamp of the ride. */
    public void setOpenLock(long timestamp, byte outArea) {
        int uid = 0;
        try {
            // uId comes from the session file; a missing value reads as "0", and text that is not
            // a number leaves uid at 0.
            uid = Integer.parseInt(getSharedPreferences("save_name", MODE_PRIVATE).getString("uId", "0"));
        } catch (NumberFormatException ignored) {
        }
        // Big-endian split, as an example with uid 1000 and timestamp 16909060: [03, key, 00, 00,
        // 03, E8, 01, 02, 03, 04, outArea], 11 bytes in all. Only the low 32 bits of the timestamp
        // are sent.
        write(0x03, (byte) (uid >> 24), (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid,
                (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, outArea);
    }

    public void sendOpenResponse() {
        write(0x04);
    }

    public void getOldData() {
        write(0x05);
    }

    public void clearData() {
        write(0x06);
    }

    public void setLockResponse() {
        write(0x07);
    }

    private void reset() {
        gatt = null;
        writeChar = null;
        notifyReady = false;
        key = 0;
        scanForStemMAC = "";
    }

    private void write(int command, byte... payload) {
        // Before service discovery or after a disconnect, commands are only logged; no broadcast
        // tells the screen.
        if (gatt == null || writeChar == null) {
            Timber.w("write %d: lock not connected", command);
            return;
        }
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) command;
        frame[1] = key;
        // The frame is payload.length + 2 bytes; with no payload it is just [command, key].
        System.arraycopy(payload, 0, frame, 2, payload.length);
        writeChar.setValue(frame);
        gatt.writeCharacteristic(writeChar);
    }

    private void onNotifyReady() {
        if (notifyReady) {
            return;
        }
        notifyReady = true;
        handler.postDelayed(dataTimeOut, DATA_TIME_OUT);
        send(new Intent(ACTION + "ACTION_BLE_WRITE_NOTIFY"));
    }

    private static int int32(byte[] v, int i) {
        // Signed big-endian read of 4 bytes: 00 00 03 E8 gives 1000, and FF FF FF FF gives -1.
        return (v[i] & 0xFF) << 24 | (v[i + 1] & 0xFF) << 16 | (v[i + 2] & 0xFF) << 8 | (v[i + 3] & 0xFF);
    }

    private static long uint32(byte[] v, int i) {
        // Masks to the range 0 to 4294967295, so FF FF FF FF gives 4294967295 rather than -1.
        return int32(v, i) & 0xFFFFFFFFL;
    }

    private void onLockData(byte[] v) {
        if (v == null || v.length == 0) {
            return;
        }
        Intent intent = null;
        // Masked so reply codes 0x81 to 0x87 compare as positive ints; without the mask the byte
        // would be negative.
        switch (v[0] & 0xFF) {
            case 0x81:
                // Each case checks the minimum frame length; a shorter frame leaves intent null
                // and is logged like an unknown one.
                if (v.length >= 2) {
                    key = v[1];
                    intent = new Intent(ACTION + "ACTION_BLE_GET_KEY");
                }
                break;
            case 0x82:
                // 8 bytes: the reply code, openStatus, power, hasOld and a 4-byte timestamp.
                if (v.length >= 8) {
                    // Only the status reply cancels the data timeout.
                    handler.removeCallbacks(dataTimeOut);
                    intent = new Intent(ACTION + "ACTION_BLE_LOCK_STATUS");
                    // openStatus and hasOld keep the sign of the byte; power is masked to 0 to
                    // 255.
                    intent.putExtra("openStatus", (int) v[1]);
                    intent.putExtra("power", v[2] & 0xFF);
                    intent.putExtra("hasOld", (int) v[3]);
                    intent.putExtra("timestamp", uint32(v, 4));
                }
                break;
            case 0x83:
                if (v.length >= 6) {
                    intent = new Intent(ACTION + "ACTION_BLE_LOCK_OPEN_STATUS");
                    intent.putExtra("status", (int) v[1]);
                    intent.putExtra("timestamp", uint32(v, 2));
                }
                break;
            case 0x85:
                // 13 bytes: the reply code plus uid, runTime and timestamp, 4 bytes each.
                if (v.length >= 13) {
                    intent = new Intent(ACTION + "ACTION_BLE_HAVE_OLD_DATA");
                    intent.putExtra("uid", int32(v, 1));
                    intent.putExtra("runTime", int32(v, 5));
                    intent.putExtra("timestamp", uint32(v, 9));
                }
                break;
            case 0x86:
                // No payload is read, so any length is accepted.
                intent = new Intent(ACTION + "ACTION_BLE_LOCK_CLEAR_DATA");
                break;
            case 0x87:
                // 10 bytes: the reply code, status, a 4-byte runTime and a 4-byte timestamp.
                if (v.length >= 10) {
                    intent = new Intent(ACTION + "ACTION_BLE_LOCK_CLOSE_STATUS");
                    intent.putExtra("status", (int) v[1]);
                    intent.putExtra("runTime", int32(v, 2));
                    intent.putExtra("timestamp", uint32(v, 6));
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            send(intent);
        } else {
            Timber.w("unknown lock data, %d bytes", v.length);
        }
    }

    /** UnlockingActivity listens locally, MainActivity through the context. */
    private void send(Intent intent) {
        // Each event goes out twice, locally and as a copy limited to this package, so a receiver
        // registered both ways gets it twice.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Intent global = new Intent(intent);
        global.setPackage(getPackageName());
        sendBroadcast(global);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connect callback from a gatt other than the current one is closed and not
                // adopted.
                if (gatt != null && g != gatt) {
                    g.close();
                    return;
                }
                gatt = g;
                // Saved as the device reports it; autoConnect compares against it ignoring case.
                scanForStemMAC = g.getDevice().getAddress();
                send(new Intent(ACTION + "ACTION_BLE_CONNECTED"));
                // writeChar stays null until discovery completes, so commands are dropped until
                // then.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                handler.removeCallbacks(dataTimeOut);
                g.close();
                reset();
                send(new Intent(ACTION + "ACTION_BLE_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // The link stays open, but neither ACTION_BLE_WRITE_NOTIFY nor the timeout is started.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Timber.w("lock service not found, status %d", status);
                return;
            }
            writeChar = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
            if (writeChar == null || notifyChar == null) {
                return;
            }
            // This turns on notifications only on the phone; the lock starts sending after the CCC
            // write below.
            g.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor ccc = notifyChar.getDescriptor(CCC_UUID);
            if (ccc != null) {
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // If the descriptor write was started, readiness waits for onDescriptorWrite; with
                // no CCC descriptor, or a write that fails to start, it is signalled right away.
                if (g.writeDescriptor(ccc)) {
                    return;
                }
            }
            onNotifyReady();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Readiness is signalled whatever the status of the write.
            if (CCC_UUID.equals(descriptor.getUuid())) {
                onNotifyReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Only frames from the notify characteristic are parsed.
            if (NOTIFY_UUID.equals(c.getUuid())) {
                onLockData(c.getValue());
            }
        }
    };
}
