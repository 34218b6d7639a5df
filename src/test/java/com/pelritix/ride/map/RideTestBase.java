package com.pelritix.ride.map;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.pelritix.ride.bluetooth.BLEService;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.UnlockingActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.State;

/** Unlock, ride, lock and pay jobs: a rider with money, a ride the server holds, and a bicycle lock played over GATT. */
abstract class RideTestBase extends MapTestBase {
    protected State.User rider;
    protected ActivityController<MainActivity> main;
    private final List<ActivityController<UnlockingActivity>> screens = new ArrayList<>();

    protected State.User rider(double balance) {
        rider = signIn("600300400");
        rider.balance = balance;
        return rider;
    }

    protected MainActivity openMap() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return main.get();
    }

    /** The unlock screen with the intent CaptureActivity builds from the map's extras. */
    protected ActivityController<UnlockingActivity> unlocking(String number) {
        Intent intent = new Intent(app, UnlockingActivity.class);
        intent.putExtra("number", number);
        intent.putExtra("curLat", "" + LAT);
        intent.putExtra("curLng", "" + LNG);
        intent.putExtra("outArea", "0");
        intent.putExtra("rideUser", "");
        return unlocking(intent);
    }

    protected ActivityController<UnlockingActivity> unlocking(Intent intent) {
        ActivityController<UnlockingActivity> c = Robolectric.buildActivity(UnlockingActivity.class, intent).setup();
        screens.add(c);
        return c;
    }

    /** Unlock screens register with the process-wide LocalBroadcastManager; end them as the system would. */
    @After
    public void endUnlockScreens() {
        for (ActivityController<UnlockingActivity> c : screens) {
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
    }

    protected UnlockingActivity unlock(String number) {
        return unlocking(number).get();
    }

    /** A ride the server holds for the rider on this bike, begun some minutes ago where the bike stands. */
    protected State.Ride ride(String number, String status, long minutesAgo) {
        State.Bike b = server.state.bike(number);
        State.Ride r = new State.Ride();
        r.id = 900 + server.state.rides.size();
        r.uId = rider.uId;
        r.bike = b;
        r.status = status;
        r.date = server.state.now() - minutesAgo * 60;
        r.startTime = "0".equals(status) ? 0 : r.date;
        r.startLat = r.lat = b.lat;
        r.startLng = r.lng = b.lng;
        server.state.rides.add(r);
        b.status = "2".equals(status) ? "free" : "in_use";
        putSession("number", number);
        putSession("sp_mac_address", b.mac);
        return r;
    }

    /** A ride the server has already ended and priced. */
    protected State.Ride endedRide(String number, long seconds, double fare, boolean paid) {
        State.Ride r = ride(number, "2", 30);
        r.endTime = r.startTime + seconds;
        r.fare = fare;
        r.paid = paid;
        return r;
    }

    protected State.Ride rideOf(String number) {
        for (State.Ride r : server.state.rides) {
            if (r.bike.number.equals(number)) {
                return r;
            }
        }
        return null;
    }

    protected boolean shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }


    /** Waits for a dialog of this type to show (an advertisement may open over it) and returns it. */
    protected Dialog dialog(Class<? extends Dialog> type) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A later fix: the clock moves past the location client's 3 s interval, which the fix's elapsed time must show. */
    protected void walkTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Like waitFor, but lets the app's own delays (polls, timers) run by moving the clock on. */
    protected void waitTicking(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** The bicycle lock: a GATT server with the service BLEService looks for, answering as the test says. */
    protected class Lock {
        final String mac;
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BLEService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGatt gatt;
        private byte[] last;

        Lock(String mac) {
            this.mac = mac;
        }

        /** Waits for the phone to open a connection and accepts it. */
        void connect() {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            waitFor(() -> !gatts.isEmpty());
            gatt = gatts.get(gatts.size() - 1);
            BluetoothGattService service = new BluetoothGattService(BLEService.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(mac);
        }

        /** Waits for the phone's next frame with this command byte. */
        byte[] command(int command) {
            waitFor(() -> {
                byte[] b = shadowOf(gatt).getLatestWrittenBytes();
                return b != null && b != last && (b[0] & 0xFF) == command;
            });
            last = shadowOf(gatt).getLatestWrittenBytes();
            return last;
        }

        void answer(int... frame) {
            byte[] v = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) {
                v[i] = (byte) frame[i];
            }
            notify.setValue(v);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, v);
        }
    }

    static int[] int32(long v) {
        return new int[]{(int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF};
    }

    static int[] frame(int command, int[]... parts) {
        int n = 1;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] f = new int[n];
        f[0] = command;
        int i = 1;
        for (int[] p : parts) {
            System.arraycopy(p, 0, f, i, p.length);
            i += p.length;
        }
        return f;
    }

    static long int32At(byte[] b, int i) {
        return ((b[i] & 0xFFL) << 24) | ((b[i + 1] & 0xFFL) << 16) | ((b[i + 2] & 0xFFL) << 8) | (b[i + 3] & 0xFFL);
    }
}
