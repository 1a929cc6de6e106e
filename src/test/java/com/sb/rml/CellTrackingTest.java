package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ImageView;
import android.widget.ListView;

import cellservice.CellServer;

import com.sb.rml.persistence.GsmCellEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.tabs.RmlBrowseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 13: cell-only tracking stores the GSM cell; the cell position service resolves it. */
@Config(shadows = TrackingTest.TargetSdkLocationManager.class)
public class CellTrackingTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    /** Starts the cell service on a data file of the given cells and points the app at it. */
    private void serve(String cells) throws Exception {
        // A running server is stopped first, so serve may be called again in a test and the new
        // data replaces the old.
        stop();
        File data = tmp.newFile();
        Files.write(data.toPath(), cells.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, read back below for the service url.
        server = CellServer.start(data, 0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("cell_service_url", "http://localhost:" + server.getAddress().getPort() + "/cell")
                .putBoolean("data_cell_only", true).commit();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A tracking run (as "record now" starts it) in the given GSM cell; returns the cell list. */
    private List<LocationEntity> trackIn(int cid, int lac) throws Exception {
        GsmCellLocation cell = new GsmCellLocation();
        // lac comes first here; the stored cidlac is "cid:lac", e.g. "1234:56".
        cell.setLacAndCid(lac, cid);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        services().alarmService.startAlarmForced();
        TrackingTest.track(ctx, 0, () -> null);
        // Every stored location from time 0 up to now.
        return services().locationService.fetchData(0, System.currentTimeMillis(), 0);
    }

    @Test
    public void knownCellIsStoredWithItsPosition() throws Exception {
        // One cell per line as cid,lac,lat,lon, as the first line names.
        serve("# cid,lac,lat,lon\n1234,56,48.1372,11.5756\n");
        List<LocationEntity> cells = trackIn(1234, 56);
        assertEquals(1, cells.size());
        LocationEntity le = cells.get(0);
        assertEquals("1234:56", le.cidlac);
        assertEquals("cell", le.provider);
        assertEquals(48.1372, le.latitude, 1e-9);
        assertEquals(11.5756, le.longitude, 1e-9);
        // the history tab of the cell-only view lists it with the cell icon
        runTasksInline();
        ActivityController<RmlBrowseActivity> history = Robolectric.buildActivity(RmlBrowseActivity.class).setup();
        idle();
        ListView list = history.get().getListView();
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.providerimg);
        history.pause();
        assertEquals(R.drawable.cell, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownCellIsTriedAgainAfterAMinute() throws Exception {
        serve("1234,56,48.1372,11.5756\n");
        LocationEntity le = trackIn(999, 56).get(0);
        // A cell the service does not know is stored at 0, 0.
        assertEquals(0, le.latitude, 0);
        assertEquals(0, le.longitude, 0);
        GsmCellEntity g = Model.fetchSingle(ModelQuery.select().from(GsmCellEntity.class)
                .where(C.eq("cidlac", "999:56")).getQuery(), GsmCellEntity.class);
        // g.time holds the next retry time; the lower bound allows for the time the test has taken
        // since the cell was stored.
        long wait = g.time - System.currentTimeMillis();
        assertTrue("retry in " + wait, wait > 50000 && wait <= 60000);

        // the service learns the cell; within the minute the app does not ask again
        serve("999,56,47.3769,8.5417\n");
        LocationService service = services().locationService;
        // Within the minute addAddress leaves the position at 0, 0.
        service.addAddress(le);
        assertEquals(0, le.latitude, 0);
        // a minute later (the retry time moved back rather than waited for) it asks, and the
        // stored location gets the position
        Model.execute(ModelQuery.update().from(GsmCellEntity.class)
                .set(GsmCellEntity.class, "time", System.currentTimeMillis() - 1).getQuery());
        service.addAddress(le);
        // Fetched again to see the row as stored, not only the object passed in.
        le = service.fetchData(0, System.currentTimeMillis(), 0).get(0);
        assertEquals(47.3769, le.latitude, 1e-9);
        assertEquals(8.5417, le.longitude, 1e-9);
    }
}
