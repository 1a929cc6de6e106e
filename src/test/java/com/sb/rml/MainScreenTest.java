/*
 * Builds the main activity and checks that its tab host holds the map, history, stats and graphs
 * tabs in that order. Each tab must have its label and a content intent that names its screen's
 * activity.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sb.rml.tabs.RmlBrowseActivity;
import com.sb.rml.tabs.RmlGraphsActivity;
import com.sb.rml.tabs.RmlMapActivity;
import com.sb.rml.tabs.RmlStatsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenOpensWithItsFourTabs() {
        RmlActivity activity = Robolectric.buildActivity(RmlActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        ShadowTabHost tabs = shadowOf(tabHost);
        int[] labels = {R.string.map, R.string.history, R.string.stats, R.string.graphs};
        Class<?>[] screens = {RmlMapActivity.class, RmlBrowseActivity.class, RmlStatsActivity.class,
            RmlGraphsActivity.class};
        for (int i = 0; i < 4; i++) {    // in this order, each labelled and opening its screen
            tabHost.setCurrentTab(i);
            ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getCurrentTabSpec());
            ViewGroup indicator = (ViewGroup) spec.getIndicatorAsView();
            // The indicator's first child is taken to be the label's TextView.
            assertEquals(activity.getString(labels[i]), ((TextView) indicator.getChildAt(0)).getText().toString());
            // The screens are compared by class name, because the tab content is an intent rather
            // than a built activity.
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
    }
}
