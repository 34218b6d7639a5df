// Stand-in for the maps-utils ClusterRenderer: draws the items of a ClusterManager as markers.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;

public interface ClusterRenderer<T extends ClusterItem> {
    /** Replaces what was drawn with the given items. */
    void onItemsChanged(Collection<T> items);

    /** The item a marker stands for, or null. */
    T getClusterItem(Marker marker);
}
