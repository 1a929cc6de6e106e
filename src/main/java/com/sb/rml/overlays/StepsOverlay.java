/*
 * Draws up to five route segments around index pos of a location list. Each segment gets a tinted
 * line and an arrow at its end turned along it, and ends near pos also get a date and time label.
 * draw walks the list from the last entry back to the first, pairing each entry with the next one
 * up. getColor picks the tint by distance from pos. rotateDrawable turns the arrow bitmap, which
 * the constructor decodes once.
 */
package com.sb.rml.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sb.rml.R;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class StepsOverlay extends Overlay {
	private List<LocationEntity> locations;
	private int pos;

	/**
	 * Indexed by distance from pos; alpha falls from 0x50 to 0x10 as that distance grows.
	 */
	private static final int[] redColors={Color.parseColor("#50ff0000"),
			Color.parseColor("#30ff0000"),
			Color.parseColor("#10ff0000"),
			Color.parseColor("#10ff0000"),
			Color.parseColor("#10ff0000")
	};

	private static final int[] greenColors={
		Color.parseColor("#5000ff00"),
	Color.parseColor("#3000ff00"),
	Color.parseColor("#1000ff00"),
	Color.parseColor("#1000ff00"),
	Color.parseColor("#1000ff00")
	};
	private Context ctx;

	/**
	 * The list is kept by reference, so changes to it appear on the next draw.
	 */
	public StepsOverlay(Context context, List<LocationEntity> locations, int pos) {
		this.locations=locations;
		this.pos=pos;
		ctx=context;
		this.arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
	}

	@Override
    public void draw(Canvas canvas, MapView mapv, boolean shadow) {
        super.draw(canvas, mapv, shadow);
        if (locations.isEmpty()) return;
		Paint rPaint = new Paint();
		rPaint.setDither(true);
		rPaint.setColor(Color.parseColor("#50ff0000"));
		rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rPaint.setStrokeJoin(Paint.Join.ROUND);
		rPaint.setStrokeCap(Paint.Cap.ROUND);
		rPaint.setStrokeWidth(5f);
		rPaint.setAntiAlias(true);

		Paint tPaint = new Paint();
		tPaint.setTextSize(25);
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.parseColor("#ffeeff"));
		tPaint.setTextAlign(Paint.Align.CENTER);
		tPaint.setTypeface(Typeface.DEFAULT_BOLD);

		Paint strokePaint = new Paint();
		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setTextSize(25);
		strokePaint.setAntiAlias(true);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4);
        // prev starts at the last entry and always holds entry i+1, so each segment runs from
        // entry i+1 to entry i. A single entry gives no segments.
        LocationEntity[] locArray=locations.toArray(new LocationEntity[0]);
        GeoPoint prev=Utilities.loc2GeoPoint(locArray[locArray.length-1]);

        List<Point> lp1=new ArrayList<Point>();
        List<Point> lp2=new ArrayList<Point>();
        List<LocationEntity> les=new ArrayList<LocationEntity>();
        for(int i=locArray.length-2;i>=0;i--) {
            Projection projection = mapv.getProjection();
            Point p1 = new Point();
            projection.toPixels(prev, p1);
            LocationEntity le=locArray[i];
            int latitudeE6=(int)(le.latitude*1E6);
            int longitudeE6=(int)(le.longitude*1E6);
            GeoPoint cur = new GeoPoint(latitudeE6,longitudeE6);

            // prev advances before the range check, so the first drawn segment still starts at its
            // true neighbor rather than at the last entry.
            prev=cur;
	    // Only segments ending at pos-2 to pos+2 are drawn; pos 10 draws those ending at 8 through
	    // 12.
	    if (i<pos-2 || i>pos+2) continue;
	    rPaint.setColor(getColor(i));
            Point p2 = new Point();
            Path path = new Path();
            projection.toPixels(cur, p2);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            canvas.drawPath(path, rPaint);
            lp1.add(p1);
            lp2.add(p2);
            // Text is kept only for ends at pos-1, pos and pos+1. The outer two get null, so the
            // second loop draws just their arrows.
            if (i<pos-1) les.add(null);
            else if (i>pos+1) les.add(null);
            else les.add(le);
        }
        for (int i = 0; i < lp1.size(); i++) {
			Point p1 = lp1.get(i);
			Point p2 = lp2.get(i);
			// Screen angle of the segment from p1 to p2 in degrees; 90 is added before the arrow
			// is turned.
			double degrees=Math.toDegrees(Math.atan2(p2.y-p1.y, p2.x-p1.x));
			BitmapDrawable bd = rotateDrawable(90+degrees,arrow);
			// The arrow's top-left corner sits 15 px above and left of the segment end.
			canvas.drawBitmap(bd.getBitmap(), p2.x-15, p2.y-15, null);
			LocationEntity le = les.get(i);
			if (le!=null) {
				String strTime = TimeUtils.time2Date(ctx, le.time);
				String sTime = TimeUtils.time2Time(ctx, le.time);

				// Labels show only when 30 m east of the entry spans more than 25 px, so they
				// vanish when zoomed out.
				float right=PathOverlay.right(mapv, le.latitude,le.longitude,30);
            	if (right-p2.x>25) {
            		canvas.drawText(strTime, p2.x, p2.y+30, strokePaint);
            		canvas.drawText(strTime, p2.x, p2.y+30, tPaint);
            		canvas.drawText(sTime, p2.x, p2.y+60, strokePaint);
            		canvas.drawText(sTime, p2.x, p2.y+60, tPaint);
            	}
			}
			
		}
    }

	/**
	 * Indices below pos take greenColors[pos-i], and pos or above take redColors[i-pos]. A
	 * distance of 4 or more falls back to index 0. With pos 10, i 8 gives greenColors[2] and i 12
	 * gives redColors[2].
	 */
	private int getColor(int i) {
		int c;
		if (i<pos) {
			int idx = pos-i;
			if (idx<greenColors.length-1) {
				c=greenColors[idx];
			} else {
				c=greenColors[0];
			}
		} else {
			int idx = i-pos;
			if (idx<redColors.length-1) {
				c=redColors[idx];
			} else {
				c=redColors[0];
			}

		}
		return c;
	}

	/**
	 * Rotates b about its center into a same-sized ARGB_8888 copy, erased to transparent first so
	 * only the rotated image remains. Corners that turn outside are cut off. The BitmapDrawable
	 * constructor without Resources is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public BitmapDrawable rotateDrawable(double angle, Bitmap b) {
		Bitmap canvasBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
		canvasBitmap.eraseColor(0x00000000);
		Canvas tmpCanvas = new Canvas(canvasBitmap);

		Matrix rotateMatrix = new Matrix();
		rotateMatrix.setRotate((float) angle, tmpCanvas.getWidth() / 2,
				tmpCanvas.getHeight() / 2);
		tmpCanvas.drawBitmap(b, rotateMatrix, null);

		return new BitmapDrawable(canvasBitmap);

	}

	/**
	 * Decoded once in the constructor and rotated afresh for every arrow drawn.
	 */
	private Bitmap arrow;




}
