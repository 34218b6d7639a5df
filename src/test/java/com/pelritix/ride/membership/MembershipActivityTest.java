/*
 * Tests the membership plans flow reached from the wallet. It covers the three-plan list, a plan's
 * details, buying with and without a card, cancelling auto-renewal, server errors, and a plan that
 * expires while shown. openPlans and details open each screen from the intent the previous one
 * started, then wait until no loading dialog shows. settle waits until OkHttp's dispatcher has no
 * running calls and then drains the main looper, so replies reach the screens. The wallet and the
 * details controller are kept in fields, so later steps can read the wallet's text or cycle the
 * details screen's lifecycle.
 */
package com.pelritix.ride.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.membership.activity.MembershipActivity;
import com.pelritix.ride.membership.activity.MembershipDetailsActivity;
import com.pelritix.ride.membership.bean.MembershipBean;
import com.pelritix.ride.personal.activity.AddCardActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.utils.RetrofitHttp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import backend.State;

public class MembershipActivityTest extends AppTestBase {

    private MyWalletActivity wallet;
    private ActivityController<MembershipDetailsActivity> shown;

    private MembershipActivity openPlans() {
        wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.membership_layout).performClick();
        MembershipActivity plans = Robolectric.buildActivity(MembershipActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        // Three rows come from the server's plans, and the loading check keeps later taps from
        // landing while a request is still in flight.
        waitFor(() -> ((ListView) plans.findViewById(R.id.membership_list)).getCount() == 3 && !loading());
        return plans;
    }

    /** Taps a plan and waits until its details screen has loaded the rider's cards. */
    private MembershipDetailsActivity details(MembershipActivity plans, int position) {
        ((ListView) plans.findViewById(R.id.membership_list)).performItemClick(null, position, position);
        // The controller is kept in shown, so a test can pause and resume the details screen to
        // make it load again.
        shown = Robolectric.buildActivity(MembershipDetailsActivity.class, shadowOf(plans).getNextStartedActivity()).setup();
        MembershipDetailsActivity d = shown.get();
        waitFor(() -> !loading());
        return d;
    }

