/*
 * Tests the profile editor and the password change screen. Saving name, email and gender updates
 * the user in server.state and the name on the still-open map screen. Validation rules, a taken
 * email, a wrong old password and failed requests each leave the stored data unchanged. Alert and
 * toast texts are compared with the app's strings to tell each rejection apart.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.MapTestBase;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.PersonalInfoEditActivity;
import com.pelritix.ride.personal.activity.UpdatePasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.State;

public class PersonalInfoEditActivityTest extends MapTestBase {

    @Test
    public void editProfileSavesAndMenuShowsNewName() {
        State.User user = signIn("600100200");
        MainActivity main = startMap();
        TextView greeting = main.findViewById(R.id.personal_name_text);
        // The greeting holds the full name, so this wait also means the profile has loaded before
        // editing starts.
        waitFor(() -> greeting.getText().toString().contains("Anna Nowak"));
        PersonalInfoEditActivity edit = Robolectric.buildActivity(PersonalInfoEditActivity.class,
                new Intent(main, PersonalInfoEditActivity.class)).setup().get();
        EditText first = edit.findViewById(R.id.first_name_edit);
        // The form fills from the server; typing starts only after the first name has arrived.
        waitFor(() -> "Anna".equals(first.getText().toString()));
        type(edit, R.id.first_name_edit, "Ewa");
        type(edit, R.id.last_name_edit, "Kowalska");
        type(edit, R.id.info_email_edit, "ewa@example.com");
        // Tapping the lady image makes the saved gender "2".
        click(edit, R.id.lady_image);
        click(edit, R.id.save_btn);
        waitFor(edit::isFinishing);
        assertEquals("Ewa", user.firstname);
        assertEquals("2", user.gender);
        assertEquals("ewa@example.com", user.email);
        // After the editor finishes, the map screen behind it shows the new full name.
        waitFor(() -> greeting.getText().toString().contains("Ewa Kowalska"));
    }

    @Test
    public void profileChecksNamesEmailAndTakenEmail() {
        signIn("600100201");
        server.state.newUser("taken@example.com", null);
        PersonalInfoEditActivity edit = Robolectric.buildActivity(PersonalInfoEditActivity.class).setup().get();
        waitFor(() -> "Anna".equals(((EditText) edit.findViewById(R.id.first_name_edit)).getText().toString()));
        // A last name of a single space is rejected with not_null, so blank input counts as empty.
        type(edit, R.id.last_name_edit, " ");
        click(edit, R.id.save_btn);
        assertEquals(edit.getString(R.string.not_null), alert());
        type(edit, R.id.last_name_edit, "Nowak");
        // An address without @ is rejected locally with email_error.
        type(edit, R.id.info_email_edit, "anna.example.com");
        click(edit, R.id.save_btn);
        assertEquals(edit.getString(R.string.email_error), alert());
        // An address already registered to another user passes the local checks but is refused by
        // the server, so the alert arrives later and the editor stays open.
        type(edit, R.id.info_email_edit, "taken@example.com");
        click(edit, R.id.save_btn);
        waitFor(() -> edit.getString(R.string.email_has_registered).equals(alert()));
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void changePasswordFromProfile() {
        State.User user = signIn("600100202");
        PersonalInfoEditActivity edit = Robolectric.buildActivity(PersonalInfoEditActivity.class).setup().get();
        click(edit, R.id.info_pass_image);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(UpdatePasswordActivity.class.getName(), next.getComponent().getClassName());
        UpdatePasswordActivity pw = Robolectric.buildActivity(UpdatePasswordActivity.class, next).setup().get();
        // 12345678 is accepted as the signed-in user's current password.
        type(pw, R.id.old_password_edit, "12345678");
        type(pw, R.id.new_password_edit, "newpass99");
        type(pw, R.id.reenter_password_edit, "newpass99");
        click(pw, R.id.done_btn);
        waitFor(pw::isFinishing);
        // The stored hash becomes CommonUtils.md5 of the new password. The editor's password field
        // still shows the old text, and no password key is written to save_name.
        assertEquals(com.pelritix.ride.utils.CommonUtils.md5("newpass99"), user.passwordMd5);
        assertEquals("12345678", ((EditText) edit.findViewById(R.id.info_password_edit)).getText().toString());
        assertFalse(app.getSharedPreferences("save_name", Context.MODE_PRIVATE).contains("password"));
    }

    @Test
    public void passwordChecksAndWrongOldPassword() {
        State.User user = signIn("600100203");
        UpdatePasswordActivity pw = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        click(pw, R.id.done_btn);
        assertEquals(pw.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        // Local checks run in order: empty fields give not_null, a 7-character old password gives
        // password_length_hint, and a mismatched re-entry gives unlike, all without a request.
        type(pw, R.id.old_password_edit, "1234567");
        type(pw, R.id.new_password_edit, "newpass99");
        type(pw, R.id.reenter_password_edit, "newpass99");
        click(pw, R.id.done_btn);
        assertEquals(pw.getString(R.string.password_length_hint), ShadowToast.getTextOfLatestToast());
        type(pw, R.id.old_password_edit, "12345679");
        type(pw, R.id.reenter_password_edit, "newpass98");
        click(pw, R.id.done_btn);
        assertEquals(pw.getString(R.string.unlike), ShadowToast.getTextOfLatestToast());
        // With every local check passing, the server refuses the wrong old password with
        // password_nonentity, and the stored hash keeps its original value.
        type(pw, R.id.reenter_password_edit, "newpass99");
        click(pw, R.id.done_btn);
        waitFor(() -> pw.getString(R.string.password_nonentity).equals(alert()));
        assertEquals("254a4a79ca1f096b3712674ad1bdebda", user.passwordMd5);
    }

    @Test
    public void httpErrorsOnProfileAndPasswordGoTheFailurePath() {
        State.User user = signIn("600100204");
        // Four failing request codes; each step that follows adds one toast: loading the profile,
        // changing the phone, saving the profile and changing the password.
        server.failing.addAll(java.util.Arrays.asList("20008", "50002", "20005", "20003"));
        PersonalInfoEditActivity edit = Robolectric.buildActivity(PersonalInfoEditActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // Unlocking the phone field, typing a new number and tapping the lock again sends the
        // change, which fails with the second toast.
        click(edit, R.id.info_phone_lock_img);
        type(edit, R.id.info_phone_number_edit, "600100299");
        click(edit, R.id.info_phone_lock_img);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        type(edit, R.id.first_name_edit, "Ewa");
        type(edit, R.id.last_name_edit, "Kowalska");
        click(edit, R.id.save_btn);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // The failed save leaves the editor open and the stored first name unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("Anna", user.firstname);

        UpdatePasswordActivity pw = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        type(pw, R.id.old_password_edit, "12345678");
        type(pw, R.id.new_password_edit, "newpass99");
        type(pw, R.id.reenter_password_edit, "newpass99");
        click(pw, R.id.done_btn);
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        // The password screen shows base_service_error, stays open, and leaves the stored hash as
        // it was.
        assertEquals(pw.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        assertFalse(pw.isFinishing());
        assertEquals("254a4a79ca1f096b3712674ad1bdebda", user.passwordMd5);
    }
}
