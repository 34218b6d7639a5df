/*
 * Exercises saved payment cards reached from the wallet's payment row: adding cards through the
 * add-card form, marking one as default and deleting one, plus input checks, a server refusal and
 * request failures. Helpers open the card list and form, type and save, and read rows from the
 * RecyclerView, while act opens a card's action dialog and confirms the chosen action. Results are
 * checked both on screen and in server.state's card store and default-card map.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.personal.activity.AddCardActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.personal.activity.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

public class PaymentActivityTest extends AppTestBase {

    private PaymentActivity openCards() {
        // Unlike the deposit row, the payment row opens its screen here without the agreement
        // preference being set.
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.payment_layout).performClick();
        return Robolectric.buildActivity(PaymentActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
    }

    private AddCardActivity addCard(PaymentActivity cards) {
        cards.findViewById(R.id.add_card_btn).performClick();
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddCardActivity.class, intent).setup().get();
    }

    private void fill(AddCardActivity add, String number, String expiry, String cvv, String holder) {
        type(add, R.id.add_card_number_edit, number);
        type(add, R.id.add_card_expiry_edit, expiry);
        type(add, R.id.add_card_cvv_edit, cvv);
        type(add, R.id.add_card_holder_edit, holder);
        add.findViewById(R.id.add_card_save_btn).performClick();
    }

    private int count(RecyclerView list) {
        // Treats a list without an adapter yet as empty, so waits can poll before the first load
        // completes.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Scrolls to the row and drains the main looper so the layout manager has created its view;
     * findViewByPosition returns null for rows not laid out.
     */
    private View card(RecyclerView list, int i) {
        list.scrollToPosition(i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(i);
    }

    private String row(RecyclerView list, int i, int id) {
        return ((TextView) card(list, i).findViewById(id)).getText().toString();
    }

    /** Taps a card, picks an action in the card dialog and confirms it. */
    private void act(RecyclerView list, int i, int actionId) {
        card(list, i).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(actionId) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(actionId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addSetDefaultAndDeleteCards() {
        State.User u = signIn("600400500");
        PaymentActivity cards = openCards();
        RecyclerView list = cards.findViewById(R.id.card_list);
        AddCardActivity add = addCard(cards);
        fill(add, "4111 1111 1111 1111", "12/39", "123", "Anna Nowak");
        waitFor(add::isFinishing);
        waitFor(() -> count(list) == 1);
        // The spaced number is accepted and shown as Visa, with the displayed number ending in its
        // last four digits.
        assertEquals("Visa", row(list, 0, R.id.card_type));
        assertTrue(row(list, 0, R.id.card_number).endsWith("1111"));

        add = addCard(cards);
        fill(add, "5555555555554444", "01/39", "321", "Anna Nowak");
        waitFor(() -> count(list) == 2);
        // Index 1 in the shared card store is the second card added in this test, the one starting
        // with 5.
        State.Card master = server.state.cards.get(1);
        // Before any change, the first card carries the default marker.
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.card_default_layout).getVisibility());

        act(list, 1, R.id.card_set_default_text);
        // Setting the second card as default moves it to the top row and records its id for this
        // user in defaultCard.
        waitFor(() -> "MasterCard".equals(row(list, 0, R.id.card_type)));
        assertEquals(Integer.valueOf(master.id), server.state.defaultCard.get(u.uId));

        // Deleting the top card, now the MasterCard, leaves only the Visa ending 1111, both in the
        // list and in server.state.
        act(list, 0, R.id.card_delete_text);
        waitFor(() -> "Visa".equals(row(list, 0, R.id.card_type)) && count(list) == 1);
        assertEquals(1, server.state.cards(u.uId).size());
        assertEquals("1111", server.state.cards(u.uId).get(0).last4);
    }

    @Test
    public void addCardChecksInputAndServerRefusal() {
        signIn("600400501");
        PaymentActivity cards = openCards();
        AddCardActivity add = addCard(cards);
        // An empty expiry is refused locally with not_null.
        fill(add, "4111111111111111", "", "123", "Anna");
        assertEquals(add.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        // A number that differs from the accepted Visa only in its last digit gets past the form
        // but is refused by the server. operation_failure is shown, the form stays open and
        // nothing is stored.
        fill(add, "4111111111111112", "12/39", "123", "Anna");
        waitFor(() -> add.getString(R.string.operation_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertTrue(server.state.cards.isEmpty());
    }

    @Test
    public void httpErrorsOnCardsGoTheFailurePath() {
        State.User u = signIn("600400502");
        // Failing the card-list request shows one toast when the list opens.
        server.failing.add("40009");
        PaymentActivity cards = openCards();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        server.failing.clear();
        RecyclerView list = cards.findViewById(R.id.card_list);
        // Failing the add request keeps the form open with a second toast; the same input then
        // saves once the failure is cleared.
        server.failing.add("40010");
        AddCardActivity add = addCard(cards);
        fill(add, "4111111111111111", "12/39", "123", "Anna Nowak");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(add.isFinishing());
        server.failing.clear();
        fill(add, "4111111111111111", "12/39", "123", "Anna Nowak");
        waitFor(() -> count(list) == 1);
        fill(addCard(cards), "5555555555554444", "01/39", "321", "Anna Nowak");
        waitFor(() -> count(list) == 2);

        // Set-default and delete each fail with a toast, the last being base_service_error, and
        // both cards stay stored for this user.
        server.failing.addAll(java.util.Arrays.asList("40012", "40014"));
        act(list, 1, R.id.card_set_default_text);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        act(list, 0, R.id.card_delete_text);
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(cards.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.state.cards(u.uId).size());
    }
}
