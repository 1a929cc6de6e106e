package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sb.rml.dateslider.MonthDateSlider;
import com.sb.rml.dateslider.ScrollLayout;
import com.sb.rml.tabs.RmlGraphsActivity;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 8: the time-range menu item of a tab (here the graphs tab) changes the range label at its
 * top and the data it shows; month and week are picked on the date slider.
 */
public class TimeRangeTest extends AppTestBase {
    /**
     * A new graphs tab is built for each test and closed after it.
     */
    private ActivityController<RmlGraphsActivity> tab;

    /**
     * Noon of that day, keeping the current minutes and seconds. Starting at noon keeps a trip's
     * two fixes, one hour apart, on the same day.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    private void fix(long time, double lat) {
        // Every fix is a GPS fix with 10 m accuracy at longitude 7.59. Only the time and latitude
        // differ.
        store("gps", lat, 7.59, time, 10);
    }

    /** A 3 km trip at noon: that day gets a bar. */
    private void trip(int daysAgo) {
        // 47.56 to 47.59 is 0.03 degrees of latitude, about 3.3 km.
        long noon = daysAgo(daysAgo).getTimeInMillis();
        fix(noon, 47.56);
        fix(noon + 3600000L, 47.59);
    }

    @Before
    public void tripsAndFixes() {
        // 400 days ago counts only for "all". 20 days ago falls in the last 30 days only. 3 days
        // ago falls in both the 30- and 7-day ranges.
        trip(400);
        trip(20);
        trip(3);
        // single fixes (no distance) in the previous week and the previous month
        fix(daysAgo(7).getTimeInMillis() - 3 * 3600000L, 47.50);
        Calendar c = daysAgo(0);
        c.add(Calendar.MONTH, -1);
        // The 15th exists in every month, so the fix always lands in the previous month.
        c.set(Calendar.DAY_OF_MONTH, 15);
        fix(c.getTimeInMillis() - 3 * 3600000L, 47.50);
        // Built after the data is stored, so the first load sees all of it.
        tab = Robolectric.buildActivity(RmlGraphsActivity.class).setup();
    }

    @After
    public void closeTab() {
        close(tab);
    }

    private void chooseRange(int item) {
        tab.get().onOptionsItemSelected(new RoboMenuItem(R.id.timerange));
        AlertDialog ranges = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ranges).clickOnItem(item);
        idle();
    }

    /** Waits (at most 20 s) for the tab's background reload to show the label and the bars. */
    private void expect(String label, int bars) throws InterruptedException {
        TextView info = tab.get().findViewById(R.id.rangeinfo);
        ViewGroup g1 = tab.get().findViewById(R.id.g1);
        idleUntil(() -> {
            // A graph with no child yet counts as zero bars.
            int shown = g1.getChildCount() == 0 ? 0 : ((RmlGraphsActivity.BarView) g1.getChildAt(0)).getBarCount();
            // A negative bar count checks only the label.
            return label.equals(info.getText().toString()) && (bars < 0 || shown == bars);
        }, 20000);
        // Reports the label that was showing when the wait ran out.
        assertEquals(label, info.getText().toString());
    }

    private String since(long time) {
        return ctx.getString(R.string.since) + " " + TimeUtils.time2Date(ctx, time);
    }

    @Test
    public void lastDaysAndAllChangeLabelAndBars() throws Exception {
        // The tab opens on the last 30 days, where the trips 20 and 3 days ago give 2 bars.
        expect(since(TimeUtils.daysAgoFromNow(30)), 2);
        chooseRange(TabUtils.RANGE_LAST_7);
        expect(since(TimeUtils.daysAgoFromNow(7)), 1);
        // "all" starts at the first stored fix
        chooseRange(TabUtils.RANGE_AS_MUCH_AS_POSSIBLE);
        expect(since(daysAgo(400).getTimeInMillis()), 3);
        chooseRange(TabUtils.RANGE_LAST_30);
        expect(since(TimeUtils.daysAgoFromNow(30)), 2);
    }

    /** Drags the slider's lower row one unit to the right (one unit back) and presses OK. */
    private void slideBackAndOk(int item) {
        chooseRange(item);
        Dialog slider = ShadowDialog.getLatestDialog();
        idle();
        ViewGroup rows = slider.findViewById(R.id.dateSliderContainer);
        // Child 1 of the container is the lower row.
        ScrollLayout row = (ScrollLayout) rows.getChildAt(1);
        float x = row.getWidth() / 2f;
        // One unit is the width of one cell in the row.
        float unit = row.getChildAt(0).getWidth();
        long t = SystemClock.uptimeMillis();
        // Sent through dispatchTouchEvent so the row's own touch handling scrolls it. The three
        // events are 1 s apart.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x + unit, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + unit, 10, 0));
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        idle();
    }

    private String fromTo(Calendar first, Calendar last) {
        return TimeUtils.time2Date(ctx, first.getTimeInMillis()) + " - " + TimeUtils.time2Date(ctx, last.getTimeInMillis());
    }

    /** On a German device, where weeks run from Monday to Sunday. */
    @Config(qualifiers = "de-rDE")
    @Test
    public void previousMonthAndWeekThroughTheSlider() throws Exception {
        slideBackAndOk(TabUtils.RANGE_MONTH);
        // First and last day of the previous month, e.g. 1 to 28 or 29 February when run in March.
        Calendar first = daysAgo(0);
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        // -1: only the label is checked.
        expect(fromTo(first, last), -1);

        slideBackAndOk(TabUtils.RANGE_WEEK);
        // Steps back from seven days ago to the first day of that week. Under de-DE that is
        // Monday, so the range runs Monday to Sunday.
        first = daysAgo(7);
        while (first.get(Calendar.DAY_OF_WEEK) != first.getFirstDayOfWeek()) {
            first.add(Calendar.DAY_OF_MONTH, -1);
        }
        last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_MONTH, 6);
        expect(fromTo(first, last), -1);
    }

    /** The main screen's menu button opens its own menu; "month" there opens the slider as well. */
    @Test
    public void mainScreenMenuOpensTheMonthSlider() {
        RmlActivity main = Robolectric.buildActivity(RmlActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.timerange));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TabUtils.RANGE_MONTH);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MonthDateSlider);
    }
}
