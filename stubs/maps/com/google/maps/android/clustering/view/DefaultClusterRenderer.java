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

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final Map<Marker, T> itemOfMarker = new LinkedHashMap<>();
    private int minClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    public int getMinClusterSize() {
        return minClusterSize;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    @Override
    public void onItemsChanged(Collection<T> items) {
        for (Marker marker : itemOfMarker.keySet()) {
            marker.remove();
        }
        itemOfMarker.clear();
        for (T item : new ArrayList<>(items)) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            if (item.getTitle() != null) {
                options.title(item.getTitle());
            }
            if (item.getSnippet() != null) {
                options.snippet(item.getSnippet());
            }
            onBeforeClusterItemRendered(item, options);
            Marker marker = map.addMarker(options);
            itemOfMarker.put(marker, item);
            onClusterItemRendered(item, marker);
        }
    }

    @Override
    public T getClusterItem(Marker marker) {
        return itemOfMarker.get(marker);
    }

    public Marker getMarker(T item) {
        for (Map.Entry<Marker, T> e : itemOfMarker.entrySet()) {
            if (e.getValue().equals(item)) {
                return e.getKey();
            }
        }
        return null;
    }
}
