// Stand-in for Baidu's map SDK (not served here): only the members this app calls.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
