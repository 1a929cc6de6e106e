/*
 * Builds an HTML diary of the previous 29 days, each with the time and place of the first and last
 * record and the distance covered, and shows it in a WebView. Days without records are left out.
 * The whole page is built synchronously in onCreate from the location service.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sb.rml.R;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.DayBean;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.List;

public class RmlDiaryActivity extends Activity {
	private static final String TAG = RmlDiaryActivity.class.getName();
	
	private WebView wv;
	private LocationService locationService; 	
	private SharedPreferences sp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.d(TAG, "onCreate");       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        wv = (WebView) findViewById(R.id.infowv);
        locationService = ServiceProvider.getInstance(this).locationService;
        String text = createText();
        // An XML declaration is put before the HTML so the page is read as UTF-8.
        String meta = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        wv.loadData(meta + text, "text/html", "UTF-8");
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
	
	private String createText() {
		StringBuilder sb = new StringBuilder();
		// Starts at 1, so today is never listed.
		for (int i = 1; i < 30; i++) {
			long from = TimeUtils.daysAgoFromNow(i);
			// The fetch window starts one day earlier than from (p), up to 99 records; only
			// records at or after from are counted for the day.
			long p = TimeUtils.daysAgoFromNow(i + 1);
			long to = TimeUtils.endingTimeOf(from, TimeUtils.TYPE_DAY);
			Ln.d(TAG, "from: " + TimeUtils.time2DateTime(this, from));
			Ln.d(TAG, "p: " + TimeUtils.time2DateTime(this, p));
			Ln.d(TAG, "to: " + TimeUtils.time2DateTime(this, to));
			List<LocationEntity> list = locationService.fetchData(p, to, 99);
			locationService.prepareData(list, true);
			DayBean db = new DayBean();
			for (LocationEntity loc : list) {
				if (loc.time >= from) {
					Ln.d(TAG, "ddd: " + loc);
					db.add(loc);
				}
			}
			// No record passed the filter, so the day is skipped.
			if (db.firstEntry != null) {
				Ln.d(TAG, "fe: " + db.firstEntry);
				sb.append("" + TimeUtils.time2Date(this, db.firstEntry.time));
				sb.append("<br/>");
				sb.append("got out at " + TimeUtils.time2Time(this, db.firstEntry.time));
				sb.append(" at " + Utilities.locKey(db.firstEntry));
				sb.append("<br/>");
				sb.append("finally got back at " + TimeUtils.time2Time(this, db.lastEntry.time));
				sb.append(" at " + Utilities.locKey(db.lastEntry));
				sb.append("<br/>");
				// The distance is shown in the user's chosen unit, read from the default shared
				// preferences.
				sb.append("distance: " + Utilities.metersToUserdist(sp, db.distance));
				sb.append("<br/>");
				sb.append("<hr/>");
			}
		}
		return sb.toString();
	}
}
