package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sb.rml.tabs.PoiActivity;
import com.sb.rml.tabs.RmlBrowseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = Places.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PoiTest extends AppTestBase {

    @Test
    public void poiFromHistoryNamesLocationsInsideUntilDeleted() {
        runTasksInline();
        double[] lats = {46.9500, 46.9502, 46.9600};    // the first two 22 m apart, the third 1 km off
        for (int i = 0; i < 3; i++) {
            // The three fixes are 3, 2 and 1 s old, so the first is the oldest.
            store("network", lats[i], 7.44, System.currentTimeMillis() - (3 - i) * 1000L, 20);
        }
        ActivityController<RmlBrowseActivity> history = Robolectric.buildActivity(RmlBrowseActivity.class).setup();
        // A row shows street and town; this is the far place's row.
        String street = Places.street(46.96, 7.44) + ", Bern";

        // The history lists newest first, so row 2 is the oldest place.
        contextMenu(history.get(), 2, 0);    // on the oldest place: define a point of interest
        Intent define = shadowOf(history.get()).getNextStartedActivity();
        // Paused while the POI screen is in front, as Android would do.
        history.pause();
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, define).setup().get();
        MapView map = (MapView) ((LinearLayout) poi.findViewById(R.id.mapContainer2)).getChildAt(0);
        Point place = map.getProjection().toPixels(new GeoPoint(46950000, 7440000), null);
        assertTrue(MapTabTest.dots(MapTabTest.draw(map)).contains(place));    // its circle is drawn
        ((EditText) poi.findViewById(R.id.editText1)).setText("Home");
        ((SeekBar) poi.findViewById(R.id.poiseekBar1)).setProgress(40);    // 10 + 40 = 50 m
        poi.findViewById(R.id.poisave).performClick();
        idle();
        assertTrue(poi.isFinishing());
        // Hands a result back to the history the way Android does when the POI screen closes.
        shadowOf(history.get()).receiveResult(define, Activity.RESULT_CANCELED, null);
        history.resume();
        // both places inside are one visit of "Home" now; the far one keeps its address
        assertEquals(List.of(street, "Home"), rows(history.get()));

        // Row 1 is the "Home" visit.
        contextMenu(history.get(), 1, 2);    // delete the point of interest
        idle();
        history.pause().resume();    // reloads at once instead of on the tab's 5 s loop
        // Without the point of interest the two near places show their own streets again, newest
        // first.
        assertEquals(List.of(street, Places.street(46.9502, 7.44) + ", Bern",
            Places.street(46.95, 7.44) + ", Bern"), rows(history.get()));
        history.pause();
    }

    /** Long-presses a row of the history and picks the given entry of its context menu. */
    private static void contextMenu(RmlBrowseActivity activity, int row, int item) {
        ListView list = activity.getListView();
        idle();    // lays out the rows
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The place each row of the history shows. */
    private static List<String> rows(RmlBrowseActivity activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to recycle builds each row afresh, so rows need not be laid out
            // on screen.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.browseAddr)).getText().toString());
        }
        return rows;
    }
}
