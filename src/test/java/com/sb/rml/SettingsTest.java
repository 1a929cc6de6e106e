/*
 * Drives the preferences screen of RmlPreferencesActivity under Robolectric the way a user would,
 * clicking list rows, dialog items and buttons, and then checks what the app's static readers
 * return from the default shared preferences. One test flips every checkbox, picks the last entry
 * of both list preferences and moves the accuracy slider, comparing all values before and after.
 * Another turns tracking off and checks that the scheduled alarm is gone. A third follows the
 * password checkbox into PasswordActivity and carries its result back. The helpers click and
 * seekBar find a row by key or title, and the first SeekBar in a view tree.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Utilities;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 9: the settings screen (menu "settings") as the user works it, one list row click at a time.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Clearing the cache after each test keeps a theme chosen here from reaching later tests that
     * read the same static colours.
     */
    @After
    public void dropColors() {
        // The theme switch caches its colours in a static field.
        ColorProvider.setColors(null);
    }

    /**
     * setup() takes the activity through create, start and resume. Each call gives a new screen
     * that reads the currently stored preferences, and the final check of everySettingIsKept
     * relies on that.
     */
    private RmlPreferencesActivity open() {
        return Robolectric.buildActivity(RmlPreferencesActivity.class).setup().get();
    }

    /** Clicks the row of the preference as the screen's list does; returns the preference. */
    private Preference click(RmlPreferencesActivity activity, String keyOrTitle) {
        // The root adapter lists the preference rows. Matching on either key or title lets the
        // password row be found by its title string.
        PreferenceScreen root = activity.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference p = (Preference) rows.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                // onItemClick with position i is the call the list makes for a tapped row: it
                // toggles a checkbox or opens a list or slider dialog.
                root.onItemClick(null, null, i, i);
                // Idling runs the posted work, so any dialog exists before the caller looks for
                // it.
                idle();
                return p;
            }
        }
        // When no row matches, the error names the key or title that was looked for.
        throw new AssertionError(keyOrTitle);
    }

    /**
     * Searches depth first and returns the first SeekBar, or null. For a view that is not a
     * ViewGroup, the instanceof test in the loop condition ends the loop at once.
     */
    private static SeekBar seekBar(View v) {
        if (v instanceof SeekBar) {
            return (SeekBar) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the rest of the app reads of each setting. */
    private static List<Object> read(SharedPreferences sp) {
        // The values come in a fixed order, and both expected lists in everySettingIsKept are
        // compared against this order position by position.
        return Arrays.<Object>asList(RmlPreferencesActivity.isBright(sp), RmlPreferencesActivity.isShowMylocation(sp),
                RmlPreferencesActivity.isMetric(sp), RmlPreferencesActivity.isCellOnly(sp),
                RmlPreferencesActivity.isBootStart(sp), RmlPreferencesActivity.isNotification(sp),
                RmlPreferencesActivity.isExact(sp), RmlPreferencesActivity.getPeriodicityAm(sp),
                RmlPreferencesActivity.getGpsDuration(sp), RmlPreferencesActivity.minAccuracy(sp));
    }

    @Test
    public void everySettingIsKept() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Expected defaults before any click. Each boolean in the later list is the inverse of its
        // value here, because each checkbox is clicked exactly once.
        assertEquals(Arrays.<Object>asList(false, true, true, false, true, false, true, 900000L, 30L, 1030), read(sp));
        RmlPreferencesActivity activity = open();
        for (String key : new String[] {"dark_theme", "show_mylocation", "metric", "data_cell_only",
                "service_bootstart", "service_notification", "service_exact"}) {
            // A single click on a checkbox row toggles it.
            click(activity, key);
        }
        for (String key : new String[] {"service_periodicity", "gps_duration"}) {
            ListPreference list = (ListPreference) click(activity, key);
            // Choosing the last index picks each list's last entry value, which gives 86400000 and
            // 120 in the final check. Idling lets the choice be stored before the next row is
            // clicked.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.getEntryValues().length - 1);
            idle();
        }
        // The minimum accuracy slider: 470 above the minimum of 30 is 500 metres.
        click(activity, "min_accuracy");
        // The slider's SeekBar is found by searching the dialog window's decor view.
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        seekBar(slider.getWindow().getDecorView()).setProgress(470);
        // Pressing the positive button is what commits the progress, and idling lets the save
        // finish.
        slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.<Object>asList(true, false, false, true, false, true, false, 86400000L, 120L, 500), read(sp));
        // A newly opened screen must show the saved value in the slider row's title.
        assertTrue(String.valueOf(open().findPreference("min_accuracy").getTitle()).endsWith(": 500"));
    }

    @Test
    public void trackingOffStopsTheAlarm() {
        // Starting the alarm schedules exactly one alarm, as the next assertion checks.
        services().alarmService.startAlarm();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        RmlPreferencesActivity activity = open();
        // The service_enabled row starts checked, so one click unchecks it and must cancel the
        // alarm scheduled above.
        click(activity, "service_enabled");
        assertFalse(((CheckBoxPreference) activity.findPreference("service_enabled")).isChecked());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void passwordProtectionAsksTwice() {
        RmlPreferencesActivity activity = open();
        // The password row is looked up by its title string.
        CheckBoxPreference protection = (CheckBoxPreference) click(activity, activity.getString(R.string.password_protection));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The activity is built from the exact intent the settings screen started, so any extras
        // it set reach PasswordActivity.
        PasswordActivity pwd = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        Button save = (Button) pwd.findViewById(R.id.setPassword);
        ((EditText) pwd.findViewById(R.id.pwd)).setText("abc");
        ((EditText) pwd.findViewById(R.id.confirm)).setText("abd");
        // Mismatched entries, "abc" against "abd", keep the save button disabled.
        assertFalse(save.isEnabled());
        ((EditText) pwd.findViewById(R.id.confirm)).setText("abc");
        // performClick returns true only when a click listener handled the click.
        assertTrue(save.performClick());
        assertTrue(pwd.isFinishing());
        // The stored password is the MD5 of the typed text, not the text itself.
        assertEquals(Utilities.md5("abc"), new Preferences(ctx).password);

        // Hands PasswordActivity's result code back to the settings screen, which then leaves the
        // protection box checked.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(pwd).getResultCode(), null);
        assertTrue(protection.isChecked());
    }
}
