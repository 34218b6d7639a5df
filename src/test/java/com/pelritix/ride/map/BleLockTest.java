/*
 * Plays a Bluetooth lock's side of the exchange to check how a bicycle ride ends and how old ride
 * data stored on the lock is handled. Most tests seed a rider with balance 50 and an ongoing ride,
 * then open the map and wait for the in-use panel. They step a Lock helper by pairing each command
 * the app is expected to write with the lock's answer. Each answer opcode is the command opcode
 * with the high bit set, as 0x02 is answered by 0x82. Server failures are injected by adding
 * request codes to server.failing.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.RideSummaryActivity;
import com.pelritix.ride.map.activity.UnlockingActivity;

import org.junit.Test;

import backend.State;

public class BleLockTest extends RideTestBase {
    /**
     * Every Lock in this class uses this address.
     */
    private static final String MAC = "D4:36:39:20:01:02";

    @Test
    public void lockClosedReportEndsTheBicycleRide() {
        rider(50);
        State.Ride ride = ride("BK00002002", "1", 10);
        MainActivity map = openMap();
        waitFor(() -> shown(map, R.id.main_use_layout));
        // The ride's date is handed to the lock as its stored time in the status answer.
        Lock lock = connectedLock(new int[]{0, 40, 1}, ride.date);
        // An unsolicited 0x87 report carries 540 and ride.date + 540. The ride's end time is then
        // expected to be startTime + 540.
        lock.answer(frame(0x87, new int[]{0}, int32(540), int32(ride.date + 540)));

        // The app's 0x07 acknowledgement carries 0x33 in its second byte, the same value the lock
        // gave in its 0x81 answer in connectedLock.
        assertEquals(0x33, lock.command(0x07)[1]);
        Intent next = next(map);
        assertEquals(RideSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", 0));
        assertEquals("2", ride.status);
        assertEquals(ride.startTime + 540, ride.endTime);
        assertEquals(3.7, ride.fare, 0.001);
        assertTrue(ride.paid);
        assertFalse(shown(map, R.id.main_use_layout));
    }

    @Test
    public void closeReportThatFailedToUploadIsSentAgain() {
        rider(50);
        State.Ride ride = ride("BK00002002", "1", 10);
        MainActivity map = openMap();
        waitFor(() -> shown(map, R.id.main_use_layout));
        Lock lock = connectedLock(new int[]{0, 40, 1}, ride.date);
        // Failing request "30018" makes the upload of the close report fail.
        server.failing.add("30018");
        lock.answer(frame(0x87, new int[]{0}, int32(540), int32(ride.date + 540)));
        waitServiceError();
        // The last write is still the 0x02 status query, so no 0x07 acknowledgement goes out while
        // the upload fails, and the ride stays open as "1".
        assertEquals(0x02, shadowOf(lock.gatt).getLatestWrittenBytes()[0]);
        assertEquals("1", ride.status);

        server.failing.clear();
        // The lock repeats the same report once the server works again, and this time the app
        // acknowledges and the ride ends.
        lock.answer(frame(0x87, new int[]{0}, int32(540), int32(ride.date + 540)));
        lock.command(0x07);
        assertEquals(RideSummaryActivity.class.getName(), next(map).getComponent().getClassName());
        assertEquals("2", ride.status);
    }

    @Test
    public void oldRideDataTheServerRefusesStaysOnTheLock() {
        rider(50);
        State.Ride ride = ride("BK00002002", "1", 10);
        MainActivity map = openMap();
        waitFor(() -> shown(map, R.id.main_use_layout));
        server.state.issueToken(rider); // signed in elsewhere: this session's token is refused
        Lock lock = connectedLock(new int[]{0, 40, 0}, ride.date);
        lock.command(0x05);
        // The stored ride data names the rider's uId, 120, and ride.date + 120.
        lock.answer(frame(0x85, int32(rider.uId), int32(120), int32(ride.date + 120)));
        waitFor(() -> app.getString(R.string.base_login_invalid).equals(alert()));
        // No 0x06 follows the refused upload, so the data is left on the lock and the ride stays
        // "1".
        assertEquals(0x05, shadowOf(lock.gatt).getLatestWrittenBytes()[0]);
        assertEquals("1", ride.status);
    }

    /** The lock connects, hands out its key and answers the status query with these bytes. */
    private Lock connectedLock(int[] status, long date) {
        Lock lock = new Lock(MAC);
        lock.connect();
        lock.command(0x01);
        lock.answer(0x81, 0x33);
        lock.command(0x02);
        lock.answer(frame(0x82, status, int32(date)));
        return lock;
    }

    @Test
    public void lockWithOldRideDataUploadsAndClearsItBeforeOpening() {
        rider(50);
        UnlockingActivity unlocking = unlock("BK00002002");
        Lock lock = new Lock(MAC);
        lock.connect();
        lock.command(0x01);
        // The key byte here is 0x11, where connectedLock uses 0x33.
        lock.answer(0x81, 0x11);
        lock.command(0x02);
        // The status bytes differ from connectedLock's, and the date is zero for this lock, which
        // has no current ride.
        lock.answer(frame(0x82, new int[]{1, 30, 0}, int32(0)));
        lock.command(0x05);
        lock.answer(frame(0x85, int32(rider.uId), int32(120), int32(1700000000L)));
        // 0x06 comes only after the 0x85 data is uploaded, and the lock confirms it with a bare
        // 0x86 before the app sends the open command.
        lock.command(0x06);
        lock.answer(0x86);
        byte[] open = lock.command(0x03);
        // The open command carries the new ride's date as a 32-bit value at byte offset 6.
        assertEquals(rideOf("BK00002002").date, int32At(open, 6));
        lock.answer(frame(0x83, new int[]{0}, int32(rideOf("BK00002002").date)));

        waitFor(unlocking::isFinishing);
        assertEquals("1", rideOf("BK00002002").status);
        assertEquals(300, rideOf("BK00002002").bike.power);
    }
}
