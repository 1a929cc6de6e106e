/*
 * Draws a faint outline circle around every stored location, sized to its accuracy in metres
 * through the map's current projection. draw projects each entry to pixels and asks radius for the
 * pixel length; no entry is skipped and all circles share one colour.
 */
package com.sb.rml.overlays;

import android.graphics.Canvas;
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

public class CircleOverlay extends Overlay {
	private List<LocationEntity> locations;
	
	public CircleOverlay(List<LocationEntity> locations) {
		super();
		this.locations = locations;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// A null or empty list draws nothing.
		if(locations != null && !locations.isEmpty()) {
			// One Paint is shared by all circles in this pass; colour and style are set again
			// inside the loop.
			Paint rPaint = new Paint(); 
			rPaint.setDither(true);
			rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			rPaint.setStrokeJoin(Paint.Join.ROUND);
			rPaint.setStrokeCap(Paint.Cap.ROUND);
			rPaint.setStrokeWidth(2);
			rPaint.setAntiAlias(true);
			
		
			for(LocationEntity le : locations) {
				int latitudeE6 = (int)(le.latitude*1E6);
				int longitudeE6 = (int)(le.longitude*1E6);
				
		        GeoPoint cur = new GeoPoint(latitudeE6, longitudeE6);
		        Point p = new Point();
		        Projection projection = mapView.getProjection();
		    	projection.toPixels(cur, p);

		    	
		    	float radius = radius(mapView, le.latitude, le.longitude, le.accuracy);
		    	
				// Draw heatness of this location
		    	rPaint.setColor(0x186666FF);
		    	// Replaces the FILL_AND_STROKE style set above, so only outlines are drawn; colour
		    	// 0x186666FF has alpha 0x18, i.e. 24 of 255.
		    	rPaint.setStyle(Style.STROKE);
				canvas.drawCircle(p.x, p.y, radius, rPaint);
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
        Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
        // Metres per degree of longitude at this latitude; e.g. at 100,000 m per degree an
        // accuracy of 20 m becomes 0.0002 degrees, 200 in E6 units.
        float longitudeLineDistance = result[0];

    	GeoPoint leftGeo = new GeoPoint(
    			(int) (latitude * 1E6),
    			(int) ((longitude - (area / longitudeLineDistance)) * 1E6));
    	projection.toPixels(leftGeo, left);
        
        GeoPoint cgp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6) );
        projection.toPixels(cgp, center);
        
		GeoPoint myLocationPoint = Utilities.loc2GeoPoint(latitude, longitude);
		projection.toPixels(myLocationPoint, center);
		
		// Centre x minus the x of the point shifted west by area gives the radius in pixels.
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
	       
	   	// Absolute screen x of the shifted point; subtract the centre's x to get a width.
	   	return right.x;
	}
}
