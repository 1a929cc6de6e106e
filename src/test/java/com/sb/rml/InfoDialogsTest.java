/*
 * Runs the main screen under Robolectric to check the bundled help page, the what's-new dialog and
 * the rate prompt. start builds a fully set-up RmlActivity, and restart first reruns the
 * application's onCreate so start-up logic runs as it would in a new process. Dialogs are read
 * through ShadowDialog.getLatestDialog, which sees only the newest dialog. Each test therefore
 * depends on the order of its starts, because what one start saves in the preferences decides what
 * the next start shows.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sb.rml.tabs.RmlInfoActivity;
import com.sb.rml.utils.Preferences;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 16: the info page, the what's-new dialog, the "changes" menu item and the rate prompt.
 */
public class InfoDialogsTest extends AppTestBase {

    /**
     * setup drives the activity through create, start and resume, so anything the app shows on
     * start-up is already there when this returns.
     */
    private RmlActivity start() {
        return Robolectric.buildActivity(RmlActivity.class).setup().get();
    }

    /** A later start of the app is a new process: Android creates the application again. */
    private RmlActivity restart() {
        RmlApplication.inst.onCreate();
        return start();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void infoPageLoadsTheBundledHelp() throws Exception {
        RmlActivity main = start();
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.info)));
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(RmlInfoActivity.class.getName(), info.getComponent().getClassName());
        RmlInfoActivity page = Robolectric.buildActivity(RmlInfoActivity.class, info).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.infowv)).getLastLoadedUrl();
        assertEquals("file:///android_asset/info/info.html", url);
        // Cutting off the asset prefix leaves the asset path. One successful read shows the page
        // is bundled and not empty, because read returns -1 only at the end of the stream.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void whatsNewOnFirstStartUntilOkThenOnlyThroughChanges() {
        String firstLine = ctx.getResources().getStringArray(R.array.disclaimer)[0];
        start();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals(ctx.getString(R.string.new_version), shadowOf(whatsNew).getTitle().toString());
        assertTrue(text(whatsNew, R.id.ndtext).startsWith(firstLine));
        whatsNew.findViewById(R.id.ndok).performClick();
        idle();
        assertFalse(whatsNew.isShowing());

        RmlActivity main = restart();
        // assertSame shows that the second start opened no new dialog: the newest one is still the
        // dialog closed with OK.
        assertSame(whatsNew, ShadowDialog.getLatestDialog());

        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.changes)));
        Dialog changes = ShadowDialog.getLatestDialog();
        assertTrue(changes.isShowing());
        assertEquals(ctx.getString(R.string.last_changes), shadowOf(changes).getTitle().toString());
        assertTrue(text(changes, R.id.ndtext).startsWith(firstLine));
    }

    @Test
    public void ratePromptOnTheTwentiethStart() {
        services().versionService.updateVersion();
        Preferences p = new Preferences(ctx);
        // With the counter saved as 18, start below is the nineteenth start and shows nothing, and
        // restart is the twentieth and shows the prompt.
        p.startupcounter = 18;
        p.savePrefs();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());

        restart();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertEquals(ctx.getString(R.string.please_rate), shadowOf(rate).getTitle().toString());
        rate.findViewById(R.id.rastopit).performClick();
        // The flag is checked on a new Preferences object, apart from any object the activity
        // holds.
        assertTrue(new Preferences(ctx).rated);
    }
}
