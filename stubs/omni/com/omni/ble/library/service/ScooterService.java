// Stand-in for the scooter maker's BLE library service: holds the one simulated scooter.
package com.omni.ble.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScooterService extends Service {
    /** The simulated scooter; tests may read, change or replace it. */
    public static Scooter scooter = new Scooter();

    public static class Scooter {
        /** MAC it answers to; null answers any scanned MAC (and takes it on). */
        public String mac;
        public String name = "Scooter";
        public boolean inRange = true;
        public boolean locked = true;
        public boolean jammed;
        public int battery = 80;
        public int mode = 1;
        public int speed;
        public boolean connected;
        public String key;
        public String commKey = "5A3C91E7";
        public int uid;
        public long timestamp;
        public long openedAt;
        public boolean hasOldData;
        public long oldTimestamp;
        public long oldRunTime;
        public long oldUid;
        public boolean openAcked;
        public boolean closeAcked;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
