/*
 * Checks the path from the map's scan button to the unlock screen. The scanner takes a code typed
 * into its field, and the manual-entry screen takes a bike number. Each starts UnlockingActivity
 * with the number and the rider's position as string extras, while outArea is "0" and rideUser is
 * empty. When the camera permission is refused, a hint appears and the scanner is not opened.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.map.activity.InputActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.map.activity.UnlockingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanTest extends MapTestBase {

    @Test
    public void scannedCodeOpensUnlockingWithThePosition() {
        CaptureActivity capture = openScanner();
        // The number is taken from the query of the scanned link. A scanned code carries no
        // inputNumber extra.
        type(capture, R.id.capture_code_edit, "https://scan.example/bike?number=SC00001001");
        capture.findViewById(R.id.capture_ok_btn).performClick();

        Intent unlock = next(capture, UnlockingActivity.class);
        assertEquals("SC00001001", unlock.getStringExtra("number"));
        assertEquals("" + LAT, unlock.getStringExtra("curLat"));
        assertEquals("" + LNG, unlock.getStringExtra("curLng"));
        assertEquals("0", unlock.getStringExtra("outArea"));
        assertEquals("", unlock.getStringExtra("rideUser"));
        assertNull(unlock.getStringExtra("inputNumber"));
    }

    @Test
    public void typedNumberIsSentAtTenCharacters() {
        CaptureActivity capture = openScanner();
        capture.findViewById(R.id.capture_input_layout).performClick();
        InputActivity input = Robolectric.buildActivity(InputActivity.class, next(capture, InputActivity.class)).setup().get();
        EditText number = input.findViewById(R.id.bike_number_edit);
        String seeded = server.state.bikes.get(0).number;
        // The first nine characters of a seeded number start nothing. The full number starts
        // unlocking at once, with inputNumber "1", which the scanned path leaves out.
        number.setText(seeded.substring(0, 9));
        assertNull(shadowOf(input).getNextStartedActivity());

        number.setText(seeded);
        Intent unlock = next(input, UnlockingActivity.class);
        assertEquals(seeded, unlock.getStringExtra("number"));
        assertEquals("1", unlock.getStringExtra("inputNumber"));
        assertEquals("" + LAT, unlock.getStringExtra("curLat"));
        assertEquals("" + LNG, unlock.getStringExtra("curLng"));
        assertEquals("0", unlock.getStringExtra("outArea"));
        assertEquals("", unlock.getStringExtra("rideUser"));
    }

    @Test
    public void refusedCameraShowsAHint() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        signIn("600100502");
        MainActivity activity = startMap();
        activity.findViewById(R.id.main_scan_image_layout).performClick();
        // The denial is delivered by calling onRequestPermissionsResult directly with request code
        // 1. After it the hint alert shows, and the only activity started is the system permission
        // request, not the scanner.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.please_access_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits for the map's own location before scanning, so the intents carry LAT and LNG. It then
     * builds the scanner from the intent the scan button started.
     */
    private CaptureActivity openScanner() {
        signIn("600100500");
        MainActivity activity = startMap();
        waitFor(() -> map(activity).getMyLocation() != null);
        activity.findViewById(R.id.main_scan_image_layout).performClick();
        return Robolectric.buildActivity(CaptureActivity.class, next(activity, CaptureActivity.class)).setup().get();
    }

    /**
     * Takes the next started intent and fails unless it targets the expected activity.
     */
    private static Intent next(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
