/*
 * Fetches an APK over HTTP and hands it to the system package installer. onStartCommand reads the
 * URL extra and starts a new thread for each start. That thread runs download, which streams the
 * response into update.apk, and then install, which fires an ACTION_VIEW intent for that file;
 * after both, it releases the start id. Failures in either step return null or are logged, so a
 * failed update simply ends the service without telling the user.
 */
package com.pelritix.ride.utils;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new version's APK (extra "apkUrl") and opens the installer on it.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, as after a process restart, or a missing or empty extra stops this start
        // at once; START_NOT_STICKY keeps the system from redelivering it.
        final String url = intent == null ? null : intent.getStringExtra("apkUrl");
        if (TextUtils.isEmpty(url)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // onStartCommand runs on the main thread, where network I/O is not allowed, so each start
        // gets its own worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = download(url);
                if (file != null) {
                    install(file);
                }
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping download keeps it running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private File download(String url) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        // Fixed name, so each download overwrites the previous APK in the same directory.
        File file = new File(dir, "update.apk");
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            try {
                // A non-2xx status or a missing body yields null, and no install follows.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                return file;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "download failed: " + e);
            return null;
        }
    }

    private void install(File file) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Required when starting an activity from a service rather than an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Log.i(TAG, "no installer: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
