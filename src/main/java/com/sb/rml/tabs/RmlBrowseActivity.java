/*
 * Shows a list of location records and of day, month and year groups, either loaded from the
 * location service for the saved time range or taken from the ITEMS list passed in the launching
 * intent. onResume starts one load at once plus a worker thread that waits for the previous load,
 * starts another, then sleeps five seconds, and repeats until onPause or onStop interrupt it.
 * Tapping a group opens a nested instance of this activity holding that group's records; tapping a
 * record with an address opens the map around it. Long-press menus delete records, groups or POIs
 * or open the POI screen, with the slow work done in AsyncTasks.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sb.rml.R;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.persistence.RmlBrowseListable;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.PoiService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.tabs.utils.BrowseListAdapter;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class RmlBrowseActivity extends ListActivity implements RmlActivityInterface {
	private static final String TAG = RmlBrowseActivity.class.getName();
	
	// activity ids
	private static final int RESULT_POI = 4711;

	// progress dialog ids
	private static final int PDID = 0;
	/**
	 * Each Progressor gets its own dialog id so onCreateDialog can route by id; any other id falls
	 * through to TabUtils.
	 */
	private static final int POIDID = 2;
	private static final int DELDID = 3;
	
	// reload the list from the service unless items were passed in
	private boolean update = true;

	private ListView listView;
	/**
	 * Replaced wholesale by each reload on the UI thread, so a position captured earlier (menu,
	 * dialog) may no longer be valid; hence the bounds checks below.
	 */
	private List<RmlBrowseListable> items;
	private Activity self;
	private BrowseListAdapter listAdapter;
	private Progressor progressor;
	private Progressor progressorPoi;
	private Progressor progressorDel;
	private LocationService service;
	private PoiService poiService;
	private TabUtils tu;
	public Preferences preferences;
	
	/**
	 * The refresh worker; null whenever no loop runs, and updateLoop only starts one when it is
	 * null.
	 */
	private Thread thread = null;
	/**
	 * Most recent load; populateThread waits on it before starting the next, so loads from the
	 * loop never overlap.
	 */
	private BackgroundTask task;

	// to pass along data
	public static final String LOCATION_ENTITY = "locationEntity";
	public static final String ITEMS = "items";
	public static final String POSITION = "position";

	@Override
	public void onCreate(Bundle icicle) {
		Ln.d(TAG, "onCreate");
		
		super.onCreate(icicle);
		setContentView(R.layout.tabs_browse);
		
		self = this;
		service = ServiceProvider.getInstance(this).locationService;
		poiService = ServiceProvider.getInstance(this).poiService;
		Bundle bundle = getIntent().getExtras();
		// Extras mean a nested view: the passed list is copied and service reloads are turned off
		// for this instance.
		if (bundle != null) {
			List<RmlBrowseListable> its = (List<RmlBrowseListable>) bundle.getSerializable(ITEMS);
			items = new ArrayList<RmlBrowseListable>();
			for (RmlBrowseListable rbl : its) {
				items.add(rbl);
			}
			update = false;
		}
		// Top-level launch: start empty and fill the list from the service.
		if (items == null) {
			items = new ArrayList<RmlBrowseListable>();
			update = true;
		}
		listAdapter = new BrowseListAdapter(this, RESULT_POI, items, true);
		setListAdapter(listAdapter);
		listView = getListView();
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		String t = StringUtils.lu(this, R.string.preparing);
		// All three progress dialogs share the "preparing" text and a maximum of 100.
		progressor = new Progressor(this, PDID, t, 100);
		progressorPoi = new Progressor(this, POIDID, t, 100);
		progressorDel = new Progressor(this, DELDID, t, 100);
		preferences = new Preferences(this);
		preferences.readPrefs();
		
		TextView tv = (TextView) findViewById(R.id.rangeinfo);
		tu = new TabUtils(this, preferences, tv);
		
		// Shows the saved range selection in the rangeinfo view.
		tu.setRange(preferences.rangeselector, preferences.rangestart, preferences.rangeend);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ln.d(TAG, "onResume");
		// The first loop cycle waits on this task and then starts a second load straight away, so
		// two loads run back to back on resume before the five-second rhythm begins.
		task = new BackgroundTask();
		task.execute();
		progressor.start();
		updateLoop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Called from both onPause and onStop; stop is harmless the second time because the thread
		// reference was cleared.
		stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stop();
	}
	
	protected void stop() {
		// The interrupt is seen at the loop condition, or by task.get(), whose
		// InterruptedException ends the loop.
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
	}
	
	// reloads the list every 5 seconds until the thread is interrupted
	private synchronized void updateLoop() {
		// Synchronized with the null check, so only one worker exists per activity; any exception
		// from a load also ends the loop.
		if(thread == null){
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					try {
						while (! Thread.currentThread().isInterrupted()) {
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
			thread = new Thread(null, runner, this.getClass().getName());
			thread.start();
		}
	}
	
	/**
	 * Blocks until the previous load finishes before starting the next; an ExecutionException from
	 * that load stops the loop.
	 */
	private void populateThread() throws InterruptedException, ExecutionException {
		task.get();
		task = new BackgroundTask();
		task.execute();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions beyond the current list are ignored.
		if (position > items.size() -1) return;
		final RmlBrowseListable rbl = items.get(position);
		if (rbl instanceof LocationEntity) {
			Ln.d(TAG, "rbl: " + rbl);
			final LocationEntity le = (LocationEntity) rbl;
			// Only records accepted by Utilities.checkAddress open the map; others do nothing on
			// tap.
			if (Utilities.checkAddress(this, le)) {
				// Loads up to 1000 records from two days before to two days after the record,
				// reversed, then finds the clicked record by id. Example: five records with the
				// match third gives i = 2; with no match i ends at list.size().
				long from = TimeUtils.daysAgoFrom(le.time, 2);
				long to = TimeUtils.daysAheadFrom(le.time, 2);
				List<LocationEntity> list = service.fetchData(from, to, 1000);
				service.prepareData(list, true);
				Collections.reverse(list);
				int i = 0;
				int sid = items.get(position).getId();
				Ln.d(TAG, "looking for: " + sid);
				for (LocationEntity e : list) {
					Ln.d(TAG, "cmp: " + le.getId());
					if (e.getId() == sid) break;
					i++;
				}
				Intent it = new Intent(this, ShowOnMapActivity.class);
				it.putExtra(POSITION, i);
				it.putExtra(ITEMS, (ArrayList<LocationEntity>) list);
				startActivity(it);
			}
		} else if (rbl instanceof CompositeEntity) {
			CompositeEntity ce = (CompositeEntity) rbl;
			Intent i = new Intent(this, RmlBrowseActivity.class);
			// A day group opens its records directly, or shows a toast and stays if the day is
			// empty; other groups pass the browse list between the start and end of their period.
			// The nested instance never reloads.
			if (ce.type == CompositeEntity.TYPE_DAY) {
				List<LocationEntity> data = service.dayList(ce.time, progressor);
				if (data.size() == 0) {
					String t = StringUtils.lu(this, R.string.no_data);
					Toast.makeText(this, t, Toast.LENGTH_LONG).show();
					return;
				}
				i.putExtra(ITEMS, (ArrayList<LocationEntity>) data);
			} else {
				long startingTimeOf = TimeUtils.startingTimeOf(rbl.getTime(), ce.type);
				long endingTimeOf = TimeUtils.endingTimeOf(startingTimeOf, ce.type);
				i.putExtra(ITEMS, (ArrayList<RmlBrowseListable>) service.fetchBrowseList(startingTimeOf, endingTimeOf, false, progressor));
			}
			startActivity(i);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list's own menu; row bounds are checked because a reload may have shortened the
		// list.
		if (v.getId() == listView.getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.position > items.size() -1) return;
			if (items.get(info.position) instanceof LocationEntity) {
				LocationEntity le = (LocationEntity) items.get(info.position);
				if (!Utilities.checkAddress(this, le)) {
					menu.setHeaderTitle(StringUtils.lu(this, R.string.unknown));
				} else {
					menu.setHeaderTitle(le.addr0 + ", " + le.addr1 + ", " + le.addr2);
					// "Define POI" (id 0) only for records with an address not flagged celllist;
					// "delete record" (id 1) always; "delete POI" (id 2) only when a POI is
					// attached.
					if (!le.celllist){
						menu.add(0, 0, 0, StringUtils.lu(this, R.string.ctxmenu_def_poi));
					}
				}
				menu.add(0, 1, 1, StringUtils.lu(this, R.string.ctxmenu_del_rec));
				if (le.poi != null) {
					menu.add(0, 2, 2, StringUtils.lu(this, R.string.ctxmenu_del_poi));
				}
			} else if (items.get(info.position) instanceof CompositeEntity) {
				CompositeEntity ce = (CompositeEntity) items.get(info.position);
				// For groups, id 0 always means delete that day, month or year; the header shows
				// the period.
				if (ce.type == CompositeEntity.TYPE_DAY) {
					menu.setHeaderTitle(TimeUtils.time2Date(getApplicationContext(), ce.time));
					menu.add(0, 0, 0, StringUtils.lu(this, R.string.delete_day));
				} else if (ce.type == CompositeEntity.TYPE_MONTH) {
					menu.setHeaderTitle(TimeUtils.time2MonthYear(getApplicationContext(), ce.time));
					menu.add(0, 0, 0, StringUtils.lu(this, R.string.delete_month));
				} else if (ce.type == CompositeEntity.TYPE_YEAR) {
					menu.setHeaderTitle(TimeUtils.time2Year(getApplicationContext(), ce.time));
					menu.add(0, 0, 0, StringUtils.lu(this, R.string.delete_year));
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		// The row may be gone already if a reload replaced the list while the menu was open.
		if (info.position > items.size() -1) return true;
		if (items.get(info.position) instanceof CompositeEntity) {
			// Item id 0 means delete for a group, but define POI for a record.
			final CompositeEntity ce = (CompositeEntity) items.get(info.position);
			if (menuItemIndex == 0) {
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The group deletion runs on the UI thread inside the dialog callback, not
						// in a background task.
						service.deleteComposite(ce, null);
						// Checked again because the list may have been replaced while the
						// confirmation dialog was open.
						if (info.position <= items.size() -1) {
							items.remove(info.position);
						}
						// A top-level instance updates its adapter in place; a nested instance
						// installs a new adapter over the same list.
						if (update) {
							listAdapter.setItems(items);
							listAdapter.notifyDataSetChanged();
						} else {
							listAdapter = new BrowseListAdapter(self, RESULT_POI, items, true);
							setListAdapter(listAdapter);
						}
						String t = StringUtils.lu(getApplicationContext(), R.string.records_deleted);
						Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
					}
				};
				String t = StringUtils.lu(getApplicationContext(), R.string.confirm_delete_day_text);
				if (ce.type == CompositeEntity.TYPE_MONTH) {
					t = StringUtils.lu(getApplicationContext(), R.string.confirm_delete_month_text);
				} else if (ce.type == CompositeEntity.TYPE_YEAR) {
					t = StringUtils.lu(getApplicationContext(), R.string.confirm_delete_year_text);
				}
				confirmDialog(t, yesListener);
			}
		} else {
			// Every row that is not a CompositeEntity is treated as a LocationEntity here.
			final LocationEntity le = (LocationEntity) items.get(info.position);
			if (menuItemIndex == 0) {
				Intent i = new Intent(this, PoiActivity.class);
				i.putExtra(LOCATION_ENTITY, le);
				// Its result triggers the cache clearing in onActivityResult.
				startActivityForResult(i, RESULT_POI);
			} else if (menuItemIndex == 1) {
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The row is removed at once while the service deletion is still running
						// in the background.
						BackgroundTaskForDeletion tsk = new BackgroundTaskForDeletion(le);
						tsk.execute();
						progressorDel.start();
						if (info.position <= items.size() -1) {
							items.remove(info.position);
						}
						if (update) {
							listAdapter.setItems(items);
							listAdapter.notifyDataSetChanged();
						} else {
							listAdapter = new BrowseListAdapter(self, RESULT_POI, items, true);
							setListAdapter(listAdapter);
						}							
					}
				};
				String t = StringUtils.lu(getApplicationContext(), R.string.confirm_delete_location_text);
				confirmDialog(t, yesListener);
			} else if (menuItemIndex == 2) {
				// The POI row stays visible; onPostExecute empties items of a top-level instance
				// so the next reload rebuilds it.
				BackgroundTaskForPoi tsk = new BackgroundTaskForPoi(le.poi);
				tsk.execute();
				progressorPoi.start();
			}
		}
		return true;
	}
	
	private void confirmDialog(String message, DialogInterface.OnClickListener yesListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_delete);
		// Not cancelable, so the user must press yes or no; yes runs the given listener, no only
		// closes the dialog.
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(R.string.yes, yesListener)
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu entries are tried first; timerange then opens the range selection.
		if (Utilities.optionItems(item, this)) return true;
		if (item.getItemId() == R.id.timerange) {
			tu.rangeSelect();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so caches are cleared even when the POI screen was cancelled.
		if (requestCode == RESULT_POI) {
			Ln.d(TAG, "returned from activity: " + requestCode);
			// Clears the list and the service caches after the POI screen returns, so data is
			// fetched again; a nested instance never reloads and keeps its items.
			if (update) items = new ArrayList<RmlBrowseListable>();
			ServiceProvider.getInstance(this).statisticService.clear();
			ServiceProvider.getInstance(this).locationService.clear();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Progress dialog ids go to their Progressor; every other id is assumed to belong to
		// TabUtils.
		return (id == progressor.getId()) ? progressor.onCreateDialog(id) : 
			(id == progressorPoi.getId()) ? progressorPoi.onCreateDialog(id) : 
				(id == progressorDel.getId()) ? progressorDel.onCreateDialog(id) : tu.onCreateDialog(id);
	}
	
	/**
	 * Loads the browse list off the UI thread; the list and adapter are changed only inside
	 * runOnUiThread. onPostExecute closes the progress dialog even when a nested instance loaded
	 * nothing.
	 */
	private class BackgroundTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... data) {
			populate();
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			if (progressor != null) progressor.stop();
		}
		private void populate() {
			Ln.d(TAG, "updateLoop running...");
			if (update) {
				// The range comes from the preferences read in onCreate.
				final List<RmlBrowseListable> list = service.fetchBrowseList(preferences, progressor);
				Runnable runner = new Runnable() {
					@Override
					public void run() {
						tu.info();
						// The list reference is swapped, not merged, which is why stale positions
						// must be checked elsewhere.
						items = list;
						listAdapter.setItems(items);
						listAdapter.notifyDataSetChanged();
					}
				};
				runOnUiThread(runner);
			}
		}
	}
	
	private class BackgroundTaskForDeletion extends AsyncTask<String, Void, String> {
		private LocationEntity le;
		public BackgroundTaskForDeletion(LocationEntity le) {
			this.le = le;
		}
		@Override
		protected String doInBackground(String... data) {
			// Deletes the record, then calls writeComposite with the same progress dialog before
			// the toast is shown.
			service.deleteLocation(le, progressorDel);
			service.writeComposite(progressorDel);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			if (progressorDel != null) progressorDel.stop();
			String t = StringUtils.lu(getApplicationContext(), R.string.record_deleted);
			Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
		}
	}
	
	private class BackgroundTaskForPoi extends AsyncTask<String, Void, String> {
		private PoiEntity poi;
		public BackgroundTaskForPoi(PoiEntity poi) {
			this.poi = poi;
		}
		@Override
		protected String doInBackground(String... data) {
			poiService.deletePoi(poi, progressorPoi);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			if (progressorPoi != null) progressorPoi.stop();
			// Only the items field is emptied; the adapter is left alone until the next reload
			// sets both.
			if (update) items = new ArrayList<RmlBrowseListable>();
			String t = StringUtils.lu(getApplicationContext(), R.string.poi_deleted);
			Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void refresh() {
		// Restarts the periodic reload with a new worker; the interrupted worker may still be
		// finishing its current load.
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
		updateLoop();
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
