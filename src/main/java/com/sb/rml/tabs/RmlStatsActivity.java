/*
 * Shows a statistics tab with total distance and time, per-country time, distance and last visit,
 * and a list of places where at least 15 minutes were spent. onResume shows a progress dialog,
 * runs a BackgroundTask and starts a worker thread. Every 5 seconds that thread waits for the
 * current task to finish and then starts a new one. onPause, onStop and refresh interrupt the
 * thread. Each task computes statistics off the UI thread, then fills the text views and may
 * replace the list adapter. Clicking a row opens the map activity with that place's
 * LocationEntity.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sb.rml.R;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.service.StatisticService;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StatisticBean;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

public class RmlStatsActivity extends ListActivity implements RmlActivityInterface {

    private static final String TAG = RmlStatsActivity.class.getName();
    /**
     * Dialog id of the progress dialog; onCreateDialog routes this id to the progressor and every
     * other id to the TabUtils.
     */
    private static final int PDID = 0;
    private RmlStatsActivity activity;
    private SharedPreferences sp;
    public Preferences preferences;
    private TabUtils tu;
    private Progressor progressor;
    private StatisticService statisticService;
    /**
     * Most recent BackgroundTask; populateThread waits on it and then replaces it.
     */
    private BackgroundTask task;
    /**
     * Worker thread of the update loop; null means no loop is running, which is what updateLoop
     * checks before starting one.
     */
    private Thread thread = null;
    /**
     * List adapter; onListItemClick also uses it to turn a row position into a locality key.
     */
    private MySimpleArrayAdapter msla = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.tabs_stats);
        View v = findViewById(R.id.statsll);
        v.setBackgroundColor(ColorProvider.getColors(this)[Constants.BACKGROUND_1]);

        statisticService = ServiceProvider.getInstance(this).statisticService;
        String t = lu(R.string.preparing);
        // The progressor gets PDID so its dialog is the one onCreateDialog hands back for that id.
        progressor = new Progressor(this, PDID, t, 100);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = new Preferences(this);
        preferences.readPrefs();

        TextView tv = (TextView) findViewById(R.id.rangeinfo);
        tu = new TabUtils(this, preferences, tv);
        // Restores the time range last saved in the preferences into the range selector and its
        // info label.
        tu.setRange(preferences.rangeselector, preferences.rangestart, preferences.rangeend);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Ln.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.d(TAG, "onResume");
        // Order matters: the dialog is shown, a first task starts, and only then the loop, whose
        // first pass blocks on that same task.
        progressor.start();
        task = new BackgroundTask();
        task.execute();
        updateLoop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stop();
    }

    /**
     * Called from both onPause and onStop; after the first call thread is null, so the second call
     * does nothing.
     */
    protected void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void updateLoop() {
        if (thread == null) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs until the thread is interrupted; an interrupt while it waits in
                        // task.get throws, and any exception is caught below and ends the loop.
                        while (!Thread.currentThread().isInterrupted()) {
                            Ln.d(TAG, "thread: " + Thread.currentThread().getId());
                            populateThread();
                            Utilities.sleep(5000);
                        }
                    } catch (Exception e) {
                        Ln.d(TAG, "stopped while sleeping");
                    }
                    Ln.d(TAG, "thread stopped!");
                }
            };

            thread = new Thread(null, runner, getClass().getName());
            thread.start();
        }
    }

    private void populateThread() throws InterruptedException, ExecutionException {
        // Blocks this worker thread until the previous task has finished, so the loop never starts
        // a second task while one it started is still running.
        task.get();
        task = new BackgroundTask();
        task.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items common to the tabs are handled by Utilities.optionItems; true means the item
        // was consumed here, false lets the framework keep looking.
        if (Utilities.optionItems(item, this)) {
        } else if (item.getItemId() == R.id.timerange) {
            tu.rangeSelect();
        } else {
            return false;
        }

        return true;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Row positions match the order of the adapter's localities list, so the position picks
        // that row's location key.
        String key = msla.getLocalities().get(position);
        // Recomputes the statistics synchronously on the UI thread, with no progressor, only to
        // look up the location for the key.
        StatisticBean sb = statisticService.calculateStats(preferences, null);
        LocationEntity loc = sb.getLocLocations().get(key);

        Intent i = new Intent(this, RmlMapActivity.class);

        // pass the location found
        i.putExtra(RmlMapActivity.LOCATION_ENTITY, loc);
        startActivity(i);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == PDID ? progressor.onCreateDialog(id) : tu.onCreateDialog(id);
    }

    /**
     * looks up a localized string
     */
    private String lu(int id) {
        return StringUtils.lu(this, id);
    }


    /***
     * restarts the update loop
     */
    @Override
    public void refresh() {
        // Replaces the update loop with a new thread; no task is started here, so the new thread
        // first waits on the task already in the field.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        updateLoop();
    }

    /**
     * get the activity
     */
    @Override
    public Activity getActivity() {
        return this;
    }


    /**
     * calculates the statistics in the background and shows them
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {

        /**
         * Each run uses a new task instance, so sb starts out null and doInBackground always
         * recalculates; hasChanged is used by populate to decide about the adapter.
         */
        private StatisticBean sb;
        Map<String, Long> sortedCtryTime;
        Map<String, Long> sortedLocTime;
        boolean hasChanged;

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(String... data) {

            // Read before calculating so populate can tell whether the adapter must be rebuilt.
            hasChanged = statisticService.hasChanged();
            if (hasChanged || sb == null) {
                sb = statisticService.calculateStats(preferences, progressor);
                // Both maps are reordered by their time values; the views below rely on this
                // ordering.
                Map<String, Long> ctryTime = sb.getCtryTime();
                sortedCtryTime = Utilities.sortByValues(ctryTime);

                Map<String, Long> locTime = sb.getLocTime();
                sortedLocTime = Utilities.sortByValues(locTime);
            }

            // Results are kept in the task's fields rather than returned.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where the views may be touched.
            populate();
        }

        private void populate() {

            // Hides the dialog that onResume showed; later runs call this again.
            if (progressor != null) {
                progressor.stop();
            }

            tu.info();

            // Colours are read again on each run so a changed colour scheme shows up on the next
            // refresh.
            View v = findViewById(R.id.statsll);
            Context ctx = getApplicationContext();
            v.setBackgroundColor(ColorProvider.getColors(ctx)[Constants.BACKGROUND_1]);

            TextView tk1 = (TextView) findViewById(R.id.sk1);
            tk1.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_1]);

            TextView tk2 = (TextView) findViewById(R.id.sk2);
            tk2.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_1]);

            TextView tk3 = (TextView) findViewById(R.id.sk3);
            tk3.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_1]);

            TextView tk5 = (TextView) findViewById(R.id.sk5);
            tk5.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_1]);

            TextView tv1 = (TextView) findViewById(R.id.sv1);
            tv1.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_2]);

            TextView tv2 = (TextView) findViewById(R.id.sv2);
            tv2.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_2]);

            TextView tv3 = (TextView) findViewById(R.id.sv3);
            tv3.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_3]);

            TextView tva3 = (TextView) findViewById(R.id.sva3);
            tva3.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_2]);

            TextView tvv3 = (TextView) findViewById(R.id.svv3);
            tvv3.setTextColor(ColorProvider.getColors(ctx)[Constants.TEXT_COLOR_2]);

            tk1.setText(lu(R.string.total_distance));
            tv1.setText("" + Utilities.metersToUserdist(sp, sb.getTotalDistance()));

            tk2.setText(lu(R.string.total_time));
            tv2.setText("" + sb.getTotalTime(activity));

            String ctryRes = "";
            String ctryResa = "";
            String ctryRes2 = "";
            Iterator<Entry<String, Long>> iterator;
            DateFormat df = DateFormat.getDateInstance();
            for (iterator = sortedCtryTime.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<String, Long> e = iterator.next();
                ctryRes += Utilities.country(ctx, e.getKey()) + "\n\n\n";
                ctryRes2 += TimeUtils.ms2time(activity, (e.getValue())) + "\n";
                // Distance and last stay time are looked up under the same country key as the time
                // entry.
                Float dist = sb.getCtryDist().get(e.getKey());
                ctryRes2 += Utilities.metersToUserdist(sp, dist) + "\n";
                Long last = sb.getLastStayTime().get(e.getKey());
                ctryRes2 += df.format(last) + "\n";
                ctryResa += lu(R.string.time_spent) + "\n";
                ctryResa += lu(R.string.distance) + "\n";
                ctryResa += lu(R.string.last_visit) + "\n";
            }

            tk3.setText(lu(R.string.countries));
            tva3.setText(ctryResa);
            // trim removes the trailing newlines left by the last entry.
            tv3.setText(ctryRes.trim());
            tvv3.setText(ctryRes2.trim());

            ctryRes = "";
            ctryRes2 = "";
            for (iterator = sortedLocTime.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<String, Long> e = iterator.next();
                // 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes; the loop stops at the first entry
                // below that instead of skipping it.
                if (e.getValue() < 1000 * 60 * 15) {
                    break;
                }
                ctryRes += e.getKey() + "\n";
                ctryRes2 += TimeUtils.ms2time(activity, (e.getValue())) + "  \n";
            }

            tk5.setText(lu(R.string.top_places));


            // The adapter is rebuilt only on the first run or when the statistic service reported
            // a change.
            if (msla == null || hasChanged) {
                msla = new MySimpleArrayAdapter(activity, sortedLocTime, sb);
                activity.setListAdapter(msla);

            }
        }
    }

    /**
     * Each row shows a time spent and a place; localities holds the place keys and alter the
     * stripe index, both in row order, parallel to the adapter's items.
     */
    private class MySimpleArrayAdapter extends ArrayAdapter<String> {
        private final Activity context;
        private List<String> lines1;
        private List<String> localities;
        private List<Integer> alter;

        private StatisticBean sb;


        public MySimpleArrayAdapter(Activity context, Map<String, Long> valuemap, StatisticBean sb) {
            // The backing list starts empty; setData fills it through add.
            super(activity, R.layout.statsrowlayout, new ArrayList<String>());
            this.context = context;
            this.sb = sb;
            setData(valuemap);
        }

        public void setData(Map<String, Long> valuemap) {
            // clear empties the adapter's items, and the three parallel lists are replaced so they
            // stay the same length as those items.
            clear();
            lines1 = new ArrayList<>();
            localities = new ArrayList<>();
            alter = new ArrayList<>();

            Integer count = 0;
            for (Map.Entry<String, Long> e : valuemap.entrySet()) {
                // The same 15-minute cutoff as populate: with times of 20, 10 and 30 minutes in
                // that order, only the first becomes a row.
                if (e.getValue() < 1000 * 60 * 15) {
                    break;
                }
                String ms2time = TimeUtils.ms2time(activity, e.getValue());
                this.add(ms2time);
                lines1.add(ms2time);
                localities.add(e.getKey());
                // count rises by one per row, so alter holds 0, 1, 2 and so on, the row's own
                // index.
                alter.add(count++);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.statsrowlayout, null, true);

            LocationEntity le = sb.locKey2Le(localities.get(position));
            if (le != null) {
                // colors
                View ll = rowView.findViewById(R.id.statsrow);
                // Row backgrounds alternate between the two background colours by their index in
                // alter. For example, rows 0, 2, 4 use the first.
                if (alter.get(position) % 2 == 0) {
                    ll.setBackgroundColor(ColorProvider.getColors(context)[Constants.BACKGROUND_1]);
                } else {
                    ll.setBackgroundColor(ColorProvider.getColors(context)[Constants.BACKGROUND_2]);
                }

                TextView tv1 = (TextView) rowView.findViewById(R.id.stats1);
                // 16 dp is converted to pixels and applied as a pixel size, so the text has the
                // same physical size on every screen density.
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Utilities.dp2px(activity, 16)));
                tv1.setTypeface(null, Typeface.BOLD);
                tv1.setTextColor(ColorProvider.getColors(context)[Constants.TEXT_COLOR_2]);
                tv1.setGravity(Gravity.RIGHT);
                // The minimum width of 150 is in pixels and keeps the time column aligned across
                // rows.
                tv1.setMinWidth(150);
                tv1.setMaxLines(1);
                tv1.setText(lines1.get(position));

                LinearLayout llc = (LinearLayout) rowView.findViewById(R.id.statsrowll);

                String txt;
                // A point of interest replaces the first address line, and the check below then
                // drops the second address line.
                if (le.poi != null) {
                    txt = le.poi.text;
                } else {
                    txt = le.addr0;
                }
                addRowWithText(llc, txt, Constants.TEXT_COLOR_2);

                if (le.poi == null) {
                    txt = le.addr1;
                    addRowWithText(llc, txt, Constants.TEXT_COLOR_2);
                }

                // The last line shows the country name, resolved from addr2 the same way as the
                // keys of the country list.
                txt = Utilities.country(context, le.addr2);
                addRowWithText(llc, txt, Constants.TEXT_COLOR_3);
            }

            return rowView;
        }

        /**
         * adds a single-line text row in the given color
         */
        private void addRowWithText(LinearLayout llc, String txt, int colorconst) {
            // Builds a one-line bold text view at 16 dp in the colour chosen by colorconst and
            // appends it to llc, so each call adds one line below the previous one.
            TextView tvc3 = new TextView(activity);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvc3.setLayoutParams(layoutParams);

            tvc3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Utilities.dp2px(activity, 16)));
            tvc3.setTypeface(null, Typeface.BOLD);
            tvc3.setTextColor(ColorProvider.getColors(context)[colorconst]);
            tvc3.setGravity(Gravity.LEFT);
            tvc3.setMaxLines(1);
            // StringUtils.saveTrim prepares the address or point-of-interest text before display.
            tvc3.setText(StringUtils.saveTrim(txt));
            llc.addView(tvc3);
        }

        /**
         * Returns the list setData built for the current rows; a later setData replaces it with a
         * new list.
         */
        public List<String> getLocalities() {
            return localities;
        }
    }


}
