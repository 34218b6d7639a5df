/*
 * Drives password login, reached through the link on the sign-up screen, and the
 * forgotten-password reset through the code screen and the password screen. The @Before step
 * registers a rider with a known password hash, and every test logs in against that account.
 * loginScreen reaches LoginActivity the way a user would, and logIn fills the form and waits for
 * the next screen. Session state is read back from the "save_name" preferences, where a missing
 * token reads as "null".
 */
package com.pelritix.ride.login;

import static com.pelritix.ride.login.SignUpTest.start;
import static com.pelritix.ride.login.SignUpTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.LoginActivity;
import com.pelritix.ride.login.activity.PasswordActivity;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.login.activity.VerificationCodeActivity;
import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.State;

/** Password login from the sign-up screen's link, and the forgotten-password reset. */
public class LoginTest extends AppTestBase {
    /**
     * Registered in knownRider; the reset test logs in with it twice, before and after the
     * password change.
     */
    private static final String PHONE = "600300400";
    private State.User user;

    @Before
    public void knownRider() {
        user = server.state.newUser(PHONE, "48");
        user.passwordMd5 = "254a4a79ca1f096b3712674ad1bdebda"; // md5 of 12345678
    }

    /**
     * Clicks the first clickable span of the sign-up screen's login text, checks that it asked for
     * LoginActivity, and builds that activity from the recorded intent.
     */
    private LoginActivity loginScreen() {
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        SignUpTest.clickLink(register.findViewById(R.id.register_login_text), 0);
        // Under Robolectric the link click only records the intent; nothing starts until the test
        // builds the activity itself.
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return start(LoginActivity.class, intent);
    }

    /**
     * Returns the intent of whatever screen the login opens, waiting through next; the test fails
     * if nothing opens within its time limit.
     */
    private Intent logIn(LoginActivity login, String password) {
        type(login, R.id.login_account_edit, PHONE);
        type(login, R.id.login_password_edit, password);
        click(login, R.id.login_btn);
        return next(login);
    }

    /**
     * The stored session token, or "null" when none is stored.
     */
    private String token() {
        return app.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("token", "null");
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensTheMap() {
        LoginActivity login = loginScreen();
        assertEquals(MainActivity.class.getName(), logIn(login, "12345678").getComponent().getClassName());
        // The stored token must resolve on the server to the same user, not merely exist.
        assertEquals(user, server.state.userByToken(token()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity login = loginScreen();
        type(login, R.id.login_account_edit, PHONE);
        type(login, R.id.login_password_edit, "87654321");
        click(login, R.id.login_btn);
        // The message comes from the server's reply, so the test waits for the dialog before
        // reading it.
        waitFor(() -> alert() != null);
        assertEquals("The account or password is incorrect.", alert());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must leave no token behind.
        assertEquals("null", token());
    }

    @Test
    public void forgottenPasswordIsResetWithACode() {
        LoginActivity login = loginScreen();
        type(login, R.id.login_account_edit, PHONE);
        click(login, R.id.login_forgot_password_text);
        Intent intent = next(login);
        // The forgot-password link opens the code screen with verifyType 3, while the phone-change
        // path in the profile uses 2.
        assertEquals(3, intent.getIntExtra("verifyType", 0));
        VerificationCodeActivity code = start(VerificationCodeActivity.class, intent);
        // server.lastCode gives the code the backend generated for this phone, so the test can
        // type the right one.
        typeCode(code, server.lastCode(PHONE));
        intent = next(code);
        // A correct code on the reset path opens the password screen with resetType 2; the sign-up
        // path uses 1.
        assertEquals(2, intent.getIntExtra("resetType", 0));
        PasswordActivity password = start(PasswordActivity.class, intent);
        // In reset mode the password screen's button carries the "done" label.
        assertEquals(app.getString(R.string.verification_btn_done),
                text(password, R.id.password_btn));
        type(password, R.id.password_edit, "newpass99");
        type(password, R.id.password_again_edit, "newpass99");
        click(password, R.id.password_btn);
        waitFor(() -> app.getString(R.string.login_reset_password_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(password.isFinishing());
        assertTrue(code.isFinishing());
        // The server-side hash must differ from the one knownRider set.
        assertNotEquals("254a4a79ca1f096b3712674ad1bdebda", user.passwordMd5);

        // The login screen is still alive under the reset screens, so the same instance logs in
        // with the new password.
        assertEquals(MainActivity.class.getName(), logIn(login, "newpass99").getComponent().getClassName());
        assertEquals(user, server.state.userByToken(token()));
    }

    @Test
    public void resetNeedsAKnownAccountAndTheRightCode() {
        LoginActivity login = loginScreen();
        // This number has no account on the backend.
        type(login, R.id.login_account_edit, "600999999");
        click(login, R.id.login_forgot_password_text);
        // The code screen still opens for an unknown number; the refusal only comes when the code
        // is checked.
        VerificationCodeActivity unknown = start(VerificationCodeActivity.class, next(login));
        typeCode(unknown, server.lastCode("600999999"));
        waitFor(() -> app.getString(R.string.phone_not_exist).equals(alert()));

        type(login, R.id.login_account_edit, PHONE);
        click(login, R.id.login_forgot_password_text);
        VerificationCodeActivity code = start(VerificationCodeActivity.class, next(login));
        // Types a code sure to differ from the real one: "111111" if the real code is "000000",
        // else "000000".
        typeCode(code, server.lastCode(PHONE).equals("000000") ? "111111" : "000000");
        waitFor(() -> app.getString(R.string.invalid_code).equals(alert()));
        assertNull(shadowOf(code).getNextStartedActivity());
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // Requests of type "10004" fail from now on, so even the right code ends in the
        // service-error toast and no session.
        server.failing.add("10004");
        typeCode(code, server.lastCode(PHONE));
        waitServiceError();
        assertNull(shadowOf(code).getNextStartedActivity());
        assertEquals("null", token());
    }
}
