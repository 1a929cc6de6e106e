/*
 * Starts the tracking alarm when the broadcast arrives, but only if the boot-start preference,
 * which defaults to true, is on; otherwise it only logs that it did nothing.
 */
package com.sb.rml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.Ln;

/**
 * endpoint for starting the service after system start
 */
public class RmlStartupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        startAlarm(context);
    }

    private void startAlarm(final Context context) {
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
        if (RmlPreferencesActivity.isBootStart(sp)) {
            Ln.d("STARTING THE SERVICE!");
            // Calls startAlarm, not startAlarmChecked as the activity does.
            ServiceProvider.getInstance(context).alarmService.startAlarm();
        } else {
            Ln.d("NOT STARTING THE SERVICE!");
        }
    }
}
