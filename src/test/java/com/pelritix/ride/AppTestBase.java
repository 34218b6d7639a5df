package com.pelritix.ride;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.refresh.PullToRefreshListView;
import com.pelritix.ride.utils.CommonUtils;
import com.pelritix.ride.utils.RetrofitHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import backend.BackendServer;
import backend.State;

/** Shared test base: the Retrofit platform fix, the backend stand-in on 127.0.0.1:8666, a bounded main-looper wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // A "logged in elsewhere" dialog an earlier test left open would keep this test's from showing.
        ReflectionHelpers.setStaticField(CommonUtils.class, "loginDialog", null);
        server = new BackendServer(8666);
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the replies still on their way reach this test's main looper, so none lands in the next test. */
    @After
    public void stopServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        int seen = -1;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(30)) {
            shadowOf(Looper.getMainLooper()).idle();
            int served = server.served.get();
            quiet = served == seen ? quiet + 1 : 0;
            seen = served;
        }
        ((OkHttpClient) RetrofitHttp.getRetrofit(0).callFactory()).connectionPool().evictAll();
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the service-error toast, then clears the toasts so the next wait sees a new one. */
    protected void waitServiceError() {
        waitFor(() -> app.getString(R.string.base_service_error).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** A rider known to the server, with the session the login screens store. */
    protected State.User signIn(String phone) {
        State.User user = server.state.newUser(phone, "48");
        user.firstname = "Anna";
        user.lastname = "Nowak";
        user.passwordMd5 = "25d55ad283aa400af464c76d713c07ad"; // md5 of 12345678
        putSession("token", server.state.issueToken(user));
        putSession("uId", String.valueOf(user.uId));
        putSession("phone", phone);
        putSession("nickName", "Anna");
        return user;
    }

    protected void putSession(String key, String value) {
        app.getSharedPreferences("save_name", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Waits for the screen the activity opens next, and returns the intent it was opened with. */
    protected Intent next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message of the alert dialog showing now, or null. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Drags the list down (pull-to-refresh) or up (load more) with one touch. */
    protected static void pull(PullToRefreshListView view, boolean down) {
        long t = SystemClock.uptimeMillis();
        float from = 300, to = down ? 700 : -100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** The pull-to-refresh header row, shown while a pull-down load runs. */
    protected static boolean spinning(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).getVisibility() == View.VISIBLE;
    }

    protected static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }
}
