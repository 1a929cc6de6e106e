package com.sb.rml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.utils.RmlDbUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 15: restore refills the locations from the archive; export copies the database file. */
@Config(shadows = RestoreTest.DeviceDataDirectory.class)
public class RestoreTest extends AppTestBase {
    /**
     * The folder is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Export reads the database at the device path getDataDirectory()/data/com.sb.rml/databases;
     * Robolectric keeps the app's data directory elsewhere and answers /data, which is not ours.
     */
    @Implements(Environment.class)
    public static class DeviceDataDirectory extends ShadowEnvironment {
        static File root;

        @Implementation
        protected static File getDataDirectory() {
            // Null until the test sets it; export before that gets no directory.
            return root;
        }
    }

    @Test
    public void restoreRefillsLocationsAndExportCopiesDatabase() throws Exception {
        LocationService service = services().locationService;
        for (int i = 0; i < 2; i++) {
            // Two fixes a degree of latitude apart, two hours and one hour ago, so they are not
            // merged.
            store("gps", 48.1 + i, 11.5, System.currentTimeMillis() - (2 - i) * 3600000L, 10);
        }
        // the locations are lost; the archive keeps every fix
        for (LocationEntity le : service.fetchData(0, System.currentTimeMillis(), 0)) {
            service.deleteLocation(le, null);
        }
        assertTrue(service.fetchData(0, System.currentTimeMillis(), 0).isEmpty());

        RmlActivity main = Robolectric.buildActivity(RmlActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.restore));
        Intent intent = shadowOf(main).getNextStartedActivity();
        runTasksInline();   // the restore task runs at once
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        restore.findViewById(R.id.restore).performClick();
        idle();
        // turned while restoring, Android asks the new screen for the progress dialog it showed
        Robolectric.buildActivity(RestoreActivity.class, intent).setup().get().onCreateDialog(0);
        List<LocationEntity> back = service.fetchData(0, System.currentTimeMillis(), 0);
        assertEquals(2, back.size());
        // Restored oldest first.
        assertEquals(48.1, back.get(0).latitude, 1e-9);
        assertEquals(49.1, back.get(1).latitude, 1e-9);

        // lay the device layout over the host: <data>/data/<package> is the app's data directory
        DeviceDataDirectory.root = tmp.newFolder();
        new File(DeviceDataDirectory.root, "data").mkdir();
        // Links root/data/<package> to Robolectric's data directory, so the device path ends at
        // the app's real database.
        Files.createSymbolicLink(new File(DeviceDataDirectory.root, "data/" + ctx.getPackageName()).toPath(),
                ctx.getDataDir().toPath());
        restore.findViewById(R.id.export_db).performClick();
        File backup = new File(Environment.getExternalStorageDirectory(), RmlDbUtil.DATABASE_NAME);
        File db = ctx.getDatabasePath(RmlDbUtil.DATABASE_NAME);
        // The export must be a byte-for-byte copy in external storage under the database's file
        // name.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));
    }
}
