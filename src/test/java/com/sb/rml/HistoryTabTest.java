/*
 * Drives the browse activity as the history tab. The first test stores fixes on two consecutive
 * days a month back, plus a point of interest, and limits the range to that month. It then follows
 * the day list into one day's entries, the map screen, the row context menus, and a reload under
 * an open menu. The second test checks the default last-30-days range with today's fixes.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.persistence.RmlBrowseListable;
import com.sb.rml.service.LocationService;
import com.sb.rml.tabs.RmlBrowseActivity;
import com.sb.rml.tabs.ShowOnMapActivity;
import com.sb.rml.tabs.utils.BrowseListAdapter;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = Places.class)
public class HistoryTabTest extends AppTestBase {

    @Test
    public void listsDaysOpensEntryAndDeletes() {
        runTasksInline();
        LocationService service = services().locationService;
        Calendar day = Calendar.getInstance();
        // d15 is 10:00 on the 15th of the previous month and d16 the same time a day later, so
        // both days fall in one calendar month.
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        day.set(Calendar.HOUR_OF_DAY, 10);
        long d15 = day.getTimeInMillis();
        long d16 = d15 + 24 * 3600000L;
        store(48.10, 11.50, d15, "Marienplatz 1", "Munich", "DE");
        store(48.20, 11.60, d15 + 3600000L, "Hauptstr 2", "Garching", "DE");
        store(48.30, 11.70, d15 + 7200000L, "Ringstr 5", "Freising", "DE");
        store(47.50, 8.50, d16, "Bahnhofstr 3", "Zurich", "CH");
        store(47.60, 8.60, d16 + 3600000L, "Dorfstr 4", "Buelach", "CH");
        // The point of interest sits on the third fix of the 15th, with area 50; its row is the
        // one the POI menu items act on.
        PoiEntity tower = new PoiEntity();
        tower.latitude = 48.30;
        tower.longitude = 11.70;
        tower.area = 50;
        services().poiService.addPoi(tower, null);
        // the range is the month of those days; the map tab (shown first) writes the day composites
        Preferences p = new Preferences(ctx);
        p.rangeselector = TabUtils.RANGE_MONTH;
        p.rangestart = d15;
        p.savePrefs();
        service.prepareData(p, null);

        ActivityController<RmlBrowseActivity> top = Robolectric.buildActivity(RmlBrowseActivity.class).setup();
        idle();
        RmlBrowseActivity days = top.get();
        ListView list = days.getListView();
        // There is one composite per day. Item 0 is the newer day; the one-day tolerance lets the
        // composite carry any time within it.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(d16, ((CompositeEntity) list.getAdapter().getItem(0)).time, 24 * 3600000L);
        View dayRow = list.getAdapter().getView(0, null, list);
        // The country name comes from the "CH" code given to both fixes of the 16th.
        assertEquals("Switzerland", text(dayRow, R.id.browseCountry));
        float[] metres = new float[1];
        Location.distanceBetween(47.50, 8.50, 47.60, 8.60, metres);
        // The row ends with the day's distance, here the single leg between its two fixes.
        assertTrue(text(dayRow, R.id.browseAddr).endsWith(
                Utilities.metersToUserdist(PreferenceManager.getDefaultSharedPreferences(ctx), metres[0])));

        // a day opens its entries in a nested list, newest first
        shadowOf(list).performItemClick(1);
        Intent dayIntent = shadowOf(days).getNextStartedActivity();
        ActivityController<RmlBrowseActivity> nested = Robolectric.buildActivity(RmlBrowseActivity.class, dayIntent).setup();
        idle();
        ListView entries = nested.get().getListView();
        // The nested list holds the three fixes of the 15th.
        assertEquals(3, entries.getAdapter().getCount());
        LocationEntity newest = (LocationEntity) entries.getAdapter().getItem(0);
        assertEquals("Ringstr 5", newest.addr0);

        // an entry opens on the show-on-map screen at its own position
        shadowOf(entries).performItemClick(0);
        Intent map = shadowOf(nested.get()).getNextStartedActivity();
        assertEquals(ShowOnMapActivity.class.getName(), map.getComponent().getClassName());
        List<LocationEntity> shown = (List<LocationEntity>) map.getSerializableExtra(RmlBrowseActivity.ITEMS);
        // The map screen gets the whole list plus a position, and the entry at that position must
        // be the one clicked.
        assertEquals(newest.getId(), shown.get(map.getIntExtra(RmlBrowseActivity.POSITION, -1)).getId());

        // deleting the point of interest, or coming back from the POI screen, leaves the rows working
        entries.showContextMenuForChild(entries.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        shadowOf(entries).performItemClick(0);
        assertEquals(map.getComponent(), shadowOf(nested.get()).getNextStartedActivity().getComponent());
        entries.showContextMenuForChild(entries.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The screen opened from menu item 0 is answered with a cancel, as when the user backs
        // out; the row click after it must still reach the map.
        shadowOf(nested.get()).receiveResult(shadowOf(nested.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(entries).performItemClick(0);
        assertEquals(map.getComponent(), shadowOf(nested.get()).getNextStartedActivity().getComponent());

        // context menu: delete another record, confirmed
        contextItem(entries, 1, 1);
        // Deleting one entry leaves two rows, and four of the five stored fixes.
        assertEquals(2, entries.getAdapter().getCount());
        assertEquals(4, service.fetchData(0, System.currentTimeMillis(), 0).size());

        // context menu: delete the whole newest day, confirmed
        contextItem(list, 0, 0);
        // Deleting the newest day removes its two fixes as well, leaving one day and two fixes.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, service.fetchData(0, System.currentTimeMillis(), 0).size());

        // an adapter handed its own list again keeps the rows
        List<RmlBrowseListable> rows = new ArrayList<RmlBrowseListable>();
        // Handing the adapter the very list it already holds must not clear it; the count stays at
        // 1.
        BrowseListAdapter adapter = new BrowseListAdapter(days, 0, rows, true);
        rows.add((RmlBrowseListable) list.getAdapter().getItem(0));
        adapter.setItems(rows);
        assertEquals(1, adapter.getCount());

        // a reload empties the list while the row's menu is open: the menu then does nothing
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The composite is deleted behind the open menu, and pause/resume reloads the list empty.
        // Picking from the old menu must then act on no row and leave the list empty.
        service.deleteComposite((CompositeEntity) list.getAdapter().getItem(0), null);
        top.pause().resume();
        idle();
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, list.getAdapter().getCount());
        close(nested);
        close(top);
    }

    @Test
    public void lastThirtyDaysStartWithTodaysFixesNewestFirst() {
        runTasksInline();
        long now = System.currentTimeMillis();
        // Two fixes 60 seconds apart, both within the last minute, so the default range holds
        // them.
        store(47.50, 8.50, now - 61000L, "Bahnhofstr 3", "Zurich", "CH");
        store(47.60, 8.60, now - 1000L, "Dorfstr 4", "Buelach", "CH");
        ActivityController<RmlBrowseActivity> controller = Robolectric.buildActivity(RmlBrowseActivity.class).setup();
        idle();
        ListView list = controller.get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Dorfstr 4, Buelach", text(newest, R.id.browseAddr));
        assertEquals("Switzerland", text(newest, R.id.browseCountry));
        // the older fix lasted until the newer one
        View older = list.getAdapter().getView(1, null, list);
        // The older row's duration is the 60 000 ms gap to the newer fix.
        assertEquals(TimeUtils.ms2time(ctx, 60000L), text(older, R.id.browseDur));
        close(controller);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** long-presses row 'position', picks the context item with 'id' and confirms the dialog */
    private void contextItem(ListView list, int position, int id) {
        // Idling after each step lets the dialogs be posted. The confirmation must be a new
        // dialog, not the menu, and its positive button confirms the action.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(id);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm != menu && confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
