// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain pane that
// shows the markers' icons on a flat world projection (no tiles) and a tapped marker's info window.
// getMapAsync() calls onMapReady on the main looper once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapPane view = new MapPane(inflater.getContext(), map);
        map.changed = view;
        view.run();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        map.changed = null;
        super.onDestroyView();
    }

    private void deliver() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /**
     * The map as a plain pane: each marker's icon is a view placed on a flat world projection; tapping one
     * shows its info window above it, as Google Maps does when no marker-click listener takes the tap.
     */
    private static final class MapPane extends FrameLayout implements Runnable {
        private final GoogleMap map;
        private Marker open;

        MapPane(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xF2));
        }

        @Override
        public void run() {
            removeAllViews();
            List<Marker> markers = map.getMarkers();
            for (int i = 0; i < markers.size(); i++) {
                final Marker marker = markers.get(i);
                if (marker.getPosition() == null || marker.getIcon() == null) {
                    continue;
                }
                ImageView icon = new ImageView(getContext());
                icon.setImageBitmap(marker.getIcon().getBitmap());
                icon.setContentDescription("Marker " + (i + 1));
                icon.setTag(marker);
                icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (open != null) {
                            open.hideInfoWindow();
                        }
                        marker.showInfoWindow();
                        open = marker;
                        run();
                    }
                });
                addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            if (open != null && open.getInfoWindowView() != null) {
                View info = open.getInfoWindowView();
                info.setTag(open);
                // The info window goes in as a live view, so its buttons take taps; Google Maps
                // instead draws the info window as a still image, and taps inside it do not reach
                // its child views.
                addView(info, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }

        /** Markers hang from their position; the info window sits above its marker. */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            int iconH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                LatLng p = ((Marker) v.getTag()).getPosition();
                int cw = v.getMeasuredWidth();
                int ch = v.getMeasuredHeight();
                boolean icon = v instanceof ImageView;
                if (icon) {
                    iconH = ch;
                }
                // Positions come from a flat projection of the whole world onto the pane, with no
                // camera or zoom, unlike Google Maps, which uses Web Mercator around the camera
                // target. For example, longitude 0 on a 400-px-wide pane gives x = 200 minus half
                // the icon width.
                int x = (int) ((p.longitude + 180) / 360 * w) - cw / 2;
                int y = (int) ((90 - p.latitude) / 180 * h) - ch - (icon ? 0 : iconH);
                x = Math.max(0, Math.min(x, w - cw));
                y = Math.max(0, y);
                v.layout(x, y, x + cw, y + ch);
            }
        }
    }
}
