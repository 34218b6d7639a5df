/*
 * Process-wide holder for the bound BLEService, the current lock MAC, a shared date-time string
 * and an update flag that starts true; getInstance() returns null until onCreate has run.
 */
package com.pelritix.ride.base;

import android.app.Application;

import com.pelritix.ride.bluetooth.BLEService;

import timber.log.Timber;

public class MyApplication extends Application {

    private static MyApplication instance;

    public BLEService mBLEService;
    public String mac;
    public String dateTime;
    private boolean updateVersions = true;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Avoids planting a second DebugTree, which would print every log line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public boolean isUpdateVersions() {
        return updateVersions;
    }

    public void setUpdateVersions(boolean updateVersions) {
        this.updateVersions = updateVersions;
    }
}
