/*
 * Builds the settings screen in code and provides static readers that the service, the receivers
 * and the main activity use for the same keys. Checkbox, list and seek-bar preferences that have a
 * key are saved to the default SharedPreferences by the framework. The password checkbox has no
 * key, so its state comes from Preferences.password. Change listeners start or stop the alarm, or
 * clear the statistic and location services. onActivityResult syncs the password checkbox with
 * what PasswordActivity stored.
 */
package com.sb.rml;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.sb.rml.service.AlarmService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.SeekBarPreference;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.Utilities;

/**
 * activity implementation for the apps preferences.
 */
public class RmlPreferencesActivity extends PreferenceActivity {
    private static final String PREF_PERIODICITY = "service_periodicity";
    private static final String PREF_NOTIFICATION = "service_notification";
    private static final String PREF_EXACT = "service_exact";
    private static final String PREF_ENABLED = "service_enabled";
    /**
     * The seek bar stores an offset from MIN_ACCURACY, so every reader adds MIN_ACCURACY back;
     * with the default 1000, minAccuracy returns 1030.
     */
    private static final int DEFAULT_MIN_ACCURACY = 1000;
    private static final int MIN_ACCURACY = 30;
    private static final int MAX_ACCURACY = 2000;
    private static final String PREF_DATA_CELL_ONLY = "data_cell_only";
    private static final String PREF_BRIGHT_THEME_ENABLED = "dark_theme";
    private static final String PREF_BOOTSTART = "service_bootstart";
    private static final String PREF_MIN_ACCURACY = "min_accuracy";
    private static final String PREF_METRIC = "metric";
    private static final String PREF_GPS_DURATION = "gps_duration";
    /**
     * The only values the periodicity list accepts; getPeriodicityAm parses the stored string with
     * Integer.parseInt.
     */
    private static final String[] PERIODICITY_AM_VALUES = { "300000", "600000",
        "900000", "1800000", "3600000", "43200000", "86400000" };
    /**
     * GPS duration choices as strings; the first one, "30", is the default in both the list and
     * getGpsDuration.
     */
    private static final String[] DURATION_VALUES = { "30", "60", "120" };
    private static final String PREF_SHOW_MYLOCATION = "show_mylocation";
    /**
     * Request code for setting a password; onActivityResult reacts only to this value.
     */
    private static final int PWD_RESULT = 4711;
    private static final String TAG = RmlPreferencesActivity.class.getName();
    private AlarmService alarmService;
    /**
     * Kept as fields because the listeners and onActivityResult created in
     * createPreferenceHierarchy update them after it returns.
     */
    private SeekBarPreference sbpref;
    private Preferences preferences;
    private CheckBoxPreference passwordPref;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmService = ServiceProvider.getInstance(this).alarmService;
        preferences = new Preferences(this);
        preferences.readPrefs();
        setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
            this);
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(this);

        CheckBoxPreference togglePref;
        CheckBoxPreference togglePref2;
        CheckBoxPreference togglePref3;
        CheckBoxPreference togglePref4;
        CheckBoxPreference togglePref5;
        ListPreference listPref;
        ListPreference listPref2;

        //
        // UI SECTION
        //
        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle(R.string.ui);
        root.addPreference(inlinePrefCat);

        CheckBoxPreference themePref = new CheckBoxPreference(this);
        themePref.setChecked(isBright(sp));
        themePref.setKey(PREF_BRIGHT_THEME_ENABLED);
        themePref.setTitle(R.string.bright_theme);
        themePref.setSummary(R.string.bright_theme_desc);

        // Switching the theme swaps the global color set in ColorProvider and then clears the
        // statistic and location services through forceCalc.
        themePref
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                    boolean b = (Boolean) newValue;
                    if (b) {
                        ColorProvider.setColors(Constants.bright_colors);
                    } else {
                        ColorProvider.setColors(Constants.dark_colors);
                    }
                    forceCalc();
                    return true;
                }
            });
        inlinePrefCat.addPreference(themePref);

        togglePref4 = new CheckBoxPreference(this);
        togglePref4.setChecked(isShowMylocation(sp));
        togglePref4.setKey(PREF_SHOW_MYLOCATION);
        togglePref4.setTitle(R.string.show_mylocation);
        togglePref4.setSummary(R.string.show_mylocation_desc);
        inlinePrefCat.addPreference(togglePref4);

        togglePref5 = new CheckBoxPreference(this);
        togglePref5.setChecked(isMetric(sp));
        togglePref5.setKey(PREF_METRIC);
        togglePref5.setTitle(R.string.metric);
        togglePref5.setSummary(R.string.metric_desc);
        inlinePrefCat.addPreference(togglePref5);

        // No key is set, so this checkbox is never stored in SharedPreferences; it only reflects
        // whether Preferences.password is non-empty.
        passwordPref = new CheckBoxPreference(this);
        passwordPref.setTitle(R.string.password_protection);
        passwordPref.setSummary(R.string.password_protection_desc);
        passwordPref.setChecked(isPassword(sp, preferences));
        passwordPref
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                    // Ticking opens PasswordActivity in set-password mode. The listener returns
                    // true at once, so the box shows ticked even before a password exists, and
                    // onActivityResult corrects it.
                    if ((Boolean) newValue) {
                        Intent i = new Intent(getApplicationContext(),
                            PasswordActivity.class);
                        i.putExtra(PasswordActivity.SET_PASSWORD, true);
                        startActivityForResult(i, PWD_RESULT);
                    } else {
                        // Unticking removes the password right away, and isPassword then returns
                        // false everywhere.
                        preferences.password = null;
                        preferences.savePrefs();
                    }
                    return true;
                }
            });
        inlinePrefCat.addPreference(passwordPref);

        //
        // Data Settings
        //

        PreferenceCategory inlinePrefCat3 = new PreferenceCategory(this);
        inlinePrefCat3.setTitle(R.string.data_settings);
        root.addPreference(inlinePrefCat3);

        // Changing the cell-only setting clears the statistic and location services through
        // forceCalc.
        CheckBoxPreference toggleCell = new CheckBoxPreference(this);
        toggleCell.setChecked(isCellOnly(sp));
        toggleCell.setKey(PREF_DATA_CELL_ONLY);
        toggleCell.setTitle(R.string.data_cell_only);
        toggleCell.setSummary(R.string.data_cell_only_desc);
        toggleCell
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                    forceCalc();
                    return true;
                }
            });
        inlinePrefCat3.addPreference(toggleCell);

        sbpref = new SeekBarPreference(this);
        sbpref.setMin(MIN_ACCURACY);
        sbpref.setMax(MAX_ACCURACY);
        sbpref.setDefaultVal(DEFAULT_MIN_ACCURACY);
        sbpref.setDialogTitle(R.string.min_accuracy);
        sbpref.setSummary(R.string.min_accuracy_desc);
        sbpref.setKey(PREF_MIN_ACCURACY);
        sbpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference,
                final Object newValue) {
                // The seek bar reports its raw position, so MIN_ACCURACY is added to show the same
                // value minAccuracy will return.
                int minAccuracy = (Integer) newValue + MIN_ACCURACY;
                updateSeekBarText(minAccuracy);
                forceCalc();
                return true;
            }
        });
        // Sets the title from the stored value once, before any change; with nothing stored it
        // reads 1030.
        int minAccuracy = minAccuracy(sp);
        updateSeekBarText(minAccuracy);
        inlinePrefCat3.addPreference(sbpref);

        //
        // Service Settings
        //

        PreferenceCategory inlinePrefCat2 = new PreferenceCategory(this);
        inlinePrefCat2.setTitle(R.string.service);
        root.addPreference(inlinePrefCat2);

        togglePref = new CheckBoxPreference(this);
        togglePref.setChecked(isEnabled(sp));
        togglePref.setKey(PREF_ENABLED);
        togglePref.setTitle(R.string.service_enabled);
        togglePref.setSummary(R.string.service_enabled_desc);
        // Enabling starts the alarm directly; disabling cancels the RmlAlarmReceiver alarm. Each
        // case shows a matching toast.
        togglePref
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                    String t;
                    Boolean b = (Boolean) newValue;
                    if (b) {
                        alarmService.startAlarm();
                        t = StringUtils.lu(getApplicationContext(),
                            R.string.tracker_enabled);
                        Toast.makeText(getApplicationContext(), t,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        Utilities.stopAlarm(RmlPreferencesActivity.this,
                            RmlAlarmReceiver.class);
                        t = StringUtils.lu(getApplicationContext(),
                            R.string.tracker_disabled);
                        Toast.makeText(getApplicationContext(), t,
                            Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        inlinePrefCat2.addPreference(togglePref);

        togglePref2 = new CheckBoxPreference(this);
        togglePref2.setChecked(isBootStart(sp));
        togglePref2.setKey(PREF_BOOTSTART);
        togglePref2.setTitle(R.string.service_bootstart);
        togglePref2.setSummary(R.string.service_bootstart_desc);
        togglePref2
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                    // Only accepts the change; RmlStartupIntentReceiver reads the stored value on
                    // its own.
                    return true;
                }
            });
        inlinePrefCat2.addPreference(togglePref2);

        // The default of 900000 is used when nothing is stored. It must stay one of
        // PERIODICITY_AM_VALUES, or the list shows no selection.
        String periodicity = sp.getString(PREF_PERIODICITY, "900000");
        listPref = new ListPreference(this);
        listPref.setValue(periodicity);
        listPref.setEntries(R.array.entryvalues_am_list_preference);
        listPref.setEntryValues(PERIODICITY_AM_VALUES);
        listPref.setDialogTitle(R.string.service_periodicity);
        listPref.setKey(PREF_PERIODICITY);
        listPref.setTitle(R.string.service_periodicity);
        listPref.setSummary(R.string.service_periodicity_desc);
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(final Preference preference,
                final Object newValue) {
                // Periodicity and exactness both affect scheduling, so both listeners call
                // startAlarmChecked.
                alarmService.startAlarmChecked();
                return true;
            }
        });
        inlinePrefCat2.addPreference(listPref);

        // togglePref2 is reused here for the notification checkbox that RmlAlarmReceiver reads.
        togglePref2 = new CheckBoxPreference(this);
        togglePref2.setChecked(isNotification(sp));
        togglePref2.setKey(PREF_NOTIFICATION);
        togglePref2.setTitle(R.string.service_notification);
        togglePref2.setSummary(R.string.service_notification_desc);
        inlinePrefCat2.addPreference(togglePref2);

        togglePref3 = new CheckBoxPreference(this);
        togglePref3.setChecked(isExact(sp));
        togglePref3.setKey(PREF_EXACT);
        togglePref3.setTitle(R.string.service_exact);
        togglePref3.setSummary(R.string.service_exact_desc);
        togglePref3
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(final Preference preference,
                    final Object newValue) {
                    alarmService.startAlarmChecked();
                    return true;
                }
            });
        inlinePrefCat2.addPreference(togglePref3);

        // The stored value must be one of DURATION_VALUES for the list to show a selection.
        String duration = sp.getString(PREF_GPS_DURATION, DURATION_VALUES[0]);
        listPref2 = new ListPreference(this);
        listPref2.setValue(duration);
        listPref2.setEntries(R.array.entryvalues_duration_list_preference);
        listPref2.setEntryValues(DURATION_VALUES);
        listPref2.setDialogTitle(R.string.gps_maxduration);
        listPref2.setKey(PREF_GPS_DURATION);
        listPref2.setTitle(R.string.gps_maxduration);
        listPref2.setSummary(R.string.gps_maxduration_desc);
        inlinePrefCat2.addPreference(listPref2);

        return root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rereads saved preferences because PasswordActivity may or may not have stored a
        // password; the checkbox then matches the stored state.
        if (requestCode == PWD_RESULT) {
            preferences.readPrefs();
            passwordPref.setChecked(!StringUtils.empty(preferences.password));
        }
    }

    /**
     * Calls clear() on both the statistic and location services; used after a theme, cell-only or
     * accuracy change.
     */
    private void forceCalc() {
        ServiceProvider.getInstance(this).statisticService.clear();
        ServiceProvider.getInstance(this).locationService.clear();
    }

    private void updateSeekBarText(final int val) {
        // Integer division rounds down to a multiple of 10; for example, 577 is shown as 570.
        int v = (val / 10) * 10;
        sbpref.setTitle(getResources().getString(R.string.min_accuracy) + ": "
            + v);
        sbpref.setSuffix(" " + StringUtils.lu(this, R.string.meters));
    }

    public static int minAccuracy(final SharedPreferences sp) {
        // Adds back the offset, then rounds down to a multiple of 10; a stored 547 gives 577 and
        // returns 570.
        int val = sp.getInt(PREF_MIN_ACCURACY, DEFAULT_MIN_ACCURACY) + MIN_ACCURACY;
        // round by creating a multiple of 10
        return (val / 10) * 10;
    }

    public static boolean isBright(final SharedPreferences sp) {
        return sp.getBoolean(PREF_BRIGHT_THEME_ENABLED, false);
    }

    public static int[] colors(SharedPreferences sp) {
        // Chooses the color array that matches the bright-theme setting.
        return isBright(sp) ? Constants.bright_colors : Constants.dark_colors;
    }

    public static boolean isBootStart(final SharedPreferences sp) {
        return sp.getBoolean(PREF_BOOTSTART, true);
    }

    public static boolean isEnabled(final SharedPreferences sp) {
        return sp.getBoolean(PREF_ENABLED, true);
    }

    public static boolean isCellOnly(final SharedPreferences sp) {
        return sp.getBoolean(PREF_DATA_CELL_ONLY, false);
    }

    public static boolean isNotification(final SharedPreferences sp) {
        return sp.getBoolean(PREF_NOTIFICATION, false);
    }

    /**
     * @param sp
     * @return if enabled: schedule service alarm at desired
     * exact/inaccurate time
     */
    public static boolean isExact(final SharedPreferences sp) {
        return sp.getBoolean(PREF_EXACT, true);
    }

    public static boolean isMetric(final SharedPreferences sp) {
        return sp.getBoolean(PREF_METRIC, true);
    }

    /**
     * is the settings area protected by some password
     */
    public static boolean isPassword(final SharedPreferences sp,
        Preferences preferences) {
        boolean res;
        // Depends only on Preferences.password; the sp argument is not read.
        if (!StringUtils.empty(preferences.password)) {
            res = true;
        } else {
            res = false;
        }
        Ln.d(TAG, "res: " + res);
        return res;
    }

    public static boolean isShowMylocation(final SharedPreferences sp) {
        return sp.getBoolean(PREF_SHOW_MYLOCATION, true);
    }

    public static long getGpsDuration(final SharedPreferences sp) {
        String dur = sp.getString(PREF_GPS_DURATION, DURATION_VALUES[0]);
        try {
            // Throws NumberFormatException if the stored string is not an integer; the finally
            // block still logs the raw string.
            return Integer.parseInt(dur);
        } finally {
            Ln.d(TAG, "max duration: " + dur);
        }
    }

    public static long getPeriodicityAm(final SharedPreferences sp) {
        // Starts as "???" so the finally log has a value even if getString throws; the default is
        // "900000".
        String periodicity = "???";
        try {
            periodicity = sp.getString(PREF_PERIODICITY, "900000");
            return Integer.parseInt(periodicity);
        } finally {
            Ln.d(TAG, "periodicity: " + periodicity);
        }
    }
}
