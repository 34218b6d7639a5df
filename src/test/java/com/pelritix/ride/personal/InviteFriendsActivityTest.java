/*
 * Checks the invite screen end to end. A signed-in rider opens it from the map screen and sees the
 * invite code stored for that user in server.state. Tapping invite reveals the code panel, and
 * copying must put the code first in the system clipboard's primary clip and show the copy_success
 * toast.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelritix.ride.R;
import com.pelritix.ride.map.MapTestBase;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.InviteFriendsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.State;

public class InviteFriendsActivityTest extends MapTestBase {

    @Test
    public void showsAndCopiesTheRidersOwnCode() {
        State.User u = signIn("600600700");
        MainActivity main = startMap();
        // Waiting for the greeting name means the user's profile has reached the map screen before
        // the invite screen is built from it.
        waitFor(() -> text(main, R.id.personal_name_text).contains("Anna"));
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
                new Intent(main, InviteFriendsActivity.class)).setup().get();
        assertEquals(u.inviteCode, text(invite, R.id.invite_code_text));
        invite.findViewById(R.id.invite_btn).performClick();
        assertEquals(View.VISIBLE, invite.findViewById(R.id.invite_code_layout).getVisibility());
        invite.findViewById(R.id.copy_btn).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(u.inviteCode, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(invite.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}
