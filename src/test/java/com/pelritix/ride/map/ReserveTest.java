/*
 * Exercises reserving a vehicle from the map. Tapping a marker selects a vehicle, and the reserve
 * button asks the server for a reservation and shows a countdown panel. Cancelling, expiry or a
 * refusal takes the panel down again. Tests read server.state to confirm what the server recorded,
 * move the main looper clock to run the countdown, and add keys to server.failing to turn chosen
 * requests into service errors. A reservation already held at start is restored with its remaining
 * time.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import backend.State;

public class ReserveTest extends MapTestBase {

    @Test
    public void reserveCountsDownAndCancels() {
        // signIn returns the server's user, so the balance of 50 is set on the server side before
        // the map starts.
        signIn("600100400").balance = 50;
        MainActivity activity = startMap();
        State.Bike bike = server.state.bike("SC00001001");
        tap(activity, bike);
        activity.findViewById(R.id.reserve_btn).performClick();
        View reservePanel = activity.findViewById(R.id.main_reserve_layout);
        waitFor(() -> reservePanel.getVisibility() == View.VISIBLE);
        State.Reservation res = server.state.reservations.get(0);
        assertEquals("active", res.state);
        assertEquals("reserved", bike.status);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_alarm_image).getVisibility());

        // Idling the main looper for 60 seconds runs the countdown. The panel's progress must then
        // read 15 * 60 - 61 = 839 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(15 * 60 - 61, secondsLeft(activity));

        activity.findViewById(R.id.cancel_btn).performClick();
        waitFor(() -> reservePanel.getVisibility() == View.GONE);
        assertEquals("cancelled", res.state);
        assertEquals("free", bike.status);
    }

    @Test
    public void reservationEndsWhenTheCountdownRunsOut() {
        signIn("600100401").balance = 50;
        MainActivity activity = startMap();
        tap(activity, server.state.bike("BK00002001"));
        activity.findViewById(R.id.reserve_btn).performClick();
        View reservePanel = activity.findViewById(R.id.main_reserve_layout);
        waitFor(() -> reservePanel.getVisibility() == View.VISIBLE);
        // Fifteen idled minutes use up the whole reservation time. The app then hides the panel
        // and the server records the reservation as cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor(() -> reservePanel.getVisibility() == View.GONE);
        assertEquals("cancelled", server.state.reservations.get(0).state);
    }

    @Test
    public void refusedReservationShowsTheReason() {
        State.User user = signIn("600100402");
        user.balance = 50;
        MainActivity activity = startMap();
        State.Bike bike = server.state.bike("SC00001002");
        tap(activity, bike);
        // The bike becomes reserved on the server only after the tap. The map therefore still
        // offers it, and the reservation request itself is refused.
        bike.status = "reserved";
        activity.findViewById(R.id.reserve_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.bicycle_has_been_reservation),
                alert());

        // Clearing the recorded alert makes the next waitFor wait for a new dialog rather than
        // match the first one.
        ShadowAlertDialog.reset();
        user.suspended = true;
        activity.findViewById(R.id.reserve_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.suspension_of_cycling),
                alert());
        assertEquals(View.GONE, activity.findViewById(R.id.main_reserve_layout).getVisibility());
        // Neither refusal may open the panel or leave a reservation on the server.
        assertEquals(0, server.state.reservations.size());
    }

    @Test
    public void reservationIsRestoredAtStartAndItsVehicleRings() {
        // The default zone is JVM-wide, so it is restored in finally. Under a +05:30 zone, any
        // local-offset error in reading the reservation times would show as a countdown hours off.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            State.User user = signIn("600100403");
            State.Reservation res = new State.Reservation();
            res.rid = 900;
            res.uId = user.uId;
            res.bike = server.state.bike("BK00002003");
            res.bike.status = "reserved";
            // The reservation began 300 seconds ago and spans 900 seconds. The restored countdown
            // should read about 600 seconds (within 3), with a full length of 900.
            res.date = server.state.now() - 300;
            res.outDate = res.date + 15 * 60;
            server.state.reservations.add(res);

            MainActivity activity = startMap();
            View reservePanel = activity.findViewById(R.id.main_reserve_layout);
            waitFor(() -> reservePanel.getVisibility() == View.VISIBLE);
            assertEquals("BK00002003", text(activity, R.id.reserve_bike_number));
            assertEquals(res.outDate - server.state.now(), secondsLeft(activity), 3);
            assertEquals(15 * 60, (int) ReflectionHelpers.getField(activity.findViewById(R.id.reserve_time), "sumProgress"));

            // While the reservation is restored, the info panel rings the reserved vehicle, which
            // the server counts in bike.rings.
            activity.findViewById(R.id.main_info_layout).performClick();
            waitFor(() -> activity.getString(R.string.successful).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, res.bike.rings);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void failingVehicleRequestsLeaveTheMapUsable() {
        signIn("600100405").balance = 50;
        MainActivity activity = startMap();
        // With the route request failing, the loading dialog that the marker click opens must
        // still close after the service error.
        server.failing.add("/maps/api/directions/json");
        State.Bike bike = server.state.bike("SC00001001");
        GoogleMap map = map(activity);
        LatLng at = new LatLng(bike.lat, bike.lng);
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(at)));
        map.performMarkerClick(map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().get());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitServiceError();
        assertFalse(loading.isShowing());

        // Under these keys, both reserve and ring end in service errors, and the panel stays
        // hidden.
        server.failing.addAll(List.of("30002", "30019"));
        activity.findViewById(R.id.reserve_btn).performClick();
        waitServiceError();
        View reservePanel = activity.findViewById(R.id.main_reserve_layout);
        assertEquals(View.GONE, reservePanel.getVisibility());
        activity.findViewById(R.id.ring_btn_layout).performClick();
        waitServiceError();

        // Once the failures are cleared the reservation succeeds. A failing cancel must then leave
        // both the panel and the server's active reservation in place.
        server.failing.clear();
        activity.findViewById(R.id.reserve_btn).performClick();
        waitFor(() -> reservePanel.getVisibility() == View.VISIBLE);
        server.failing.add("30003");
        activity.findViewById(R.id.cancel_btn).performClick();
        waitServiceError();
        assertEquals(View.VISIBLE, reservePanel.getVisibility());
        assertEquals("active", server.state.reservations.get(0).state);
    }


    /**
     * Reads the private progress field of the countdown view, the seconds still left.
     */
    private int secondsLeft(MainActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.reserve_time), "progress");
    }

    /**
     * Clicks the bike's marker once it is drawn. It then waits for the route distance text, so the
     * selection's replies have arrived before the test goes on.
     */
    private void tap(MainActivity activity, State.Bike bike) {
        GoogleMap map = map(activity);
        LatLng at = new LatLng(bike.lat, bike.lng);
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(at)));
        map.performMarkerClick(map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().get());
        TextView distance = activity.findViewById(R.id.route_distance);
        waitFor(() -> distance.getText().length() > 0);
    }
}
