/*
 * Charts the distance covered on each day of the selected range and keeps the chart current while
 * the tab is visible. onResume starts one BackgroundTask and then a thread that, every five
 * seconds, waits for the current task and starts the next, so each fetch waits for the one before.
 * onPause and onStop interrupt that thread. Each task asks GraphsService for day composites off
 * the UI thread. Then, on the UI thread, it turns them into labels, formatted values and metre
 * distances for BarView, which scales the bars to the largest day.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sb.rml.R;
import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.service.GraphsService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Shows the distance of every day in the selected range as one bar (day composites of
 * GraphsService).
 */
public class RmlGraphsActivity extends Activity implements RmlActivityInterface {

    private static final String TAG = RmlGraphsActivity.class.getName();
    /**
     * Dialog id of the progress dialog; onCreateDialog hands this id to the progressor and every
     * other id to TabUtils.
     */
    private static final int PDID = 0;
    private SharedPreferences sp;
    public Preferences preferences;
    private TabUtils tu;
    private Progressor progressor;
    private GraphsService graphsService;
    /**
     * The latest task; the loop thread blocks on it before replacing it, so it must be set before
     * updateLoop starts the thread, as onResume does.
     */
    private BackgroundTask task;
    /**
     * The reload loop, null while stopped; updateLoop only starts a new one when this is null,
     * which is why stop and refresh clear it after interrupting.
     */
    private Thread thread = null;
    private BarView barView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_graphs);
        View v = findViewById(R.id.graphsll);
        v.setBackgroundColor(ColorProvider.getColors(this)[Constants.BACKGROUND_1]);

        graphsService = ServiceProvider.getInstance(this).graphsService;
        progressor = new Progressor(this, PDID, lu(R.string.preparing), 100);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = new Preferences(this);
        preferences.readPrefs();

        TextView tv = (TextView) findViewById(R.id.rangeinfo);
        tu = new TabUtils(this, preferences, tv);
        tu.setRange(preferences.rangeselector, preferences.rangestart, preferences.rangeend);

        // Created once and attached to g1 only when a non-empty result arrives; later results
        // reuse it through setData.
        barView = new BarView(this);
        barView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        barView.setMinimumHeight((int) Utilities.dp2px(this, 200));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.d(TAG, "onResume");
        // Same as the other tabs: one task at once, then the loop reloads every 5 seconds.
        progressor.start();
        task = new BackgroundTask();
        task.execute();
        updateLoop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop runs from both onPause and onStop; the second call finds thread null and does
        // nothing.
        stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stop();
    }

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
                        // An interrupt from stop or refresh ends the loop at this check or, if it
                        // arrives while task.get waits, as an InterruptedException caught below.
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

    /**
     * Waits for the current task before starting the next one, so only one runs at a time.
     */
    private void populateThread() throws InterruptedException, ExecutionException {
        // Blocks this loop thread, not the UI thread, until the previous fetch has finished; only
        // then is the field replaced and a new fetch started.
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
        if (Utilities.optionItems(item, this)) return true;
        if (item.getItemId() == R.id.timerange) {
            tu.rangeSelect();
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == PDID ? progressor.onCreateDialog(id) : tu.onCreateDialog(id);
    }

    private String lu(int id) {
        return StringUtils.lu(this, id);
    }

    /***
     * restarts the update loop
     */
    @Override
    public void refresh() {
        // No task is started here; the new loop's first pass waits for the current task, then
        // fetches again with the preferences as they now stand.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        updateLoop();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * fetches the day composites of the range in the background and shows them as bars
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {

        private List<CompositeEntity> list;

        @Override
        protected String doInBackground(String... data) {
            // Runs off the UI thread, so only the field is set here; all views are touched in
            // onPostExecute.
            list = graphsService.graphData(preferences, CompositeEntity.TYPE_DAY, progressor);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressor != null) {
                progressor.stop();
            }
            tu.info();

            // The colours are read again on every result, so a changed colour set shows on the
            // next reload without recreating the activity.
            int[] colors = ColorProvider.getColors(getApplicationContext());
            findViewById(R.id.graphsll).setBackgroundColor(colors[Constants.BACKGROUND_1]);
            TextView info = (TextView) findViewById(R.id.cellinfotxt);
            info.setTextColor(colors[Constants.TEXT_COLOR_1]);
            LinearLayout g1 = (LinearLayout) findViewById(R.id.g1);

            // Clearing g1 also detaches barView; its parent is then null, so the next non-empty
            // result adds it back below.
            if (list == null || list.isEmpty()) {
                info.setText(lu(R.string.no_data));
                g1.removeAllViews();
                return;
            }

            boolean metric = RmlPreferencesActivity.isMetric(sp);
            info.setText(lu(R.string.distance) + " (" + lu(metric ? R.string.km : R.string.miles) + ")");

            int n = list.size();
            String[] labels = new String[n];
            String[] texts = new String[n];
            double[] distances = new double[n];
            // At most one decimal, and none when it is zero: 12.34 becomes "12.3" and 5.0 becomes
            // "5".
            DecimalFormat df = new DecimalFormat("0.#");
            for (int i = 0; i < n; i++) {
                CompositeEntity ce = list.get(i);
                labels[i] = TimeUtils.time2DateShort(RmlGraphsActivity.this, ce.time);
                texts[i] = df.format(Utilities.metersToUserdistNumber(sp, ce.distance));
                // Heights use metres while the texts use the user's unit; barHeight only compares
                // bars with each other, so the unit does not change the chart.
                distances[i] = ce.distance;
            }
            barView.setData(labels, texts, distances, colors);
            if (barView.getParent() == null) {
                g1.addView(barView);
            }
        }
    }

    /**
     * Draws one bar per entry, its height proportional to the distance, with the value above
     * and the day below it.
     */
    public static class BarView extends View {

        /**
         * The three arrays are parallel, one slot per bar; they start empty so nothing is drawn
         * before setData.
         */
        private String[] labels = new String[0];
        private String[] texts = new String[0];
        private double[] distances = new double[0];
        private int[] colors;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BarView(Context ctx) {
            super(ctx);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * labels: day of each bar, texts: its value in the user's unit, distances: in metres
         */
        public void setData(String[] labels, String[] texts, double[] distances, int[] colors) {
            this.labels = labels;
            this.texts = texts;
            this.distances = distances;
            this.colors = colors;
            invalidate();
        }

        public int getBarCount() {
            return distances.length;
        }

        /**
         * height of bar i when the tallest bar is maxHeight high
         */
        public float barHeight(int i, float maxHeight) {
            // The maximum is searched again on every call. Example: distances 1000, 4000 and 2000
            // with maxHeight 300 give 75, 300 and 150; if all are zero every bar gets 0 instead of
            // a division by zero.
            double max = 0;
            for (double d : distances) {
                max = Math.max(max, d);
            }
            return max > 0 ? (float) (distances[i] / max * maxHeight) : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int n = distances.length;
            // Without colours from setData nothing can be painted, so the view stays blank.
            if (n == 0 || colors == null) return;

            // One text line is 1.5 times the text size; two such lines are kept free, for the
            // value above the tallest bar and the day label under the bars.
            float line = paint.getTextSize() * 1.5f;
            float slot = (float) getWidth() / n;
            float maxHeight = getHeight() - 2 * line;
            // Labels that would overlap their neighbours are thinned out to every step-th bar.
            float widest = 0;
            for (String l : labels) {
                widest = Math.max(widest, paint.measureText(l));
            }
            // Example: widest label 60 px, slots 20 px wide: ceil(64 / 20) = 4, so values and
            // labels appear on bars 0, 4, 8 and so on, with 4 px between neighbours; when labels
            // fit, step stays 1.
            int step = Math.max(1, (int) Math.ceil((widest + 4) / slot));

            for (int i = 0; i < n; i++) {
                float h = barHeight(i, maxHeight);
                // Each bar fills the middle 80 percent of its slot, leaving 10 percent free on
                // either side.
                float left = i * slot + slot * 0.1f;
                float right = (i + 1) * slot - slot * 0.1f;
                float bottom = getHeight() - line;
                float cx = i * slot + slot / 2;
                // Even and odd bars alternate between two text colours, so neighbouring bars stay
                // distinguishable.
                paint.setColor(colors[i % 2 == 0 ? Constants.TEXT_COLOR_2 : Constants.TEXT_COLOR_3]);
                canvas.drawRect(left, bottom - h, right, bottom, paint);
                if (i % step == 0) {
                    paint.setColor(colors[Constants.TEXT_COLOR_2]);
                    // The value's baseline sits a third of a line above the bar top, the day
                    // label's a third of a line above the bottom edge of the view.
                    canvas.drawText(texts[i], cx, bottom - h - line / 3, paint);
                    paint.setColor(colors[Constants.TEXT_COLOR_1]);
                    canvas.drawText(labels[i], cx, getHeight() - line / 3, paint);
                }
            }
        }
    }
}
