// Stand-in for the maps-utils DefaultClusterRenderer: no grouping, each item is one marker styled by onBeforeClusterItemRendered.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each onItemsChanged removes the old markers and adds one per item at once. The library instead
 * renders in the background, animates changes and honours setMinClusterSize, which does nothing
 * here.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final Map<Marker, T> itemOfMarker = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void setMinClusterSize(int minClusterSize) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    @Override
    public void onItemsChanged(Collection<T> items) {
        for (Marker marker : itemOfMarker.keySet()) {
            marker.remove();
        }
        itemOfMarker.clear();
        for (T item : new ArrayList<>(items)) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            Marker marker = map.addMarker(options);
            itemOfMarker.put(marker, item);
        }
    }

    @Override
    public T getClusterItem(Marker marker) {
        return itemOfMarker.get(marker);
    }
}
