/*
 * Checks the two ways a session ends: the log-out button in the map screen's side menu, and a
 * server request refused because the rider's token is no longer current. Each test signs in
 * through the base class and opens a screen. It then hands the resulting dialog to
 * confirmAndExpectSignUp, which presses the positive button. That helper checks three things: the
 * sign-up screen was started, the stored token reads back as "null", and the screen is finishing.
 */
package com.pelritix.ride.login;

import static com.pelritix.ride.login.SignUpTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.map.MapTestBase;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.MyWalletActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The session ends from the side menu, or when the server no longer knows the token. */
public class LogOutTest extends MapTestBase {

    /** Confirms the latest dialog and checks the session is gone and sign-up opened. */
    private void confirmAndExpectSignUp(Activity from) {
        // Reads whichever dialog was shown last, so the caller must make sure the log-out or
        // invalid-login dialog is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work the button's handler posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // "null" is the default passed to getString, so any token string left in the session would
        // fail this check.
        assertEquals("null", app.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("token", "null"));
        assertTrue(from.isFinishing());
    }

    @Test
    public void sideMenuLogOutReturnsToSignUp() {
        signIn("600200300");
        // The phone code is stored before logging out so the last check can see it carried into
        // the "save_login" preferences.
        putSession("sp_phone_code", "48");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        click(main, R.id.log_out_btn);
        confirmAndExpectSignUp(main);
        assertEquals("48", app.getSharedPreferences("save_login", Context.MODE_PRIVATE).getString("phone_login_phone_code", ""));
    }

    @Test
    public void staleTokenShowsLoggedInElsewhereAndReturnsToSignUp() {
        signIn("600200300");
        // Issuing a second token for the same rider leaves the token signIn stored out of date, so
        // the wallet screen's server request is refused.
        server.state.issueToken(server.state.userByAccount("600200300"));
        MyWalletActivity wallet = start(MyWalletActivity.class, new Intent(app, MyWalletActivity.class));
        // The dialog comes from a network reply, so the test polls for it rather than checking at
        // once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.base_login_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmAndExpectSignUp(wallet);
    }
}
