/*
 * Tests the map home screen on top of MapTestBase's signed-in rider, Bluetooth, and fix at
 * LAT/LNG. It covers own location and recentring, the location-off prompt with its city-centre
 * fallback, and location starting after a late permission grant. It also covers vehicle markers
 * and area polygons reloading when the camera moves, surviving failed start requests, location
 * after the my-location source is toggled, and AreaOverlay fitting the camera to an area.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.Gson;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.bean.StopAreaBean;
import com.pelritix.ride.map.overlay.AreaOverlay;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.State;

public class MapHomeTest extends MapTestBase {

    @Test
    public void homeShowsOwnPositionAndRecentres() {
        signIn("600100200");
        MainActivity activity = startMap();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMyLocation() != null);
        assertEquals(LAT, map.getMyLocation().getLatitude(), 1e-9);
        assertEquals(new LatLng(LAT, LNG), map.getCameraPosition().target);
        // Starting the map sends a map_init_get_bike broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "map_init_get_bike".equals(i.getAction())));

        // Moving the camera away and pressing the location button must bring the target back to
        // the rider's fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.08, 19.96), 15));
        activity.findViewById(R.id.main_location_image).performClick();
        assertEquals(new LatLng(LAT, LNG), map.getCameraPosition().target);
    }

    @Test
    public void locationOffShowsPromptAndTheCityCentre() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the map shows the GPS hint and centres on about 50.064, 19.947,
        // within 0.01.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        signIn("600100201");
        MainActivity activity = startMap();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_location_hint), shadowOf(dialog).getMessage().toString());
        LatLng centre = map(activity).getCameraPosition().target;
        assertEquals(50.064, centre.latitude, 0.01);
        assertEquals(19.947, centre.longitude, 0.01);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the start that the positive button posts, which opens the system location
        // settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void locationStartsWhenPermissionIsGrantedAfterLaunch() {
        // Both location permissions are denied at launch, so my-location stays off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("600100202");
        MainActivity activity = startMap();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map(activity).isMyLocationEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The grant result is delivered under request codes 6 and 2. After both, location must
        // come on and the camera centre on the fix.
        activity.onRequestPermissionsResult(6, perms, granted);
        activity.onRequestPermissionsResult(2, perms, granted);
        waitFor(() -> map(activity).getMyLocation() != null);
        assertEquals(new LatLng(LAT, LNG), map(activity).getCameraPosition().target);
    }

    @Test
    public void vehiclesAndAreasAreDrawnAndReloadWhenTheMapMoves() {
        signIn("600100203");
        MainActivity activity = startMap();
        GoogleMap map = map(activity);
        // The wait ends only once both the vehicle markers and the area polygons are all drawn.
        waitFor(() -> map.getMarkers().size() == 11 && map.getPolygons().size() == 5);
        assertEquals(R.drawable.scooter_marker_high, markerAt(map, "SC00001001").getIcon().getResourceId());
        assertEquals(R.drawable.scooter_marker_low, markerAt(map, "SC00001003").getIcon().getResourceId());
        assertEquals(R.drawable.marker_bike_two, markerAt(map, "BK00002001").getIcon().getResourceId());
        assertEquals(R.drawable.red_bike, markerAt(map, "SC00001004").getIcon().getResourceId());
        // BK00002004 exists on the server but gets no marker.
        assertNull(markerAt(map, "BK00002004"));
        Marker forbidden = map.getMarkers().stream()
                .filter(m -> activity.getString(R.string.map_forbid_window_info).equals(m.getTitle())).findFirst().get();
        assertEquals(R.drawable.forbid_area_img, forbidden.getIcon().getResourceId());
        // The city boundary is the polygon with stroke width 5: four points and no fill.
        Polygon boundary = map.getPolygons().stream().filter(p -> p.getStrokeWidth() == 5).findFirst().get();
        assertEquals(4, boundary.getPoints().size());
        assertEquals(Color.TRANSPARENT, boundary.getFillColor());

        // One vehicle is moved north and renumbered on the server. After five idle seconds, moving
        // the camera there must reload markers, and markerAt then finds the marker by the new
        // number.
        State.Bike far = server.state.bike("SC00001002");
        far.lat = 50.115;
        far.number = "S9002";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.115, 19.94), 15));
        waitFor(() -> markerAt(map, "S9002") != null);
    }

    @Test
    public void mapStartSurvivesFailingRequests() {
        signIn("600100204");
        // Four start requests fail. The map must still get a fix, show the service error toast,
        // stay open and keep the scan button visible.
        server.failing.addAll(List.of("20008", "30006", "30001", "30014"));
        MainActivity activity = startMap();
        waitFor(() -> map(activity).getMyLocation() != null
                && activity.getString(R.string.base_service_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_scan_image_layout).getVisibility());
    }

    @Test
    public void locationGoesOnAfterTheMapDeactivatesAndActivatesItsSource() {
        signIn("600100205");
        MainActivity activity = startMap();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMyLocation() != null);
        // Switching my-location off and on again must not stop later fixes from reaching the map.
        map.setMyLocationEnabled(false);
        map.setMyLocationEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.07);
        fix.setLongitude(19.95);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> map.getMyLocation() != null && map.getMyLocation().getLatitude() == 50.07);
    }

    @Test
    public void areaOverlayFitsTheCameraToItsArea() {
        signIn("600100206");
        MainActivity activity = startMap();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMyLocation() != null);
        // Gson's lenient parsing accepts the unquoted keys and string coordinates. The corners
        // 50.00/19.00 and 50.02/19.04 give a centre of 50.01, 19.02.
        StopAreaBean area = new Gson().fromJson("{latLngs:[{latitude:'50.00',longitude:'19.00'},"
                + "{latitude:'50.02',longitude:'19.04'}]}", StopAreaBean.class);
        new AreaOverlay(activity, map, area).zoomToSpan();
        assertEquals(50.01, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(19.02, map.getCameraPosition().target.longitude, 1e-9);
    }

    /**
     * Finds the marker at the exact server position of the numbered vehicle. Returns null when the
     * number is unknown or no marker sits there, which tests use to show that no marker is drawn.
     */
    private Marker markerAt(GoogleMap map, String number) {
        State.Bike bike = server.state.bike(number);
        for (Marker m : map.getMarkers()) {
            if (bike != null && m.getPosition().equals(new LatLng(bike.lat, bike.lng))) {
                return m;
            }
        }
        return null;
    }
}
