/*
 * Hosts the app's main screen, a tab host with map, history, statistics and graphs tabs, each
 * backed by its own activity. onCreate does all setup in order: it increments and saves the
 * startup counter, hands the current best location to BestLocationProvider, and starts the alarm
 * through the alarm service. It then asks for a password if needed, shows a new-version disclaimer
 * or a rating prompt, builds the tabs and sets up the time-range bar. Login and first-start state
 * live in RmlApplication.inst, so they are shared with every other activity in the process.
 */
package com.sb.rml;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.sb.rml.gps.BestLocationProvider;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.service.VersionService;
import com.sb.rml.tabs.RmlActivityInterface;
import com.sb.rml.tabs.RmlBrowseActivity;
import com.sb.rml.tabs.RmlGraphsActivity;
import com.sb.rml.tabs.RmlMapActivity;
import com.sb.rml.tabs.RmlStatsActivity;
import com.sb.rml.utils.AutoResizeTextView;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.Utilities;

/**
 * main activity
 */
public class RmlActivity extends TabActivity implements RmlActivityInterface {
    private static final String TAG = RmlActivity.class.getName();
    /**
     * Request code for the password screen; onActivityResult compares the result code, not the
     * request code, against this value.
     */
    static final int LOGGED_IN = 3215;
    private TabHost mTabHost;
    private VersionService versionService;
    /**
     * Created only in onCreate; onOptionsItemSelected and onCreateDialog both call it, so they
     * rely on onCreate having run first.
     */
    private TabUtils tu;

    /**
     * creates the main activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.initialize(getApplicationContext(),
            "YOUR_CRITTERCISM_APP_ID");
        Preferences preferences = new Preferences(this);
        preferences.readPrefs();
        Crittercism.setUsername(preferences.udid);

        // The counter is incremented and saved before it is read below, so the modulo test sees
        // the new value: on the 20th startup, 20 % 20 == 0.
        preferences.startupcounter++;
        preferences.savePrefs();
        Ln.d(TAG, "startups: " + preferences.startupcounter);

        Location bestLocation = Utilities.getCurrentBestLocation(this);
        BestLocationProvider.setLocation(bestLocation);
        ServiceProvider.getInstance(this).alarmService.startAlarmChecked();

        setContentView(R.layout.main);
        // loggedin is held on the application object, so once set it survives recreation of this
        // activity; the password prompt appears only when a password is stored.
        if (!RmlApplication.inst.loggedin) {
            SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
            if (RmlPreferencesActivity.isPassword(sp, preferences)) {
                Intent i = new Intent(this, PasswordActivity.class);
                startActivityForResult(i, LOGGED_IN);
            }
        }
        // starting is true only after RmlApplication.onCreate and is cleared here, so the
        // disclaimer and rating checks run once per process, not on every activity recreation.
        if (RmlApplication.inst.starting) {
            RmlApplication.inst.starting = false;
            versionService = ServiceProvider.getInstance(this).versionService;
            String[] disclaimer = versionService.fetchDisclaimer();
            // A non-null disclaimer always wins and the rating prompt is skipped for that start.
            // With none, the rating prompt shows every 20th startup until the user has rated.
            if (disclaimer == null && preferences.startupcounter % 20 == 0
                && !preferences.rated) {
                Utilities.rateApp(this, preferences);
            } else if (disclaimer != null) {
                Utilities.showDialog(this,
                    StringUtils.lu(this, R.string.new_version), disclaimer);
            }
        }

        mTabHost = getTabHost();
        // Tabs appear in the order they are added: map, history, stats, graphs.
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        Intent intent = new Intent().setClass(this, RmlMapActivity.class);
        setupTab(new TextView(this), lu(R.string.map), intent);

        intent = new Intent().setClass(this, RmlBrowseActivity.class);
        setupTab(new TextView(this), lu(R.string.history), intent);

        intent = new Intent().setClass(this, RmlStatsActivity.class);
        setupTab(new TextView(this), lu(R.string.stats), intent);

        intent = new Intent().setClass(this, RmlGraphsActivity.class);
        setupTab(new TextView(this), lu(R.string.graphs), intent);

        TextView tv = (TextView) findViewById(R.id.rangeinfo);
        // The range info view shows the time range stored in preferences; the timerange menu item
        // later lets the user change it through tu.
        tu = new TabUtils(this, preferences, tv);
        tu.setRange(preferences.rangeselector, preferences.rangestart,
            preferences.rangeend);

        Button menuButton = (Button) findViewById(R.id.menubutton);
        // The on-screen menu button is only needed on devices without a hardware menu key;
        // otherwise it is hidden.
        if (Utilities.hasPermanentMenuKey(this)) {
            menuButton.setVisibility(View.GONE);
        } else {
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared menu items are tried first; the time-range item is handled here only when
        // Utilities.optionItems did not consume it.
        boolean handled = Utilities.optionItems(item, this);
        if (handled) {
            return true;
        } else if (item.getItemId() == R.id.timerange) {
            tu.rangeSelect();
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The month and week sliders of the time-range menu item, as in the tabs.
        return tu.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than LOGGED_IN leaves loggedin false, so the password prompt
        // returns on the next onCreate.
        if (resultCode == LOGGED_IN) {
            RmlApplication.inst.loggedin = true;
        }
    }

    @Override
    public void refresh() {
    }

    private void setupTab(final View view, final String tag, final Intent i) {
        // The tag string is used both as the tab spec id and as the label shown on the indicator.
        View tabview = createTabView(mTabHost.getContext(), tag);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(i));
    }

    private View createTabView(final Context context, final String text) {
        // Each indicator is the tabs_bg layout with an AutoResizeTextView added, starting at 18
        // and fitting between 12 and 24, on a single line so long labels shrink rather than wrap.
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
            null);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.tabs_layout);
        AutoResizeTextView tv = new AutoResizeTextView(context);
        tv.setText(text);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTextSize(18.0f);
        tv.setMaxTextSize(24.0f);
        tv.setMinTextSize(12.0f);
        tv.resizeText();
        tv.setSingleLine(true);
        ll.addView(tv);
        return view;
    }

    private String lu(final int id) {
        return StringUtils.lu(this, id);
    }

    /**
     * Gives code that holds only the RmlActivityInterface access to this activity.
     */
    public Activity getActivity() {
        return this;
    }
}
