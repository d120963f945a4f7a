// Stand-in for Google Maps' UiSettings (there are no zoom controls to show here).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
