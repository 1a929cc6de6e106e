/*
 * Builds the launcher activity and prints the labels of the four tabs it finds by tag, the saved
 * range text and the option menu titles. It then draws the whole window into a bitmap and writes
 * it as a PNG. Native graphics mode is needed for the drawing to produce real pixels.
 */
package com.sb.rml;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.TabUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start command (README): Android creates RmlApplication and then the launcher activity
 * RmlActivity from the manifest; this does the same under Robolectric, prints what the main
 * screen shows and saves a screenshot to target/main-screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        RmlActivity activity = Robolectric.buildActivity(RmlActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        ShadowTabHost shadowTabHost = shadowOf(tabHost);
        StringBuilder tabs = new StringBuilder();
        for (String tag : new String[] {activity.getString(R.string.map), activity.getString(R.string.history),
                activity.getString(R.string.stats), activity.getString(R.string.graphs)}) {
            // The tags are the localized tab names. A tag with no spec is skipped rather than
            // failing the run.
            TabHost.TabSpec spec = shadowTabHost.getSpecByTag(tag);
            if (spec != null) {
                // The indicator can be a layout, so label searches it for the first text it holds.
                tabs.append('[').append(label(shadowOf(spec).getIndicatorAsView())).append("] ");
            }
        }
        System.out.println("Main screen tabs: " + tabs);
        // The range label sits at the top of each tab; it shows the saved range.
        Preferences preferences = new Preferences(activity);
        // readPrefs loads the range selector and its start and end into the fields read on the
        // next line.
        preferences.readPrefs();
        System.out.println("Range: " + TabUtils.info(activity, preferences.rangeselector,
                preferences.rangestart, preferences.rangeend));
        // The activity fills the RoboMenu just as it fills the options menu, so the titles can be
        // listed without opening a menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append('[').append(menu.getItem(i).getTitle()).append("] ");
        }
        System.out.println("Menu: " + items);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws on a zero
        // width or height, so the window must already be laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Searches depth first and returns the first non-empty TextView text, or "" when there is
     * none. An empty TextView inside a group is passed over, and the search continues with its
     * siblings.
     */
    private static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = label(group.getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }
}
