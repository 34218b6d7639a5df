/*
 * Ends scooter rides from the map using the shared ScooterService state and the fake server.
 * ridingScooter marks the scooter unlocked and opens the map. It waits for the scooter panel and a
 * key, then presses the lock button and confirms the dialog. The tests then check the summary and
 * charge, failing lock requests, a forced settlement in a no-parking zone, continuing the same
 * ride after an out-of-area lock, and a ride already ended on the server.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.omni.ble.library.service.ScooterService;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.RideSummaryActivity;
import com.pelritix.ride.map.activity.UnlockingActivity;
import com.pelritix.ride.utils.BorderDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import backend.State;

public class LockTest extends RideTestBase {

    private MainActivity ridingScooter(State.Ride ride) {
        // ScooterService.scooter is static state that MapTestBase replaces before each test.
        // Starting it unlocked lets the tests see the lock happen.
        ScooterService.scooter.locked = false;
        MainActivity map = openMap();
        // The press waits for a key as well as the panel, so it comes after the key exchange.
        waitFor(() -> shown(map, R.id.main_use_scooter_layout) && ScooterService.scooter.key != null);
        map.findViewById(R.id.scooter_locking_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_lock_closing), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return map;
    }

    @Test
    public void lockButtonClosesTheScooterAndShowsTheSummary() {
        rider(50);
        State.Ride ride = ride("SC00001001", "1", 10);
        MainActivity map = ridingScooter(ride);

        Intent next = next(map);
        assertEquals(RideSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ScooterService.scooter.locked);
        assertEquals("2", ride.status);
        assertTrue(ride.paid);
        // The rider's balance of 50 is reduced by exactly the ride's fare.
        assertEquals(50 - ride.fare, rider.balance, 0.001);
        RideSummaryActivity summary = Robolectric.buildActivity(RideSummaryActivity.class, next).setup().get();
        // The summary formats the fare with two decimals in the US locale, followed by PLN.
        assertEquals(String.format(Locale.US, "%.2f PLN", ride.fare), text(summary, R.id.ride_summary_total_fare));
        assertTrue(shown(map, R.id.main_scan_image_layout));
    }

    @Test
    public void failingLockRequestsKeepTheRideOnTheMap() {
        rider(50);
        State.Ride ride = ride("SC00001001", "1", 10);
        // Both requests fail, so the scooter still ends up locked but the ride stays "1" and the
        // map keeps the in-use panel.
        server.failing.addAll(List.of("30030", "30018"));
        MainActivity map = ridingScooter(ride);
        waitFor(() -> app.getString(R.string.base_service_error).equals(ShadowToast.getTextOfLatestToast())
                && ScooterService.scooter.locked);
        assertEquals("1", ride.status);
        assertTrue(shown(map, R.id.main_use_scooter_layout));
        assertFalse(map.isFinishing());
    }

    @Test
    public void lockedInANoParkingZoneOffersAForcedSettlement() {
        rider(50);
        State.Ride ride = ride("SC00001001", "1", 10);
        // These coordinates place the ride inside the seeded no-parking zone, which brings up
        // BorderDialog instead of a summary.
        ride.lat = 50.0540;
        ride.lng = 19.9355;
        MainActivity map = ridingScooter(ride);

        Dialog border = dialog(BorderDialog.class);
        assertEquals("1", ride.status);
        assertEquals("0", ride.lockStatus);
        // The server's time at closing is recorded, then its clock is moved 300 seconds on.
        // endTime <= closed then shows the ride ends at the lock time, not when the rider chooses
        // to settle.
        long closed = server.state.now();
        server.state.clockOffset += 300;
        border.findViewById(R.id.end_ride_btn).performClick();
        AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
        // The settlement fee of 10.00PLN shown here is the same outFee stored on the ride.
        assertEquals(app.getString(R.string.compulsory_settlement_fee_description, "10.00PLN"),
                shadowOf(fee).getMessage().toString());
        fee.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(RideSummaryActivity.class.getName(), next(map).getComponent().getClassName());
        assertEquals("2", ride.status);
        assertTrue(ride.endTime <= closed);
        assertEquals(10.0, ride.outFee, 0);
        assertEquals(50 - ride.fare, rider.balance, 0.001);
    }

    @Test
    public void continuingAfterALockOutOfAreaReopensTheSameRide() {
        rider(50);
        State.Ride ride = ride("SC00001001", "1", 10);
        ride.lat = 50.0540;
        ride.lng = 19.9355;
        MainActivity map = ridingScooter(ride);

        // Continuing leads to the scanner, and unlocking the same code reopens the existing ride.
        // Its lockStatus goes back to "1" and no second ride is created.
        dialog(BorderDialog.class).findViewById(R.id.continue_ride_btn).performClick();
        assertEquals(CaptureActivity.class.getName(), next(map).getComponent().getClassName());
        UnlockingActivity unlocking = unlock("SC00001001");
        waitTicking(unlocking::isFinishing);
        assertEquals("1", ride.status);
        assertEquals("1", ride.lockStatus);
        assertFalse(ScooterService.scooter.locked);
        assertEquals(1, server.state.rides.size());
    }

    @Test
    public void rideEndedOnTheServerOpensTheSummary() {
        rider(50);
        // A ride of 605 seconds costing 8.2 shows as "10:05" and "8.20 PLN" on the summary.
        State.Ride ride = endedRide("SC00001002", 605, 8.2, true);
        MainActivity map = openMap();

        Intent next = next(map);
        // A ride found already ended on the server opens the summary with type 1, where the
        // bicycle lock report in BleLockTest gives type 2.
        assertEquals(1, next.getIntExtra("type", 0));
        RideSummaryActivity summary = Robolectric.buildActivity(RideSummaryActivity.class, next).setup().get();
        assertEquals("8.20 PLN", text(summary, R.id.ride_summary_total_fare));
        assertEquals("10:05", text(summary, R.id.ride_summary_total_time));
        assertEquals(1, summary.<android.widget.ListView>findViewById(R.id.ride_summary_list).getAdapter().getCount());
        assertTrue(ride.summaryShown);
        assertTrue(shown(map, R.id.main_scan_image_layout));
    }
}
