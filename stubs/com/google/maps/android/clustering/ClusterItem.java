// Stand-in for the Google Maps Android utility library's ClusterItem: a marker that can be clustered.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An item on a map that a cluster manager can group.
 */
public interface ClusterItem {
    /**
     * @return where the item is
     */
    LatLng getPosition();

    /**
     * @return the marker's title
     */
    String getTitle();

    /**
     * @return the marker's snippet
     */
    String getSnippet();
}
