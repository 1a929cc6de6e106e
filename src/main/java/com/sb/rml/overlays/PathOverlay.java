/*
 * Draws a snapshot of recorded locations on a map as small dots colored by provider. Entries with
 * a poi also get a shaded circle sized from poi.area in meters and, when zoomed in enough, the poi
 * text. draw projects each entry to pixels, skips those off the canvas and draws each poi once per
 * pass. It then times itself into a five-sample rolling mean that moves hidden up or down.
 */
package com.sb.rml.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.utils.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathOverlay extends Overlay {

	/**
	 * Shared by every dot and circle in draw. Its color and style are set again before each shape,
	 * so no earlier setting carries over.
	 */
	private Paint rPaint = new Paint();
	/**
	 * tPaint fills the label in white and strokePaint outlines it in black. Both are size 20 and
	 * centered, so the two passes line up.
	 */
	private Paint tPaint = new Paint();
	private Paint strokePaint = new Paint();

	/**
	 * Changed by 10 at the end of draw. It only decreases when it is at least 10, so it never goes
	 * below zero.
	 */
	int hidden=0;

	private LocationEntity[] locArray;
	int idx;

	/**
	 * Window for the draw-time mean: samples is a ring of the last five durations in milliseconds,
	 * and meansum is their running total.
	 */
	static final int MEANSAMPLES=5;

	long[] samples=new long[MEANSAMPLES];
	long meansum=0;

	public PathOverlay(List<LocationEntity> locs) {
		setLocations(locs);
		
		
		init();
	}

	/**
	 * Copies the list into an array, so later changes to the list do not reach draw. Null or empty
	 * gives an empty array, which makes draw return at once.
	 */
	public void setLocations(List<LocationEntity> locations) {
		if (locations!=null && !locations.isEmpty()) {
			locArray = locations.toArray(new LocationEntity[0]);
		} else {
			locArray = new LocationEntity[0];
		}
	}

	private void init() {
		rPaint.setDither(true);
		rPaint.setColor(Color.RED);
		rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rPaint.setStrokeJoin(Paint.Join.ROUND);
		rPaint.setStrokeCap(Paint.Cap.ROUND);
		rPaint.setStrokeWidth(5f);
		rPaint.setAntiAlias(true);

		tPaint.setTextSize(20);
		tPaint.setAntiAlias(true);
		tPaint.setARGB(255, 255, 255, 255);
		tPaint.setTextAlign(Paint.Align.CENTER);
		tPaint.setTypeface(Typeface.DEFAULT_BOLD);

		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setTextSize(20);
		strokePaint.setAntiAlias(true);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);

	}

	/**
	 * The elapsed time covers the whole pass, including the early return check and every skipped
	 * point.
	 */
	@Override
    public void draw(Canvas canvas, MapView mapv, boolean shadow) {
        super.draw(canvas, mapv, shadow);
		long ctm = System.currentTimeMillis();
        if (locArray.length==0)
			return;

        // Ids of pois already drawn in this pass; later entries with the same poi are skipped
        // before any projection work.
        Map<Integer,Boolean> drawn = new HashMap<Integer, Boolean>();
        int height=canvas.getHeight();
        int width=canvas.getWidth();
        for(int i=0;i<locArray.length;i++) {
            LocationEntity le=locArray[i];
            int latitudeE6=(int)(le.latitude*1E6);
            int longitudeE6=(int)(le.longitude*1E6);
            // Entries with a poi are placed at the poi's coordinates, not at their own fix.
            if (le.poi!=null) {
                if (drawn.containsKey(le.poi.id)) continue;
                latitudeE6=(int)(le.poi.latitude*1E6);
                longitudeE6=(int)(le.poi.longitude*1E6);
            }
            GeoPoint cur = new GeoPoint(latitudeE6,longitudeE6);
            Point p2 = new Point();
            Projection projection = mapv.getProjection();
			projection.toPixels(cur, p2);
            // A poi skipped here is not marked as drawn, so a later entry with the same poi can
            // still draw it.
            if (p2.x<0 || p2.x>width || p2.y<0 || p2.y>height)
                continue;
            if (le.provider.equals(LocationManager.NETWORK_PROVIDER)) {
                rPaint.setColor(Color.RED);
                rPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p2.x, p2.y, 3f, rPaint);
            } else if (le.provider.equals(LocationManager.GPS_PROVIDER)) {
                rPaint.setColor(Color.BLUE);
                rPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p2.x, p2.y, 3f, rPaint);
            } else {
            	rPaint.setColor(Color.argb(255, 0, 150, 0)); //dark green
	            rPaint.setStyle(Paint.Style.FILL);
	            canvas.drawCircle(p2.x, p2.y, 3f, rPaint);
            }
            if (le.poi!=null) {
                // The pixel radius is measured at this entry's own latitude and longitude, then
                // drawn around the poi's position.
                float radius=radius(mapv, le.latitude,le.longitude,le.poi.area);
                rPaint.setColor(0xffff6666);
                rPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(p2.x, p2.y, radius, rPaint);
                rPaint.setColor(0x18ff6666);
                rPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p2.x, p2.y, radius, rPaint);
                
                drawn.put(le.poi.id, true);
                
                float right=right(mapv, le.poi.latitude,le.poi.longitude,le.poi.area);
                // right minus the center x is the on-screen length of area meters. For example, a
                // poi with area 100 is labelled only once 100 m spans more than 25 px.
                if (right-p2.x>25) {
                	// The black outline goes first and the white fill on top, keeping the text
                	// readable on any map.
                	canvas.drawText(le.poi.text,p2.x, p2.y,strokePaint);
                	canvas.drawText(le.poi.text,p2.x, p2.y,tPaint);
                }
                
                
                
            }
        }

		long ela=System.currentTimeMillis()-ctm;

		// Track the mean draw time and adjust hidden when it is above 70 ms or below 40 ms.
		idx=(idx+1)%MEANSAMPLES;
		// Removes the oldest sample, which is the one in the slot about to be overwritten.
		meansum-=samples[idx];
		samples[idx]=ela;
		meansum+=ela;
		// Always divides by five, so until five passes have run the zero slots pull the mean down;
		// one 100 ms pass alone gives 20.
		long mean=meansum/MEANSAMPLES;
		// hidden grows only when the array holds more than 20 entries beyond the canvas height in
		// pixels.
		if (mean>70) {
			if (locArray.length-height>20)
				hidden+=10;
		} else if (mean<40) {
			if (hidden>=10)
				hidden-=10;
		}


    }

    
    /**
     * Turns meters into a horizontal pixel length. distanceBetween gives the meters in one degree
     * of longitude at this latitude (about 111 km at the equator). area divided by that is a
     * degree offset, and the projected x of that western point is subtracted from the center x.
     * For example, 100 m at the equator is about 0.0009 degrees.
     */
    private float radius(MapView mapView, double latitude, double longitude, float area) { 
        Point center=new Point();
        Point left=new Point();
        Projection projection = mapView.getProjection();
        
        float[] result=new float[1];
    	Location.distanceBetween(latitude, longitude, latitude, longitude+1, result);
    	float longitudeLineDistance = result[0];
    	
    	GeoPoint leftGeo=new GeoPoint((int)(1E6*latitude),(int)((longitude-area/longitudeLineDistance)*1E6));
    	projection.toPixels(leftGeo, left);
    	
        GeoPoint cgp=new GeoPoint((int)(1E6*latitude),(int)(1E6*longitude));
        projection.toPixels(cgp, center);

        GeoPoint myLocationPoint=Utilities.loc2GeoPoint(latitude,longitude);
        projection.toPixels(myLocationPoint, center);
        return (center.x-left.x);
    }
    /**
     * Returns the screen x of the point area meters east, using the same meters-per-degree step as
     * radius. Callers subtract a center x to get an on-screen length.
     */
    public static float right(MapView mapView, double latitude, double longitude, float area) {
        Point right=new Point();
        Projection projection = mapView.getProjection();

        float[] result=new float[1];
    	Location.distanceBetween(latitude, longitude, latitude, longitude+1, result);
    	float longitudeLineDistance = result[0];
    	
    	GeoPoint leftGeo=new GeoPoint((int)(1E6*latitude),(int)((longitude+area/longitudeLineDistance)*1E6));
    	projection.toPixels(leftGeo, right);
    	return right.x;
    }    
    
}
