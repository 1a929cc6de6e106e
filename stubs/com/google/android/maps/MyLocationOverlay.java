// Plain stand-in for com.google.android.maps.MyLocationOverlay (Google Maps Android API v1):
// keeps only whether "my location" is enabled; it asks for no location updates and draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    private boolean myLocationEnabled = false;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean enableMyLocation() {
        myLocationEnabled = true;
        // Always true; the library returns false when no location provider could be enabled.
        return true;
    }

    public void disableMyLocation() {
        myLocationEnabled = false;
    }
}
