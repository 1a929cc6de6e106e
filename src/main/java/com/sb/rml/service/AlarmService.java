/*
 * Schedules the repeating broadcast to RmlAlarmReceiver through AlarmManager. The first trigger is
 * the stored last start time plus the configured period, so the schedule continues instead of
 * resetting. A forced start uses trigger time zero, which lies in the past, so the first alarm
 * fires at once. The last start time lives in one LastAlarmStartedEntity row: getLastStarttime
 * creates it on first use, and setLastStarttime updates it. setLastStarttime is not called here
 * and must be called separately to advance the schedule.
 */
package com.sb.rml.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sb.rml.RmlAlarmReceiver;
import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.persistence.LastAlarmStartedEntity;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.TimeUtils;

import java.util.Date;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;

public class AlarmService extends ServiceSupport {

    private static final String TAG = AlarmService.class.getName();

    public AlarmService(Context ctx) {
        super(ctx);
    }

    /**
     * Only schedules when preferences report the feature enabled; startAlarm and startAlarmForced
     * skip this check.
     */
    public void startAlarmChecked() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(RmlPreferencesActivity.isEnabled(sp)) {
            startAlarm();
        }
    }

    public void startAlarm() {
        startAlarm(ctx, RmlAlarmReceiver.class, false);
    }

    public void startAlarmForced() {
        startAlarm(ctx, RmlAlarmReceiver.class, true);
    }

    private long getLastStarttime() {
    	// Reads the time column of the first row as text and parses it; the value comes back as a
    	// string, so it goes through Long.parseLong.
    	String result = (String) Model.fetchSingleValue(ModelQuery.select().from(LastAlarmStartedEntity.class).selectColumn(LastAlarmStartedEntity.class, "time").limit(1).getQuery());
        long r;
    	if(result != null) {
    		r = Long.parseLong(result);
    		Ln.d(TAG, "getLastStarttime().result: " + new Date(r));
    	}
    	else {
    		// first run: create the single row that setLastStarttime() updates
    		LastAlarmStartedEntity entity = new LastAlarmStartedEntity();
    		entity.insert();
    		r = 0;
    	}
    	return r;
    }

    /**
     * The update has no where clause and sets time on every row; that covers the single row
     * getLastStarttime creates.
     */
    public void setLastStarttime(long time) {
    	Model.execute(ModelQuery.update().from(LastAlarmStartedEntity.class).set(LastAlarmStartedEntity.class, "time", time).getQuery());
    }

    private void startAlarm(Context ctx, Class<?> clazz, boolean forced) {
        Ln.i(TAG, "setting up alarm...");
        Intent intent = new Intent(ctx, clazz);
        // The same receiver class and request code give the same PendingIntent, so a new schedule
        // replaces the earlier alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 4711, intent, 0);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        long next = 0;
        if(!forced) {
            long last = getLastStarttime();
            long periodicityAm = RmlPreferencesActivity.getPeriodicityAm(sp);
            // For example, last = 1,000,000 ms and a period of 3,600,000 ms give a first trigger
            // at 4,600,000 ms. On the first run last is 0, so the trigger is in the past and fires
            // immediately.
            next = last + periodicityAm;
            Ln.d(TAG, "last alarm: " + TimeUtils.time2DateTime(ctx, last));
            Ln.d(TAG, "next alarm: " + TimeUtils.time2DateTime(ctx, next));
        }
        // Exact mode uses setRepeating; otherwise the system may batch the alarm with others.
        if(RmlPreferencesActivity.isExact(sp)) {
            am.setRepeating(AlarmManager.RTC, next, RmlPreferencesActivity.getPeriodicityAm(sp), sender);
        }
        else {
            am.setInexactRepeating(AlarmManager.RTC, next, RmlPreferencesActivity.getPeriodicityAm(sp), sender);
        }
        Ln.i(TAG, "setting up alarm... OK");
    }
}
