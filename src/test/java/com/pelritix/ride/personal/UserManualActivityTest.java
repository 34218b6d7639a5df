/*
 * Robolectric walk through the user manual screen, one row after another. The pricing row shows a
 * PricingDialog built from prices saved in the save_login preferences, and that dialog can be
 * closed and shown again. The use-bike row starts PageActivity. Four rows start WebActivity, which
 * page() builds from the started intent before downloading the URL its WebView was given and
 * searching the HTML for a phrase. The contact row leads to ContactUsActivity, whose phone row
 * must start a dial intent.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.PageActivity;
import com.pelritix.ride.personal.activity.ContactUsActivity;
import com.pelritix.ride.personal.activity.UserManualActivity;
import com.pelritix.ride.personal.activity.WebActivity;
import com.pelritix.ride.utils.PricingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UserManualActivityTest extends AppTestBase {

    /**
     * Clicks the view, then pops the next activity the screen started; this is null when the click
     * started none.
     */
    private Intent click(UserManualActivity manual, int id) {
        manual.findViewById(id).performClick();
        return shadowOf(manual).getNextStartedActivity();
    }

    /** Opens the web page a row starts and fetches what its WebView loads from the server. */
    private String page(UserManualActivity manual, int id, String title) throws Exception {
        Intent intent = click(manual, id);
        // WebActivity is built from the row's own intent, so whatever the row put in its extras
        // reaches the page under test.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(title, text(web, R.id.base_title_text));
        // Robolectric's WebView renders nothing and its shadow only records the last URL, so the
        // page content is fetched separately below.
        String url = shadowOf((WebView) web.findViewById(R.id.user_agreement_web_view)).getLastLoadedUrl();
        // This is a real network request; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manualOpensPricingIntroWebPagesAndContact() throws Exception {
        // The prices are stored before the activity is built, and commit writes them at once, so
        // the dialog can read them.
        app.getSharedPreferences("save_login", Context.MODE_PRIVATE).edit()
                .putString("unlock_price", "2.00").putString("price", "0.60").putString("count", "1").commit();
        UserManualActivity manual = Robolectric.buildActivity(UserManualActivity.class,
                new Intent(app, UserManualActivity.class)).setup().get();
        manual.findViewById(R.id.sign_in_layout).performClick();
        Dialog pricing = ShadowDialog.getLatestDialog();
        assertTrue(pricing instanceof PricingDialog && pricing.isShowing());
        assertTrue(((TextView) pricing.findViewById(R.id.pricing_content_text)).getText().toString().contains("2.00"));
        pricing.findViewById(R.id.pricing_close_btn).performClick();
        assertFalse(pricing.isShowing());
        // The assertion below is on the earlier dialog object, so the same instance must be shown
        // again rather than left closed.
        manual.findViewById(R.id.sign_in_layout).performClick();
        assertTrue(pricing.isShowing());

        assertEquals(PageActivity.class.getName(), click(manual, R.id.use_bike_layout).getComponent().getClassName());
        assertTrue(page(manual, R.id.ponlicy_layout, manual.getString(R.string.policy)).contains("Privacy policy"));
        assertTrue(page(manual, R.id.rodo_terms_layout, manual.getString(R.string.rodo_terms)).contains("Terms of use"));
        assertTrue(page(manual, R.id.how_to_use_layout, manual.getString(R.string.how_to_use)).contains("How to use"));
        // This page is only checked to be HTML, not for a phrase.
        assertTrue(page(manual, R.id.how_to_ride_layout, manual.getString(R.string.how_to_ride)).contains("<html"));

        Intent contact = click(manual, R.id.contact_us_layout);
        ContactUsActivity us = Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get();
        us.findViewById(R.id.contact_phone_layout).performClick();
        Intent dial = shadowOf(us).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + us.getString(R.string.contact_us_phone), dial.getDataString());
    }
}
