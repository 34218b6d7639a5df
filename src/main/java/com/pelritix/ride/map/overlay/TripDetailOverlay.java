/*
 * Draws a finished trip as a polyline with start and end markers and frames it on the map.
 * setPoints must come before addToMap, and it also resets the bounds builder so that an earlier
 * trip does not widen the view. addToMap styles fresh polyline options, puts the start marker on
 * the first point and the end marker on the last, and feeds every point to both the line and the
 * bounds builder that zoomToSpan later reads. removeFromMap takes off whichever of the three map
 * objects exist.
 */
package com.pelritix.ride.map.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelritix.ride.R;

import java.util.List;

public class TripDetailOverlay {
    private GoogleMap aMap;
    private Polyline mPolyline;
    private PolylineOptions mPolylineOptions;
    private Marker startMarker;
    private Marker endMarker;
    private List<LatLng> points;
    /**
     * Filled only inside addToMap, so the bounds are empty until then.
     */
    private LatLngBounds.Builder builder;

    public TripDetailOverlay(GoogleMap aMap) {
        this.aMap = aMap;
        builder = new LatLngBounds.Builder();
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
        builder = new LatLngBounds.Builder();
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
        }
        if (startMarker != null) {
            startMarker.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
    }

    private BitmapDescriptor getStartBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.bike_start);
    }

    private BitmapDescriptor getEndBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.bike_end);
    }

    public void addToMap() {
        initPolylineOptions();
        // With no points nothing is drawn and the builder stays empty, so zoomToSpan later catches
        // the exception from build.
        if(points.size() == 0){
            return;
        }
        startMarker = aMap.addMarker(new MarkerOptions()
                .icon(getStartBitmap()).position(points.get(0)));
        for (LatLng point : points) {
            mPolylineOptions.add(point);
            builder.include(point);
        }
        // With a single point, the start and end markers sit at the same position.
        endMarker = aMap.addMarker(new MarkerOptions()
                .icon(getEndBitmap()).position(points.get(points.size() - 1)));
        addPolyLine(mPolylineOptions);
    }

    public void addPolyLine(PolylineOptions options) {
        if (options == null) {
            return;
        }
        mPolyline = aMap.addPolyline(options);
    }

    public void zoomToSpan() {
        if (aMap == null) {
            return;
        }
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included; it
        // is caught here, so the camera just stays where it is.
        try {
            LatLngBounds bounds = getLatLngBounds();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LatLngBounds getLatLngBounds() {
        return builder.build();
    }

    private void initPolylineOptions() {
        mPolylineOptions = null;

        mPolylineOptions = new PolylineOptions();
        mPolylineOptions.color(getRouteColor()).width(getRouteWidth());
    }

    public int getRouteColor() {
        return Color.parseColor("#0ABBB5");
    }

    public float getRouteWidth() {
        return 8f;
    }
}
