/*
 * Robolectric tests drive each report screen end to end: the feedback hub, opened as the map or
 * trip detail opens it, and the charging, illegal parking/damage, bike and scooter screens reached
 * from its rows. Helpers attach photos by writing a PNG where the camera intent points or by
 * faking an album content URI, then submit and read the last report and uploads recorded in
 * server.state. Other tests cover refusals: a missing vehicle number, a missing choice, HTTP
 * errors, denied permissions, unreadable pictures, the five-photo cap and the upload service's
 * failure callback. Before each test a rider is signed in and external storage is marked mounted.
 */
package com.pelritix.ride.personal.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.CaptureActivity;
import com.pelritix.ride.personal.activity.ChargingIssuesActivity;
import com.pelritix.ride.personal.activity.FeedbackActivity;
import com.pelritix.ride.personal.activity.IllegalDamageActivity;
import com.pelritix.ride.personal.activity.ProblemBikeActivity;
import com.pelritix.ride.personal.activity.ProblemScooterActivity;
import com.pelritix.ride.personal.activity.SubmitSuccessActivity;
import com.pelritix.ride.personal.bean.ImageBean;
import com.pelritix.ride.personal.service.ImageUploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backend.State;

public class ReportsTest extends AppTestBase {

    private int picks;

    @Before
    public void rider() {
        // The upload test looks up this same account to issue it a second token.
        signIn("48600100200");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The hub as the map's report button opens it, or with the trip detail page's bikeNumber. */
    private FeedbackActivity hub(String bikeNumber) {
        // The coordinates are strings. The charging test expects "50.0632" in the report's lat, so
        // these extras must travel from the hub to the screen it opens.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("curLat", "50.0632").putExtra("curLng", "19.9405");
        // Without bikeNumber the hub starts with no vehicle number; it then relies on a saved one
        // or rejects the click, as hubNeedsAVehicleNumber checks.
        if (bikeNumber != null) {
            intent.putExtra("bikeNumber", bikeNumber);
        }
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    /**
     * Clicks a hub row, checks that the hub started the expected screen and is closing, and then
     * builds that screen from the very same intent so the number and coordinates carry over.
     */
    private <T extends Activity> T fromHub(FeedbackActivity hub, int rowId, Class<T> screen) {
        hub.findViewById(rowId).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(hub.isFinishing());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Adds a photo through the screen's camera icon (cameraId) or, with 0, the grid's add cell (album). */
    private void attachPhoto(Activity screen, int cameraId) throws IOException {
        // A camera icon id takes the camera path; 0 takes the album path through the grid.
        if (cameraId != 0) {
            screen.findViewById(cameraId).performClick();
        } else {
            GridView grid = screen.findViewById(R.id.add_image_grid);
            // The add cell is the adapter's last item. With two photos the count is 3, so position
            // 2 is clicked; with none, position 0 is clicked.
            int last = grid.getAdapter().getCount() - 1;
            grid.performItemClick(null, last, last);
        }
        // The click must have started an activity for result. Its intent is kept both to read
        // EXTRA_OUTPUT and to match the answer given to receiveResult.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Robolectric records a start for result in the plain started-activities queue as well.
        // Popping it here lets later getNextStartedActivity calls see the success screen rather
        // than this camera or picker start.
        shadowOf(screen).getNextStartedActivity();
        Intent data = null;
        if (cameraId != 0) {
            // The camera intent must carry an EXTRA_OUTPUT file URI, and the PNG is written at
            // that path as a camera would write it; the result then carries no data.
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            png(new File(output.getPath()));
        } else {
            final File file = png(new File(app.getCacheDir(), "pick" + picks + ".png"));
            // The file name and the URI share the same number, and picks++ advances only after
            // both have used it.
            Uri uri = Uri.parse("content://gallery.test/images/" + picks++);
            ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
            // The screen can open the URI through its ContentResolver, and each call opens a fresh
            // stream. A missing file becomes an AssertionError because the supplier cannot throw a
            // checked exception.
            resolver.registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            });
            // A query on the URI returns this one-row cursor. Whichever column the screen asks
            // for, the value is the real file path.
            resolver.setCursor(uri, new BaseCursor() {
                @Override
                public boolean moveToFirst() {
                    return true;
                }

                @Override
                public int getColumnIndexOrThrow(String column) {
                    return 0;
                }

                @Override
                public String getString(int column) {
                    return file.getPath();
                }

                @Override
                public void close() {
                }
            });
            // An album result carries the content URI as its data.
            data = new Intent().setData(uri);
        }
        // Delivers RESULT_OK for the matched request to the screen's onActivityResult.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
    }

    /**
     * Writes a small valid image, 8 by 6 pixels, so decoding and the width and height fields have
     * real numbers. The mkdirs result is ignored because it is also false when the folder already
     * exists.
     */
    private static File png(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private void submitAndExpectSuccess(Activity screen, int submitId) {
        screen.findViewById(submitId).performClick();
        // Submission goes over the network asynchronously, so the test waits. peek leaves the
        // start queued so the next line can pop it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SubmitSuccessActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After a successful submission the report screen must close.
        assertTrue(screen.isFinishing());
    }

    private State.Report lastReport() {
        // On an empty list this asks for index -1 and fails, so it is only used after a report is
        // expected.
        return server.state.reports.get(server.state.reports.size() - 1);
    }

    /** The report carries the two uploads' urls in list order, with a size for each. */
    private void assertTwoPhotos(State.Report report) {
        // This counts every upload in the test, so it holds only where exactly two photos were
        // ever uploaded.
        assertEquals(2, server.state.uploads.size());
        assertEquals(uploadedUrls(), report.imageUrls);
        // The sizes only have to be two comma-separated numbers, such as "8,6,"; "8" or "8, 6"
        // would fail.
        assertTrue(report.imageWidths.matches("\\d+,\\d+"));
        assertTrue(report.imageHeights.matches("\\d+,\\d+"));
    }

    private String uploadedUrls() {
        // Joins the URLs with commas and no leading comma: uploads a and b give "a,b", and no
        // uploads give "".
        StringBuilder urls = new StringBuilder();
        for (State.Upload up : server.state.uploads) {
            // Each upload must be tagged with the file type "report".
            assertEquals("report", up.fileType);
            urls.append(urls.length() == 0 ? "" : ",").append(up.url);
        }
        return urls.toString();
    }

    private String dialogMessage() {
        // This is the latest AlertDialog from any screen in the test; with none it is null and the
        // next line throws, which is why callers wait for one first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void feedbackWithScannedNumberAndTwoPhotos() throws IOException {
        FeedbackActivity hub = hub(null);
        hub.findViewById(R.id.feedback_scan_image).performClick();
        // The scan icon must open the capture screen marked as a feedback scan.
        Intent scan = shadowOf(hub).getNextStartedActivity();
        assertTrue(scan.getBooleanExtra("isFeedback", false));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        type(capture, R.id.capture_code_edit, "SC00001002");
        capture.findViewById(R.id.capture_ok_btn).performClick();
        // The number comes back without an activity result, so pending main-looper work is run
        // before the hub's field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SC00001002", ((EditText) hub.findViewById(R.id.feedback_bike_id_edit)).getText().toString());

        type(hub, R.id.feedback_edit, "Bell is loose");
        // One camera photo and one album photo are added, so both attach paths must end up in the
        // same report.
        attachPhoto(hub, R.id.feedback_camera_image);
        attachPhoto(hub, 0);
        submitAndExpectSuccess(hub, R.id.feedback_submit_btn);

        State.Report report = lastReport();
        assertEquals(30016, report.requestType);
        assertEquals("9", report.type);
        assertEquals("SC00001002", report.number);
        assertEquals("Bell is loose", report.content);
        assertTwoPhotos(report);
    }

    @Test
    public void chargingIssueWithSavedNumberThenSuccessScreenCloses() {
        // No bikeNumber is passed below, so the number saved under this session key is the only
        // source the report can take it from.
        putSession("sp_feedback_number", "SC00001001");
        ChargingIssuesActivity screen = fromHub(hub(null), R.id.charging_issues_layout, ChargingIssuesActivity.class);
        screen.findViewById(R.id.problem_with_deposit_layout).performClick();
        submitAndExpectSuccess(screen, R.id.charging_submit_btn);
        assertEquals("SC00001001", lastReport().number);
        assertEquals("10", lastReport().type);
        assertEquals("50.0632", lastReport().lat);
        // With no photo, imageUrls is an empty string, not null.
        assertEquals("", lastReport().imageUrls);

        // Built without an intent; it must still show the feedback title.
        SubmitSuccessActivity done = Robolectric.buildActivity(SubmitSuccessActivity.class).setup().get();
        assertEquals(done.getString(R.string.feedback_title), text(done, R.id.base_title_text));
        // The default is null, so "" proves the saved number is overwritten with an empty string,
        // not removed.
        assertEquals("", app.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("sp_feedback_number", null));
        // Advances the clock two seconds; by then the success screen must have closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(done.isFinishing());
    }

    @Test
    public void illegalParkingFromTripDetail() {
        IllegalDamageActivity screen = fromHub(hub("BK00002001"), R.id.report_parking_layout, IllegalDamageActivity.class);
        screen.findViewById(R.id.someone_is_damaging_the_bike_layout).performClick();
        submitAndExpectSuccess(screen, R.id.illegal_submit_btn);
        assertEquals("BK00002001", lastReport().number);
        assertEquals("7", lastReport().type);
        // An illegal parking report uses the same request type as hub feedback.
        assertEquals(30016, lastReport().requestType);
        assertEquals("", lastReport().imageUrls);
    }

    @Test
    public void bikeProblemSendsTickedCodesInOrder() {
        ProblemBikeActivity screen = fromHub(hub("BK00002001"), R.id.bike_problem_layout, ProblemBikeActivity.class);
        ((TextView) screen.findViewById(R.id.checkbox_three)).performClick();
        ((TextView) screen.findViewById(R.id.checkbox_one)).performClick();
        // Boxes three and one are ticked, three first.
        submitAndExpectSuccess(screen, R.id.problem_submit_btn);
        assertEquals(30012, lastReport().requestType);
        // The ticked codes go out comma-joined with no spaces.
        assertEquals("6,11", lastReport().type);
        assertEquals("BK00002001", lastReport().number);
        assertEquals("", lastReport().imageUrls);
    }

    @Test
    public void scooterProblemWithTwoPhotos() throws IOException {
        ProblemScooterActivity screen = fromHub(hub("SC00001003"), R.id.scooter_problem_layout, ProblemScooterActivity.class);
        screen.findViewById(R.id.checkbox_two).performClick();
        screen.findViewById(R.id.checkbox_six).performClick();
        type(screen, R.id.problem_scooter_edit, "Throttle stuck");
        // The album is used before the camera here, the reverse of the feedback test.
        attachPhoto(screen, 0);
        attachPhoto(screen, R.id.problem_camera_image);
        submitAndExpectSuccess(screen, R.id.problem_submit_btn);
        assertEquals(30012, lastReport().requestType);
        assertEquals("6,12", lastReport().type);
        assertEquals("Throttle stuck", lastReport().content);
        assertTwoPhotos(lastReport());
    }

    @Test
    public void hubNeedsAVehicleNumber() {
        FeedbackActivity hub = hub(null);
        // Both the charging row and the submit button must refuse with the same toast while no
        // number is known.
        for (int id : new int[]{R.id.charging_issues_layout, R.id.feedback_submit_btn}) {
            hub.findViewById(id).performClick();
            assertEquals(hub.getString(R.string.input_bicycle_number), ShadowToast.getTextOfLatestToast());
        }
        // Nothing was started, the hub stays open and nothing reached the server.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertFalse(hub.isFinishing());
        assertTrue(server.state.reports.isEmpty());
    }

    @Test
    public void chargingNeedsATypeAndAnswers202And203() {
        ChargingIssuesActivity screen = fromHub(hub("SC00001001"), R.id.charging_issues_layout, ChargingIssuesActivity.class);
        // Submitting with no choice is refused locally with a toast.
        screen.findViewById(R.id.charging_submit_btn).performClick();
        assertEquals(screen.getString(R.string.please_select_button), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.charging_locking_layout).performClick();
        screen.findViewById(R.id.charging_submit_btn).performClick();
        // This choice reaches the server, and its refusal arrives asynchronously as an alert
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.no_cycling_information), dialogMessage());
        // The refusal leaves no stored report.
        assertTrue(server.state.reports.isEmpty());

        // A different choice on the same screen then goes through.
        screen.findViewById(R.id.cannot_unlock_layout).performClick();
        submitAndExpectSuccess(screen, R.id.charging_submit_btn);
        assertEquals("1", lastReport().type);

        // A fresh screen built from the same intent repeats the accepted choice and must be
        // refused.
        ChargingIssuesActivity again = Robolectric.buildActivity(ChargingIssuesActivity.class, screen.getIntent()).setup().get();
        again.findViewById(R.id.cannot_unlock_layout).performClick();
        again.findViewById(R.id.charging_submit_btn).performClick();
        // getLatestAlertDialog is shared across screens, so the earlier dialog would already pass
        // a null check; the message is compared as well.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && again.getString(R.string.you_have_submitted).equals(dialogMessage()));
        // The repeat added no report and the screen stays open.
        assertEquals(1, server.state.reports.size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void illegalAndProblemScreensNeedAChoice() {
        IllegalDamageActivity illegal = fromHub(hub("BK00002001"), R.id.report_parking_layout, IllegalDamageActivity.class);
        illegal.findViewById(R.id.illegal_submit_btn).performClick();
        assertEquals(illegal.getString(R.string.please_select_button), ShadowToast.getTextOfLatestToast());

        ProblemBikeActivity bike = fromHub(hub("BK00002001"), R.id.bike_problem_layout, ProblemBikeActivity.class);
        bike.findViewById(R.id.checkbox_two).performClick();
        // A second click unticks the box, so nothing is checked when submitting.
        bike.findViewById(R.id.checkbox_two).performClick();
        bike.findViewById(R.id.problem_submit_btn).performClick();
        assertEquals(bike.getString(R.string.please_check), ShadowToast.getTextOfLatestToast());
        // Posted work is run first, so a start queued by a refused submit would still be caught
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(illegal).getNextStartedActivity());
        assertNull(shadowOf(bike).getNextStartedActivity());
        assertTrue(server.state.reports.isEmpty());
    }

    @Test
    public void atMostFivePhotosAndTheCrossRemovesOne() throws IOException {
        FeedbackActivity hub = hub("SC00001001");
        for (int i = 0; i < 5; i++) {
            attachPhoto(hub, 0);
        }
        GridView grid = hub.findViewById(R.id.add_image_grid);
        // Five photos plus the add cell give a count of 6.
        assertEquals(6, grid.getAdapter().getCount());
        hub.findViewById(R.id.feedback_camera_image).performClick();
        assertEquals(hub.getString(R.string.maximum_number), ShadowToast.getTextOfLatestToast());
        // The toast is cleared so the next assertion proves the grid click raises its own toast.
        ShadowToast.reset();
        // Position 5 is the add cell, still present at the cap.
        grid.performItemClick(null, 5, 5);
        assertEquals(hub.getString(R.string.maximum_number), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt opened the camera or a picker.
        assertNull(shadowOf(hub).getNextStartedActivityForResult());

        // Pending layout work is run so the grid's first cell view exists.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.delete_image_btn).performClick();
        // The removal may be posted, so the looper runs again before counting.
        shadowOf(Looper.getMainLooper()).idle();
        // Four photos plus the add cell; the camera is allowed again below.
        assertEquals(5, grid.getAdapter().getCount());
        attachPhoto(hub, R.id.feedback_camera_image);
        assertEquals(6, grid.getAdapter().getCount());
    }

    /** The five report screens, each with its camera icon and submit button, a choice made where one is needed. */
    private Activity[] fiveScreens() {
        // Each screen gets a valid choice so that submitting or taking a photo is not stopped by
        // the choice check.
        Activity charging = fromHub(hub("SC00001001"), R.id.charging_issues_layout, ChargingIssuesActivity.class);
        charging.findViewById(R.id.cannot_unlock_layout).performClick();
        Activity illegal = fromHub(hub("BK00002001"), R.id.report_parking_layout, IllegalDamageActivity.class);
        illegal.findViewById(R.id.parking_violation_layout).performClick();
        Activity bike = fromHub(hub("BK00002001"), R.id.bike_problem_layout, ProblemBikeActivity.class);
        bike.findViewById(R.id.checkbox_one).performClick();
        Activity scooter = fromHub(hub("SC00001003"), R.id.scooter_problem_layout, ProblemScooterActivity.class);
        scooter.findViewById(R.id.checkbox_one).performClick();
        // A fresh hub goes first so the index lines up with CAMERA_IDS and SUBMIT_IDS.
        Activity[] screens = {hub("SC00001001"), charging, illegal, bike, scooter};
        while (shadowOf(charging).getNextStartedActivityForResult() != null) {
            // the hubs' starts are dropped, so what the screens start next is all there is
        }
        return screens;
    }

    /**
     * The order follows fiveScreens: hub, charging, illegal, bike, scooter. The bike and scooter
     * screens share one layout id.
     */
    private static final int[] CAMERA_IDS = {R.id.feedback_camera_image, R.id.charging_camera_image,
            R.id.illegal_camera_image, R.id.problem_camera_image, R.id.problem_camera_image};
    private static final int[] SUBMIT_IDS = {R.id.feedback_submit_btn, R.id.charging_submit_btn,
            R.id.illegal_submit_btn, R.id.problem_submit_btn, R.id.problem_submit_btn};

    @Test
    public void submitAnsweredWithHttpErrorStaysOnEveryScreen() {
        // Both request types these reports use are made to fail at the server.
        server.failing.add("30016");
        server.failing.add("30012");
        Activity[] screens = fiveScreens();
        for (int i = 0; i < screens.length; i++) {
            // The toast is cleared so each screen's error is its own.
            ShadowToast.reset();
            screens[i].findViewById(SUBMIT_IDS[i]).performClick();
            waitServiceError();
            // After the error each screen stays open and starts nothing.
            assertFalse(screens[i].isFinishing());
            assertNull(shadowOf(screens[i]).getNextStartedActivity());
        }
        assertTrue(server.state.reports.isEmpty());
    }

    @Test
    public void photoNeedsBothStorageAndCamera() {
        // Both permissions are denied at the app level, so every camera click must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity[] screens = fiveScreens();
        for (int i = 0; i < screens.length; i++) {
            ShadowToast.reset();
            screens[i].findViewById(CAMERA_IDS[i]).performClick();
            shadowOf(screens[i]).getNextStartedActivityForResult(); // the permission dialog
            String[] asked = shadowOf(screens[i]).getLastRequestedPermission().requestedPermissions;
            // Storage is asked for first and then camera, in one request.
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), Arrays.asList(asked));
            // Granting camera alone is not enough: the screen shows operation_failure and the
            // camera is not opened.
            screens[i].onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
            assertEquals(app.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screens[i]).getNextStartedActivityForResult());
            // Once both are granted, the same screen must start the image-capture intent.
            screens[i].onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screens[i]).getNextStartedActivityForResult().intent.getAction());
        }
    }

    /** A picture that can't be read: MediaStore's getBitmap throws, as it does for a missing or broken file. */
    @Implements(MediaStore.Images.Media.class)
    public static class UnreadableMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            throw new FileNotFoundException(url.toString());
        }
    }

    @Test
    @Config(shadows = UnreadableMedia.class)
    public void unreadablePhotoIsNotAdded() {
        Activity[] screens = fiveScreens();
        for (int i = 0; i < screens.length; i++) {
            screens[i].findViewById(CAMERA_IDS[i]).performClick();
            Intent camera = shadowOf(screens[i]).getNextStartedActivityForResult().intent;
            // The camera result is OK, but reading the picture throws under this shadow, so no
            // photo may be added.
            shadowOf(screens[i]).receiveResult(camera, Activity.RESULT_OK, null);
            GridView grid = screens[i].findViewById(R.id.add_image_grid);
            // Only the add cell exists yet, so it is at position 0.
            grid.performItemClick(null, 0, 0);
            Intent album = shadowOf(screens[i]).getNextStartedActivityForResult().intent;
            // This URI has no stream or cursor registered, so it cannot be read either.
            Uri gone = Uri.parse("content://gallery.test/images/gone");
            shadowOf(screens[i]).receiveResult(album, Activity.RESULT_OK, new Intent().setData(gone));
            // After both attempts only the add cell remains.
            assertEquals(1, grid.getAdapter().getCount());
        }
    }

    @Test
    public void failedUploadTellsTheCallerOnceAndKeepsThePhoto() throws IOException {
        FeedbackActivity hub = hub("SC00001001");
        attachPhoto(hub, 0);
        // A failing entry makes the photo upload fail, so the report is not sent.
        server.failing.add("1");
        hub.findViewById(R.id.feedback_submit_btn).performClick();
        waitServiceError();
        assertFalse(hub.isFinishing());
        server.failing.clear();
        submitAndExpectSuccess(hub, R.id.feedback_submit_btn);
        // The failed attempt recorded no upload, and the retry uploaded the photo that was kept.
        assertEquals(uploadedUrls(), lastReport().imageUrls);

        // Counts successes in slot 0 and failures in slot 1; it is an array so the anonymous class
        // can change it.
        final int[] outcomes = new int[2];
        ImageUploadService.UploadFilesResult counter = new ImageUploadService.UploadFilesResult() {
            @Override
            public void uploadSuccess(List<ImageBean> list) {
                outcomes[0]++;
            }

            @Override
            public void uploadFail() {
                outcomes[1]++;
            }
        };
        FeedbackActivity other = hub("SC00001001");
        ImageBean photo = new ImageBean();
        photo.setImageUrls(png(new File(app.getCacheDir(), "once.png")).getPath());
        // A real file and an empty ImageBean are in the list; two items still may produce only one
        // callback.
        List<ImageBean> list = new ArrayList<>(Arrays.asList(photo, new ImageBean()));
        server.state.issueToken(server.state.userByAccount("48600100200")); // logged in elsewhere
        // With the token replaced, this call must report failure once.
        new ImageUploadService(other).defaultUploadImages(list, counter);
        waitFor(() -> outcomes[1] == 1);
        // With the server stopped, the second call fails on the connection.
        server.stop();
        new ImageUploadService(other).defaultUploadImages(list, counter);
        waitFor(() -> outcomes[1] == 2);
        // An extra second lets any late or repeated callback arrive before counting.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, outcomes[0]);
        assertEquals(2, outcomes[1]);
    }
}
