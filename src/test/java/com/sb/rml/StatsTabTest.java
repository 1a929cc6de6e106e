/*
 * Stores two fixes an hour apart, one in Switzerland and one in Germany, opens the stats tab and
 * checks the distance, time, countries and top place it shows. It then checks that clicking the
 * top place starts RmlMapActivity with that location. The expected distance and time are formatted
 * with the app's own helpers, so units and locale match the screen.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.tabs.RmlMapActivity;
import com.sb.rml.tabs.RmlStatsActivity;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = Places.class)
public class StatsTabTest extends AppTestBase {

    @Test
    public void showsTotalsCountriesAndTopPlaceThatOpensOnMap() {
        runTasksInline();
        long t = System.currentTimeMillis() - 3 * 3600000L;
        store(47.56, 7.59, t, "Marktplatz 9", "Basel", "CH");
        store(47.59, 7.62, t + 3600000L, "Hauptstr 1", "Weil am Rhein", "DE");

        ActivityController<RmlStatsActivity> controller = Robolectric.buildActivity(RmlStatsActivity.class).setup();
        idle();
        RmlStatsActivity stats = controller.get();
        float[] metres = new float[1];
        // Straight-line distance of the only leg between the two fixes, formatted by the user's
        // unit preference.
        Location.distanceBetween(47.56, 7.59, 47.59, 7.62, metres);
        assertEquals(Utilities.metersToUserdist(PreferenceManager.getDefaultSharedPreferences(ctx), metres[0]),
                text(stats, R.id.sv1));
        // The total time is the one hour between the two fixes.
        assertEquals(TimeUtils.ms2time(stats, 3600000L), text(stats, R.id.sv2));
        // Switzerland first: the hour is spent there, the last fix only counts as a visit
        assertEquals("Switzerland\n\n\nGermany", text(stats, R.id.sv3));

        // one top place (at least 15 minutes), and it opens on the map
        ListView places = stats.getListView();
        // Only the Basel fix qualifies: the hour spent there passes the 15-minute threshold, while
        // the last fix has no time of its own.
        assertEquals(1, places.getAdapter().getCount());
        ViewGroup lines = places.getAdapter().getView(0, null, places).findViewById(R.id.statsrowll);
        assertEquals("Marktplatz 9", ((TextView) lines.getChildAt(0)).getText().toString());
        shadowOf(places).performItemClick(0);
        Intent map = shadowOf(stats).getNextStartedActivity();
        assertEquals(RmlMapActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries the whole LocationEntity as a serializable extra.
        LocationEntity place = (LocationEntity) map.getSerializableExtra("locationEntity");
        assertEquals("Marktplatz 9", place.addr0);
        // The == test checks the exact stored double, with no tolerance.
        assertTrue(place.latitude == 47.56);
        close(controller);
    }

    private static String text(RmlStatsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
