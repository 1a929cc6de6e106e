// Stands in for the ORMAN mapper's AndroidLogger (a small replacement written from the app's calls).
package org.orman.util.logging;

/**
 * Writes the mapper's messages to the Android log under the given tag.
 */
public class AndroidLogger {

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        android.util.Log.d(tag, message);
    }
}
