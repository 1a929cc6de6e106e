/*
 * Checks the map tab end to end: stored fixes and a current position go in, and the test reads
 * back the fitted span, the zoom buttons, the drawn overlays, a heat-map tap and the switch of map
 * type. The helpers draw the MapView onto a bitmap canvas whose shadow records each circle and
 * text. tap sends a down event and an up event at one pixel. A separate pure check covers
 * HeatMap's colour mapping.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sb.rml.gps.BestLocationProvider;
import com.sb.rml.overlays.HeatMap;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.tabs.RmlMapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Places answers the geocoder's lookups during these tests.
 */
@Config(shadows = Places.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)    // the canvas records what the overlays draw
public class MapTabTest extends AppTestBase {

    @Test
    public void storedLocationsReachOverlaysZoomFitAndMapType() throws Exception {
        runTasksInline();
        long now = System.currentTimeMillis();
        // Three fixes, oldest first, each 0.004 degrees further north and east than the one
        // before, so their latitudes span 0.008 degrees.
        store("network", 46.950, 7.440, now - 3000, 20);
        store("network", 46.954, 7.444, now - 2000, 20);
        store("network", 46.958, 7.448, now - 1000, 20);
        Location here = new Location("gps");     // the current position RmlActivity hands the map
        here.setLatitude(46.954);
        here.setLongitude(7.444);
        here.setAccuracy(1);
        here.setTime(System.currentTimeMillis());
        // The position is set before the activity is built, so the map has a current position from
        // its creation.
        BestLocationProvider.setLocation(here);
        ActivityController<RmlMapActivity> controller = Robolectric.buildActivity(RmlMapActivity.class).setup();
        RmlMapActivity activity = controller.get();
        idle();
        MapView map = (MapView) ((LinearLayout) activity.findViewById(R.id.mapContainer1)).getChildAt(0);

        int fitted = map.getLatitudeSpan();
        // Spans are in microdegrees: the three fixes span 0.008 degrees, which is 8000, and the
        // check allows a difference of 1.
        assertEquals(8000, fitted, 1);
        activity.findViewById(R.id.ziniv).performClick();
        assertEquals(fitted / 2, map.getLatitudeSpan());
        activity.findViewById(R.id.zoutiv).performClick();
        activity.findViewById(R.id.zoutiv).performClick();
        // Zooming in halved the span; two zoom-outs then double it twice, so fitted / 2 * 4 equals
        // fitted * 2.
        assertEquals(fitted * 2, map.getLatitudeSpan());
        activity.findViewById(R.id.fitbutton).performClick();
        assertEquals(fitted, map.getLatitudeSpan());
        // This leaves the map one step out from the fitted span for the drawing and the taps
        // below.
        activity.findViewById(R.id.zoutiv).performClick();

        // path overlay: a dot at each stored place; heat map: a tap on the oldest place's
        // cell opens the history with that location
        ShadowCanvas canvas = draw(map);
        // GeoPoint takes microdegrees, so 46950000 is 46.950 degrees. The projection gives the
        // pixel where each fix should be drawn.
        Point oldest = map.getProjection().toPixels(new GeoPoint(46950000, 7440000), null);
        Point middle = map.getProjection().toPixels(new GeoPoint(46954000, 7444000), null);
        Point newest = map.getProjection().toPixels(new GeoPoint(46958000, 7448000), null);
        assertTrue(dots(canvas).contains(oldest) && dots(canvas).contains(middle) && dots(canvas).contains(newest));
        tap(map, oldest.x, oldest.y);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        // The extra holds the locations in the tapped heat-map cell, and only the oldest fix must
        // be there.
        List<LocationEntity> cell = (List<LocationEntity>) browse.getSerializableExtra("items");
        assertEquals(46.950, cell.get(0).latitude, 1e-9);
        assertEquals(1, cell.size());

        // the info box opens the map-type dialog; "time since last visit" switches the heat map
        ShadowCanvas.TextHistoryEvent info = texts(canvas).get(activity.getString(R.string.show_total_time));
        // A text event's x and y mark where the text was drawn from on its baseline, so moving one
        // pixel right and one pixel up lands on the text itself.
        tap(map, (int) info.x + 1, (int) info.y - 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Waits up to 5000 ms for the overlays to come back before the map is drawn again.
        idleUntil(() -> map.getOverlays().size() >= 3, 5000);    // the tab's loader thread rebuilds the overlays
        Set<String> texts = texts(draw(map)).keySet();
        controller.pause();
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.show_since_last)));
    }

    @Test
    public void heatMapColoursValuesBetweenWholeWavelengths() {
        // 0..250 maps onto 400..650 nm: 39.5 is 439.5 nm and 19.5 is 419.5 nm, both deep blue
        assertEquals(255, HeatMap.dataPointToColor(39.5, 0, 250)[2]);
        assertEquals(253, HeatMap.dataPointToColor(19.5, 0, 250)[2]);
    }

    static ShadowCanvas draw(MapView map) {
        // The bitmap matches the map's size, so the whole map is drawn into a canvas whose shadow
        // can be read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return shadowOf(canvas);
    }

    /** Centres of the circles drawn. */
    static List<Point> dots(ShadowCanvas canvas) {
        List<Point> dots = new ArrayList<Point>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            // Centres are cut to whole pixels so they compare equal to the projection's Points.
            dots.add(new Point((int) canvas.getDrawnCircle(i).centerX, (int) canvas.getDrawnCircle(i).centerY));
        }
        return dots;
    }

    private static Map<String, ShadowCanvas.TextHistoryEvent> texts(ShadowCanvas canvas) {
        // The map is keyed by the drawn string, so a text drawn twice keeps only its last event.
        Map<String, ShadowCanvas.TextHistoryEvent> texts = new HashMap<String, ShadowCanvas.TextHistoryEvent>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.put(canvas.getDrawnTextEvent(i).text, canvas.getDrawnTextEvent(i));
        }
        return texts;
    }

    static void tap(View view, int x, int y) {
        // A DOWN followed by an UP at the same pixel, with zero times and no meta state, reads as
        // a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }
}
