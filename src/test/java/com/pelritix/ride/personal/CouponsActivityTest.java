/*
 * Tests the coupons screen opened from the wallet. It covers paging the list, activating a listed
 * coupon, redeeming typed codes, and the refusal and error paths. Before opening the screen,
 * openCoupons registers a receiver for the recharge_pay_success broadcast that appends each amount
 * extra to amounts, so tests can count top-ups and read their values. list unwraps the
 * pull-to-refresh view into its ListView, and couponDialog returns the coupon dialog that is
 * currently showing, or null.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.personal.activity.CouponsActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.personal.bean.CouponsBean;
import com.pelritix.ride.refresh.PullToRefreshListView;
import com.pelritix.ride.utils.CouponDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.State;

public class CouponsActivityTest extends AppTestBase {

    /**
     * The receiver registered in openCoupons appends to this list, one entry per top-up broadcast.
     */
    private final List<String> amounts = new ArrayList<>();

    private CouponsActivity openCoupons() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                amounts.add(intent.getStringExtra("amount"));
            }
        }, new IntentFilter("recharge_pay_success"));
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.coupons_layout).performClick();
        return Robolectric.buildActivity(CouponsActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
    }

    private ListView list(CouponsActivity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.promo_list)).getRefreshableView();
    }

    private void redeem(CouponsActivity a, String code) {
        type(a, R.id.promo_code_edit, code);
        a.findViewById(R.id.promo_code_confirm_btn).performClick();
    }

    private Dialog couponDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof CouponDialog && d.isShowing()) return d;
        return null;
    }

    @Test
    public void listPagesAndActivateListedAndTypedCoupons() {
        State.User u = signIn("600500600");
        // Ten day-old coupons are added; the first page is expected to show 11 rows, and loading
        // the next page brings the count to 13.
        for (int i = 0; i < 10; i++) server.state.coupon(u.uId, "1", 15, "Old", server.state.now() - 86400);
        CouponsActivity coupons = openCoupons();
        PullToRefreshListView view = coupons.findViewById(R.id.promo_list);
        ListView list = list(coupons);
        waitFor(() -> list.getCount() == 11);
        // Selecting the last row and idling puts the list at its end, so the pull below loads the
        // next page.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(view, false);
        waitFor(() -> list.getCount() == 13);

        // The first stored coupon is the one on row 12, and activating it must set its status to
        // "2".
        State.Coupon credit = server.state.coupons.get(0);
        list.performItemClick(null, 12, 12);
        assertEquals(coupons.getString(R.string.use_coupon), alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> couponDialog() != null);
        Dialog shown = couponDialog();
        // Activation credits 5: the dialog shows it, the balance becomes 5, and one broadcast
        // carries "5".
        assertEquals("+PLN 5", ((TextView) shown.findViewById(R.id.coupon_dialog_time_text)).getText().toString());
        assertEquals("2", credit.status);
        assertEquals(5.0, u.balance, 0.001);
        waitFor(() -> amounts.size() == 1);
        assertEquals("5", amounts.get(0));

        // Redeeming a code adds 10, for a balance of 15, and sends a second broadcast. The list
        // then reloads to 11 rows with the new coupon on row 1.
        redeem(coupons, "WELCOME10");
        waitFor(() -> amounts.size() == 2);
        assertEquals(15.0, u.balance, 0.001);
        String redeemed = "" + server.state.coupons.get(server.state.coupons.size() - 1).id;
        waitFor(() -> list.getCount() == 11 && redeemed.equals(((CouponsBean) list.getItemAtPosition(1)).getId()));
    }

    @Test
    public void redeemRefusalsShowTheirHints() {
        signIn("600500601");
        CouponsActivity coupons = openCoupons();
        // A blank code is refused at once with a toast, with no wait for a reply.
        redeem(coupons, " ");
        assertEquals(coupons.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        redeem(coupons, "NOPE");
        waitFor(() -> coupons.getString(R.string.coupon_does_not_exist).equals(alert()));
        redeem(coupons, "SPRING5");
        waitFor(() -> coupons.getString(R.string.coupon_has_expired).equals(alert()));
        // The first redemption of this code broadcasts amount "0". The second is refused as
        // already used and broadcasts nothing.
        redeem(coupons, "RIDE20");
        waitFor(() -> amounts.size() == 1);
        assertEquals("0", amounts.get(0));
        redeem(coupons, "RIDE20");
        waitFor(() -> coupons.getString(R.string.coupon_used).equals(alert()));
        assertTrue(amounts.size() == 1);
    }

    @Test
    public void httpErrorsAndEmptyPagesEndTheLoad() {
        State.User u = signIn("600500602");
        for (int i = 0; i < 12; i++) server.state.coupon(u.uId, "1", 15, "Old", server.state.now() - 86400);
        // The first page load fails; the redemption that follows brings the list back to 11 rows.
        server.failing.add("20009");
        CouponsActivity coupons = openCoupons();
        waitServiceError();
        server.failing.clear();
        redeem(coupons, "WELCOME10");
        PullToRefreshListView view = coupons.findViewById(R.id.promo_list);
        ListView list = list(coupons);
        waitFor(() -> list.getCount() == 11);
        int toasts = ShadowToast.shownToastCount();
        // A failing next-page load must show another toast. Pulling again after the failure is
        // cleared shows every coupon the rider owns, plus one row.
        server.failing.add("20009");
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(view, false);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        server.failing.clear();
        pull(view, false);
        long mine = server.state.coupons.stream().filter(c -> c.uId == u.uId).count();
        waitFor(() -> list.getCount() == mine + 1);

        // A failing redemption shows the service error and sends no broadcast.
        server.failing.add("20024");
        redeem(coupons, "RIDE20");
        waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals(coupons.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertTrue(amounts.size() == 1);

        // With every coupon removed, scrolling back to the top and pulling starts the spinner; the
        // empty result then hides the list view and stops the spinner.
        server.state.coupons.clear();
        for (int i = 0; i < 20; i++) list.scrollListBy(-200);
        pull(view, true);
        assertTrue(spinning(list));
        waitFor(() -> view.getVisibility() == View.GONE);
        assertTrue(!spinning(list));
    }
}
