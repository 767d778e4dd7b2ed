// Stand-in for Baidu's map SDK (not served here): only the members this app calls; it keeps markers and status.
package com.baidu.mapapi.map;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private MapStatus mapStatus = null;

    BaiduMap(View view) {
        this.view = view;
    }

    /** The stand-in has one map type. */
    public void setMapType(int mapType) {
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** Keeps the markers it is given; other overlays are not drawn. */
    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            markers.add((MarkerOptions) options);
            view.invalidate();
        }
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Moves at once (no animation): the last status is readable through getMapStatus(). */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update != null) {
            mapStatus = update.getMapStatus();
            view.invalidate();
        }
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }
}
