package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sb.rml.gps.RmlLocationTracker;
import com.sb.rml.persistence.LocationEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 11: "Record now" fires the alarm, the receiver starts RmlService, a fix is stored. */
@Config(shadows = {Places.class, TrackingTest.TargetSdkLocationManager.class})
public class TrackingTest extends AppTestBase {

    /**
     * Android refuses GpsStatus listeners only to apps that target above API 30 (this one targets
     * 22); Robolectric refuses them to every app from API 31 on.
     */
    @Implements(LocationManager.class)
    public static class TargetSdkLocationManager extends ShadowLocationManager {
        /**
         * Accepts the listener without storing it, so no GPS status callback reaches it.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /**
     * Fires the scheduled alarm as AlarmManager does, runs the service the receiver started, calls
     * during() while the tracker listens and returns when the run has stored what it found. The
     * tracker waits gps_duration seconds (the shortest setting is 30); a stored 3 keeps it short.
     * The main thread is busy for the given milliseconds before it registers the listeners.
     */
    static void track(Context ctx, long busy, Callable<Void> during) throws Exception {
        // commit() writes synchronously, so the 3 s value is stored before the service reads it.
        // That is below the shortest offered setting of 30 s.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("gps_duration", "3").commit();
        final ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the static wake lock outlives the test's application; the receiver makes a new one
        Field lockStatic = WakefulIntentService.class.getDeclaredField("lockStatic");
        lockStatic.setAccessible(true);
        lockStatic.set(null, null);
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Fires only the next scheduled alarm.
        am.fireAlarm(am.peekNextScheduledAlarm());
        idle();
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The receiver took the wake lock. The end of the run must release it.
        assertTrue(lock.isHeld());
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(RmlService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service but does not run it, so it is created and
        // started here with flags 0 and startId 1.
        Robolectric.buildService(RmlService.class, started).create().startCommand(0, 1);
        // Keeps the main thread busy, so the main looper cannot register the listeners until busy
        // ms have passed.
        Thread.sleep(busy);
        // during() must not run before the tracker listens for GPS.
        assertTrue("timed out", idleUntil(() -> !lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 15000));
        Thread tracker = null;
        // Finds the tracker's thread by its stack. It stays null when no thread shows the tracker,
        // and the last match found is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(RmlLocationTracker.class.getName())) {
                    tracker = t;
                }
            }
        }
        during.call();
        final Thread run = tracker;
        // The run is over when the tracker thread, if there was one, has ended and the wake lock
        // is released.
        assertTrue("timed out", idleUntil(() -> (run == null || !run.isAlive()) && !lock.isHeld(), 15000));
        // No GPS listener may remain, including ones registered after the wait.
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void recordNowStoresFixWithAddress() throws Exception {
        RmlActivity activity = Robolectric.buildActivity(RmlActivity.class).setup().get();
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.recordnow));
        // forced: due at once instead of a period after the last run
        assertEquals(0, am.peekNextScheduledAlarm().triggerAtTime);

        Places.at(48.137, 11.575, "Platz & Straße 48.137", "München 11.575", "DE");
        track(ctx, 0, () -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.137);
            fix.setLongitude(11.575);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return null;
        });

        List<LocationEntity> stored = services().locationService.fetchData(0, System.currentTimeMillis(), 0);
        assertEquals(1, stored.size());
        LocationEntity le = stored.get(0);
        assertEquals(48.137, le.latitude, 1e-9);
        assertEquals(11.575, le.longitude, 1e-9);
        assertEquals("gps", le.provider);
        assertEquals("Platz & Straße 48.137", le.addr0);
        assertFalse(le.celllist);
        // no GSM cell was present: no cell location is stored (an empty one at time 0 would
        // show up in the cell-only view)
        assertTrue(services().locationService.fetchData(0, System.currentTimeMillis(), 0, true).isEmpty());
    }

    /** The main thread is busy past the gps duration: the listeners it registers late are removed too. */
    @Test
    public void listenersRegisteredAfterTheWaitAreRemoved() throws Exception {
        // Schedules the alarm that track() fires.
        services().alarmService.startAlarmForced();
        // Busy for 4000 ms, longer than the 3 s GPS duration set in track(), so the listeners are
        // registered after the wait has ended.
        track(ctx, 4000, () -> null);
    }
}
