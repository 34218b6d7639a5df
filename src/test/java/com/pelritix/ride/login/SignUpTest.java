/*
 * Walks the sign-up flow screen by screen. It covers the first screen's account, invitation and
 * terms checks, the area-code picker, and the profile step that requests a code. It also covers
 * code entry with its countdown and resend, the password step that ends sign-up, and the terms
 * pages. Each test builds its own screens with start and feeds them the intent the previous screen
 * recorded, so any step can be tested alone. The static helpers start, clickLink and typeCode are
 * also used by the other login tests. Backend failures come from adding a request type to
 * server.failing; serverError adds one for the duration of a single request.
 */
package com.pelritix.ride.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.AreaCodeActivity;
import com.pelritix.ride.login.activity.LoginActivity;
import com.pelritix.ride.login.activity.PasswordActivity;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.login.activity.UserInfoActivity;
import com.pelritix.ride.login.activity.VerificationCodeActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import backend.State;

/** Sign-up: account and terms, area code, profile and code request, code entry, password, terms pages. */
public class SignUpTest extends AppTestBase {
    /**
     * The backend has no account for this number unless a test adds one.
     */
    private static final String PHONE = "600700800";

    /**
     * Builds the activity with the given intent and runs setup, so it is created, started and
     * resumed with its views in place.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fires the clickable span at the given index, counting in the order getSpans returns them; an
     * index past the last span throws.
     */
    static void clickLink(TextView text, int index) {
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        spans[index].onClick(text);
    }

    /**
     * Puts the whole code into the first child of the code view; the screen reacts to the text, so
     * no button is clicked.
     */
    static void typeCode(Activity a, String code) {
        ((EditText) ((ViewGroup) a.findViewById(R.id.password_view)).getChildAt(0)).setText(code);
    }

    /**
     * Reads a session value, or "null" when the key is missing.
     */
    private String session(String key) {
        return app.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString(key, "null");
    }

    /**
     * Fills the first screen, ticks the terms box and submits; the caller inspects what happens
     * next.
     */
    private RegisterActivity register(String account, String invitation) {
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(register, R.id.register_phone_edit, account);
        type(register, R.id.register_code_edit, invitation);
        click(register, R.id.agreement_check_image);
        click(register, R.id.register_btn);
        return register;
    }

    /**
     * Builds the intent the first screen would send to the profile step, so those tests skip it;
     * as the first-screen tests show, accountType 1 means a phone and 2 an email.
     */
    private Intent userInfoIntent(String account, int accountType) {
        return new Intent(app, UserInfoActivity.class).putExtra("accountType", accountType).putExtra("phone", account)
                .putExtra("phoneCode", "48").putExtra("lat", 0d).putExtra("lng", 0d);
    }

