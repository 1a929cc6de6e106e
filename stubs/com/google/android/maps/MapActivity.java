// Plain stand-in for com.google.android.maps.MapActivity (Google Maps Android API v1):
// an ordinary Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information (the real library asks this for its terms). */
    protected abstract boolean isRouteDisplayed();
}
