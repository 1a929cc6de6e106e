/*
 * Shows one stored location from a list on a map, with a table of its details and buttons to step
 * to neighbouring entries. onCreate builds the MapView and reads the selected index into pos.
 * onStart shows a progress dialog and runs a background task that reads the location list from the
 * launching intent. When the task finishes, it collapses repeated POIs, wires the navigation
 * buttons and calls showLocs. The field pos is the shared cursor that showLocs, info and the
 * button listeners all read and move.
 */
package com.sb.rml.tabs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sb.rml.R;
import com.sb.rml.overlays.AccuracyOverlay;
import com.sb.rml.overlays.PathOverlay;
import com.sb.rml.overlays.StepsOverlay;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Tween;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowOnMapActivity extends MapActivity {

	private static final String TAG = ShowOnMapActivity.class.getName();

	/**
	 * Dialog id handed to Progressor and routed back through onCreateDialog.
	 */
	private static final int PDID = 0;

	private SharedPreferences sp;
	private LocationService locationService;
	private MapView mapView;
	private MapController mapController;

	private Progressor progressor;
	private BackgroundTask task;

	/**
	 * Index of the displayed entry in the item list; showLocs only moves it when the result stays
	 * inside the list bounds.
	 */
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.d(TAG, "onCreate");
		setContentView(R.layout.showonmap);
		locationService = ServiceProvider.getInstance(this).locationService;
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		LinearLayout layout = (LinearLayout) findViewById(R.id.mapContainer3);

		// Create the map view programmatically
		String key = getResources().getString(R.string.apiKey_prod);
		// Debug builds use the dev map key and other builds the prod key, because the MapView is
		// built in code with that key.
		if (Utilities.isDebugBuild(this))
			key = getResources().getString(R.string.apiKey_dev);
		mapView = new MapView(this, key);

		// Add it to the layout
		layout.addView(mapView);

		ImageView ziniv = (ImageView) findViewById(R.id.ziniv);
		ImageView zoutiv = (ImageView) findViewById(R.id.zoutiv);

		ziniv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.getController().zoomIn();
			}
		});

		zoutiv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.getController().zoomOut();
			}
		});
		// Requires the launching intent to carry extras with this index; it indexes the list
		// before duplicate POIs are collapsed.
		pos = getIntent().getExtras().getInt(RmlBrowseActivity.POSITION);

		View v = findViewById(R.id.somll);
		if (v != null) {
			v.setBackgroundColor(ColorProvider.getColors(this)[Constants.BACKGROUND_1]);
		}

		String t = lu(R.string.preparing);
		progressor = new Progressor(this, PDID, t, 100);
	}

	@Override
	protected void onStart() {
		super.onStart();
		progressor.start();
		task = new BackgroundTask();
		task.execute();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Builds the detail rows for items[pos]. The entry at pos-1, if any, supplies the end time of
	 * the stay, so time spent is next.time minus le.time. At pos 0 there is no such entry, so the
	 * stay is measured up to the current time.
	 */
	private void info(List<LocationEntity> items) {
		LocationEntity next = null, le = items.get(pos);
		if (pos > 0)
			next = items.get(pos - 1);
		long n = System.currentTimeMillis();
		if (next != null)
			n = next.time;
		Map<String, String> m = new HashMap<String, String>();
		List<String> keys = new ArrayList<String>();
		String weekday = TimeUtils.time2weekday(this, le.time);
		String timeStr = weekday + " " + TimeUtils.time2DateTime(this, le.time);
		addRow(lu(R.string.time), timeStr, keys, m);
		addRow(lu(R.string.time_spent), TimeUtils.ms2time(this, n - le.time), keys, m);
		long dur = System.currentTimeMillis() - le.time;
		addRow(lu(R.string.last_arrived), TimeUtils.ms2time(this, dur), keys, m);
		addRow(lu(R.string.accuracy), Utilities.metersToUserdist(sp, le.accuracy), keys, m);
		// An altitude of zero or less is treated as unrecorded and shown as unknown.
		if (le.altitude > 0.0) {
			addRow(lu(R.string.altitude), Utilities.metersToUserdist(sp, le.altitude), keys, m);
		} else {
			addRow(lu(R.string.altitude), lu(R.string.unknown), keys, m);
		}
		buildRows(keys, m);
	}

	/**
	 * The key list keeps the display order, which the HashMap alone would not. A repeated key
	 * would appear twice and show the later value both times.
	 */
	private void addRow(String key, String value, List<String> keys, Map<String, String> m) {
		m.put(key, value);
		keys.add(key);
	}

	private void buildRows(List<String> keys, Map<String, String> rows) {
		TableLayout tl = (TableLayout) findViewById(R.id.somtl);
		// Clears the earlier rows so that each navigation click replaces the table instead of
		// appending to it.
		tl.removeAllViews();
		TableRow tr;
		for (String key : keys) {
			String val = rows.get(key);
			TextView tv1 = new TextView(this);
			tv1.setText(key);
			tv1.setTextSize(15);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_1]);
			TextView tv2 = new TextView(this);
			// tv2 stays empty and serves as a spacer column between the label and the
			// right-aligned value.
			TextView tv3 = new TextView(this);
			tv3.setText(val);
			tv3.setTextSize(15);
			tv3.setTypeface(null, Typeface.BOLD);
			tv3.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_2]);
			tv3.setGravity(Gravity.RIGHT);
			tr = new TableRow(this);
			tr.addView(tv1);
			tr.addView(tv2);
			tr.addView(tv3);
			tl.addView(tr);
		}
	}

	/**
	 * Moves pos by inc (0 on first show, ±1 from the buttons) and redraws. An out-of-range move
	 * does nothing, so the buttons simply stop at either end of the list.
	 */
	private void showLocs(List<LocationEntity> items, int inc, boolean zoom) {
		Ln.d(TAG, "items: " + items.size() + " inc: " + inc + " pos:" + pos);
		if (pos + inc < items.size() && pos + inc >= 0) {
			pos += inc;
			LocationEntity le = items.get(pos);
			info(items);
			GeoPoint gp1 = loc2gp(le);
			// gpl holds the current point and up to two neighbours; it is used only to fit the
			// view when zoom is true.
			List<GeoPoint> gpl = new ArrayList<GeoPoint>();
			List<LocationEntity> locs = new ArrayList<LocationEntity>();
			gpl.add(gp1);
			locs.add(le);
			if (pos > 0) {
				LocationEntity loc = items.get(pos - 1);
				GeoPoint gp2 = loc2gp(loc);
				gpl.add(gp2);
				locs.add(loc);
			}
			if (pos < items.size() - 1) {
				LocationEntity loc = items.get(pos + 1);
				GeoPoint gp3 = loc2gp(loc);
				gpl.add(gp3);
				locs.add(loc);
			}
			List<Overlay> mapOverlays = mapView.getOverlays();
			// Old overlays are cleared so repeated navigation does not stack them. The new ones
			// are added accuracy, path, then steps, so each later overlay is drawn over the
			// earlier ones.
			mapOverlays.clear();

			AccuracyOverlay accuracyOverlay = new AccuracyOverlay(locs);
			mapOverlays.add(accuracyOverlay);
			PathOverlay overlay = new PathOverlay(items);
			mapOverlays.add(overlay);
			StepsOverlay so = new StepsOverlay(this, items, pos);
			mapOverlays.add(so);

			// mapController is first assigned here, so setMapBoundsToPois relies on showLocs
			// having run.
			mapController = mapView.getController();
			if (zoom)
				Utilities.fitPoints(mapController, gpl);
			mapController.animateTo(gp1);
		}
	}

	/**
	 * Converts degrees to the integer microdegrees GeoPoint expects, e.g. 48.137154 becomes
	 * 48137154; the cast truncates toward zero.
	 */
	private GeoPoint loc2gp(LocationEntity l) {
		int latitude = (int) (l.latitude * 1e6);
		int longitude = (int) (l.longitude * 1e6);
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * Animates the visible span from its current value to the target, both in microdegrees. On
	 * each tick, strongEaseIn computes start plus an eased fraction of the change, and the result
	 * is applied with zoomToSpan; the tween is started with a duration of 500.
	 */
	public void slowZoom(int latE6spanTarget, int lonE6spanTarget) {
		final float initialLatE6span = mapView.getLatitudeSpan();
		final float initialLonE6span = mapView.getLongitudeSpan();
		final float latSpanChange = latE6spanTarget - initialLatE6span;
		final float lonSpanChange = lonE6spanTarget - initialLonE6span;

		Tween.TweenCallback callback = new Tween.TweenCallback() {

			@Override
			public void onTick(float time, long duration) {
				float latSpan = Tween.strongEaseIn(time, initialLatE6span, latSpanChange, duration);
				float lonSpan = Tween.strongEaseIn(time, initialLonE6span, lonSpanChange, duration);
				Ln.d(TAG, "time: " + time + ", dur: " + duration + ", lats: " + latSpan + ", lons: " + lonSpan);
				mapView.getController().zoomToSpan((int) latSpan, (int) lonSpan);
			}

			@Override
			public void onFinished() {
			}
		};

		Tween tween = new Tween(callback);
		tween.start(500);
	}

	/**
	 * A single point only recentres the map and leaves the zoom unchanged. Otherwise the bounding
	 * box of all points is widened by the padding factors, zoomed to, and centred on its midpoint.
	 */
	public void setMapBoundsToPois(List<GeoPoint> items, double hpadding, double vpadding) {

		if (items.size() == 1) {
			mapController.animateTo(items.get(0));
		} else {
			int minLatitude = Integer.MAX_VALUE;
			int maxLatitude = Integer.MIN_VALUE;
			int minLongitude = Integer.MAX_VALUE;
			int maxLongitude = Integer.MIN_VALUE;

			for (GeoPoint item : items) {
				int lat = item.getLatitudeE6();
				int lon = item.getLongitudeE6();

				maxLatitude = Math.max(lat, maxLatitude);
				minLatitude = Math.min(lat, minLatitude);
				maxLongitude = Math.max(lon, maxLongitude);
				minLongitude = Math.min(lon, minLongitude);
			}

			maxLatitude = maxLatitude + (int) ((maxLatitude - minLatitude) * hpadding);
			minLatitude = minLatitude - (int) ((maxLatitude - minLatitude) * hpadding);
			maxLongitude = maxLongitude + (int) ((maxLongitude - minLongitude) * vpadding);
			minLongitude = minLongitude - (int) ((maxLongitude - minLongitude) * vpadding);

			mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
			mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Utilities.optionItems(item, this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Lets the Progressor build the dialog it requested under PDID.
		return progressor.onCreateDialog(id);
	}

	/**
	 * Loads the serialized list off the UI thread; the returned string is unused.
	 */
	private class BackgroundTask extends AsyncTask<String, Void, String> {

		List<LocationEntity> items;

		@Override
		protected String doInBackground(String... data) {
			items = (List<LocationEntity>) getIntent().getExtras().getSerializable(RmlBrowseActivity.ITEMS);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Fills the bar to its maximum before stopping so the dialog closes at complete.
			if (progressor != null) {
				progressor.incrementProgressBy(progressor.getMax());
				progressor.stop();
			}
			// Drop consecutive entries that belong to the same POI, keeping pos on the same entry
			LocationEntity previous = null;
			// i is the index in the original list. Example: for A, A', B with pos 2, removing A'
			// at i=1 gives pos 1, which is B in the shortened list. If the selected entry itself
			// is removed, pos falls back to the kept entry of its run.
			int i = 0, selected = pos;
			for (Iterator<LocationEntity> iter = items.iterator(); iter.hasNext();) {
				LocationEntity loc = iter.next();
				if (previous != null && locationService.samePoi(loc, previous)) {
					iter.remove();
					if (i <= selected)
						pos--;
				}
				// previous advances even past removed entries, so each entry is compared with its
				// immediate original predecessor.
				previous = loc;
				i++;
			}
			ImageView p = (ImageView) findViewById(R.id.somprevious);
			// The previous button moves to a higher index and the next button to a lower one; both
			// listeners share this collapsed list.
			p.setOnClickListener(new NavButtonListener(mapView, items, +1));
			ImageView n = (ImageView) findViewById(R.id.somnext);
			n.setOnClickListener(new NavButtonListener(mapView, items, -1));

			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(false);
			showLocs(items, 0, true);
		}

	}

	/**
	 * The MapView constructor argument is not stored; clicks only call showLocs without zooming.
	 */
	private class NavButtonListener implements View.OnClickListener {
		private int inc;
		private List<LocationEntity> items;

		public NavButtonListener(MapView mapView, List<LocationEntity> items, int inc) {
			this.items = items;
			this.inc = inc;
		}

		@Override
		public void onClick(View v) {
			showLocs(items, inc, false);
		}
	}

	/**
	 * Resolves a string resource through StringUtils.
	 */
	private String lu(int id) {
		return StringUtils.lu(this, id);
	}
}
