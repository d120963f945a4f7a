// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the platform LocationManager
// (GPS with fine permission if enabled, else the network provider), on the main looper; the last known
// fix, if any, is delivered first. Without permission or provider nothing is delivered. Updates stop
// once the client is disconnected (as with the real client).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> active = new ConcurrentHashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Unlike the real API, which returns a PendingResult and throws IllegalStateException for a
     * client not yet connected, this stub accepts a disconnected client and returns nothing.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        Context context = client.getContext();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || listener == null) {
            return;
        }
        boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        String provider = null;
        if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (coarse && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        // Without location permission the real API throws SecurityException, but this stub returns
        // silently, as it does when no provider is enabled.
        if (provider == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else if (active.remove(listener, this)) {
                    manager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            // Only the request's interval reaches the platform, with a minimum distance of zero;
            // the request's priority plays no part here.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, platform, Looper.getMainLooper());
            active.put(listener, platform);
            final Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (client.isConnected() && active.containsKey(listener)) {
                            listener.onLocationChanged(last);
                        }
                    }
                });
            }
        } catch (SecurityException | IllegalArgumentException e) {
            active.remove(listener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = listener == null ? null : active.remove(listener);
        if (platform == null) {
            return;
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(platform);
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
