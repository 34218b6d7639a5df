/*
 * Covers changing the account's phone number from the profile edit screen. profile opens the
 * screen and waits until the server's profile fills the first-name field. requestCode unlocks the
 * number field and types the new number. A second click on the lock then sends a code to that
 * number and opens the code screen with verifyType 2. The tests check that only a correct code the
 * server accepts moves the server user and the stored session to the new number.
 */
package com.pelritix.ride.login;

import static com.pelritix.ride.login.SignUpTest.start;
import static com.pelritix.ride.login.SignUpTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.AreaCodeActivity;
import com.pelritix.ride.login.activity.VerificationCodeActivity;
import com.pelritix.ride.personal.activity.PersonalInfoEditActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import backend.State;

/** Changing the phone number from the profile screen with a code sent to the new number. */
public class PhoneChangeTest extends AppTestBase {
    /**
     * The number the rider signs in with, and the number the phone is changed to.
     */
    private static final String OLD = "600100100", NEW = "511222333";

    private PersonalInfoEditActivity profile() {
        PersonalInfoEditActivity edit = start(PersonalInfoEditActivity.class, new Intent(app, PersonalInfoEditActivity.class));
        // The first name arrives in the server reply, so waiting for it proves the profile loaded
        // before the phone controls are used.
        waitFor(() -> "Anna".equals(((EditText) edit.findViewById(R.id.first_name_edit)).getText().toString()));
        return edit;
    }

    private VerificationCodeActivity requestCode(PersonalInfoEditActivity edit) {
        EditText number = edit.findViewById(R.id.info_phone_number_edit);
        // The number field starts disabled; the first click on the lock image enables it.
        assertFalse(number.isEnabled());
        click(edit, R.id.info_phone_lock_img);
        assertTrue(number.isEnabled());
        number.setText(NEW);
        // Empties the queue of recorded intents, so the next intent read belongs to the code
        // screen.
        while (shadowOf(edit).getNextStartedActivity() != null) {
            // drops the area-code screen's intent, if any
        }
        // The second click on the lock submits the new number.
        click(edit, R.id.info_phone_lock_img);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(2, started[0].getIntExtra("verifyType", 0));
        return start(VerificationCodeActivity.class, started[0]);
    }

    @Test
    public void newPhoneIsStoredAfterItsCode() {
        State.User user = signIn(OLD);
        PersonalInfoEditActivity edit = profile();
        click(edit, R.id.area_layout);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        AreaCodeActivity areaCode = start(AreaCodeActivity.class, pick.intent);
        ListView list = areaCode.findViewById(R.id.area_code_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // Picks the second region; its phone code is later expected on the server user.
        list.performItemClick(null, 1, 1);
        // Hands the area-code screen's result back to the profile screen, as the framework would.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(areaCode).getResultCode(), shadowOf(areaCode).getResultIntent());

        VerificationCodeActivity code = requestCode(edit);
        typeCode(code, server.lastCode(NEW));
        // The code screen finishes once the change succeeds, which is the signal to check the
        // stored values.
        waitFor(code::isFinishing);
        assertEquals(NEW, user.phone);
        assertEquals(server.state.regions.get(1).phone_code, user.phoneCode);
        assertEquals(NEW, app.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("phone", ""));
        assertEquals(NEW, text(edit, R.id.info_phone_number_edit));
    }

    @Test
    public void wrongCodeKeepsTheOldPhone() {
        State.User user = signIn(OLD);
        VerificationCodeActivity code = requestCode(profile());
        // Types a code sure to be wrong, the same way the other code tests do.
        typeCode(code, server.lastCode(NEW).equals("000000") ? "111111" : "000000");
        waitFor(() -> alert() != null);
        assertFalse(code.isFinishing());
        assertEquals(OLD, user.phone);

        // From here requests of type "20023" fail, so even the correct code must keep the old
        // phone.
        server.failing.add("20023");
        typeCode(code, server.lastCode(NEW));
        waitServiceError();
        assertFalse(code.isFinishing());
        assertEquals(OLD, user.phone);
    }
}
