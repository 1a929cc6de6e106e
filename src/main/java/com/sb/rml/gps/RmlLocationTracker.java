/*
 * Collects one location sample per run. startTracker reads the system services and preferences. A
 * worker thread then posts listener registration to the handler, waits, and calls stopTracking.
 * stopTracking removes the listeners, puts wifi back to its earlier state, stores the best recent
 * location, and stores the GSM cell. GPS and network fixes flow through the listeners into
 * BestLocationProvider, which stopTracking reads. Call init before startProcess; startTracker
 * already does this.
 */
package com.sb.rml.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.RmlService;
import com.sb.rml.persistence.GsmCellEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.concurrent.CountDownLatch;

public class RmlLocationTracker {
    /**
     * Log lines carry RmlService's class name rather than this class's.
     */
    private static final String TAG = RmlService.class.getName();
    
    private Context context;

    protected static final long GPS_UPDATE_TIME_INTERVAL = 0
            + (3 * 1) * 1000; // 0 minutes + 3 sec.

    /**
     * The minimum distance to change updates in meters
     */
    protected static final float GPS_UPDATE_DISTANCE_INTERVAL = 0f;

    /**
     * Set by MyGpsListener. Only logged in stopTracking.
     */
    private boolean gpsFix = false;
    private RmlService rmlservice = null;
    
    /**
     * Stores the context only. Services are not fetched until init.
     */
    public RmlLocationTracker(Context context) {
            super();
            this.context = context;
    }

