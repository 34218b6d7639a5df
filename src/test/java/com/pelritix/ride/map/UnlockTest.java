/*
 * Exercises unlocking a vehicle from a scanned or typed number. It covers a bicycle opened through
 * the server, a scooter or bicycle lock opened over Bluetooth, and the refusal, request-failure
 * and low-balance paths. Each test seeds the test server's state and the static
 * ScooterService.scooter object, opens UnlockingActivity, and waits for the activity to finish. It
 * then checks the server's ride records, the scooter's fields and what the map shows. Because the
 * scooter object is static, tests set the fields they read before unlocking.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.omni.ble.library.service.ScooterService;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.UnlockingActivity;
import com.pelritix.ride.personal.activity.RechargeActivity;
import com.pelritix.ride.utils.NotSufficientFundsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;

public class UnlockTest extends RideTestBase {

    @Test
    public void scannedBicycleOpensThroughTheServerAndTheMapShowsTheRide() {
        rider(50);
        MainActivity map = openMap();
        // Waiting for markers means the map has loaded its vehicles before the scan button is
        // pressed.
        waitFor(() -> !map(map).getMarkers().isEmpty());
        map.findViewById(R.id.main_scan_image_layout).performClick();
        Intent scan = shadowOf(map).getNextStartedActivity();
        // The map is paused and stopped as it would be behind the scanner. It is restarted below,
        // so the test can see what resuming shows.
        main.pause().stop();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        type(capture, R.id.capture_code_edit, "BK00002003");
        capture.findViewById(R.id.capture_ok_btn).performClick();
        UnlockingActivity unlocking = unlocking(shadowOf(capture).getNextStartedActivity()).get();

        // The server path checks the ride more than once before the screen closes; the assertion
        // below requires at least two polls.
        waitTicking(unlocking::isFinishing);
        assertEquals("1", rideOf("BK00002003").status);
        assertTrue(rideOf("BK00002003").polls >= 2);
        main.restart().resume();
        // A bicycle ride shows the general ride layout, not the scooter one, and hides the scan
        // button.
        waitFor(() -> shown(map, R.id.main_use_layout));
        assertFalse(shown(map, R.id.main_use_scooter_layout));
        assertFalse(shown(map, R.id.main_scan_image_layout));
    }

    @Test
    public void scooterOpensOverBluetooth() {
        rider(50);
        // With the scooter's server connection marked down, the unlock has to go over Bluetooth.
        server.state.bike("SC00001001").tcpConnected = false;
        MainActivity map = openMap();
        UnlockingActivity unlocking = unlock("SC00001001");

        waitFor(unlocking::isFinishing);
        assertFalse(ScooterService.scooter.locked);
        assertTrue(ScooterService.scooter.openAcked);
        // The ride date held by the server is what the scooter receives as its timestamp.
        assertEquals(rideOf("SC00001001").date, ScooterService.scooter.timestamp);
        assertEquals("1", rideOf("SC00001001").status);
        assertTrue(rideOf("SC00001001").ble);
        waitFor(() -> shown(map, R.id.main_use_scooter_layout));
        // After the Bluetooth unlock, the map pops an alert carrying the Bluetooth hint.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.ble_unlock_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bicycleLockOpensOverBluetooth() {
        rider(50);
        UnlockingActivity unlocking = unlock("BK00002002");
        Lock lock = new Lock("D4:36:39:20:01:02");
        // The exchange runs commands 0x01 to 0x04 in order, and the test answers the first three
        // with frames tagged 0x81, 0x82 and 0x83.
        lock.connect();
        lock.command(0x01);
        lock.answer(0x81, 0x5A);
        // The byte sent in the answer to 0x01 must come back as byte 1 of the 0x02 frame.
        assertEquals(0x5A, lock.command(0x02)[1]);
        lock.answer(frame(0x82, new int[]{1, 41, 1}, int32(0)));
        byte[] open = lock.command(0x03);
        State.Ride ride = rideOf("BK00002002");
        // The 0x03 frame carries the rider's uId from offset 2 and the ride date from offset 6.
        assertEquals(rider.uId, int32At(open, 2));
        assertEquals(ride.date, int32At(open, 6));
        // The answer to 0x03 echoes the ride date back.
        lock.answer(frame(0x83, new int[]{0}, int32(ride.date)));

        lock.command(0x04);
        waitFor(unlocking::isFinishing);
        assertEquals("1", ride.status);
        assertTrue(ride.ble);
        // After the exchange, the server's record of the bike's power must read 410.
        assertEquals(410, ride.bike.power);
    }

    @Test
    public void scooterStateBitsDecideWhatIsSent() {
        rider(50);
        ScooterService.Scooter s = ScooterService.scooter;
        // This is leftover data from an earlier ride in the scooter's Bluetooth state; the first
        // unlock below must clear hasOldData.
        s.hasOldData = true;
        s.oldTimestamp = 1700000000L;
        s.oldRunTime = 300;
        s.oldUid = rider.uId;
        ActivityController<UnlockingActivity> first = unlocking("SC00001002");
        waitFor(first.get()::isFinishing);
        first.destroy();
        assertFalse(s.hasOldData);
        assertFalse(s.locked);
        assertEquals("1", rideOf("SC00001002").status);

        // For the second round, the first ride is settled and paid and the scooter's link fields
        // are reset, so the next unlock starts with no connected device and must go over
        // Bluetooth.
        server.state.bike("SC00001001").tcpConnected = false;
        rideOf("SC00001002").status = "2";
        rideOf("SC00001002").paid = true;
        s.connected = false;
        s.mac = null;
        s.locked = false;
        UnlockingActivity second = unlock("SC00001001");
        waitFor(second::isFinishing);
        assertEquals(rideOf("SC00001001").date, s.timestamp);
        assertFalse(s.locked);
        assertTrue(s.openAcked);
        assertEquals("1", rideOf("SC00001001").status);
    }

    @Test
    public void rideLeftInALockedOfflineScooterIsSettledAndTheNextRiderRides() {
        rider(50);
        // An open ride (status "1") left by the first rider, whose data the offline scooter still
        // holds with 600 seconds of run time.
        State.Ride old = ride("SC00001001", "1", 30);
        old.bike.tcpConnected = false;
        ScooterService.Scooter s = ScooterService.scooter;
        s.hasOldData = true;
        s.oldUid = rider.uId;
        s.oldTimestamp = old.date;
        s.oldRunTime = 600;
        // A different rider then signs in and unlocks the same scooter.
        State.User next = signIn("600300401");
        next.balance = 50;
        UnlockingActivity unlocking = unlock("SC00001001");

        waitFor(unlocking::isFinishing);
        assertEquals("2", old.status);
        // The old ride is closed at its start time plus the stored run time, e.g. start + 600.
        assertEquals(old.startTime + 600, old.endTime);
        // Index 1 is the ride this unlock creates, after the seeded ride at index 0.
        State.Ride ride = server.state.rides.get(1);
        assertEquals(next.uId, ride.uId);
        assertEquals("1", ride.status);
        assertEquals(ride.date, s.timestamp);
        assertFalse(s.locked);
    }

    @Test
    public void refusalsShowTheirMessageAndCloseTheScreen() {
        rider(50);
        server.state.bike("BK00002001").status = "in_use";
        server.state.bike("SC00001004").status = "offline";
        server.state.bike("SC00001002").status = "inactive";
        // Each case pairs a vehicle number with the message its refusal alert must show. The
        // statuses set above, together with the fixture data, decide which refusal each number
        // hits. The last two cases are an unknown number and a malformed one.
        String[][] cases = {
                {"BK00002004", app.getString(R.string.bicycle_has_been_damaged)},
                {"SC00001003", app.getString(R.string.low_battery)},
                {"SC00001004", app.getString(R.string.bicycle_has_been_offline)},
                {"SC00001002", app.getString(R.string.bike_not_activated)},
                {"BK00002001", app.getString(R.string.bicycle_is_in_use)},
                {"Z9999", app.getString(R.string.bike_number_not_exist)},
                {"#1", app.getString(R.string.bike_numbers_wrong)},
        };
        for (String[] c : cases) {
            UnlockingActivity unlocking = unlock(c[0]);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(c[1]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(unlocking::isFinishing);
            // Clearing the recorded alert keeps the next case from matching the previous dialog.
            ShadowAlertDialog.reset();
        }
        // No refusal may leave a ride behind.
        assertTrue(server.state.rides.isEmpty());
    }

    @Test
    public void failingUnlockRequestsShowTheErrorAndKeepTheOldData() {
        rider(50);
        // With this request code failing, the screen shows a service error and stays open until
        // back is pressed.
        server.failing.add("30004");
        UnlockingActivity first = unlock("SC00001001");
        waitServiceError();
        assertFalse(first.isFinishing());
        first.findViewById(R.id.main_back_layout).performClick();
        assertTrue(first.isFinishing());

        server.failing.clear();
        // With this other code failing, a Bluetooth unlock of a scooter that holds leftover data
        // must keep that data, because the unlock never completed.
        server.failing.add("30018");
        server.state.bike("SC00001002").tcpConnected = false;
        ScooterService.Scooter s = ScooterService.scooter;
        s.hasOldData = true;
        s.oldTimestamp = 1700000000L;
        s.oldUid = rider.uId;
        UnlockingActivity second = unlock("SC00001002");
        waitServiceError();
        assertFalse(second.isFinishing());
        assertTrue(s.hasOldData);
    }


    @Test
    public void tooLittleMoneyOffersATopUpOrAnotherScan() {
        // With a zero balance, the unlock shows the insufficient-funds dialog and opens nothing.
        rider(0);
        UnlockingActivity unlocking = unlock("SC00001001");
        dialog(NotSufficientFundsDialog.class).findViewById(R.id.funds_confirm_btn).performClick();
        Intent recharge = shadowOf(unlocking).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        // The top-up screen receives the current latitude as text and outArea "0", and no ride is
        // created.
        assertEquals("" + LAT, recharge.getStringExtra("curLat"));
        assertEquals("0", recharge.getStringExtra("outArea"));
        assertTrue(unlocking.isFinishing());
        assertNull(rideOf("SC00001001"));

        UnlockingActivity again = unlock("SC00001001");
        // Dismissing the dialog instead sends the rider back to the scanner.
        dialog(NotSufficientFundsDialog.class).findViewById(R.id.funds_dismiss_btn).performClick();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
