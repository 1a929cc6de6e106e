package com.sb.rml;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sb.rml.utils.Ln;

/**
 * An IntentService that keeps the device awake while it works. The receiver takes the static
 * partial wake lock before starting the service; onHandleIntent runs doWakefulWork and releases
 * the lock when it is done, also when the work fails.
 */
public abstract class WakefulIntentService extends IntentService {
    /**
     * Tag for log output, the full class name.
     */
    private static final String TAG = WakefulIntentService.class.getName();
    private static final String LOCK_NAME = WakefulIntentService.class.getName() + ".Static";
    /**
     * The one lock shared by the receiver and every subclass; getLock creates it on first use.
     */
    private static PowerManager.WakeLock lockStatic = null;

    /**
     * the work done while the wake lock is held
     */
    abstract void doWakefulWork(Intent intent);

    public WakefulIntentService(final String name) {
        super(name);
    }

    /**
     * Call before starting the service. Each call must be matched by one handled intent, since the
     * lock counts its holders.
     */
    public static void acquireStaticLock(final Context context) {
        Ln.d(TAG, "acquireStaticLock()");
        getLock(context).acquire();
    }

    /**
     * gives the static lock back, if it is held
     */
    static void releaseStaticLock(final Context context) {
        PowerManager.WakeLock lock = getLock(context);
        // Releasing a counted lock that nobody holds would throw, e.g. for an intent sent without
        // acquireStaticLock.
        if (lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * Synchronized so two first callers cannot create two locks. The application context keeps the
     * lock from holding on to a short-lived context.
     */
    private static synchronized PowerManager.WakeLock getLock(final Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // Each alarm takes the lock once and each handled intent gives it back once.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // In finally, so a failing doWakefulWork still gives back its share of the lock.
            releaseStaticLock(this);
            Ln.d(TAG, "wake lock released");
        }
    }
}