    /**
     * Saves the wifi state before startLocManager turns wifi on, so that stopTracking can restore
     * it.
     */
    public void init() {
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        wifiState = wifiManager.getWifiState();
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setService(RmlService service) {
        this.rmlservice = service;
    }
    
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and
     * startLocManager runs on that thread. That thread must have a Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Volatile because the worker loop reads it while stopThread clears it from another thread.
     */
    volatile private Thread runner;

    /**
     * Clears runner first so the wait loop's runner test fails, then interrupts to end the current
     * sleep early.
     */
    public synchronized void stopThread() {

        if (runner != null) {
            Thread thr = this.runner;
            runner = null;
            thr.interrupt();
        }
    }

    public void startTracker() {
        Ln.d(TAG, "startTracker()");
        init();
        startProcess();
    }

    /**
     * Starts the listeners through the handler, then waits on a worker thread about one second per
     * unit of getGpsDuration before stopping, and at least until the listeners are registered, so
     * stopTracking removes them. For example, 60 gives about 60 s. stopThread cuts the wait short.
     */
    public void startProcess() {
        // Released once startLocManager has run on the handler thread. stopTracking must not
        // remove listeners before they exist.
        final CountDownLatch registered = new CountDownLatch(1);

        // Create runnable for posting
        final Runnable task = new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        startLocManager();
                        registered.countDown();
                    }
                });
                int cnt = 0;
                long maxDur = RmlPreferencesActivity.getGpsDuration(sp);
                // Short-circuiting means cnt only advances while runner is set. If maxDur is 0,
                // the first test fails, and the loop only waits for registration. After
                // stopThread, it keeps sleeping until the latch opens.
                while ((runner != null && cnt++ < maxDur) || registered.getCount() > 0) {
                    try {
                        Utilities.sleep(1000);
                    } catch (RuntimeException interrupted) { // by stopThread
                    }
                }
                // Runs on the worker thread, not the handler thread.
                stopTracking();
            }
        };
        runner = new Thread(task);
        runner.start();
    }

    private LocationManager locationManager;
    private WifiManager wifiManager;
    /**
     * The state read in init, before wifi is forced on.
     */
    private int wifiState;
    private SharedPreferences sp;
    private Location lastLocation;
    /**
     * An elapsedRealtime stamp, so wall-clock changes do not affect the 6-second recency check.
     */
    private long lastLocationMillis;

    private MyLocationListener gpsLocListener = null;
    private MyLocationListener netLocListener = null;
    private MyGpsListener gpsListener = null;
    /**
     * True when enabling wifi threw SecurityException. stopTracking then leaves wifi alone.
     */
    private boolean issue22036=false;
    private GsmCellEntity gsmCellEntity;
    /**
     * Filled by CellTowerLocation. handleCell saves it with or without the cell entity.
     */
    private LocationEntity cellLocation;

    public void startLocManager() {
        try {
            // Wifi is switched on for the duration of the sample.
            wifiManager.setWifiEnabled(true);
        } catch (SecurityException se) {
                issue22036 = true;
                Ln.e(se);
        }

        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        boolean gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled) {
            // Seeds the best location with the provider's last known fix before any live updates
            // arrive.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            BestLocationProvider.setLocation(lastKnownLocation);
            gpsListener = new MyGpsListener();
            gpsLocListener = new MyLocationListener();
            locationManager.addGpsStatusListener(gpsListener);
            // The GPS listener gets fixes at most every 3 seconds. With distance 0, movement does
            // not filter them.
            locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        GPS_UPDATE_TIME_INTERVAL,
                        GPS_UPDATE_DISTANCE_INTERVAL,
                        gpsLocListener);
        }
        // If a provider is disabled, its listener field stays null, and stopTracking skips its
        // removal.
        if (netEnabled) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            BestLocationProvider.setLocation(lastKnownLocation);
            netLocListener = new MyLocationListener();
            // The network provider is asked for updates every 400 ms, with no distance threshold.
            locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        400,
                        GPS_UPDATE_DISTANCE_INTERVAL,
                        netLocListener);
        }
        
        // get GSM cell location
        cellLocation = new LocationEntity();
        gsmCellEntity = new GsmCellEntity();
        CellTowerLocation.getCellLocation(context, cellLocation, gsmCellEntity);
    }

    private void stopTracking() {
        // The status listener was registered in the same GPS branch, so it is removed under the
        // same null test.
        if (gpsLocListener != null) {
            locationManager.removeUpdates(gpsLocListener);
            locationManager.removeGpsStatusListener(gpsListener);
        }
        if (netLocListener != null) {
            locationManager.removeUpdates(netLocListener);
        }
        // Wifi is turned off only if it was off or going off before startLocManager forced it on.
        if ((wifiState == WifiManager.WIFI_STATE_DISABLED)
                || (wifiState == WifiManager.WIFI_STATE_DISABLING)) {
            if(!issue22036){
                wifiManager.setWifiEnabled(false);
            }
        }
        
        // save to db
        LocationService locationService = ServiceProvider
                .getInstance(this.context).locationService;
        Location bestLocation = BestLocationProvider.getLocation();
        Ln.d(TAG, "    best location is: " + bestLocation);
        Location lastKnownLocation = Utilities.getCurrentBestLocation(this.context);
        Ln.d(TAG, "getLastKnownLocation: " + lastKnownLocation);
        Ln.d(TAG, "gpsFix: " + this.gpsFix);
        
        // Stamps this run's time in the alarm service, whether or not a location is stored.
        ServiceProvider
        .getInstance(this.context).alarmService.setLastStarttime(System.currentTimeMillis());
        
        long per = RmlPreferencesActivity.getPeriodicityAm(sp);
        // Only a location newer than the periodicity window is stored. If per is 900000, a fix
        // from 20 minutes ago fails and is not written, but the cell still is.
        if (bestLocation != null
                && bestLocation.getTime() > System.currentTimeMillis() - per
                ) {
            Ln.d(TAG, "time of location: " + TimeUtils.time2DateTime(null,bestLocation.getTime()));
            locationService.writeLocation(
                    bestLocation,
                    true);
            // With an owning service, reports the stored fix's accuracy and stops that service.
            if (rmlservice != null) {
                rmlservice.setNotice("accuracy: " + bestLocation.getAccuracy());
                rmlservice.stopSelf();
            }
        }
        // The cell is always offered after the location. asLocation is false.
        handleCell(locationService, false);
    }

    private void handleCell(LocationService locationService, boolean asLocation) {
        // With a cidlac, saves the GSM cell together with its location; otherwise only the
        // location entity, if a cell was read (an unread one is empty, time 0).
        if(gsmCellEntity!=null && gsmCellEntity.cidlac!=null){
            locationService.writeGsmCell(gsmCellEntity, cellLocation, asLocation);
        } else if (cellLocation != null && cellLocation.time != 0) {
            locationService.writeLocation(cellLocation, asLocation);
        }
        
    }

    /**
     * Marks a GPS fix on the first-fix event. It also marks one when a satellite status arrives
     * less than 6000 ms after the last GPS location. Started and stopped events are ignored.
     */
    private class MyGpsListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                break;

              case GpsStatus.GPS_EVENT_FIRST_FIX:
                  RmlLocationTracker.this.gpsFix = true;
                  break;

              case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                  // Without a GPS location yet, a satellite update cannot count as a fix.
                  if (RmlLocationTracker.this.lastLocation != null) {
                      boolean recently = (SystemClock.elapsedRealtime()
                              - RmlLocationTracker.this.lastLocationMillis) < 6000;
                      if (recently) {
                          RmlLocationTracker.this.gpsFix = true;
                      }
                  }
              break;
            }
        }

    }

    /**
     * One class serves both providers. Only GPS fixes update the recency fields used by
     * MyGpsListener. Every non-null fix is offered to BestLocationProvider.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            Ln.d(TAG,
                    "onLocationChanged: " + location);
            if (null != location) {
                // Network fixes skip this, so they never make satellite status count as a fix.
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    RmlLocationTracker.this.lastLocationMillis = SystemClock.elapsedRealtime();
                    RmlLocationTracker.this.lastLocation = location;
                }
                BestLocationProvider.setLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String prov) {
        }

        @Override
        public void onProviderEnabled(String prov) {
        }

        @Override
        public void onStatusChanged(String prov, int status, Bundle extras) {
            Ln.d(TAG,
                    "onStatusChanged: " + prov);
        }

    }

}
