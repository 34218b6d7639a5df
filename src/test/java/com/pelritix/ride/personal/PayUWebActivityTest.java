/*
 * Runs a paid PayU deposit through the in-app web page rather than an external browser. The
 * recharge screen produces the redirect URL, and PayUWebActivity loads it and keeps follow-up
 * gateway URLs inside its WebView. Closing it lets the waiting recharge screen finish with the
 * balance credited.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.personal.activity.PayUWebActivity;
import com.pelritix.ride.personal.activity.RechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.State;

public class PayUWebActivityTest extends AppTestBase {

    @Test
    public void payUPageInTheAppReportsBackToTheDeposit() throws Exception {
        State.User u = signIn("600800900");
        server.gatewaysPaid = true;
        // Opened directly, without the wallet or an amount tap, so the preset amount is used; the
        // gateway page later reports 20.00.
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, new Intent(app, RechargeActivity.class)).setup().get();
        waitFor(() -> ((GridView) recharge.findViewById(R.id.money_select_grid)).getCount() == 4);
        recharge.findViewById(R.id.payu_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(recharge).peekNextStartedActivity() != null);
        String redirect = shadowOf(recharge).getNextStartedActivity().getDataString();

        Intent intent = new Intent(app, PayUWebActivity.class).putExtra("redirectUri", redirect);
        PayUWebActivity web = Robolectric.buildActivity(PayUWebActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.payu_webview);
        assertEquals(redirect, shadowOf(page).getLastLoadedUrl());
        String next = redirect.replace("payu?", "payu?step=confirm&");
        // Calling the client's override directly shows that the activity loads the next gateway
        // URL in its own WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = new URL(redirect).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Payment received: 20.00"));
        }
        // Going back finishes the web screen. The recharge screen, seeing a paid trade because of
        // gatewaysPaid, then finishes with the balance at 20.0.
        web.findViewById(R.id.back_layout).performClick();
        assertTrue(web.isFinishing());
        waitFor(recharge::isFinishing);
        assertEquals(20.0, u.balance, 0.001);
    }
}
