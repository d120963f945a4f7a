// Stand-in for Google Maps' Marker. showInfoWindow() asks the map's InfoWindowAdapter for the view
// (getInfoWindow, else getInfoContents) and keeps it (getInfoWindowView).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            View v = adapter.getInfoWindow(this);
            infoWindowView = v != null ? v : adapter.getInfoContents(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowView = null;
    }

    /** The view made by the last showInfoWindow(), or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
