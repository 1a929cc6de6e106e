// Stands in for the ORMAN mapper's Log (a small replacement written from the app's calls).
package org.orman.util.logging;

/**
 * The mapper's log switch: nothing is logged until a logger is set.
 */
public class Log {

    private static volatile AndroidLogger logger;

    public static void setLogger(AndroidLogger l) {
        logger = l;
    }

    public static void debug(String message) {
        AndroidLogger l = logger;
        if (l != null) {
            l.debug(message);
        }
    }
}
