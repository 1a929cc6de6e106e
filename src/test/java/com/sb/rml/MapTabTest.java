package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sb.rml.gps.BestLocationProvider;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.tabs.RmlMapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Config(shadows = MapTabTest.Geocoding.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)    // the canvas records what the overlays draw
public class MapTabTest extends AppTestBase {

    /**
     * Robolectric's ShadowGeocoder keeps its answer per Geocoder instance, but the app makes a new
     * Geocoder for every lookup; this geocoder answers every position with its own street in
     * Switzerland (also used by ShowOnMapTest and PoiTest).
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, street(lat, lon));
            a.setAddressLine(1, "Bern");
            a.setCountryCode("CH");
            return Collections.singletonList(a);
        }

        static String street(double lat, double lon) {
            return String.format(Locale.US, "Weg %.4f/%.4f", lat, lon);
        }
    }

    /** Stores a network fix through the app's own service, secondsAgo seconds before now. */
    static void store(AppTestBase test, double lat, double lon, int secondsAgo) {
        Location l = new Location("network");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        test.services().locationService.writeLocation(l, true);
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void storedLocationsReachOverlaysZoomFitAndMapType() {
        store(this, 46.950, 7.440, 3);
        store(this, 46.954, 7.444, 2);
        store(this, 46.958, 7.448, 1);
        Location here = new Location("gps");     // the current position RmlActivity hands the map
        here.setLatitude(46.954);
        here.setLongitude(7.444);
        here.setAccuracy(1);
        here.setTime(System.currentTimeMillis());
        BestLocationProvider.setLocation(here);
        ActivityController<RmlMapActivity> controller = Robolectric.buildActivity(RmlMapActivity.class).setup();
        RmlMapActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) ((LinearLayout) activity.findViewById(R.id.mapContainer1)).getChildAt(0);

        int fitted = map.getLatitudeSpan();
        assertEquals(8000, fitted, 1);
        activity.findViewById(R.id.ziniv).performClick();
        assertEquals(fitted / 2, map.getLatitudeSpan());
        activity.findViewById(R.id.zoutiv).performClick();
        activity.findViewById(R.id.zoutiv).performClick();
        assertEquals(fitted * 2, map.getLatitudeSpan());
        activity.findViewById(R.id.fitbutton).performClick();
        assertEquals(fitted, map.getLatitudeSpan());
        activity.findViewById(R.id.zoutiv).performClick();

        // path overlay: a dot at each stored place it draws; heat map: a tap on the oldest place's
        // cell opens the history with that location
        ShadowCanvas canvas = draw(map);
        Point oldest = map.getProjection().toPixels(new GeoPoint(46950000, 7440000), null);
        Point middle = map.getProjection().toPixels(new GeoPoint(46954000, 7444000), null);
        assertTrue(dots(canvas).contains(oldest) && dots(canvas).contains(middle));
        tap(map, oldest.x, oldest.y);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        List<LocationEntity> cell = (List<LocationEntity>) browse.getSerializableExtra("items");
        assertEquals(46.950, cell.get(0).latitude, 1e-9);
        assertEquals(1, cell.size());

        // the info box opens the map-type dialog; "time since last visit" switches the heat map
        ShadowCanvas.TextHistoryEvent info = texts(canvas).get(activity.getString(R.string.show_total_time));
        tap(map, (int) info.x + 1, (int) info.y - 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        long end = System.currentTimeMillis() + 5000;    // the tab's loader thread rebuilds the overlays
        while (map.getOverlays().size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        Set<String> texts = texts(draw(map)).keySet();
        controller.pause();
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.show_since_last)));
    }

    static ShadowCanvas draw(MapView map) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return shadowOf(canvas);
    }

    /** Centres of the circles drawn. */
    static List<Point> dots(ShadowCanvas canvas) {
        List<Point> dots = new ArrayList<Point>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            dots.add(new Point((int) canvas.getDrawnCircle(i).centerX, (int) canvas.getDrawnCircle(i).centerY));
        }
        return dots;
    }

    private static Map<String, ShadowCanvas.TextHistoryEvent> texts(ShadowCanvas canvas) {
        Map<String, ShadowCanvas.TextHistoryEvent> texts = new HashMap<String, ShadowCanvas.TextHistoryEvent>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.put(canvas.getDrawnTextEvent(i).text, canvas.getDrawnTextEvent(i));
        }
        return texts;
    }

    static void tap(View view, int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }
}
