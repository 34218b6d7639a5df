/*
 * Chooses the map marker icon for each clustered bike item before it is first drawn. It also holds
 * a helper that fades marker options toward a target alpha over two seconds, stepping on a
 * handler.
 */
package com.pelritix.ride.map;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.pelritix.ride.R;
import com.pelritix.ride.utils.CommonUtils;

public class MyRenderer extends DefaultClusterRenderer<MyItem> {

    public MyRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
        // Readpack value 1 selects the red icons. Bike type 1 selects the "_two" drawable in both
        // branches. Any other item without Readpack 1 gets a drawable picked from its power
        // percent.
        if (item.getReadpack() == 1) {
            if (item.getBikeType() == 1) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_bike_two));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_bike));
            }
        } else {
            if (item.getBikeType() == 1) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_bike_two));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(CommonUtils.getScooterType(item.getPowerPercent())));
            }
        }
    }

    private void animateMarker(final MarkerOptions marker, final float toAlpha, final Handler handler) {
        final long start = SystemClock.uptimeMillis();
        final long duration = 2000L;
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress t is elapsed time over 2000 ms, so 500 ms gives 0.25; the linear
                // interpolator returns it unchanged.
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                // Blends from the current alpha, not the starting one, so each frame closes part
                // of the remaining gap: going from 1.0 toward 0 at t = 0.25 gives 0.75.
                float newAlpha = toAlpha * t + marker.getAlpha() * (1 - t);
                marker.alpha(newAlpha);

                // 动画未结束时继续
                if (t < 1.0) {
                    // Runs again about every 16 ms until the two seconds have passed.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
