package com.pelritix.ride.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelritix.ride.map.bean.LocationCall;

import java.util.List;
import java.util.Locale;

/**
 * Position updates from the GPS and network providers, each with its street address. An interval
 * of 0 asks for one fix only.
 */
public class LocationClient implements LocationListener {

    private final Context context;
    private final LocationCallBack callBack;
    private final int interval;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private boolean fixTaken;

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
        if (locationManager == null
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            callBack.locationCall(null);
            return;
        }
        started = true;
        fixTaken = false;
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, Math.max(interval, 0), 0, this, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException e) {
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
        if (!started || fixTaken) {
            return;
        }
        if (interval <= 0) {
            fixTaken = true;
            locationManager.removeUpdates(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LocationCall call = new LocationCall(location.getLatitude(), location.getLongitude(),
                        location.getAccuracy(), address(location));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started) {
                            if (interval <= 0) {
                                started = false;
                            }
                            callBack.locationCall(call);
                        }
                    }
                });
            }
        }).start();
    }

    private String address(Location location) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(a.getAddressLine(i));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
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
