/*
 * Subscribes to the GPS and network providers on the main looper and turns each fix into a
 * LocationCall with coordinates, accuracy and a reverse-geocoded address. The address lookup runs
 * on a single-thread executor shared by all instances, and each result is posted back to the main
 * thread. There it reaches the callback only while started is still true. startLocation and
 * stopLocation toggle that flag together with the provider registration, and a null value passed
 * to the callback signals that location access was refused.
 */
package com.pelritix.ride.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.android.gms.maps.model.LatLng;
import com.pelritix.ride.common.ReverseGeocode;
import com.pelritix.ride.map.bean.LocationCall;

/**
 * Position updates from the GPS and network providers, each with its street address.
 */
public class LocationClient implements LocationListener {

    /** Looks up one address at a time, so that fixes reach the callback in the order they came. */
    private static final Executor GEOCODER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final LocationCallBack callBack;
    private final int interval;
    private final LocationManager locationManager;
    /**
     * Geocoded results are posted through this handler so the callback always runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Prevents registering twice and drops fixes and geocoded results that arrive after
     * stopLocation.
     */
    private boolean started;

    public LocationClient(Context context, LocationCallBack callBack, int interval) {
        this.context = context;
        this.callBack = callBack;
        this.interval = interval;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocation() {
        if (started) {
            return;
        }
        // Fails only when both fine and coarse location are denied; either one is enough to
        // continue.
        if (locationManager == null
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            callBack.locationCall(null);
            return;
        }
        started = true;
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // interval is the minimum time between updates in milliseconds; a distance
                    // threshold of 0 reports a fix however little the position moved.
                    locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    // Keeps the newest cached fix across the enabled providers, compared by fix
                    // time, so the callback gets a position before the first live update.
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException e) {
            // Resets the flag so a later startLocation can try again.
            started = false;
            callBack.locationCall(null);
        }
    }

    public void stopLocation() {
        started = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (!started) {
            return;
        }
        GEOCODER.execute(new Runnable() {
            @Override
            public void run() {
                final LocationCall call = new LocationCall(location.getLatitude(), location.getLongitude(),
                        location.getAccuracy(), ReverseGeocode.getAddressFromLatLng(context,
                        new LatLng(location.getLatitude(), location.getLongitude())));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because stopLocation may have run while
                        // the address lookup was in progress.
                        if (started) {
                            callBack.locationCall(call);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface LocationCallBack {
        void locationCall(LocationCall locationCall);
    }
}
