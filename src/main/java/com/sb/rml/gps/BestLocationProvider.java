/*
 * Process-wide holder for the best Location seen so far. It is an enum singleton, and both methods
 * lock on it, so the compare-and-replace is atomic.
 */
package com.sb.rml.gps;

import android.location.Location;

import com.sb.rml.utils.Utilities;

public enum  BestLocationProvider {
    inst;

    private Location bestLocation = null;

    public static void setLocation(Location loc) {
        synchronized (BestLocationProvider.inst) {
            // Keeps the new fix only when Utilities.isBetterLocation ranks it above the stored
            // one.
            inst.bestLocation = Utilities.isBetterLocation(loc, inst.bestLocation)
                    ? loc
                    : inst.bestLocation;
        }
    }

    public static Location getLocation() {
        synchronized (BestLocationProvider.inst) {
            return inst.bestLocation;
        }
    }

}
