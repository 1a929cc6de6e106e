package com.sb.rml;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Looper;

import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.RmlDbUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests. Robolectric gives each test a new application and data directory but
 * keeps static fields, so the process-wide service holder and the open database are dropped here;
 * the first ServiceProvider.getInstance of a test opens the new database as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context ctx;

    @Before
    public void resetProcess() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The field is private, so it is cleared by reflection; the next getInstance then builds
        // services on this test's application.
        Field instance = ServiceProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Only a database left open by an earlier test is closed.
        if (RmlDbUtil.getDatabase() != null) {
            RmlDbUtil.closeDb();
        }
        // Android always hands out the signing certificate that Utilities.isDebugBuild reads;
        // Robolectric's package manager has none.
        PackageInfo pi = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        pi.signatures = new Signature[] {new Signature("0102")};
        // Drops what earlier tests handed to Places.at.
        Places.forget();
    }

    protected ServiceProvider services() {
        return ServiceProvider.getInstance(ctx);
    }

    /** Stores a fix through the app's LocationService. */
    protected void store(String provider, double lat, double lon, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        l.setAccuracy(accuracy);
        services().locationService.writeLocation(l, true);
    }

    /** Stores a gps fix that the geocoder (Places) names street, town, cc. */
    protected void store(double lat, double lon, long time, String street, String town, String cc) {
        Places.at(lat, lon, street, town, cc);
        store("gps", lat, lon, time, 10);
    }

    /** Runs AsyncTasks on the calling thread, so their results are there after idle(). */
    protected static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, for at most the given time; returns done. */
    protected static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Idles once before the first check, so work already posted counts even with a zero limit.
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets background threads post their results before the next idle.
            Thread.sleep(20);
            idle();
        }
        // Checked once more, so a condition met by the last idle still counts.
        return done.getAsBoolean();
    }

    /** Pauses, stops and destroys the activity, which ends a tab's reload loop. */
    protected static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        idle();
    }
}
