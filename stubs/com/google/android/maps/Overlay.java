// Plain stand-in for com.google.android.maps.Overlay (Google Maps Android API v1):
// a layer drawn on top of a MapView that may also take touch events.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class Overlay {

    public Overlay() {
    }

    /** Draws the overlay; the base draws nothing. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Handles a touch event; true consumes it. The base leaves it to the next overlay. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
