// Stand-in for Baidu's location SDK (not served here): only the members this app calls; it hands on to Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context context;
    private LocationClientOption option = new LocationClientOption();
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started = false;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Listens to the GPS and network providers; hands on the newest last known location of an enabled one once. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // Unlike Baidu's client, where a scan span under 1000 ms gives a single fix, this stub
        // keeps requesting LocationManager updates, with the span as minimum time, until stop().
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                // a provider that is off now is heard as soon as it is switched on, as on a phone
                manager.requestLocationUpdates(provider, Math.max(0, option.getScanSpan()), 0f, androidListener,
                        Looper.getMainLooper());
                Location known = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException ex) {
                System.out.println("LocationClient start SecurityException:" + ex);
            } catch (IllegalArgumentException ex) {
                System.out.println("LocationClient start IllegalArgumentException:" + ex);
            }
        }
        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        deliver(first);
                    }
                }
            });
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (manager != null) {
                manager.removeUpdates(androidListener);
            }
        } catch (SecurityException ex) {
            System.out.println("LocationClient stop SecurityException:" + ex);
        }
    }

    private void deliver(Location location) {
        // Any provider other than GPS is reported as network type, so offline and cache types
        // never come from this stub, while Baidu's client can report them.
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        BDLocation bdLocation = new BDLocation(type, location.getLatitude(), location.getLongitude());
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
