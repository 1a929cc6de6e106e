/*
 * Opens ShowOnMapActivity in two ways: from a click in the history list, and from a hand-built
 * intent carrying a list of locations and a position. Each entry has its own accuracy, so reading
 * the accuracy row of the details table tells which entry is shown. The first test also checks
 * that the map draws a dot at the entry, and that the previous and next buttons step through the
 * list and stop at the oldest entry. Legacy graphics mode is set for the MapTabTest drawing
 * helpers used here.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.tabs.RmlBrowseActivity;
import com.sb.rml.tabs.ShowOnMapActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@Config(shadows = Places.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ShowOnMapTest extends AppTestBase {

    @Test
    public void historyClickShowsEntryAndStepsToPreviousAndNext() {
        runTasksInline();
        // three places of today, told apart on the screen by their accuracy
        for (int i = 1; i <= 3; i++) {
            // Entry i is at latitude 46.95 + i/100, is stored (4 - i) seconds ago and has accuracy
            // 10·i. That makes the 10m entry the oldest and the 30m entry the newest.
            store("network", 46.95 + i / 100.0, 7.44, System.currentTimeMillis() - (4 - i) * 1000L, 10 * i);
        }
        ActivityController<RmlBrowseActivity> history = Robolectric.buildActivity(RmlBrowseActivity.class).setup();
        // Position 1 in the newest-first list is the middle entry: latitude 46.97, accuracy 20m.
        history.get().getListView().performItemClick(null, 1, 1);    // newest first: the middle one
        Intent show = shadowOf(history.get()).getNextStartedActivity();
        history.pause();
        ShowOnMapActivity activity = Robolectric.buildActivity(ShowOnMapActivity.class, show).setup().get();
        idle();

        // The MapView is the container's first child.
        MapView map = (MapView) ((LinearLayout) activity.findViewById(R.id.mapContainer3)).getChildAt(0);
        // Three overlays are expected, and the inline note names them.
        assertEquals(3, map.getOverlays().size());    // accuracy, path and steps, drawn at the entry
        // GeoPoint takes microdegrees, so 46.97 becomes 46970000 and 7.44 becomes 7440000.
        // toPixels gives the screen point where the entry's dot must appear.
        Point entry = map.getProjection().toPixels(new GeoPoint((int) ((46.95 + 2 / 100.0) * 1E6), 7440000), null);
        assertTrue(MapTabTest.dots(MapTabTest.draw(map)).contains(entry));
        assertEquals("20m", detail(activity, R.string.accuracy));
        activity.findViewById(R.id.somprevious).performClick();
        assertEquals("10m", detail(activity, R.string.accuracy));
        activity.findViewById(R.id.somprevious).performClick();    // nothing is older
        assertEquals("10m", detail(activity, R.string.accuracy));
        activity.findViewById(R.id.somnext).performClick();
        // Two steps forward from 10m pass 20m and reach 30m.
        activity.findViewById(R.id.somnext).performClick();
        assertEquals("30m", detail(activity, R.string.accuracy));
    }

    @Test
    public void entriesOfOnePlaceCountAsTheirFirst() {
        runTasksInline();
        PoiEntity home = new PoiEntity();
        home.id = 1;
        ArrayList<LocationEntity> items = new ArrayList<LocationEntity>();
        // Entry i has accuracy 10·(i+1), so positions 0 to 4 show 10m to 50m.
        for (int i = 0; i < 5; i++) {    // newest first; entries 1 to 3 are at home
            LocationEntity le = new LocationEntity();
            le.latitude = 46.95 + i / 100.0;
            le.longitude = 7.44;
            le.time = System.currentTimeMillis() - i * 1000L;
            le.accuracy = 10 * (i + 1);
            le.poi = i >= 1 && i <= 3 ? home : null;
            items.add(le);
        }
        // Position 3 points at the 40m entry. Entries 1 to 3 share one place, so the screen shows
        // entry 1 with 20m instead.
        Intent show = new Intent(ctx, ShowOnMapActivity.class)
                .putExtra(RmlBrowseActivity.POSITION, 3).putExtra(RmlBrowseActivity.ITEMS, items);
        ShowOnMapActivity activity = Robolectric.buildActivity(ShowOnMapActivity.class, show).setup().get();
        idle();
        assertEquals("20m", detail(activity, R.string.accuracy));
    }

    /** The value the details table shows for the given label. */
    private static String detail(Activity activity, int label) {
        // In each row, column 0 holds the label and column 2 the value. The method returns null
        // when no row carries the label.
        TableLayout table = (TableLayout) activity.findViewById(R.id.somtl);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(activity.getString(label))) {
                return ((TextView) row.getChildAt(2)).getText().toString();
            }
        }
        return null;
    }
}
