package com.sb.rml.service;

import android.content.Context;

import com.sb.rml.R;
import com.sb.rml.persistence.LastVersionEntity;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Utilities;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;

/**
 * tells whether the installed version is new to the user and serves its release notes
 */
public class VersionService extends ServiceSupport {

    private static final String TAG = VersionService.class.getName();

    public VersionService(Context ctx) {
        super(ctx);
    }

    /**
     * returns the release notes while the installed version has not been confirmed yet
     *
     * @return the lines of the disclaimer, or null when nothing is new
     */
    public String[] fetchDisclaimer() {
        // The single row holds the last confirmed version; no row (first start) counts as new.
        String last = (String) Model.fetchSingleValue(ModelQuery.select().from(LastVersionEntity.class)
                .selectColumn(LastVersionEntity.class, "version").limit(1).getQuery());
        String installed = Utilities.getInstalledVersion(ctx);
        Ln.d(TAG, "fetchDisclaimer() last: " + last + " installed: " + installed);
        // A missing row gives last == null, which never equals the installed version, so the first
        // start shows the notes. installed must not be null.
        if (installed.equals(last)) {
            return null;
        }
        return fetchLastDisclaimer();
    }

    /**
     * returns the release notes of the installed version, whether confirmed or not
     */
    public String[] fetchLastDisclaimer() {
        // Read from resources, so it shows whatever the installed build carries, independent of
        // the stored row.
        return ctx.getResources().getStringArray(R.array.disclaimer);
    }

    /**
     * stores the installed version as confirmed, so fetchDisclaimer returns null until the next
     * update
     */
    public void updateVersion() {
        // Guards the check-then-insert, so two concurrent calls on this instance cannot both find
        // no row and insert two.
        synchronized (this) {
            String installed = Utilities.getInstalledVersion(ctx);
            long time = System.currentTimeMillis();
            Ln.d(TAG, "updateVersion(): " + installed);
            // At most one row is expected; it is inserted on the first confirmation and
            // overwritten afterwards.
            LastVersionEntity lve = Model.fetchSingle(ModelQuery.select().from(LastVersionEntity.class)
                    .limit(1).getQuery(), LastVersionEntity.class);
            if (lve == null) {
                lve = new LastVersionEntity();
                lve.version = installed;
                lve.time = time;
                lve.insert();
            } else {
                // single row: the update has no where clause, like AlarmService.setLastStarttime
                Model.execute(ModelQuery.update().from(LastVersionEntity.class)
                        .set(LastVersionEntity.class, "version", installed)
                        .set(LastVersionEntity.class, "time", time)
                        .getQuery());
            }
        }
    }
}
