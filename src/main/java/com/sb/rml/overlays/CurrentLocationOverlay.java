/*
 * Draws the stored locations as small dots coloured by provider, and for a location linked to a
 * point of interest a filled circle of the POI's area plus its text label. draw walks the list in
 * order; a location with a POI is placed at the POI's coordinates, and the drawn map lets each POI
 * id be drawn once, so later locations sharing that POI are skipped entirely. A label appears only
 * when right shows the circle is more than 25 pixels wide.
 */
package com.sb.rml.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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

public class CurrentLocationOverlay extends Overlay {
	/**
	 * Must not be null, since draw calls isEmpty on it directly.
	 */
	private List<LocationEntity> locations;
	
	public CurrentLocationOverlay(List<LocationEntity> locations) {
		super();
		this.locations = locations;
	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if(!locations.isEmpty()) {
			Paint rPaint = new Paint(); 
			rPaint.setDither(true);
			rPaint.setColor(Color.RED);
			rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			rPaint.setStrokeJoin(Paint.Join.ROUND);
			rPaint.setStrokeCap(Paint.Cap.ROUND);
			rPaint.setStrokeWidth(5);
			rPaint.setAntiAlias(true);
			
			// Text is drawn white with a black outline
			 Paint tPaint = new Paint();
			 tPaint.setTextSize(20);
			 tPaint.setAntiAlias(true);
			 tPaint.setARGB(255, 255, 255, 255);
			 tPaint.setTextAlign(Align.CENTER);
			 tPaint.setTypeface(Typeface.DEFAULT_BOLD);
			 Paint strokePaint = new Paint();
			 strokePaint.setARGB(255, 0, 0, 0);
			 strokePaint.setTextAlign(Align.CENTER);
			 strokePaint.setTextSize(20);
			 strokePaint.setAntiAlias(true);
			 strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
			 strokePaint.setStyle(Paint.Style.STROKE);
			 strokePaint.setStrokeWidth(2);
			  
			// The array copy allows indexed access; locArray[0] exists because the list is not
			// empty.
			LocationEntity[] locArray = locations.toArray(new LocationEntity[0]);
			// Keyed by POI id; only the presence of a key is checked.
			Map<Integer, Boolean> drawn = new HashMap<Integer, Boolean>();
			
			GeoPoint prev = Utilities.loc2GeoPoint(locArray[0]);
			for(int i=0; i < locArray.length; i++) {
				LocationEntity le = locArray[i];
				int latitudeE6 = (int)(le.latitude*1E6);
				int longitudeE6 = (int)(le.longitude*1E6);
				
				// With a POI, an id already drawn skips this entry, dot included; otherwise the
				// dot and circle move to the POI's coordinates.
				if(le.poi != null) {
					if(drawn.containsKey(le.poi.id))
						continue;
					latitudeE6 = (int)(le.poi.latitude*1E6);
					longitudeE6 = (int)(le.poi.longitude*1E6);
				}
				
		        GeoPoint cur = new GeoPoint(latitudeE6, longitudeE6);
		        Point p1 = new Point();
		        Point p2 = new Point();
		        Projection projection = mapView.getProjection();
		     
		        projection.toPixels(prev, p1);
		        projection.toPixels(cur, p2);
		        
		        // provider must not be null; the network provider gives a red dot and any other
		        // value a blue one, 3 px in radius. The dot uses the paint's last style:
		        // FILL_AND_STROKE until the first POI circle, FILL after it.
		        if(le.provider.equals(LocationManager.NETWORK_PROVIDER)) {
		        	rPaint.setColor(Color.RED);
		        	canvas.drawCircle(p2.x, p2.y, 3, rPaint);
		        }
		        else {
		        	rPaint.setColor(Color.BLUE);
		        	canvas.drawCircle(p2.x, p2.y, 3, rPaint);
		        }
		        
			    // Draw heatness of this location
				if(le.poi != null) {
					// The pixel radius is converted at the location's own coordinates, while the
					// circle is centred on the POI.
					float radius = radius(mapView, le.latitude, le.longitude, le.poi.area);
					rPaint.setColor(0xFF6666FF);
					rPaint.setStyle(Style.STROKE);
					canvas.drawCircle(p2.x, p2.y, radius, rPaint);

					rPaint.setColor(0x186666FF);
					
					rPaint.setStyle(Style.FILL);
					canvas.drawCircle(p2.x, p2.y, radius, rPaint);
					
					// Insert location as a text if not overlap itself
					drawn.put(le.poi.id, true);
					// Screen x of the circle's eastern edge, so right minus p2.x is the radius in
					// pixels; e.g. edge at 140 with centre at 100 gives 40 > 25, so the label is
					// drawn.
					float right = right(mapView, le.poi.latitude, le.poi.longitude, le.poi.area);
					
					if(right - p2.x > 25) {
						// The black outline goes first so the white fill drawn next covers its
						// inside; the other order would hide the fill under the outline.
						canvas.drawText(le.poi.text, p2.x, p2.y, strokePaint);
						canvas.drawText(le.poi.text, p2.x, p2.y, tPaint);	
					}
				}
				
				// prev advances only for entries that were not skipped.
				prev = cur;
			}
		}
	}
	
	
	// Converts a distance in metres around the given point into a pixel radius on the map
	private float radius(MapView mapView, double latitude, double longitude, float area) {	
		Point center = new Point();
    	Point left = new Point();
        Projection projection = mapView.getProjection();
                
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
        // Metres per degree of longitude at this latitude; e.g. at 100,000 m per degree, a POI
        // area of 80 m becomes 0.0008 degrees, 800 in E6 units.
        float longitudeLineDistance = result[0];

    	GeoPoint leftGeo = new GeoPoint(
    			(int) (latitude * 1E6),
    			(int) ((longitude - (area / longitudeLineDistance)) * 1E6));
    	projection.toPixels(leftGeo, left);
        
        GeoPoint cgp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6) );
        projection.toPixels(cgp, center);
        
		GeoPoint myLocationPoint = Utilities.loc2GeoPoint(latitude, longitude);
		projection.toPixels(myLocationPoint, center);
		
		// Centre x minus the x of the point shifted west by area is the pixel radius.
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
	       
	   	return right.x;
	}
}
