/*
 * Checks the graphs tab in two cases. With walks on three separate days, it draws one bar per day,
 * scaled to the longest walk. With nothing stored, it shows the no-data text and adds nothing to
 * the graph container. AsyncTasks run inline, and each test closes the activity so its reload loop
 * ends.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sb.rml.tabs.RmlGraphsActivity;
import com.sb.rml.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = Places.class)
public class GraphsTabTest extends AppTestBase {

    @Test
    public void oneBarPerDayWithDistance() {
        runTasksInline();
        // three past days of the last 30, a walk of 1, 3 and 2 steps east on each
        int[] days = {7, 5, 3};
        int[] steps = {1, 3, 2};
        float[] metres = new float[3];
        for (int i = 0; i < 3; i++) {
            long noon = TimeUtils.daysAgoFromNow(days[i]) + 12 * 3600000L;
            // Each day uses its own latitude; the expected metres come from
            // Location.distanceBetween, so they match the platform's own distance formula.
            double lat = 48 + i;
            store(lat, 11.0, noon, "Start " + i, "Town " + i, "DE");
            store(lat, 11.0 + 0.01 * steps[i], noon + 3600000L, "End " + i, "Town " + i, "DE");
            float[] r = new float[1];
            Location.distanceBetween(lat, 11.0, lat, 11.0 + 0.01 * steps[i], r);
            metres[i] = r[0];
        }

        ActivityController<RmlGraphsActivity> controller = Robolectric.buildActivity(RmlGraphsActivity.class).setup();
        idle();
        ViewGroup g1 = controller.get().findViewById(R.id.g1);
        RmlGraphsActivity.BarView bars = (RmlGraphsActivity.BarView) g1.getChildAt(0);
        assertEquals(3, bars.getBarCount());
        // oldest day first; the tallest bar is the longest walk
        for (int i = 0; i < 3; i++) {
            // Heights are relative to index 1, the three-step walk. Day 0's single step gives
            // roughly a third of 100, with the exact share taken from the measured metres, to
            // within 0.5.
            assertEquals(metres[i] / metres[1] * 100f, bars.barHeight(i, 100f), 0.5f);
        }
        close(controller);
    }

    @Test
    public void emptyRangeShowsNoData() {
        runTasksInline();
        ActivityController<RmlGraphsActivity> controller = Robolectric.buildActivity(RmlGraphsActivity.class).setup();
        idle();
        RmlGraphsActivity graphs = controller.get();
        assertEquals(graphs.getString(R.string.no_data),
                ((TextView) graphs.findViewById(R.id.cellinfotxt)).getText().toString());
        // The empty range leaves the container without a BarView.
        assertEquals(0, ((ViewGroup) graphs.findViewById(R.id.g1)).getChildCount());
        close(controller);
    }
}