    private boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Alert dialogs carry messages, not progress, so they are excluded; any other showing
        // dialog counts as loading.
        return d != null && d.isShowing() && !(d instanceof AlertDialog);
    }

    private void addCard(State.User u) {
        State.Card c = new State.Card();
        // Card 77 is also made the rider's default card.
        c.id = 77;
        c.uId = u.uId;
        c.brand = "Visa";
        c.last4 = "1111";
        server.state.cards.add(c);
        server.state.defaultCard.put(u.uId, c.id);
    }

    /** The rider holds the monthly pass, renewed automatically, for another hour. */
    private State.Membership holdMonthly(State.User u) {
        State.Membership ms = new State.Membership();
        ms.id = 901;
        ms.uId = u.uId;
        // Plans index 1 is the plan on list row 1, which the purchase test confirms is titled
        // Monthly pass.
        ms.plan = server.state.plans.get(1);
        ms.start = server.state.now();
        // The end is 3600 seconds past the server's now, so the plan stays active for one hour.
        ms.end = ms.start + 3600;
        ms.autoRenew = true;
        server.state.memberships.add(ms);
        return ms;
    }

    /** Waits until every request sent so far is answered and its reply has reached the screens. */
    private void settle() {
        // Running calls are counted on the OkHttpClient behind Retrofit instance 0, so only
        // requests sent through that client are awaited.
        OkHttpClient client = (OkHttpClient) RetrofitHttp.getRetrofit(0).callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(MembershipDetailsActivity d, int button, int dialogButton) {
        d.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton).performClick();
    }

    @Test
    public void serverErrorsAreShownAndTheScreensStay() {
        State.User u = signIn("600700802");
        addCard(u);
        State.Membership ms = holdMonthly(u);
        // With both codes failing, the plans screen shows two toasts and stays open.
        server.failing.add("20027");
        server.failing.add("30000");
        MembershipActivity failed = Robolectric.buildActivity(MembershipActivity.class,
                new Intent(app, MembershipActivity.class)).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());

        server.failing.clear();
        MembershipActivity plans = openPlans();
        settle();
        server.failing.add("40009");
        // With 40009 failing, opening the held plan adds a third toast. Cancelling renewal with
        // 20027 failing adds a fourth and must leave autoRenew set.
        MembershipDetailsActivity own = details(plans, 1);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        server.failing.add("20027");
        confirm(own, R.id.cancel_btn, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertFalse(own.isFinishing());
        assertTrue(ms.autoRenew);

        server.failing.clear();
        server.failing.add("20026");
        // Paying for row 2 with 20026 failing shows the service error and leaves the monthly
        // membership as the active one.
        MembershipDetailsActivity yearly = details(plans, 2);
        confirm(yearly, R.id.pay_btn, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(app.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertFalse(yearly.isFinishing());
        assertEquals(ms, server.state.activeMembership(u.uId));
    }

    @Test
    public void aPlanThatEndedIsNoLongerHeldAfterTheReload() {
        State.User u = signIn("600700803");
        State.Membership ms = holdMonthly(u);
        MembershipActivity plans = openPlans();
        settle();
        ListView list = plans.findViewById(R.id.membership_list);
        assertTrue(((MembershipBean) list.getItemAtPosition(1)).isUserPlan());
        MembershipDetailsActivity own = details(plans, 1);
        // The plan is made to end one second before now, just before cancelling, so the reload
        // after the screen closes finds no held plan.
        ms.end = server.state.now() - 1;
        confirm(own, R.id.cancel_btn, AlertDialog.BUTTON_POSITIVE);
        waitFor(own::isFinishing);
        settle();
        assertFalse(((MembershipBean) list.getItemAtPosition(1)).isUserPlan());
        list.performItemClick(null, 1, 1);
        // With no held plan, the details intent carries no membershipInfo extra.
        assertNull(shadowOf(plans).getNextStartedActivity().getSerializableExtra("membershipInfo"));
    }

    @Test
    public void buyWithAutoRenewThenCancelRenewal() {
        State.User u = signIn("600700800");
        addCard(u);
        // gatewaysPaid is what lets this charge go through; the test without it ends in an
        // operation failure.
        server.gatewaysPaid = true;
        MembershipActivity plans = openPlans();
        MembershipDetailsActivity monthly = details(plans, 1);
        assertEquals("Monthly pass", text(monthly, R.id.membership_details_title));
        monthly.findViewById(R.id.pay_btn).performClick();
        // The negative button buys the plan, and the assertion below shows the purchase comes out
        // with autoRenew set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(monthly::isFinishing);
        State.Membership ms = server.state.activeMembership(u.uId);
        assertEquals("Monthly pass", ms.plan.title);
        assertTrue(ms.autoRenew);
        ListView list = plans.findViewById(R.id.membership_list);
        waitFor(() -> ((MembershipBean) list.getItemAtPosition(1)).isUserPlan() && !loading());
        // The wallet, still alive since openPlans, updates its description to name the new plan.
        waitFor(() -> "Your plan: Monthly pass".equals(text(wallet, R.id.membership_description_text)));

        MembershipDetailsActivity own = details(plans, 1);
        assertEquals(View.VISIBLE, own.findViewById(R.id.cancel_btn).getVisibility());
        own.findViewById(R.id.cancel_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(own::isFinishing);
        assertFalse(ms.autoRenew);
    }

    @Test
    public void buyingNeedsACardAndAPaidCharge() {
        State.User u = signIn("600700801");
        MembershipActivity plans = openPlans();
        MembershipDetailsActivity day = details(plans, 0);
        day.findViewById(R.id.pay_btn).performClick();
        // Without a card, paying shows the no-payment-method alert, and its positive button opens
        // AddCardActivity.
        assertEquals(day.getString(R.string.no_payment_method_message), alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AddCardActivity.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());

        addCard(u);
        // Cycling the details screen through its lifecycle makes it load the cards again, now
        // including the added one.
        shown.pause().stop().restart().resume();
        waitFor(() -> !loading());
        day.findViewById(R.id.pay_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With gatewaysPaid left false, the charge fails: an operation-failure alert appears, the
        // screen stays, and no membership is created.
        waitFor(() -> day.getString(R.string.operation_failure).equals(alert()));
        assertFalse(day.isFinishing());
        assertNull(server.state.activeMembership(u.uId));
    }
}
