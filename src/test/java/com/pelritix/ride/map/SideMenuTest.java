/*
 * Drives the map screen's side drawer under Robolectric. After a rider signs in, it checks the
 * greeting and the version line. Then, for each menu entry, it opens the drawer with the back
 * button, taps the entry, and confirms that the target screen starts only after the drawer has
 * slid shut. Robolectric draws no frames, so settle advances the main looper in 16 ms steps and
 * calls computeScroll to move the drawer's slide forward between assertions.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.InviteFriendsActivity;
import com.pelritix.ride.personal.activity.MyTripActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;
import com.pelritix.ride.personal.activity.PersonalInfoEditActivity;
import com.pelritix.ride.personal.activity.UserManualActivity;

import org.junit.Test;

import java.time.Duration;

public class SideMenuTest extends MapTestBase {

    @Test
    public void menuShowsTheRiderAndOpensEachScreenAfterClosing() {
        signIn("600100700");
        MainActivity activity = startMap();
        TextView name = activity.findViewById(R.id.personal_name_text);
        // The greeting is filled in after a server reply, so the test polls the text rather than
        // reading it once.
        waitFor(() -> "Hi Anna Nowak".equals(name.getText().toString()));
        assertEquals("Version 1.0(1)", text(activity, R.id.versions_text));

        DrawerLayout drawer = activity.findViewById(R.id.sliding_menu_view);
        ListView menu = activity.findViewById(R.id.menu_list);
        // The order must match the menu's row order, because row i is expected to open screens[i].
        Class<?>[] screens = {PersonalInfoEditActivity.class, MyTripActivity.class, MyWalletActivity.class,
                UserManualActivity.class, InviteFriendsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            activity.findViewById(R.id.main_back_layout).performClick();
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // The row view, position and id are all taken from the loop index, so menu row i is
            // treated as having id i.
            menu.performItemClick(menu.getChildAt(i), i, i);
            // Nothing has started at the moment of the click: the launch waits for the drawer to
            // close, and the drawer only closes once settle runs the slide.
            assertNull(shadowOf(activity).getNextStartedActivity());
            settle(drawer);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void riderWithoutANameIsGreetedByPhone() {
        // An empty first name makes the greeting fall back to the phone number used to sign in.
        signIn("600100701").firstname = "";
        MainActivity activity = startMap();
        TextView name = activity.findViewById(R.id.personal_name_text);
        waitFor(() -> "Hi 600100701".equals(name.getText().toString()));
    }

    /** Runs the drawer's slide as the frames Robolectric does not draw would. */
    private void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms give 960 ms of simulated time for the slide to finish, whether
        // opening or closing.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }
}
