// Plain stand-in for com.google.android.maps.MapView (Google Maps Android API v1):
// no tiles, no network, no key check. It keeps a centre and a span, maps them to its pixels
// (Projection), draws its overlays in order and hands touch events to them from the top.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    static final int MAX_LAT_SPAN = 180000000;
    static final int MAX_LON_SPAN = 360000000;
    /** Closest zoom, in microdegrees (a zero span, e.g. one fitted point, ends here). */
    static final int MIN_SPAN = 100;
    /** Size used by the projection before the view is laid out. */
    private static final int DEFAULT_SIZE = 256;

    GeoPoint center = new GeoPoint(0, 0);
    int latSpanE6 = MAX_LAT_SPAN;
    int lonSpanE6 = MAX_LON_SPAN;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private boolean builtInZoomControls = false;

    public MapView(Context context, String apiKey) {
        super(context);
    }

    /** The live list of overlays, drawn first to last. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
        // Only kept; no zoom controls appear, unlike the library, which shows them.
        builtInZoomControls = on;
    }

    public int getLatitudeSpan() {
        return latSpanE6;
    }

    public int getLongitudeSpan() {
        return lonSpanE6;
    }

    int pixelWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_SIZE;
    }

    int pixelHeight() {
        return getHeight() > 0 ? getHeight() : DEFAULT_SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        // No dragging of the map here; the library pans a clickable MapView.
        return super.onTouchEvent(event);
    }
}
