/*
 * Drives the launch screen through Robolectric and checks where it sends the rider. Each launch
 * builds the activity from the app's launch intent and first checks that nothing has started yet.
 * It then advances the main looper three seconds and reads the next started activity. Without a
 * stored session the video opens first, and a later launch goes to sign-up. A stored session leads
 * to the map, backing out before the delay starts nothing, and with no active network only an
 * alert dialog appears.
 */
package com.pelritix.ride.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.login.activity.VideoActivity;
import com.pelritix.ride.login.activity.WelcomeActivity;
import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

public class WelcomeActivityTest extends AppTestBase {

    /**
     * Returns the activity the splash starts after its delay, or null if it starts none. The first
     * assertion makes sure the route comes from the timed step and not from onCreate.
     */
    private Intent launch() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Three seconds of main-looper time runs any work the splash posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutSessionOpensTheVideoOnceThenSignUp() {
        Intent video = launch();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity shown = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // Pressing finish on the video screen must lead on to registration.
        shown.findViewById(R.id.page_guide_video_finish_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        // A second launch in the same test skips the video and goes straight to registration, so
        // the video is shown only once.
        assertEquals(RegisterActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void backingOutOfTheSplashOpensNothingLater() {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Back press and full teardown happen before the clock moves, so the delayed step must not
        // start anything after the splash is gone.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withSessionOpensMap() {
        putSession("token", "abc");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsOnlyTheDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the splash.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(launch());
        // The latest dialog is expected to be an AlertDialog that is still showing, together with
        // the null route checked above.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
