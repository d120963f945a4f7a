// Stand-in for Google Maps' CameraUpdate (a token handed to GoogleMap.animateCamera).
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
