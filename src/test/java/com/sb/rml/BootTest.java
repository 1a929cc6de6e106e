/*
 * Each boot call stores the flag in the default shared preferences and broadcasts BOOT_COMPLETED.
 * It then runs the main looper so the receiver handles the broadcast, and returns the alarm
 * manager's shadow for inspection.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 12: BOOT_COMPLETED schedules the tracking alarm only when "start at boot" is on. */
public class BootTest extends AppTestBase {

    private ShadowAlarmManager boot(boolean bootStart) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("service_bootstart", bootStart).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootSchedulesTrackingOnlyWhenEnabled() {
        // The disabled case runs first, so any alarm found afterwards can only come from the
        // enabled boot.
        assertNull(boot(false).peekNextScheduledAlarm());
        ShadowAlarmManager.ScheduledAlarm alarm = boot(true).peekNextScheduledAlarm();
        // The alarm's pending intent must start the app's alarm receiver.
        assertEquals(RmlAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(900000, alarm.interval);   // the default period, 15 minutes
    }
}
