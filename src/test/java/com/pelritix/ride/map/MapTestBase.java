/*
 * Prepares the map screen before each test. It replaces the shared scooter, turns Bluetooth on,
 * starts BLEService and routes binds for it to that service's binder, enables GPS, and posts a fix
 * at LAT/LNG. startMap builds MainActivity through a full setup, and map() reads its GoogleMap
 * from the map view.
 */
package com.pelritix.ride.map;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.omni.ble.library.service.ScooterService;
import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.bluetooth.BLEService;
import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The map screen as the app starts it: a signed-in rider, Bluetooth on, a location fix near the seeded city. */
public abstract class MapTestBase extends AppTestBase {
    /**
     * The default fix, which tests compare with the camera target and with the map's own location.
     */
    protected static final double LAT = 50.0614, LNG = 19.9383;
    protected BLEService bleService;

    @Before
    public void prepareDevice() {
        // The scooter is static, so a fresh instance keeps one test's lock state out of the next.
        ScooterService.scooter = new ScooterService.Scooter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        bleService = Robolectric.setupService(BLEService.class);
        // Binding to BLEService returns this instance's binder, so the activity talks to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                bleService.onBind(null));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(LAT, LNG);
    }

    /**
     * Posts a five-metre GPS fix at the given point, stamped with the current wall-clock time.
     */
    protected void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    protected MainActivity startMap() {
        // setup() runs the activity through create, start and resume before it is returned.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return controller.get();
    }

    protected GoogleMap map(MainActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapview)).getMap();
    }
}
