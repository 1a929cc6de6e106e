/*
 * Shows stored location history on a Google MapView with a my-location overlay, a path overlay and
 * a heat-map overlay. onCreate builds the map and the zoom and fit buttons. onResume shows a
 * progress dialog, starts one BackgroundTask and starts a polling thread that repeatedly waits for
 * the running task and starts another. Each task loads entries from LocationService into the
 * shared items field on a worker thread, then on the UI thread hides the progress dialog and
 * creates or updates the overlays. The refit flag makes the next finished load fit the map to the
 * points, and onPause and onStop interrupt the polling thread and turn off the my-location
 * overlay.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.sb.rml.R;
import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.gps.BestLocationProvider;
import com.sb.rml.overlays.HeatMapOverlay;
import com.sb.rml.overlays.PathOverlay;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Main activity for Google Map based location history.
 *
 */
public class RmlMapActivity extends MapActivity implements RmlActivityInterface {
    private static final String TAG = RmlMapActivity.class.getName();
    /**
     * Extras key for a serialized LocationEntity; if it is present, onResume animates the map to
     * that entry.
     */
    public static final String LOCATION_ENTITY = "locationEntity";

    private RmlMapActivity activity;
    /**
     * Dialog id of the progress dialog; onCreateDialog hands this id to Progressor and every other
     * id to TabUtils.
     */
    private static final int PDID = 0;
    /**
     * Most recently started load; populateThread blocks on it so the polling loop does not start a
     * load while its previous one runs.
     */
    private BackgroundTask task;
    private MapView mapView;
    /**
     * Index chosen in the map type dialog, passed to HeatMapOverlay and shown as the dialog's
     * checked entry.
     */
    private int maptype;
    private AlertDialog mtDialog;
    /**
     * Entries from the latest load, written on the AsyncTask worker thread and read by the
     * overlays and refit on the UI thread.
     */
    private List<LocationEntity> items;

    private Progressor progressor;        // progressing dialog

    /**
     * Size of the ring buffer of recent samples used by refit(false).
     */
    private static final int MIN_SAMPLES = 10;
    private LocationService locationService;
    private MyLocationOverlay myLocationOverlay=null;
	private HeatMapOverlay heatMapOverlay = null;
	private PathOverlay pathOverlay = null;
	
	/**
	 * Set when any extras arrive in onResume and never reset, so the my-location display stays off
	 * for the rest of this activity instance.
	 */
	private boolean disableMyLocation=false;
	/**
	 * True only until the first load runs populate, so writeComposite runs once after onCreate.
	 */
	private boolean firstcall=false;
    /**
     * Asks for one fit of the map to the points after the next finished load; handleOverlays
     * clears it.
     */
    private boolean refit = false;
    /**
     * Polling thread; null means none is running, which is the check updateLoop uses before
     * starting one.
     */
    private Thread thread = null;

    // preferences
    public Preferences preferences;

    private SharedPreferences sp;
    private TabUtils tu;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.d(TAG, "onCreate");

        this.activity = this;

        // layout with map view widget
        setContentView(R.layout.tabs_map);

        locationService = ServiceProvider.getInstance(this).locationService;

        // attach mapview
        LinearLayout layout = (LinearLayout) findViewById(R.id.mapContainer1);
        String key= getResources().getString(R.string.apiKey_prod);
        // Debug builds use the development key and other builds the production key; MapView needs
        // the key because it is created in code here.
        if(Utilities.isDebugBuild(this)){
        	key= getResources().getString(R.string.apiKey_dev);
        }
		mapView = new MapView(this,key);
        layout.addView(mapView);

        // get imageviews
        ImageView ziniv = (ImageView) findViewById(R.id.ziniv);
        ImageView zoutiv = (ImageView) findViewById(R.id.zoutiv);
        ImageView fitbutton = (ImageView) findViewById(R.id.fitbutton);

