// Plain stand-in for com.google.android.maps.MapController (Google Maps Android API v1):
// moves the centre and changes the span of its MapView, at once (no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** Sets the span in microdegrees, kept between the closest zoom and the whole world. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latSpanE6 = clamp(latSpanE6, MapView.MAX_LAT_SPAN);
        mapView.lonSpanE6 = clamp(lonSpanE6, MapView.MAX_LON_SPAN);
        mapView.invalidate();
    }

    public boolean zoomIn() {
        zoomToSpan(mapView.latSpanE6 / 2, mapView.lonSpanE6 / 2);
        // Always true; the library returns false when already at the closest zoom.
        return true;
    }

    public boolean zoomOut() {
        zoomToSpan((int) Math.min(2L * mapView.latSpanE6, MapView.MAX_LAT_SPAN),
                (int) Math.min(2L * mapView.lonSpanE6, MapView.MAX_LON_SPAN));
        return true;
    }

    private static int clamp(int span, int max) {
        return Math.max(MapView.MIN_SPAN, Math.min(max, Math.abs(span)));
    }
}
