// Plain stand-in for com.google.android.maps.Projection (Google Maps Android API v1):
// a linear mapping between the MapView's current centre/span and its pixels (no Mercator).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Fills out with the pixel position of point in the view and returns it. */
    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint c = mapView.center;
        double w = mapView.pixelWidth();
        double h = mapView.pixelHeight();
        double dx = (double) (point.getLongitudeE6() - (long) c.getLongitudeE6()) * w / mapView.lonSpanE6;
        double dy = (double) (point.getLatitudeE6() - (long) c.getLatitudeE6()) * h / mapView.latSpanE6;
        out.x = (int) Math.floor(w / 2 + dx + 0.5);   // saturates instead of wrapping far off screen
        out.y = (int) Math.floor(h / 2 - dy + 0.5);   // north is up
        return out;
    }

    /** The geo point shown at pixel (x, y) of the view. */
    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = mapView.center;
        double w = mapView.pixelWidth();
        double h = mapView.pixelHeight();
        long lon = c.getLongitudeE6() + Math.round((x - w / 2) * mapView.lonSpanE6 / w);
        long lat = c.getLatitudeE6() - Math.round((y - h / 2) * mapView.latSpanE6 / h);
        return new GeoPoint((int) lat, (int) lon);
    }
}
