/*
 * Checks selecting a vehicle on the map. A marker click fills the route panel with the vehicle's
 * number, battery, price and walking route, and can ring it. A lucky vehicle instead shows a
 * reward dialog with its lucky area drawn. Expected values are derived from server.state, so they
 * follow the seeded data. A repeat tap on a lucky vehicle must not draw its marker or area twice.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.utils.RetrofitHttp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import backend.State;
import okhttp3.OkHttpClient;

public class SelectVehicleTest extends MapTestBase {

    @Test
    public void selectedVehicleShowsItsDetailsAndWalkingRoute() {
        signIn("600100300");
        MainActivity activity = startMap();
        State.Bike bike = server.state.bike("SC00001001");
        tap(activity, bike);
        TextView distance = activity.findViewById(R.id.route_distance);
        waitFor(() -> distance.getText().length() > 0);

        assertEquals("SC00001001", text(activity, R.id.reserve_bike_number));
        assertEquals("86%", text(activity, R.id.route_battery));
        assertEquals("2.00PLN to unlock, then 0.60PLN for every 1 min", text(activity, R.id.route_price_description));
        // Distance is the server's straight-line metres, rounded and printed in km to two places.
        // Walking time assumes 1.3 m/s and rounds seconds up to minutes, e.g. 1234 m gives 949 s
        // and (949 + 59) / 60 = 16 min.
        long meters = Math.round(State.distance(LAT, LNG, bike.lat, bike.lng));
        assertEquals(String.format(Locale.US, "%.2fkm", meters / 1000.0), distance.getText().toString());
        long minutes = (Math.round(meters / 1.3) + 59) / 60;
        assertEquals(minutes + " min", text(activity, R.id.route_time));
        assertEquals(1, map(activity).getPolylines().size());
        // The route is a single polyline whose second point is the bike.
        assertEquals(new LatLng(bike.lat, bike.lng), map(activity).getPolylines().get(0).getPoints().get(1));

        // Closing the selection hides the route panel and removes the route line.
        activity.findViewById(R.id.main_info_layout).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.main_route_layout).getVisibility());
        assertTrue(map(activity).getPolylines().isEmpty());
    }

    @Test
    public void ringingTheSelectedVehicle() {
        signIn("600100301");
        MainActivity activity = startMap();
        State.Bike bike = server.state.bike("BK00002001");
        tap(activity, bike);
        activity.findViewById(R.id.ring_btn_layout).performClick();
        // The success toast and a bike.rings of 1 show the ring reached the server exactly once.
        waitFor(() -> activity.getString(R.string.successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, bike.rings);
    }

    @Test
    public void luckyVehicleShowsItsRewardAndLuckyArea() {
        signIn("600100302");
        MainActivity activity = startMap();
        State.Bike bike = server.state.bike("SC00001004");
        // A lucky vehicle opens the reward dialog, and the route panel stays hidden.
        tap(activity, bike);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("+PLN 2", ((TextView) reward.findViewById(R.id.red_award_value_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_route_layout).getVisibility());

        String title = activity.getString(R.string.map_lucky_window_info);
        waitFor(() -> map(activity).getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
        Marker lucky = map(activity).getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
        // The lucky marker sits at the fourth seeded area's lat/lng. Its red outline is found by
        // matching the area's first point.
        State.Area area = server.state.areas.get(3);
        assertEquals(new LatLng(area.lat, area.lng), lucky.getPosition());
        int red = ContextCompat.getColor(activity, R.color.red);
        assertTrue(map(activity).getPolygons().stream().anyMatch(p -> p.getStrokeColor() == red
                && p.getPoints().get(0).equals(area.points.get(0))));

        // A second tap must add no second lucky marker and no polygons. The test waits for at
        // least three more served requests and no calls in flight. It then idles the looper so
        // their replies are drawn before counting.
        int polygons = map(activity).getPolygons().size(), served = server.served.get();
        map(activity).performMarkerClick(map(activity).getMarkers().stream()
                .filter(m -> m.getPosition().equals(new LatLng(bike.lat, bike.lng))).findFirst().get());
        OkHttpClient http = (OkHttpClient) RetrofitHttp.getRetrofit(0).callFactory();
        waitFor(() -> server.served.get() >= served + 3 && http.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map(activity).getMarkers().stream().filter(m -> title.equals(m.getTitle())).count());
        assertEquals(polygons, map(activity).getPolygons().size());
    }

    private void tap(MainActivity activity, State.Bike bike) {
        GoogleMap map = map(activity);
        LatLng at = new LatLng(bike.lat, bike.lng);
        // Replies still on their way from the start would add a second area list before the tap's own.
        OkHttpClient http = (OkHttpClient) RetrofitHttp.getRetrofit(0).callFactory();
        waitFor(() -> map.getMarkers().size() == 11 && map.getPolygons().size() == 5
                && http.dispatcher().runningCallsCount() == 0);
        // Running what the replies posted to the main looper lets their markers be drawn before
        // the click picks one.
        shadowOf(Looper.getMainLooper()).idle();
        map.performMarkerClick(map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().get());
    }

}
