package com.pelritix.ride.common;

import android.net.Uri;
import android.text.TextUtils;

import com.pelritix.ride.R;
import com.pelritix.ride.base.MyApplication;

/**
 * Builds the static-map image URL of a trip (its route as an encoded polyline plus start and end
 * markers). The map server is the string resource static_map_base_url.
 */
public class GoogleStaticMapUtil {

    public static Uri getGoogleStaticMapURL(int width, int height, int scale, String orbit,
                                            double startLat, double startLng, double endLat, double endLng) {
        String start = startLat + "," + startLng;
        String end = endLat + "," + endLng;
        return Uri.parse(MyApplication.getInstance().getString(R.string.static_map_base_url)).buildUpon()
                .appendQueryParameter("size", Math.max(width, 1) + "x" + Math.max(height, 1))
                .appendQueryParameter("scale", String.valueOf(scale))
                .appendQueryParameter("path", TextUtils.isEmpty(orbit) ? start + "|" + end : "enc:" + orbit)
                .appendQueryParameter("markers", "label:S|" + start)
                .appendQueryParameter("markers", "label:E|" + end)
                .build();
    }
}
