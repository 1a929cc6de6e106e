/*
 * Draws a movable point as two concentric circles: blue with radius area meters and red with
 * radius minarea meters, each with an outline and a faint fill. The public fields are read on
 * every draw. Dragging on the map shifts them and recenters the map, so the next draw shows the
 * new position.
 */
package com.sb.rml.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sb.rml.utils.Utilities;

public class PoiOverlay extends Overlay {
	/**
	 * Set by the caller and changed by dragging; area and minarea are distances in meters.
	 */
	public double latitude;
	public double longitude;
	public float area;
	public float minarea;

	private int movex;
	private int movey;
	private boolean clickInitiated = false;

	private Paint accuracyPaint;
	private Point center;
	private Point left;
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		accuracyPaint = new Paint();
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setStrokeWidth(2.0f);

		center = new Point();// the center position on the screen in pixels
		left = new Point();// the left edge of the circle, used to calculate the radius in pixels
		Projection projection = mapView.getProjection();

		// The meters in one degree of longitude at this latitude turn each size into a longitude
		// offset. That offset is projected to the circle's left edge, and the radius is center.x
		// minus that edge.
		float[] result=new float[1];

    	Location.distanceBetween(latitude, longitude, latitude, longitude+1, result);
    	float longitudeLineDistance = result[0];

    	GeoPoint leftGeo=new GeoPoint((int)(1E6*latitude),(int)((longitude-area/longitudeLineDistance)*1E6));
    	projection.toPixels(leftGeo, left);

        GeoPoint cgp=new GeoPoint((int)(1E6*latitude),(int)(1E6*longitude));
        projection.toPixels(cgp, center);
        GeoPoint myLocationPoint=Utilities.loc2GeoPoint(latitude,longitude);
        projection.toPixels(myLocationPoint, center);
		int radius = center.x-left.x;

    	// left is reused for the inner circle while center keeps the position found above.
    	leftGeo=new GeoPoint((int)(1E6*latitude),(int)((longitude-minarea/longitudeLineDistance)*1E6));
    	projection.toPixels(leftGeo, left);
		int minradius = center.x-left.x;

		accuracyPaint.setColor(0xff6666ff);
		accuracyPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
		accuracyPaint.setColor(0x186666ff);
		accuracyPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

		accuracyPaint.setColor(0xffff6666);
		accuracyPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(center.x, center.y, minradius, accuracyPaint);
		accuracyPaint.setColor(0x18ff6666);
		accuracyPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(center.x, center.y, minradius, accuracyPaint);
	}


	@Override
    public boolean onTouchEvent(MotionEvent motionEvent, MapView mapView) {
		final int action = motionEvent.getAction();
		final int x = (int) motionEvent.getX();
		final int y = (int) motionEvent.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			clickInitiated = true;
			movex = x;
			movey = y;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// move the point by a tenth of the drag offset and recenter the map on it
			if (clickInitiated) {
				Projection projection = mapView.getProjection();
				GeoPoint gp=projection.fromPixels(x, y);
				// movex and movey are set only on ACTION_DOWN, so each move event measures from
				// where the touch began and adds a tenth of the whole offset again. A drag
				// spanning 0.01 degrees of latitude adds 0.001 on each event.
				GeoPoint gp0=projection.fromPixels(movex, movey);
				double offlat=0.1* (gp.getLatitudeE6()-gp0.getLatitudeE6())/1E6;
				double offlong=0.1* (gp.getLongitudeE6()-gp0.getLongitudeE6())/1E6;
				latitude+=offlat;
				longitude+=offlong;
				// Recentering keeps the moved point under the middle of the screen.
				mapView.getController().setCenter(new GeoPoint((int)(latitude*1E6),(int)(longitude*1E6)));
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (clickInitiated) {
				clickInitiated = false;
			}
		}
		// Every touch event is consumed here, so the map never receives these gestures itself.
		return true;
	}

}
