/*
 * Lets the user assign a point of interest to a stored location. The screen shows the location's
 * address, a name field, an area seek bar and a map centred on the location's existing POI, or on
 * the location itself if it has none. Moving the seek bar sets the overlay's area and zooms the
 * map so the radius fits. Save shows a progress dialog and runs a background task that deletes the
 * old POI, adds one built from the field, overlay position and seek bar, and then closes the
 * screen.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sb.rml.R;
import com.sb.rml.overlays.PoiOverlay;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.service.PoiService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PoiActivity extends MapActivity {
	private Activity self;
    private Progressor progressor;
    private LocationEntity le;
    private SeekBar sb;
	private EditText editText;
	private PoiOverlay poiOverlay;
	private PoiService service;
	private MapController mc;
	/**
	 * The seek bar holds area minus AREA_MIN, so progress 0 to AREA_MAX-AREA_MIN maps to areas
	 * AREA_MIN to AREA_MAX.
	 */
	private static final int AREA_MIN = 10;
	private static final int AREA_MAX = 500; // should be > AREA_MIN
	private static final int PDID = 0;
    private static final String TAG = PoiActivity.class.getName();
	private BackgroundTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi);
        
        self = this;
        
        View v = findViewById(R.id.poill);
        v.setBackgroundColor(ColorProvider.getColors(this)[Constants.BACKGROUND_1]);           
        
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry a LocationEntity under this key; if there are no extras,
        // bundle is null and onCreate throws.
        le = (LocationEntity) bundle.getSerializable(RmlBrowseActivity.LOCATION_ENTITY);
        
        service = ServiceProvider.getInstance(this).poiService;
         
		TextView k0 = (TextView) findViewById(R.id.poik0);
		k0.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_1]);
		TextView kb = (TextView) findViewById(R.id.poikb);
		kb.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_2]);
		TextView v1 = (TextView) findViewById(R.id.poiv1);
		v1.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_2]);
		TextView k1 = (TextView) findViewById(R.id.poik1);
		k1.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_1]);
		TextView k2 = (TextView) findViewById(R.id.poik2);
		k2.setTextColor(ColorProvider.getColors(this)[Constants.TEXT_COLOR_1]);
		
		v1.setText(le.addr0+", "+le.addr1+", "+le.addr2);
		
		k1.setText(R.string.name);
		k2.setText(R.string.area);
		
		sb = (SeekBar) findViewById(R.id.poiseekBar1);
		sb.setMax(AREA_MAX-AREA_MIN);
		sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        	
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
		        
				// Converts the progress back to an area by adding AREA_MIN.
				poiOverlay.area = AREA_MIN + seekBar.getProgress();
				double latitude = le.latitude;
				double longitude = le.longitude;
				if (le.poi != null) {
					latitude = le.poi.latitude;
					longitude = le.poi.longitude;
				}				
				double lat = latitude;
				double lon = longitude;
				int i = 0;
				float[] r = new float[1];
				float b = AREA_MIN + seekBar.getProgress();
				// widen the offset until the diagonal distance reaches the area radius
				do {
					i++;
					lat = latitude + (i/1000.0);
					lon = longitude + (i/1000.0);
					Location.distanceBetween(latitude,longitude,lat,lon,r);
				} while (r[0] < b);
				// Opposite corners at plus and minus the offset, in microdegrees as GeoPoint
				// needs, are passed with the controller to Utilities.fitPoints.
				List<GeoPoint> ps = new ArrayList<GeoPoint>();
				// The two corners use the i/1000 offset the loop measured.
				ps.add(new GeoPoint((int) ((latitude+(i/1000.0))*1000000), (int) ((longitude+(i/1000.0))*1000000)));
				ps.add(new GeoPoint((int) ((latitude-(i/1000.0))*1000000), (int) ((longitude-(i/1000.0))*1000000)));
				Utilities.fitPoints(mc, ps);
			}
		});
		
		editText = (EditText) this.findViewById(R.id.editText1);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View view, boolean hasFocus) {
        		if (hasFocus) {
        		   // Sets the window's soft input mode to hidden whenever the name field gains
        		   // focus.
        		   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        		}
        	}   		
		});
       
        LinearLayout l = (LinearLayout) this.findViewById(R.id.mapContainer2);
    	// Debug builds swap in the dev map key.
    	String mapKey = this.getResources().getString(R.string.apiKey_prod);
        if (Utilities.isDebugBuild(this)) { 
        	mapKey = this.getResources().getString(R.string.apiKey_dev);
        }    	        
        MapView v1map = new MapView(this, mapKey);
        v1map.setClickable(true);
        l.addView(v1map);
        
        v1map.setBuiltInZoomControls(true);
       
        List<Overlay> mapOverlays = v1map.getOverlays();
        
        double latitude = le.latitude;
		double longitude = le.longitude;
		if (le.poi != null) {
			latitude = le.poi.latitude;
			longitude = le.poi.longitude;
		}
       
		poiOverlay = new PoiOverlay();
		poiOverlay.latitude = latitude;
		poiOverlay.longitude = longitude;
		poiOverlay.area = AREA_MIN;
		poiOverlay.minarea = AREA_MIN;
		
		mapOverlays.add(poiOverlay);

		mc = v1map.getController();
		// Coordinates are scaled to microdegrees for GeoPoint.
		mc.animateTo(new GeoPoint((int) (latitude*1000000), (int) (longitude*1000000)));

		Button save = (Button) this.findViewById(R.id.poisave);
        save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String text = StringUtils.lu(self, R.string.assigning);
				// The dialog id PDID is the one onCreateDialog later receives when the dialog is
				// shown.
				progressor = new Progressor(self,PDID,text,100);
				progressor.start();
				task = new BackgroundTask();
				task.execute();			}
		});
        
        Button cancel = (Button) this.findViewById(R.id.poicancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    	finish();
		    }
		});
          
		// The progress is set last because the seek bar listener uses poiOverlay and mc, which are
		// only assigned above.
		if (le.poi != null) {
			editText.setText(le.poi.text);
			// An existing POI's area is cast to int, so any fraction is dropped before AREA_MIN is
			// subtracted.
			sb.setProgress((int) le.poi.area - AREA_MIN);
		}
		else {
			// With no POI, progress 10 gives an initial area of AREA_MIN+10.
			sb.setProgress(10);
		}

    }
    
    /**
     * Tells MapActivity that no route is drawn on this map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// If the dialog is requested while no progressor exists, a new one is built with the same
		// text and id.
		if (progressor == null) {
			String text = StringUtils.lu(self, R.string.assigning);
			progressor = new Progressor(self,PDID,text,100);
		}
		return progressor.onCreateDialog(id);
	}
	
	/**
	 * Runs the save off the UI thread and closes the activity when it is done.
	 */
	private class BackgroundTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			Ln.d(TAG,"onClick");

            PoiEntity pe = new PoiEntity();
        	String   text         = editText.getText().toString();
        	pe.text      = text;
        	pe.latitude  = poiOverlay.latitude;
        	pe.longitude = poiOverlay.longitude;
        	pe.altitude  = le.altitude;
        	pe.area      = AREA_MIN + sb.getProgress();
        	pe.time      = System.currentTimeMillis();
        	// The old POI is deleted before the new one is added. le.poi is passed as is, even
        	// when the location had none.
        	service.deletePoi(le.poi,progressor);
        	service.addPoi(pe,progressor);
        	                
            return("");
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the dialog and clears the field so a later onCreateDialog builds a fresh
			// progressor.
			if (progressor != null) {
				progressor.stop();
				progressor = null;
			}

			finish();
		}
	}

}
