/*
 * Draws every stored location as a translucent circle whose on-screen radius matches its reported
 * accuracy in metres, on top of a map view. draw walks the list in order, projects each entity's
 * E6 coordinates to pixels, and calls radius to turn the accuracy into a pixel length through the
 * current projection. The first entry is the reference: it is drawn with stronger colours, and a
 * later entry is skipped when its accuracy circle would overlap the first one.
 */
package com.sb.rml.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.utils.Utilities;

import java.util.List;

public class AccuracyOverlay extends Overlay {
	/**
	 * Read on every draw call and must not be null, because draw calls isEmpty on it directly.
	 */
	private List<LocationEntity> locations;
	
	public AccuracyOverlay(List<LocationEntity> locations) {
		super();
		this.locations = locations;
	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// An empty list draws nothing; the guard also ensures locations.get(0) below has an
		// element.
		if(!locations.isEmpty()) {
			Paint rPaint = new Paint(); 
			rPaint.setDither(true);
			rPaint.setColor(Color.RED);
			rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			rPaint.setStrokeJoin(Paint.Join.ROUND);
			rPaint.setStrokeCap(Paint.Cap.ROUND);
			rPaint.setStrokeWidth(2);
			rPaint.setAntiAlias(true);
	
			
			// Counts every entry visited, skipped ones included, so idx == 0 holds only for the
			// first entry.
			int idx = 0;
			// ple and l1 stay fixed to the first entry, so every distance below is measured from
			// the first location rather than from the previous one.
			LocationEntity ple = locations.get(0);
			Location l1 = Utilities.loc2loc(ple);
			for(LocationEntity le : locations) {
				int latitudeE6 = (int)(le.latitude*1E6);
				int longitudeE6 = (int)(le.longitude*1E6);
				
		        GeoPoint cur = new GeoPoint(latitudeE6, longitudeE6);
		        Point p = new Point();
		        Projection projection = mapView.getProjection();
		        projection.toPixels(cur, p);
		        
		        Location l2 = Utilities.loc2loc(le);
		        
		        
		        
		        float distanceTo = l1.distanceTo(l2);
		        // Skips an entry when both accuracies together exceed the distance between the
		        // centres, so the two circles overlap; e.g. 30 m and 40 m with centres 50 m apart
		        // gives 70 > 50, so the entry is skipped. The first entry is exempt because its
		        // distance to itself is 0.
		        if(idx != 0 && le.accuracy + ple.accuracy > distanceTo) {
		        	idx++;
		        	continue;
		        }
		        
		    	
		    	float radius = radius(mapView, le.latitude, le.longitude, le.accuracy);
				// Draw heatness of this location
		    	if(idx == 0)
		    		rPaint.setColor(0xFF6666FF);
		    	else
		    		rPaint.setColor(0x506666FF);
		    		
		    	// Outline first, then a fill with the same radius; colours are ARGB, so the first
		    	// entry's edge is opaque (alpha 0xFF) while later ones use alpha 0x50.
		    	rPaint.setStyle(Style.STROKE);
				canvas.drawCircle(p.x, p.y, radius, rPaint);
				
				if(idx == 0)			
					rPaint.setColor(0x186666FF);
				else
					rPaint.setColor(0x106666FF);
				
				rPaint.setStyle(Style.FILL);
				canvas.drawCircle(p.x, p.y, radius, rPaint);

				idx++;
			}
		}
	}
	
	
	// Converts a distance in metres around the given point into a pixel radius on the map
	private float radius(MapView mapView, double latitude, double longitude, float area)
		{
		Point center = new Point();
    	Point left = new Point();
        Projection projection = mapView.getProjection();
                
        float[] result = new float[1];
        // Metres spanned by one degree of longitude at this latitude, used to turn area in metres
        // into degrees; e.g. if one degree spans 100,000 m, an area of 50 m becomes 0.0005
        // degrees, or 500 in E6 units.
        Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
        float longitudeLineDistance = result[0];

    	GeoPoint leftGeo = new GeoPoint(
    			(int) (latitude * 1E6),
    			(int) ((longitude - (area / longitudeLineDistance)) * 1E6));
    	projection.toPixels(leftGeo, left);
        
        GeoPoint cgp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6) );
        projection.toPixels(cgp, center);
        
		GeoPoint myLocationPoint = Utilities.loc2GeoPoint(latitude, longitude);
		projection.toPixels(myLocationPoint, center);
		
		// The screen x distance between the centre and the point shifted west by area is the
		// radius in pixels.
		return center.x - left.x;
		}
	
	// Screen x of the point shifted east by the given distance in metres
	public static float right(MapView mapView, double latitude, double longitude, float area)
	{
		Point right = new Point();
	    Projection projection = mapView.getProjection();
	                
	    float[] result = new float[1];
	    Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
	    float longitudeLineDistance = result[0];

	   	GeoPoint leftGeo = new GeoPoint(
	    			(int) (latitude * 1E6),
	    			(int) ((longitude + (area / longitudeLineDistance)) * 1E6));
	    	projection.toPixels(leftGeo, right);
	       
	   	// An absolute screen x, not a width; a caller subtracts the centre's x to get the pixel
	   	// radius.
	   	return right.x;
	}
}
