/*
 * Runs one tracking pass as a WakefulIntentService. The constructor creates an RmlLocationTracker
 * bound to this service. doWakefulWork starts the tracker, then keeps the worker busy for as many
 * sleep(1000) calls as the GPS duration preference gives.
 */
package com.sb.rml;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sb.rml.gps.RmlLocationTracker;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Utilities;

/**
 * main service class implementation to handle the location service
 */
public class RmlService extends WakefulIntentService {
    private static final String TAG = RmlService.class.getName();
    private RmlLocationTracker tracker;

    /**
     * creates the service
     */
    public RmlService() {
        super(RmlService.class.getName());
        this.tracker = new RmlLocationTracker(this);
        this.tracker.setService(this);
    }

    @Override
    void doWakefulWork(final Intent intent) {
        Ln.d(TAG, "doWakefulWork()");
        // Starts tracking before the wait, so the tracker has that whole time to work.
        tracker.startTracker();
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        long maxDur = RmlPreferencesActivity.getGpsDuration(sp);
        // The count comes from getGpsDuration: the default "30" means 30 calls to
        // Utilities.sleep(1000), and 120 is the longest choice.
        for (int i = 0; i < maxDur; i++) {
            Utilities.sleep(1000);
        }
    }

    public void setNotice(final String noticeText) {
    }

    public IBinder onBind(final Intent intent) {
        return null;
    }
}
