/*
 * Covers the wallet screen and the deposit flow through PayU and PayPal against server.state.
 * openWallet records each recharge_pay_success broadcast into rechargeAmounts, and deposit walks
 * from the wallet's deposit row through choosing an amount and confirming. The tests then pause
 * and resume the returned controller after the browser opens, which is followed by a server check
 * of the trade. Checked outcomes: an unpaid trade leaves balance and broadcasts untouched, a paid
 * one credits the wallet, and request failures only toast.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.membership.activity.MembershipActivity;
import com.pelritix.ride.personal.activity.CouponsActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.personal.activity.PaymentActivity;
import com.pelritix.ride.personal.activity.RechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.State;

public class MyWalletActivityTest extends AppTestBase {

    /**
     * Amount extras of recharge_pay_success broadcasts received since openWallet was called; an
     * empty list means no deposit was reported as paid.
     */
    private final List<String> rechargeAmounts = new ArrayList<>();

    /**
     * Registers a new receiver on each call, so calling it twice in one test would record each
     * broadcast twice.
     */
    private MyWalletActivity openWallet() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rechargeAmounts.add(intent.getStringExtra("amount"));
            }
        }, new IntentFilter("recharge_pay_success"));
        return Robolectric.buildActivity(MyWalletActivity.class, new Intent(app, MyWalletActivity.class)).setup().get();
    }


    /**
     * Taps a view and returns the class name of the activity it started, or null when the tap
     * started none. getNextStartedActivity also removes that intent, so each call sees only what
     * its own tap started.
     */
    private String next(android.app.Activity from, int clickId) {
        from.findViewById(clickId).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** From the wallet's deposit row: picks the second amount and confirms the chosen gateway. */
    private ActivityController<RechargeActivity> deposit(MyWalletActivity wallet, int buttonId) {
        wallet.findViewById(R.id.deposit_layout).performClick();
        ActivityController<RechargeActivity> c = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup();
        RechargeActivity recharge = c.get();
        GridView grid = recharge.findViewById(R.id.money_select_grid);
        // The grid fills once the amounts arrive from the server; position 1 is the 50.00 amount
        // used by every deposit here.
        waitFor(() -> grid.getCount() == 4);
        grid.performItemClick(null, 1, 1);
        assertEquals("50.00", text(recharge, R.id.deposit_money_text));
        recharge.findViewById(buttonId).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add 50.00 PLN to your wallet?", shadowOf(confirm).getMessage().toString());
        // Returning the controller rather than the activity lets callers pause and resume the
        // recharge screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return c;
    }

    @Test
    public void walletShowsBalanceMembershipAndLinks() {
        State.User u = signIn("600300400");
        // Set before the wallet opens so the first load reads 12.5, shown with two decimals as
        // 12.50 PLN.
        u.balance = 12.5;
        MyWalletActivity wallet = openWallet();
        waitFor(() -> "12.50 PLN".equals(text(wallet, R.id.my_wallet_dollars_text)));
        waitFor(() -> wallet.getString(R.string.no_active_membership).equals(text(wallet, R.id.membership_description_text)));

        // Until the agreement is accepted, the deposit row starts nothing and toasts
        // please_agree_agreement.
        assertNull(next(wallet, R.id.deposit_layout));
        assertEquals(wallet.getString(R.string.please_agree_agreement), ShadowToast.getTextOfLatestToast());
        wallet.findViewById(R.id.wallet_agreement_btn).performClick();
        assertEquals(android.view.View.VISIBLE, wallet.findViewById(R.id.wallet_agreement_layout).getVisibility());
        // Tapping the image and then the button closes the panel again, after which the deposit
        // row opens the recharge screen.
        wallet.findViewById(R.id.wallet_agreement_image).performClick();
        wallet.findViewById(R.id.wallet_agreement_btn).performClick();
        assertEquals(android.view.View.GONE, wallet.findViewById(R.id.wallet_agreement_layout).getVisibility());
        assertEquals(RechargeActivity.class.getName(), next(wallet, R.id.deposit_layout));
        assertEquals(PaymentActivity.class.getName(), next(wallet, R.id.payment_layout));
        assertEquals(CouponsActivity.class.getName(), next(wallet, R.id.coupons_layout));
        assertEquals(MembershipActivity.class.getName(), next(wallet, R.id.membership_layout));
    }

    @Test
    public void depositEndsUnpaidThroughPayUAndPayPal() throws Exception {
        State.User u = signIn("600300401");
        // Storing agree_recharge_agreement as 1 in save_login skips the agreement step, so the
        // deposit row opens the recharge screen directly.
        app.getSharedPreferences("save_login", Context.MODE_PRIVATE).edit().putInt("agree_recharge_agreement", 1).commit();
        MyWalletActivity wallet = openWallet();
        ActivityController<RechargeActivity> c = deposit(wallet, R.id.payu_btn);
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        State.Trade trade = server.state.trades.get(0);
        // The PayU choice creates the first trade in server.state and opens its page through an
        // ACTION_VIEW intent.
        assertTrue(browser.getDataString().endsWith("payu?tradeNo=" + trade.tradeNo));
        // The page is fetched over HTTP, as a browser would, and reports that the payment was not
        // completed.
        try (java.io.InputStream in = new java.net.URL(browser.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("was not completed"));
        }
        // Resuming after the browser is followed by a check under a progress dialog; the screen
        // stays open and the trade stays pending.
        c.pause().resume();
        waitFor(() -> !isLoading());
        assertFalse(c.get().isFinishing());
        assertEquals("pending", trade.state);

        c.get().findViewById(R.id.paypal_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The PayPal attempt shows up only as a log entry under the PayPal tag; neither the
        // balance nor the broadcast list changes.
        waitFor(() -> !ShadowLog.getLogsForTag("PayPal").isEmpty());
        assertFalse(c.get().isFinishing());
        assertEquals(0.0, u.balance, 0.001);
        assertTrue(rechargeAmounts.isEmpty());
    }

    @Test
    public void paidPayUDepositGrowsBalance() {
        State.User u = signIn("600300402");
        app.getSharedPreferences("save_login", Context.MODE_PRIVATE).edit().putInt("agree_recharge_agreement", 1).commit();
        // gatewaysPaid makes the server treat gateway payments as completed.
        server.gatewaysPaid = true;
        MyWalletActivity wallet = openWallet();
        ActivityController<RechargeActivity> c = deposit(wallet, R.id.payu_btn);
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        c.pause().resume();
        waitFor(() -> c.get().isFinishing());
        // The balance reaches 55.0 from the 0 seen in the unpaid test, although 50.00 was chosen.
        // The broadcast carries the chosen 50.00 exactly once, and the wallet still open behind
        // shows the new total.
        assertEquals(55.0, u.balance, 0.001);
        assertEquals("[50.00]", rechargeAmounts.toString());
        waitFor(() -> "55.00 PLN".equals(text(wallet, R.id.my_wallet_dollars_text)));
    }

    @Test
    public void httpErrorsOnWalletAndDepositGoTheFailurePath() {
        signIn("600300403");
        app.getSharedPreferences("save_login", Context.MODE_PRIVATE).edit().putInt("agree_recharge_agreement", 1).commit();
        // Three failing request codes: opening the wallet shows two toasts, and opening the
        // recharge screen shows the third.
        server.failing.addAll(java.util.Arrays.asList("20019", "20027", "40008"));
        MyWalletActivity wallet = openWallet();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        wallet.findViewById(R.id.deposit_layout).performClick();
        ActivityController<RechargeActivity> failed = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        Intent payu = new Intent("payu_success");
        // The recharge screen registers one payu_success receiver and must unregister it on
        // destroy, even after its load failed.
        assertEquals(1, shadowOf(app).getReceiversForIntent(payu).size());
        failed.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(payu).size());
        server.failing.clear();

        // A failure while starting the PayU payment toasts a fourth time; once cleared, the same
        // button reaches the browser.
        server.failing.add("40002");
        ActivityController<RechargeActivity> c = deposit(wallet, R.id.payu_btn);
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        server.failing.clear();
        c.get().findViewById(R.id.payu_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(c.get()).getNextStartedActivity() != null);
        // Next the check on resume fails (fifth toast), then the PayPal attempt fails (sixth), and
        // the recharge screen stays open throughout.
        server.failing.add("40006");
        c.pause().resume();
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        server.failing.add("40011");
        c.get().findViewById(R.id.paypal_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 6);
        assertEquals(app.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
    }

    /**
     * Reports whether a progress-style dialog is showing: the latest dialog must be visible and
     * not an AlertDialog, because confirmation prompts are AlertDialogs and must not count as
     * loading.
     */
    private boolean isLoading() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof AlertDialog);
    }
}
