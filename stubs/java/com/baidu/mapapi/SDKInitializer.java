// Stand-in for Baidu's map SDK (not served here): only the members this app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /** Nothing to set up: the stand-in map needs no keys, engine or network. */
    public static void initialize(Context context) {
    }
}
