/*
 * Checks the dialogs the map shows at start. If the server reports a newer version code, a version
 * hint appears and can start a download. The test also covers the storage-permission refusal and
 * an advertisement that opens its news page. waitForDialog polls Robolectric's record of shown
 * dialogs until one of the requested class appears. startedDownload drains the application's queue
 * of started services, looking for DownloadService. Robolectric does not run started services by
 * itself, so the download is driven by building DownloadService from the captured intent and
 * waiting for it to stop itself.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.personal.activity.WebActivity;
import com.pelritix.ride.utils.AdvertisementDialog;
import com.pelritix.ride.utils.DownloadService;
import com.pelritix.ride.utils.VersionHintDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.State;

public class StartDialogsTest extends MapTestBase {

    @Test
    public void newVersionIsOfferedAndDownloaded() throws Exception {
        signIn("600100800");
        server.state.latestVersionCode = 2;
        // The server holds a literal backslash followed by n, and the assertion below expects the
        // dialog to show a real line break there.
        server.state.latestVersionContent = "Faster map\\nNew coupons";
        startMap();
        Dialog dialog = waitForDialog(VersionHintDialog.class);
        assertEquals("Faster map\nNew coupons",
                ((TextView) dialog.findViewById(R.id.version_update_content)).getText().toString());

        dialog.findViewById(R.id.update_now_btn).performClick();
        Intent download = startedDownload();
        // The captured intent is handed to a service built by hand with start id 1, because
        // nothing else would run it.
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded file, whose bytes must equal what the test
        // server serves for version 2.
        assertEquals("Stand-in package of version 2", new String(Files.readAllBytes(Paths.get(install.getData().getPath()))));

        // The same intent is reused with a URL the server has no file for: the service must still
        // stop itself, but must start no installer.
        download.putExtra("apkUrl", server.baseUrl() + "ride-3.apk");
        DownloadService missing = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 2).get();
        waitFor(() -> shadowOf(missing).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedStorageShowsAHintAndDownloadsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn("600100801");
        server.state.latestVersionCode = 2;
        MainActivity activity = startMap();
        waitForDialog(VersionHintDialog.class).findViewById(R.id.update_now_btn).performClick();
        // Robolectric shows no permission prompt, so the refusal is delivered by calling the
        // result callback directly with request code 5.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.refuse_hint),
                alert());
        assertNull(startedDownload());
    }

    @Test
    public void advertisementOpensItsNewsPage() {
        signIn("600100802");
        MainActivity activity = startMap();
        Dialog dialog = waitForDialog(AdvertisementDialog.class);
        State.News news = server.state.news.get(0);
        // Showing the advertisement records its news id, as text, in the save_login preferences.
        assertEquals("" + news.id, app.getSharedPreferences("save_login", 0).getString("sp_advertisement_id", ""));

        dialog.findViewById(R.id.advertisement_image).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("" + news.id, web.getStringExtra("newsId"));
        // The web screen gets type 100 together with the news id and the title.
        assertEquals(100, web.getIntExtra("type", 0));
        assertEquals(news.title, web.getStringExtra("title"));
    }

    private Dialog waitForDialog(Class<? extends Dialog> type) {
        // Dialogs open after asynchronous replies, hence the polling; when several match,
        // findFirst returns the earliest one shown.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(type::isInstance));
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).findFirst().get();
    }

    private Intent startedDownload() {
        Intent intent;
        // Each call consumes one queued service intent, so services of other classes are skipped
        // and dropped; null means the queue emptied with no download.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
