/*
 * Checks how the map screen picks up a ride the server already holds. A running ride shows its
 * timer and the scooter's battery, speed and mode. Location fixes feed the server's area check and
 * ride track. An unlock still pending is polled until the server starts or ends it. Rides are
 * seeded through RideTestBase, and the scooter's state is set on ScooterService.scooter.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.omni.ble.library.service.ScooterService;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import backend.State;

public class RideTest extends RideTestBase {

    @Test
    public void rideInProgressIsRestoredWithTimerBatteryAndSpeed() {
        rider(50);
        ScooterService.Scooter scooter = ScooterService.scooter;
        scooter.locked = false;
        scooter.battery = 77;
        scooter.mode = 2;
        // A speed of 153 is shown as 15.3 km/h, and mode 2 as the high-speed label.
        scooter.speed = 153;
        ride("SC00001001", "1", 60);
        MainActivity map = openMap();
        waitFor(() -> shown(map, R.id.main_use_scooter_layout) && scooter.key != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(map, R.id.scooter_power_text).equals("77%"));

        // The ride began 60 minutes ago, so the timer reads 01:00:00 plus up to three seconds of
        // test time.
        assertTrue(text(map, R.id.scooter_time), text(map, R.id.scooter_time).matches("01:00:0[0-3]"));
        assertEquals("15.3" + app.getString(R.string.km_h), text(map, R.id.scooter_speed_text));
        assertEquals(app.getString(R.string.high_speed), text(map, R.id.scooter_mode_text));
        assertFalse(shown(map, R.id.main_use_layout));
        assertFalse(shown(map, R.id.main_scan_image_layout));
    }

    @Test
    public void enteringAndLeavingANoParkingZoneIsReported() {
        rider(50);
        State.Ride ride = ride("SC00001001", "1", 5);
        MainActivity map = openMap();
        waitFor(() -> shown(map, R.id.main_use_scooter_layout) && map(map).getPolygons().size() >= 5);

        // walkTo idles 4 seconds before each fix. The first point sets the ride's outArea to "2"
        // and adds to its track. The second brings it back to "0", after more than 1000 m, and
        // leaves the ride at that fix.
        walkTo(50.0540, 19.9355);
        waitFor(() -> "2".equals(ride.outArea));
        assertFalse(ride.orbit.isEmpty());
        walkTo(50.0625, 19.9410);
        waitFor(() -> "0".equals(ride.outArea));
        assertTrue(ride.distance > 1000);
        assertEquals(50.0625, ride.lat, 1e-6);
    }

    @Test
    public void unlockStillPendingAtStartIsFollowedUntilTheRideShows() {
        rider(50);
        State.Ride ride = ride("SC00001002", "0", 0);
        MainActivity map = openMap();
        // For a ride at status "0", waitTicking lets the app's polls run until the server turns it
        // to "1" and the ride panel shows.
        waitTicking(() -> shown(map, R.id.main_use_scooter_layout));
        assertEquals("1", ride.status);
        assertFalse(shown(map, R.id.main_scan_image_layout));
    }

    @Test
    public void unlockThatNoLockConfirmsEndsAfterTheServersTimeout() {
        rider(50);
        State.Ride ride = ride("SC00001002", "0", 0);
        ride.bike.tcpConnected = false;
        MainActivity map = openMap();
        waitTicking(() -> ride.polls > 1);
        // With the lock offline and at least two polls made, moving the server clock past
        // unlockTimeout makes the server end the unlock as "-1" and free the bike. The map then
        // returns to the scan button.
        server.state.clockOffset = server.state.unlockTimeout + 1;
        waitTicking(() -> "-1".equals(ride.status) && shown(map, R.id.main_scan_image_layout));
        assertEquals("free", ride.bike.status);
        assertFalse(shown(map, R.id.main_use_scooter_layout));
    }
}
