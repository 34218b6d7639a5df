/*
 * Extends the maps-utils ClusterManager so that each time the camera comes to rest, the new map
 * center is sent out by broadcast before normal clustering goes on. Both constructors keep the
 * context and map for that, and onCameraIdle reads the camera target and sends it.
 */
package com.pelritix.ride.map.overlay;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import timber.log.Timber;

public class MyClusterMan<T extends ClusterItem> extends ClusterManager {

    private static final String TAG ="---MyClusterMan---";
    private Context context;
    private GoogleMap myMap;

    public MyClusterMan(Context context, GoogleMap googleMap) {
        super(context, googleMap);
        this.context = context;
        myMap = googleMap;
    }

    public  MyClusterMan(Context context, GoogleMap googleMap, MarkerManager markerManager){
        super(context, googleMap, markerManager);
        this.context = context;
        myMap = googleMap;
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = myMap.getCameraPosition();

        Timber.i("-------------onCameraChangeFinish:  地图移动结束");

        Intent intent = new Intent();
        intent.setAction("map_move_end");
        // Receivers read the center from the Latitude and Longitude double extras of the
        // map_move_end action.
        intent.putExtra("Latitude",position.target.latitude);
        intent.putExtra("Longitude",position.target.longitude);
        context.sendBroadcast(intent);
        Timber.i("-------------onCameraChangeFinish:  发了广播");
        // Calling the superclass last keeps the library's re-clustering on camera idle.
        super.onCameraIdle();
    }
}
