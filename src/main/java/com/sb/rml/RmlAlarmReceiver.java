/*
 * Handles the scheduled alarm broadcast by starting RmlService. Before that it takes
 * WakefulIntentService's static lock and, if the screen is on and notifications are enabled, shows
 * a toast. After starting the service it cancels the alarm when the service preference is off, so
 * that run is the last one.
 */
package com.sb.rml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sb.rml.utils.Ln;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.Utilities;

/**
 * endpoint for scheduling the alarm service. this intent receiver is
 * registered in the manifest file
 */
public class RmlAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = RmlAlarmReceiver.class.getName();

    /**
     * intent implementation which is called via alarm scheduled from
     * alarmservice
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Ln.d(TAG, "onReceive()");
            // The static lock is taken before any other work; here it is released only on an
            // exception, so on success it stays held after onReceive returns.
            WakefulIntentService.acquireStaticLock(context);
            SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
            PowerManager mgr = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
            boolean screenOn = mgr.isScreenOn();
            // The toast needs both the screen to be on and the notification preference, which
            // defaults to false.
            if (screenOn && RmlPreferencesActivity.isNotification(sp)) {
                String t = StringUtils.lu(context, R.string.service_started);
                Toast.makeText(context, t, Toast.LENGTH_SHORT).show();
            }
            // The service is started even when tracking is disabled; the check below only stops
            // further alarms.
            context.startService(new Intent(context, RmlService.class));
            if (!RmlPreferencesActivity.isEnabled(sp)) {
                Utilities.stopAlarm(context, RmlAlarmReceiver.class);
            }
        } catch (Exception e) {
            // Any failure before or during startService drops the lock taken above.
            Ln.e(TAG, e);
            WakefulIntentService.releaseStaticLock(context);
        }
    }
}