    @Test
    public void freePhoneWithInvitationGoesOnToProfile() {
        State.User inviter = server.state.newUser("600111222", "48");
        // A valid invitation code is carried forward in the session under "sp_invitation_code".
        Intent intent = next(register(PHONE, inviter.inviteCode));
        assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("accountType", 0));
        assertEquals(PHONE, intent.getStringExtra("phone"));
        assertEquals(inviter.inviteCode, session("sp_invitation_code"));
    }

    @Test
    public void stepOneChecksInputAndRoutesKnownAccounts() {
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // An empty account and then a phone without the ticked terms each raise their own toast at
        // once, without a server call.
        click(register, R.id.register_btn);
        assertEquals(app.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_phone_edit, PHONE);
        click(register, R.id.register_btn);
        assertEquals(app.getString(R.string.agree_agreement_text), ShadowToast.getTextOfLatestToast());
        // Idles the looper so a delayed start would be recorded before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(register).getNextStartedActivity());

        server.state.newUser(PHONE, "48");
        // An account the backend already knows is sent to the login screen instead of the profile
        // step.
        assertEquals(LoginActivity.class.getName(), next(register(PHONE, "")).getComponent().getClassName());

        // An email address goes on with accountType 2, while a value that is neither phone nor
        // email gets register_error from the server.
        Intent email = next(register("Rider@Example.com", ""));
        assertEquals(2, email.getIntExtra("accountType", 0));
        register("kasia_k", "");
        waitFor(() -> app.getString(R.string.register_error).equals(ShadowToast.getTextOfLatestToast()));

        // An unknown invitation code is refused with a dialog and is not saved to the session.
        register("600900900", "NOSUCH");
        waitFor(() -> alert() != null);
        assertEquals(app.getString(R.string.invitation_code_not_exist), alert());
        assertEquals("null", session("sp_invitation_code"));
    }

    @Test
    public void areaCodeIsChosenFromTheServerRegions() {
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        click(register, R.id.area_layout);
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        AreaCodeActivity areaCode = start(AreaCodeActivity.class, pick);
        ListView list = areaCode.findViewById(R.id.area_code_list);
        // The list is filled from the server's reply, so the test waits until it has one row per
        // server region.
        waitFor(() -> list.getAdapter().getCount() == server.state.regions.size());
        list.performItemClick(null, 1, 1);
        assertTrue(areaCode.isFinishing());
        assertEquals(AreaCodeActivity.AREA_CODE_RESULT, shadowOf(areaCode).getResultCode());
        // Delivers the picker's result back to the first screen, as the framework would.
        shadowOf(register).receiveResult(pick, shadowOf(areaCode).getResultCode(), shadowOf(areaCode).getResultIntent());
        assertEquals(server.state.regions.get(1).phone_code,
                text(register, R.id.area_code_text));
    }

    @Test
    public void profileStepSendsTheCodeAndStartsTheCountdown() {
        UserInfoActivity info = start(UserInfoActivity.class, userInfoIntent(PHONE, 1));
        type(info, R.id.first_name_edit, "Jan");
        type(info, R.id.last_name_edit, "Kowal");
        type(info, R.id.email_edit, "jan@example.com");
        click(info, R.id.start_btn);
        Intent intent = next(info);
        assertEquals(VerificationCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(server.lastCode(PHONE));
        VerificationCodeActivity code = start(VerificationCodeActivity.class, intent);
        TextView time = code.findViewById(R.id.verification_code_time);
        // After one second the countdown shows a full minute less than invalidMinute plus 59
        // seconds; with invalidMinute 5 it reads "04:59". The hard-coded "0" holds only while
        // invalidMinute is at most ten.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("0" + (server.state.invalidMinute - 1) + ":59", time.getText().toString());
        assertFalse(time.isEnabled());
    }

    @Test
    public void profileStepChecksInput() {
        UserInfoActivity info = start(UserInfoActivity.class, userInfoIntent(PHONE, 1));
        type(info, R.id.first_name_edit, "Jan");
        click(info, R.id.start_btn);
        // The missing last name and the bad email are caught on the device, so their dialogs show
        // at once; only the existing-user case waits for the server.
        assertEquals(app.getString(R.string.not_null), alert());
        type(info, R.id.last_name_edit, "Kowal");
        type(info, R.id.email_edit, "jan.example.com");
        click(info, R.id.start_btn);
        assertEquals(app.getString(R.string.email_error), alert());
        // Creating the account now makes the server refuse the profile step.
        server.state.newUser(PHONE, "48");
        type(info, R.id.email_edit, "jan@example.com");
        click(info, R.id.start_btn);
        waitFor(() -> app.getString(R.string.user_exists).equals(alert()));
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void emailAccountHidesTheEmailFieldAndMailsTheCode() {
        UserInfoActivity info = start(UserInfoActivity.class, userInfoIntent("ola@example.com", 2));
        // For an email account the email field is hidden, and the code goes to the account address
        // itself.
        assertFalse(info.findViewById(R.id.user_info_email_layout).isShown());
        type(info, R.id.first_name_edit, "Ola");
        type(info, R.id.last_name_edit, "Nowak");
        click(info, R.id.start_btn);
        assertEquals(2, next(info).getIntExtra("accountType", 0));
        assertNotNull(server.lastCode("ola@example.com"));
    }

    /**
     * Runs the profile step with valid input and opens the code screen it leads to.
     */
    private VerificationCodeActivity codeScreen() {
        UserInfoActivity info = start(UserInfoActivity.class, userInfoIntent(PHONE, 1));
        type(info, R.id.first_name_edit, "Jan");
        type(info, R.id.last_name_edit, "Kowal");
        type(info, R.id.email_edit, "jan@example.com");
        click(info, R.id.start_btn);
        return start(VerificationCodeActivity.class, next(info));
    }

    @Test
    public void codeLogsInSavesTheProfileAndOpensPassword() {
        VerificationCodeActivity code = codeScreen();
        typeCode(code, server.lastCode(PHONE));
        Intent intent = next(code);
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("resetType", 0));
        State.User user = server.state.userByAccount(PHONE);
        // The saved token must resolve to the user the code step just created.
        assertEquals(user, server.state.userByToken(session("token")));
        assertEquals(String.valueOf(user.uId), session("uId"));
        assertEquals(PHONE, session("phone"));
        assertEquals("Jan", user.firstname);
        assertEquals("jan@example.com", user.email);
    }

    @Test
    public void wrongCodeIsRefusedAndResendWaitsForTheCountdown() {
        VerificationCodeActivity code = codeScreen();
        String first = server.lastCode(PHONE);
        // Types a code sure to differ from the one sent.
        typeCode(code, first.equals("000000") ? "111111" : "000000");
        waitFor(() -> app.getString(R.string.invalid_code).equals(alert()));
        // A refused code creates no account.
        assertNull(server.state.userByAccount(PHONE));

        TextView time = code.findViewById(R.id.verification_code_time);
        assertFalse(time.isEnabled());
        // Advances past the whole countdown; the timer then reads "resend" and accepts clicks.
        shadowOf(Looper.getMainLooper()).idleFor(server.state.invalidMinute + 1, TimeUnit.MINUTES);
        assertEquals(app.getString(R.string.resend), time.getText().toString());
        assertTrue(time.isEnabled());
        click(code, R.id.verification_code_time);
        waitFor(() -> !time.isEnabled());
        // The first entry in sendsToday must read 2: the first send plus the resend.
        assertEquals(2, (int) server.state.sendsToday.values().iterator().next());
    }

    /** Makes the server answer HTTP 500 to one request type while the request runs, and waits for the error toast. */
    private void serverError(String requestType, Runnable request) {
        // The failure is set only while this request runs and is removed afterwards, so later
        // calls go through.
        server.failing.add(requestType);
        // Clears old toasts so an earlier error toast cannot satisfy the wait.
        ShadowToast.reset();
        request.run();
        waitServiceError();
        server.failing.remove(requestType);
    }

    @Test
    public void codeScreenShowsServerErrorsAndStays() {
        VerificationCodeActivity code = codeScreen();
        String sent = server.lastCode(PHONE);
        // Two request types on the code step are failed in turn; neither failure may open another
        // screen.
        serverError("10002", () -> typeCode(code, sent));
        serverError("20005", () -> typeCode(code, sent));
        assertNull(shadowOf(code).getNextStartedActivity());
        // The resend link works only after the countdown has run out.
        shadowOf(Looper.getMainLooper()).idleFor(server.state.invalidMinute + 1, TimeUnit.MINUTES);
        serverError("50002", () -> click(code, R.id.verification_code_time));
        // After a failed resend the link stays enabled, so the rider can try again.
        assertTrue(code.findViewById(R.id.verification_code_time).isEnabled());
        assertFalse(code.isFinishing());
    }

    /**
     * Signs in and blanks the server password, so a test can tell whether the password step wrote
     * one.
     */
    private PasswordActivity passwordScreen(int resetType) {
        State.User user = signIn(PHONE);
        user.passwordMd5 = "";
        return start(PasswordActivity.class, new Intent(app, PasswordActivity.class).putExtra("resetType", resetType));
    }

    @Test
    public void passwordEndsSignUpBindsTheInvitationAndOpensTheMap() {
        State.User inviter = server.state.newUser("600111222", "48");
        // Opens the sign-up screen first so the test can check that finishing the password step
        // also finishes it.
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        PasswordActivity password = passwordScreen(1);
        putSession("sp_invitation_code", inviter.inviteCode);
        type(password, R.id.password_edit, "12345678");
        type(password, R.id.password_again_edit, "12345678");
        click(password, R.id.password_btn);
        assertEquals(MainActivity.class.getName(), next(password).getComponent().getClassName());
        State.User user = server.state.userByAccount(PHONE);
        // The server holds the same hash that knownRider in the login tests uses.
        assertEquals("254a4a79ca1f096b3712674ad1bdebda", user.passwordMd5);
        assertEquals(inviter.inviteCode, user.invitedBy);
        // The password itself must not be kept in the session preferences.
        assertFalse(app.getSharedPreferences("save_name", Context.MODE_PRIVATE).contains("password"));
        assertTrue(password.isFinishing());
        assertTrue(register.isFinishing());
    }

    @Test
    public void passwordMustBeFilledLongAndRepeated() {
        PasswordActivity password = passwordScreen(1);
        // The checks run in order: empty, shorter than eight characters, not repeated, then a
        // server failure.
        click(password, R.id.password_btn);
        assertEquals(app.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        type(password, R.id.password_edit, "1234567");
        type(password, R.id.password_again_edit, "1234567");
        click(password, R.id.password_btn);
        assertEquals(app.getString(R.string.password_length_hint), ShadowToast.getTextOfLatestToast());
        type(password, R.id.password_again_edit, "12345679");
        type(password, R.id.password_edit, "12345678");
        click(password, R.id.password_btn);
        assertEquals(app.getString(R.string.unlike), ShadowToast.getTextOfLatestToast());
        server.failing.add("20022");
        type(password, R.id.password_again_edit, "12345678");
        click(password, R.id.password_btn);
        waitServiceError();
        assertNull(shadowOf(password).getNextStartedActivity());
        // The failed request left the server password blank.
        assertEquals("", server.state.userByAccount(PHONE).passwordMd5);

        // With failures cleared and an invitation code now stored, a failure of request type
        // "20007" alone still keeps the password screen open.
        server.failing.clear();
        putSession("sp_invitation_code", server.state.newUser("600111222", "48").inviteCode);
        serverError("20007", () -> click(password, R.id.password_btn));
        assertNull(shadowOf(password).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheServerPages() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        TextView links = register.findViewById(R.id.register_agreement_text);
        clickLink(links, 0);
        Intent terms = shadowOf(register).getNextStartedActivity();
        // The terms link passes type 10 and the privacy link type 8.
        assertEquals(10, terms.getIntExtra("type", 0));
        clickLink(links, 1);
        assertEquals(8, shadowOf(register).getNextStartedActivity().getIntExtra("type", 0));

        WebActivity web = start(WebActivity.class, terms);
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.user_agreement_web_view)).getLastLoadedUrl();
        // The page must load under the app's server base URL; fetching it directly checks that the
        // server really serves the terms page.
        assertTrue(url, url.startsWith(app.getString(R.string.server_base_url)));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of use"));
        }
    }
}
