package com.sb.rml.service;

import android.content.Context;
import android.location.Location;

import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StatisticBean;
import com.sb.rml.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * calculates distances and times spent per country and place, and caches the statistics of the
 * selected range
 */
public class StatisticService extends ServiceSupport {

    private static final String TAG = StatisticService.class.getName();

    // Not guarded by a lock: LocationService clears it while holding its own monitor, and
    // calculateStats calls into LocationService.
    private volatile StatisticBean stats = null;

    public StatisticService(Context ctx) {
        super(ctx);
    }

    /**
     * clears data from cache
     */
    public void clear() {
        this.stats = null;
    }

    /**
     * indicates that the statistics have to be calculated again
     *
     * @return true if positions or the range were changed since the last calculation
     */
    public boolean hasChanged() {
        return stats == null;
    }

    /**
     * statistics of the range selected in the preferences. The result is cached until clear().
     *
     * @param preferences
     * @param progressor may be null
     * @return
     */
    public StatisticBean calculateStats(Preferences preferences, Progressor progressor) {
        // The volatile field is read once into a local, so a clear() between the check and the
        // return cannot make this return null.
        StatisticBean result = stats;
        if (result != null) {
            Ln.d(TAG, "reusing stats");
            return result;
        }
        LocationService locationService = ServiceProvider.getInstance(ctx).locationService;
        // the consolidated list the map shows (merged, filtered, with addresses)
        List<LocationEntity> entries = locationService.prepareData(preferences, progressor);
        result = calculateStats(entries, progressor);
        stats = result;
        return result;
    }

    /**
     * statistics of the given locations. Each location is credited with the time until the next
     * one and the distance to it; the last one only counts as visited.
     *
     * @param entries in any order; the list is not changed
     * @param progressor may be null
     * @return
     */
    public StatisticBean calculateStats(List<LocationEntity> entries, Progressor progressor) {
        Ln.d(TAG, "calculateStats(): " + entries.size());
        StatisticBean sb = new StatisticBean();

        // A copy is sorted, so the caller's list keeps its order and "next" is always the
        // following fix in time.
        List<LocationEntity> list = new ArrayList<LocationEntity>(entries);
        Collections.sort(list, new Comparator<LocationEntity>() {
            @Override
            public int compare(LocationEntity l1, LocationEntity l2) {
                // Longs are compared rather than subtracted, since casting their difference to int
                // could overflow and flip the sign.
                return l1.time < l2.time ? -1 : (l1.time == l2.time ? 0 : 1);
            }
        });

        if (progressor != null) {
            // The maximum grows by one per location, matching the one increment per loop pass.
            progressor.add2Max(list.size());
        }

        // One buffer for all calls; distanceBetween writes the distance in metres into r[0].
        float[] r = new float[1];
        for (int i = 0; i < list.size(); i++) {
            LocationEntity loc = list.get(i);
            LocationEntity next = i + 1 < list.size() ? list.get(i + 1) : null;

            long ms = 0L;
            float dist = 0f;
            if (next != null) {
                // Equal times give 0 ms. The last location keeps ms = 0 and dist = 0, so it only
                // counts as visited.
                ms = next.time - loc.time;
                // 0/0 means "no position", so no distance is measured to or from it
                if (hasPosition(loc) && hasPosition(next)) {
                    Location.distanceBetween(loc.latitude, loc.longitude, next.latitude,
                            next.longitude, r);
                    dist = r[0];
                }
            }

            sb.addTime(ms);
            sb.addDistance(dist);
            sb.addLoc(loc, ms);

            // every country gets time, distance and last stay together, so the maps share keys
            String country = country(loc);
            if (country != null) {
                sb.add(country, ms);
                sb.add(country, dist);
                sb.touchCountry(country, loc.time);
            }

            if (progressor != null) {
                progressor.incrementProgressBy(1);
            }
        }
        return sb;
    }

    private boolean hasPosition(LocationEntity loc) {
        // Only exactly 0/0 counts as missing; a point on the equator or the prime meridian still
        // has a position.
        return loc.latitude != 0 || loc.longitude != 0;
    }

    /**
     * the ISO code in addr2; rows read without the mapper carry the text "null" for none
     */
    private String country(LocationEntity loc) {
        // Blank, or the text "null", means the location has no country and is left out of the
        // country maps.
        String c = StringUtils.saveTrim(loc.addr2);
        if (StringUtils.empty(c) || c.equals("null")) {
            return null;
        }
        return c;
    }
}