        // click handlers for zoom & fit buttons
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
        fitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refit(true);        // fit all points
            }
        });

        // disable built in zoom controls
        mapView.setBuiltInZoomControls(false);

        // setup for touch events on map
        mapView.setClickable(true);

        // progressor needs to be setup prior to BackgroundTask start
        String message = StringUtils.lu(RmlMapActivity.this, R.string.preparing);
        // Built before any BackgroundTask runs because populate and onPostExecute both use it.
        progressor = new Progressor(RmlMapActivity.this, PDID, message, 100);

        firstcall = true;
        refit = true;
        preferences = new Preferences(this);
        preferences.readPrefs();    // read preferences
        // setup TabUtils for time range selection
        tu = new TabUtils(this, preferences, null);
        // Restores the saved time range into TabUtils, which serves the time range menu item and
        // the non-progress dialogs.
        tu.setRange(preferences.rangeselector, preferences.rangestart, preferences.rangeend);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * {@inheritDoc}
     */
     @Override
     protected void onResume(){
         super.onResume();
         Ln.d(TAG, "onResume");

         // The first BackgroundTask to finish closes this dialog in onPostExecute.
         progressor.start();    // show progress dialog

         // check for data passed in
         Bundle bundle = getIntent().getExtras();
         // Any extras turn off the my-location display, even when the entry itself is missing.
         if(bundle!=null) {
             disableMyLocation = true;
             LocationEntity le= (LocationEntity) bundle.getSerializable(LOCATION_ENTITY);
             if(le!=null) {
                 MapController mc = mapView.getController();
                 mc.animateTo( Utilities.loc2GeoPoint(le.latitude, le.longitude));
             }
             // Keeps the first load from fitting the view away from the entry just centred.
             refit = false;
         }

         // This load starts now; the polling thread's first pass waits for it before starting the
         // next.
         task = new BackgroundTask();
         task.execute();

         // setup cell tower overlay for cell only view
         ImageView iv = (ImageView) findViewById(R.id.mapcellinfo);
         boolean cellOnly = RmlPreferencesActivity.isCellOnly(sp);
         if(cellOnly){
        	 iv.setImageResource(R.drawable.cell_tower);
         }else{
        	 iv.setImageBitmap(null);
         }
         
         updateLoop();
     }

    
 	/**
 	 * synchronized with the null check so repeated onResume or refresh calls leave at most one
 	 * polling thread.
 	 */
 	private synchronized void updateLoop() {
        if(thread==null){
			Ln.d(TAG, "updateLoop...");
	 		Runnable runner=new Runnable() {
					@Override
	 				public void run() {
	 					try {
	 						// Each pass waits for the previous load, starts a new one, then sleeps
	 						// 5000 ms, so a load starts at the later of five seconds after the
	 						// previous start or that load's finish.
	 						while(!Thread.currentThread().isInterrupted()) {
	 							Ln.d(TAG, "thread: "+Thread.currentThread().getId());
	 							populateThread();
		 						Utilities.sleep(5000);
	 						}
	 					}catch (Exception e) {
	 						// Any exception from populateThread, such as InterruptedException from
	 						// task.get after stop or refresh, or ExecutionException from a failed
	 						// load, ends the loop until updateLoop runs again.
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
     * Runs on the polling thread; get blocks until the previous task has finished.
     */
    private void populateThread() throws InterruptedException, ExecutionException {
		if(task!=null){
			task.get();
		}
		task = new BackgroundTask();
		task.execute();
	}


	/**
	 * My location shows only when no extras were passed and the preference allows it;
	 * handleOverlays checks this on every load, so a changed preference applies on the next load.
	 */
	private boolean showLocation() {
		return !disableMyLocation && RmlPreferencesActivity.isShowMylocation(sp);
	}
     
    /**
     * {@inheritDoc}
     */
     @Override
     protected void onStop(){
         super.onStop();
         Ln.d(TAG, "onStop");

         // stop also runs from onPause; a second call finds both fields null and does nothing.
         stop();
     }

    /**
     * {@inheritDoc}
     */
     @Override
     protected void onPause(){
         super.onPause();
         Ln.d(TAG, "onPause");
         stop();
     }
     
     /**
      * Nulling the fields lets onResume start a new polling thread and lets handleOverlays create
      * a new location overlay.
      */
     protected void stop(){
      	if(myLocationOverlay!=null){
    		Ln.d(TAG, "o0.disableMyLocation");
    		myLocationOverlay.disableMyLocation();
    		myLocationOverlay=null;
    	}
     	if(thread!=null){
     		thread.interrupt();
     		thread = null;
     	}
     }

     protected boolean isRouteDisplayed() {
         return false;
     }

    /**
     * {@inheritDoc}
     */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        // menu inflater
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapmenu, menu);
        return true;

     }

    /**
     * {@inheritDoc}
     */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         if(Utilities.optionItems(item, this)){
            return true;
         }

         boolean result = true;
         switch(item.getItemId()) {
         case(R.id.timerange):
             tu.rangeSelect();
             break;
         default:
             result = false;
         }
         return result;
     }
 
     /**
      * Clearing the overlay list and nulling all three references makes handleOverlays build new
      * overlays for the new type; refresh restarts the polling.
      */
     private void setMapType(int type) {
        maptype = type;

        mapView.getOverlays().clear();

        if(myLocationOverlay!=null){
            myLocationOverlay.disableMyLocation();
            myLocationOverlay = null;
        }
        if(heatMapOverlay!=null){
            heatMapOverlay.setItems(null);
            heatMapOverlay = null;
        }
        if(pathOverlay!=null){
            pathOverlay.setLocations(null);
            pathOverlay = null;
        }

        refresh();
     }

    /**
     * Fit map points to display, either all points or the recent ones plus the current location.
     * @param all boolean true if display all
     */
    private void refit(boolean all) {
        if (items!=null){
            MapController mc = mapView.getController();

            List<GeoPoint> points = new ArrayList<GeoPoint>();
            Date now = new Date(System.currentTimeMillis());
            if(all){
                for(LocationEntity le: items) {
                    points.add(Utilities.loc2GeoPoint(le));
                }
            }else{
                // Ring buffer of the last ten entries from today or the day before, in list order.
                LocationEntity[] les = new LocationEntity[MIN_SAMPLES];   // sample of most recent points
                int count = 0;
                for(LocationEntity le: items) {
                    Date d = new Date(le.time);
                    if( useDate(d,now, 1)){
                        // Entry number k goes to slot k % 10, so with 13 matches slots 0 to 2 hold
                        // the 11th to 13th and slots 3 to 9 the 4th to 10th; each match is also
                        // added to points directly.
                        les[count++ % MIN_SAMPLES] = le;
                        points.add(Utilities.loc2GeoPoint(le));
                    }
                }
                // setup for bound
                for (int j=0; j < les.length; j++) {
                    // The buffered entries go into points a second time; repeated points do not
                    // widen the bounds.
                    points.add(Utilities.loc2GeoPoint(les[j]));
                }
            }
			// The current fix joins the bounds and, when there is one, becomes the centre after
			// fitting.
			Location loc = BestLocationProvider.getLocation();
			if(loc!=null){
				points.add(Utilities.loc2GeoPoint(loc.getLatitude(), loc.getLongitude()));
			}		

            // derive bounds and zoom level
            Utilities.fitPoints(mc, points);
			if(loc!=null){
	            mc.animateTo( Utilities.loc2GeoPoint(loc.getLatitude(), loc.getLongitude()));
			}
        }
    }

    /**
     * True when d1 has the same year and month as d2 and its day of month equals d2's day or d2's
     * day minus maxdiff; with d2 on the 15th and maxdiff 1, the 15th and 14th match but the 13th
     * does not.
     */
    protected boolean useDate(Date d1, Date d2, int maxdiff) {
    	boolean result = false;
    	if(d1.getYear()==d2.getYear() && d1.getMonth()==d2.getMonth())
    	{
    		boolean sameDay = (d1.getDate() == d2.getDate());
    		boolean nearDay = (d1.getDate() == d2.getDate()-maxdiff);
    		// instead of same day, include day before
    		if(sameDay || nearDay){
    			result= true;
    		}
    	}
		return result;
	}



	/**
     * List dialog for map type selection.
     */
    public void mapTypeSelect() {
        Ln.d(TAG, "mapTypeSelect()");

        final CharSequence[] items = {StringUtils.lu(this, R.string.total_time),
        								StringUtils.lu(this, R.string.time_since_last_visit), 
        								StringUtils.lu(this, R.string.last_time),
        								StringUtils.lu(this, R.string.first_time)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringUtils.lu(this, R.string.maptype));
        // maptype is the checked entry; a choice goes through setMapType, and mtDialog is kept in
        // a field so the listener can dismiss it.
        builder.setSingleChoiceItems(items, maptype, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                setMapType(item);
                mtDialog.dismiss();
            }
        });
        mtDialog = builder.create();
        mtDialog.show();
    }
     
    /**
     * Handle dialog creation.
     * @param id dialog id
     * @return Dialog
     */
    @Override
    protected Dialog  onCreateDialog(int id) {
        return (id==PDID)? progressor.onCreateDialog(id): tu.onCreateDialog(id);
    }


    @Override
    public void refresh() {
        if(thread!=null){
            thread.interrupt();
            thread = null;
        }
        // Set before the loop restarts so the next finished load fits the map; the new loop's
        // first pass waits on the current task, then starts a load.
        refit = true;
        updateLoop();
    }

     @Override
     public Activity getActivity() {
         return this;
     }
 
     /**
      * Loads location data in the background and refreshes the map overlays.
      */
     private class BackgroundTask extends AsyncTask<String, Void, String> {
 
         /**
          * {@inheritDoc}
          */
         @Override
         protected String doInBackground(String... data) {
             // onPostExecute ignores the returned string.
             populate();
             return "";
         }
 
    	/**
         * {@inheritDoc}
         */
    	@Override
    	protected void onPostExecute(String result) {
            if(progressor!=null){
                progressor.stop();
            }
    		handleOverlays();
    	}
    	
 		private void populate() {
 			// Replaces the shared list on the worker thread; progressor is passed so prepareData
 			// can report progress.
 			items = locationService.prepareData(preferences, progressor);
            if(firstcall){
                firstcall=false;
                locationService.writeComposite(progressor);
            }
 		}
 		
 		/**
 		 * Initialize or refresh overlays on map.
 		 */
        private void handleOverlays() {

        	// overlay list
			List<Overlay> mapOverlays = mapView.getOverlays();

			// my location
        	if(myLocationOverlay==null){
        		// Created when the reference is null and added to the overlay list once, then
        		// reused on later loads.
        		Ln.d(TAG, "creating new MyLocationOverlay");
        		MyLocationOverlay locationOverlay = new MyLocationOverlay(activity, mapView);
        		mapOverlays.add(locationOverlay);
        		myLocationOverlay=locationOverlay;
        	}
			// These two checks bring the overlay's enabled state in line with showLocation on
			// every load.
			if(showLocation() && !myLocationOverlay.isMyLocationEnabled()){
        		myLocationOverlay.enableMyLocation();
			}
			if(!showLocation() && myLocationOverlay.isMyLocationEnabled()){
        		myLocationOverlay.disableMyLocation();
			}

			// map points
            if(pathOverlay !=null){
                // Existing overlays get the new items instead of being added again, so each
                // overlay is in the list once until setMapType clears it.
                pathOverlay.setLocations(items);
            }else{
                pathOverlay = new PathOverlay(items);
                mapOverlays.add(pathOverlay);
            }

			if (heatMapOverlay!=null) {
				heatMapOverlay.setItems(items);
				heatMapOverlay.setMaptype(maptype);
			}else{
				heatMapOverlay = new HeatMapOverlay(activity, items, maptype);
				mapOverlays.add(heatMapOverlay);
			}

			// show map
			mapView.invalidate();

            // fit to recent points for the whole, 30-day and 7-day ranges, otherwise fit all points
            if(refit){
                // Cleared before fitting so a request fits the map once; later polling loads leave
                // the user's pan and zoom alone.
                refit = false;
                // Those ranges fit only points from today or the day before, plus the recent samples.
                if(preferences.rangeselector == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE || preferences.rangeselector == TabUtils.RANGE_LAST_30 || preferences.rangeselector == TabUtils.RANGE_LAST_7){
                    refit(false);
                }else{                                  // fit all points
                    refit(true);
                }
            }
        }
 
     }

}
