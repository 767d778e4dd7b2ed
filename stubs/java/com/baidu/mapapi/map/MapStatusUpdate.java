// Stand-in for Baidu's map SDK (not served here): only the members this app calls.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    private final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }
}
