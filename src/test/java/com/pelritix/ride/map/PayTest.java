/*
 * Checks paying for an ended, unpaid ride from the map screen against the test server. Opening
 * MainActivity brings up the bill as a dialog, and its pay button charges the server-side balance.
 * Refusals and errors leave the ride unpaid. Between clicks each test changes server state
 * (balance, failing keys, the paid flag) to steer the outcome.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.RideSummaryActivity;
import com.pelritix.ride.personal.activity.RechargeActivity;
import com.pelritix.ride.utils.ReceiptDialog;
import com.pelritix.ride.utils.UnpaidTripDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

public class PayTest extends RideTestBase {

    @Test
    public void unpaidRideIsPaidFromTheWalletAfterATopUp() {
        // With a zero balance the map shows the unpaid-trip dialog with a deposit button instead
        // of a pay button. The 6.2 fare is printed as PLN6.20.
        rider(0);
        State.Ride ride = endedRide("SC00001002", 600, 6.2, false);
        MainActivity map = openMap();
        Dialog unpaid = dialog(UnpaidTripDialog.class);
        assertEquals("PLN6.20", ((android.widget.TextView) unpaid.findViewById(R.id.trip_cost_text)).getText().toString());
        unpaid.findViewById(R.id.deposit_btn).performClick();
        assertEquals(RechargeActivity.class.getName(), next(map).getComponent().getClassName());

        // Stopping and restarting the map after the top-up brings the bill back as a receipt with
        // a pay button. The 20 set meanwhile covers the 6.2 fare and leaves 20 - 6.2 = 13.8.
        main.pause().stop();
        rider.balance = 20;
        main.restart().resume();
        dialog(ReceiptDialog.class).findViewById(R.id.receipt_pay_btn).performClick();

        assertEquals(RideSummaryActivity.class.getName(), next(map).getComponent().getClassName());
        assertTrue(ride.paid);
        assertEquals(13.8, rider.balance, 0.001);
    }

    @Test
    public void failingWalletPaymentKeepsTheBill() {
        rider(20);
        State.Ride ride = endedRide("SC00001002", 600, 6.2, false);
        MainActivity map = openMap();
        // The key added to server.failing makes the pay click end in a service error. The ride
        // must then stay unpaid and no next screen may start.
        server.failing.add("40003");
        dialog(ReceiptDialog.class).findViewById(R.id.receipt_pay_btn).performClick();
        waitServiceError();
        assertFalse(ride.paid);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void walletPaymentRefusalsAreShownAndScanningReopensTheBill() {
        rider(20);
        State.Ride ride = endedRide("SC00001002", 600, 6.2, false);
        MainActivity map = openMap();
        Dialog receipt = dialog(ReceiptDialog.class);
        // Lowering the balance to 1 after the receipt opened makes the 6.2 fare unpayable, which
        // the app shows as the not-sufficient-funds alert.
        rider.balance = 1;
        receipt.findViewById(R.id.receipt_pay_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.not_sufficient_funds),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ride.paid);

        // While a bill is still open, the scan button starts no scanner and reopens the receipt.
        map.findViewById(R.id.main_scan_image_layout).performClick();
        assertNull(shadowOf(map).getNextStartedActivity());
        Dialog again = dialog(ReceiptDialog.class);
        // With the ride already paid on the server, the second attempt comes back as an
        // operation-failure toast and the balance of 1 is not charged.
        ride.paid = true;
        again.findViewById(R.id.receipt_pay_btn).performClick();
        waitFor(() -> app.getString(R.string.operation_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rider.balance, 0);
    }
}
