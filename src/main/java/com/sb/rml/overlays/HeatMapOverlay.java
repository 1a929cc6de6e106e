/*
 * Draws a grid heat map over a map view. Each visible location entity is projected to pixels and
 * given a time value according to the selected map type. Those values are folded into screen
 * cells, which are tinted by relative value and labelled with a duration or date. draw rebuilds
 * the cell grid, the cell-to-entries lookup and the info box on every frame, and onTouchEvent
 * reads those results, so taps only work once a frame has been drawn. Tapping the info box asks
 * the activity to pick a map type; pressing and releasing an occupied cell without moving opens
 * the browse screen with that cell's entries. setItems and draw share a lock around the entry
 * array, and draw times itself to hide or reveal entries at the array's tail in steps of ten.
 */
package com.sb.rml.overlays;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.crittercism.app.Crittercism;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sb.rml.R;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.tabs.RmlBrowseActivity;
import com.sb.rml.tabs.RmlMapActivity;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeatMapOverlay extends Overlay {
  /**
   * Pixel offset of the info box from the canvas corner, also used as the vertical gap between its
   * text lines.
   */
  static final int SPACING = 10;

  /**
   * Paint for cell tints and cell labels; labels change its style, alignment and typeface, so init
   * resets the base settings before each frame's cells.
   */
  private Paint rPaint = new Paint();
  /**
   * Set by a press on an occupied cell and cleared by any move event, so only a press and release
   * without movement opens the browse screen.
   */
  private boolean clickInitiated = false;

  /**
   * Entries read by draw; setItems replaces the whole array under lock rather than editing it.
   */
  private LocationEntity[] locArray;

  /**
   * Bounds of the info box from the last showInfo; stays null until the first frame, which
   * isInRect treats as a miss.
   */
  private RectF infoButton;
  /**
   * Reused per showInfo: text, sizes and colors are parallel lists that printText reads by the
   * text line's index.
   */
  private List<String> text = new ArrayList<String>();
  private List<Integer> sizes = new ArrayList<Integer>();
  private List<Integer> colors = new ArrayList<Integer>();

  /**
   * Text size each info line was last fitted at, keyed by the line's text; on later frames it
   * replaces the requested size as the starting point.
   */
  private HashMap<String, Integer> fontSizes = new HashMap<String, Integer>();
  /**
   * Paint for info box text.
   */
  private Paint r2Paint = new Paint();
  /**
   * Paint for the info box frame and fill.
   */
  private Paint fPaint = new Paint();

  public HeatMapOverlay(
      RmlMapActivity activity, List<LocationEntity> items, int maptype) {
    setItems(items);
    this.activity = activity;
    this.maptype = maptype;
    // Year and day-month formats label cells on last-time and first-time maps, using the
    // activity's locale.
    yearFormat = new SimpleDateFormat("y", Utilities.getLocale(activity));
    dayFormat = new SimpleDateFormat("d MMM", Utilities.getLocale(activity));
    pressingInfo = false;
    lookup = new HashMap<Integer, List<LocationEntity>>();
    init();
  }

  private Object lock = new Object();
  /**
   * Swaps in a new array under the lock, so a draw in progress finishes with the old one; null or
   * empty input gives a zero-length array, for which draw shows only the info box.
   */
  public void setItems(List<LocationEntity> items) {
    synchronized (lock) {
      if (items == null || items.isEmpty()) {
        this.locArray = new LocationEntity[0];
      } else {
        this.locArray = items.toArray(new LocationEntity[0]);
      }
    }
  }

  private RmlMapActivity activity;
  private int maptype;
  private SimpleDateFormat yearFormat;
  private SimpleDateFormat dayFormat;
  private boolean pressingInfo;

  private void init() {
    rPaint.setDither(true);
    rPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    rPaint.setStrokeJoin(Paint.Join.ROUND);
    rPaint.setStrokeCap(Paint.Cap.ROUND);
    rPaint.setStrokeWidth(1);
    rPaint.setAntiAlias(true);
    rPaint.setTextSize(20);
  }

  public void setMaptype(int maptype) {
    this.maptype = maptype;
  }

  /**
   * Maps a cell key (xc + 1) * 100 + yc to the entries drawn in that cell, e.g. column 2, row 5
   * gives 305; draw rebuilds it and onTouchEvent reads it.
   */
  private Map<Integer, List<LocationEntity>> lookup;

  /**
   * Handles info box presses first; any other event is mapped to a grid cell and only acted on
   * when that cell holds entries.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    final int action = event.getAction();
    final int x = (int) event.getX();
    final int y = (int) event.getY();

    boolean result = false;
    // A press inside the info box is remembered so that the matching release inside it selects a
    // map type.
    if (action == MotionEvent.ACTION_DOWN && isInRect(infoButton, x, y)) {
      pressingInfo = true;
      result = true;
    } else if (action == MotionEvent.ACTION_UP
        && isInRect(infoButton, x, y) && pressingInfo) {
      pressingInfo = false;
      activity.mapTypeSelect();
      result = true;
    } else {
      // Before the first draw the grid size is zero, so the event goes straight to the map.
      if (sectionsx == 0 || sectionsy == 0) {
        return super.onTouchEvent(event, mapView);
      }
      // Uses the same scaling as draw, e.g. 6 columns on a 480 px canvas with x = 250 gives 6 *
      // 250 / 480 = 3.125, column 3.
      int xc = (int) (((double) sectionsx * x) / width);
      int yc = (int) (((double) sectionsy * y) / height);

      int idx = (xc + 1) * 100 + yc;
      if (!lookup.containsKey(idx)) {
        return super.onTouchEvent(event, mapView);
      }
      if (action == MotionEvent.ACTION_DOWN) {
        clickInitiated = true;
      } else if (action == MotionEvent.ACTION_MOVE) {
        clickInitiated = false;
      } else if (action == MotionEvent.ACTION_UP && clickInitiated) {
        clickInitiated = false;
        List<LocationEntity> list = lookup.get(idx);
        Intent i = new Intent(activity, RmlBrowseActivity.class);
        // The cast holds because addToLookup only ever stores ArrayList instances.
        i.putExtra(RmlBrowseActivity.ITEMS, (ArrayList<LocationEntity>) list);
        activity.startActivity(i);
        result = true;
      }
    }
    // The super handler is called only when this overlay did not consume the event, because of
    // short-circuit evaluation.
    result = result
        || super.onTouchEvent(event, mapView);
    return result;
  }

  /**
   * Takes the row before the column, unlike the key formula, and creates the cell's list on first
   * use.
   */
  private void addToLookup(int yc, int xc, LocationEntity le) {
    int idx = (xc + 1) * 100 + yc;
    List<LocationEntity> list;
    if (lookup.containsKey(idx)) {
      list = lookup.get(idx);
    } else {
      list = new ArrayList<LocationEntity>();
      lookup.put(idx, list);
    }
    list.add(le);
  }

  /**
   * Number of frame times kept in the ring buffer behind the mean draw time.
   */
  final static int MEANSAMPLES = 5;

  /**
   * Marks the cell holding the first array entry, the one with no previous entry; labelled "now"
   * and left out of min and max.
   */
  private final static long SENTINEL = 1;
  /**
   * Row count; the column count is derived from the aspect ratio on each frame.
   */
  final int numsections = 10;
  double ratio = 0;
  int sectionsx = 0;
  int sectionsy = 0;
  int width;
  int height;
  /**
   * Count of entries at the end of the array that draw skips, changed in steps of ten by the
   * frame-time check.
   */
  int hidden = 0;
  /**
   * Current ring buffer slot, advanced before each write.
   */
  int idx;
  long[] samples = new long[MEANSAMPLES];
  long meansum = 0;

  /**
   * Projects entries to pixels, reduces them per pixel in handleMapType, then per cell, finds the
   * range, tints and labels non-empty cells, draws the info box, and finally adjusts hidden from
   * the measured frame time.
   */
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    super.draw(canvas, mapView, shadow);
    synchronized (lock) {
      long ctm = System.currentTimeMillis();
      height = canvas.getHeight();
      width = canvas.getWidth();

      // E.g. a 480x800 canvas gives ratio 0.6, so 6 columns and 10 rows; an 800x480 canvas gives
      // 16 columns.
      ratio = (double) width / height;
      sectionsx = (int) (numsections * ratio);
      sectionsy = numsections;

      if (locArray.length == 0) {
        showInfo(canvas);
        return;
      }
      Projection projection = mapView.getProjection();

      HashMap<Point, Long> prep = new HashMap<Point, Long>();
      // Cleared each frame so taps only match entries that this frame drew.
      lookup.clear();
      // Stops hidden entries short of the end, e.g. 100 entries with hidden 20 visits indices 0 to
      // 79.
      for (int i = 0; i + hidden < locArray.length; ++i) {
        LocationEntity le = locArray[i];
  
        GeoPoint cur = le2gp(le);
  
        Point p = new Point();
        projection.toPixels(cur, p);
  
        // Off-screen entries get no pixel value and no lookup entry.
        if (p.x < 0 || p.x > width || p.y < 0 || p.y > height)
          continue;
        // The previous array entry is used even if it was itself off screen.
        LocationEntity pr = null;
        if (i > 0) {
          pr = locArray[i - 1];
        }
        handleMapType(p, prep, le, pr);
  
        int xc = (int) (((double) sectionsx * p.x) / width);
        int yc = (int) (((double) sectionsy * p.y) / height);
        addToLookup(yc, xc, le);
      }
  
      // Cell sizes are whole pixels, e.g. 480 / 6 = 80; any remainder at the right and bottom
      // edges falls outside every drawn cell.
      int yd = height / sectionsy;
      int xd = width / sectionsx;
      long[] num = new long[sectionsx * sectionsy];
      for (int yc = 0; yc < sectionsy; ++yc) {
        for (int xc = 0; xc < sectionsx; ++xc) {
          int y = yc * yd;
          int x = xc * xd;
          Long val;
          long counter = 0;
          // Every cell scans every pixel point; isWithin's half-open bounds keep a point from
          // matching two neighbouring cells.
          for (Point p : prep.keySet()) {
            if (isWithin(x, y, x + xd, y + yd, p)) {
              val = prep.get(p);
              prep.put(p, null);
              // Totals add up; since-last and last-time keep the latest time, but once the
              // sentinel is seen it sticks, e.g. 500, 1, 900 ends at 1; first-time keeps the
              // earliest.
              if (maptype == TYPE_TOTAL) {
                counter += val;
              } else if (maptype == TYPE_AGO || maptype == TYPE_LASTTIME) {
                if (counter == 0 || val == SENTINEL) {
                  counter = val;
                } else if (val > counter && counter != SENTINEL) {
                  counter = val;
                }
              } else {
                if (counter == 0) {
                  counter = val;
                } else if (val < counter) {
                  counter = val;
                }
              }
            }
          }
          fillIn(num, xc, yc, sectionsx, sectionsy, counter);
        }
      }
  
      // Empty cells hold 0 and count toward min; only sentinel cells are skipped.
      long min = Long.MAX_VALUE;
      long max = Long.MIN_VALUE;
      for (int i = 0; i < num.length; ++i) {
        if (num[i] == SENTINEL) {
          continue;
        }
        if (num[i] < min) {
          min = num[i];
        }
        if (num[i] > max) {
          max = num[i];
        }
      }
      // Restores the base paint settings after the previous frame's labels left stroke style in
      // place.
      init();
  
      try {
        for (int yc = 0; yc < sectionsy; ++yc) {
          for (int xc = 0; xc < sectionsx; ++xc) {
            int y = yc * yd;
            int x = xc * xd;
            long counter = num[sectionsx * yc + xc];
            // Empty cells stay untinted; a sentinel value of 1 still passes.
            if (counter > 0) {
              Rect r = new Rect(x, y, x + xd, y + yd);
              int[] colors = HeatMap.dataPointToColor(counter, min, max);
              int rgb = Color.rgb(colors[0], colors[1], colors[2]);
              float[] hsv = new float[3];
              Color.colorToHSV(rgb, hsv);
              // Redrawn with alpha 30 of 255, so the map stays visible under the tint.
              rgb = Color.HSVToColor(30, hsv);
              rPaint.setColor(rgb);
              rPaint.setStyle(Paint.Style.FILL);
              canvas.drawRect(r, rPaint);
  
              // Total maps show a duration, since-last maps show the time elapsed since the value,
              // and date maps show day and year on two lines.
              String txt1 = null, txt2 = null;
              if (maptype == TYPE_TOTAL) {
                txt1 = TimeUtils.ms2timeShort(activity, counter);
              } else if (maptype == TYPE_AGO) {
                if (counter == SENTINEL) {
                  txt1 = StringUtils.lu(activity, R.string.now);
                } else {
                  txt1 = TimeUtils.ms2timeShort(activity,
                      System.currentTimeMillis() - counter);
                  txt2 = StringUtils.lu(activity, R.string.ago);
                }
              } else if (maptype == TYPE_LASTTIME) {
                if (counter == SENTINEL) {
                  txt1 = StringUtils.lu(activity, R.string.now);
                } else {
                  txt1 = dayFormat.format(counter);
                  txt2 = yearFormat.format(counter);
                }
              } else {
                txt1 = dayFormat.format(counter);
                txt2 = yearFormat.format(counter);
              }
  
              // Each label is drawn twice at the same place, a black stroke and then a white fill,
              // giving outlined text; the second line sits 22 px lower.
              rPaint.setColor(Color.BLACK);
              rPaint.setStyle(Paint.Style.STROKE);
              rPaint.setTextAlign(Paint.Align.CENTER);
              rPaint.setTypeface(Typeface.DEFAULT_BOLD);
  
              canvas.drawText(txt1, xd / 2 + x, yd / 2 + y, rPaint);
              if (txt2 != null) {
                canvas.drawText(txt2, xd / 2 + x, yd / 2 + y + 22, rPaint);
              }
  
              rPaint.setColor(Color.WHITE);
              rPaint.setStyle(Paint.Style.FILL);
              rPaint.setTextAlign(Paint.Align.CENTER);
  
              canvas.drawText(txt1, xd / 2 + x, yd / 2 + y, rPaint);
              if (txt2 != null) {
                canvas.drawText(txt2, xd / 2 + x, yd / 2 + y + 22, rPaint);
              }
            }
          }
        }
      } catch (NullPointerException e) {
        // Records the grid dimensions as crash-report metadata through Crittercism, then rethrows
        // the same exception.
        JSONObject metadata = new JSONObject();
        try {
          metadata.put("sectionsx", "" + sectionsx);
          metadata.put("sectionsy", "" + sectionsy);
          metadata.put("h", "" + height);
          metadata.put("w", "" + width);
          metadata.put("r", "" + ratio);
        } catch (JSONException e1) {}
        Crittercism.setMetadata(metadata);
        throw e;
      }
  
      // Drawn after the cells so the box lies on top, and it refreshes infoButton for touch
      // handling.
      showInfo(canvas);

      long ela = System.currentTimeMillis() - ctm;
      // With five slots the index cycles 1, 2, 3, 4, 0; until five frames exist the empty slots
      // count as zero and pull the mean down.
      idx = (idx + 1) % MEANSAMPLES;
      // Removes the oldest sample, the one this frame overwrites, keeping meansum as a running sum
      // over the ring buffer.
      meansum -= samples[idx];
      samples[idx] = ela;
      meansum += ela;
      long mean = meansum / MEANSAMPLES;
      // Above a 70 ms mean, e.g. (80+90+60+75+70)/5 = 75, ten more entries are hidden; this
      // happens only when the entry count exceeds the canvas height by more than 20. Below 40 ms,
      // ten are revealed again.
      if (mean > 70) {
        // slow, needs to hide fast
        if (locArray.length - height > 20) {
          hidden += 10;
        }
      } else if (mean < 40 && hidden >= 10) {
        // fast, can see more
        hidden -= 10;
      }
    }
  }

  /**
   * Converts degrees to microdegrees by truncation, e.g. 51.5 becomes 51500000; a linked poi's
   * coordinates take precedence over the entry's own.
   */
  private GeoPoint le2gp(LocationEntity le) {
    int latitudeE6 = (int) (le.latitude * 1E6);
    int longitudeE6 = (int) (le.longitude * 1E6);
    if (le.poi != null) {
      latitudeE6 = (int) (le.poi.latitude * 1E6);
      longitudeE6 = (int) (le.poi.longitude * 1E6);
    }
    return new GeoPoint(latitudeE6, longitudeE6);
  }

  /**
   * Builds a title for the map type and a range description, then draws both through printText.
   */
  private void showInfo(Canvas canvas) {
    text.clear();
    sizes.clear();
    colors.clear();
    String t = "";
    // An unknown map type leaves the title as an empty string.
    if (maptype == TYPE_TOTAL) {
      t = StringUtils.lu(activity, R.string.show_total_time);
    } else if (maptype == TYPE_AGO) {
      t = StringUtils.lu(activity, R.string.show_since_last);
    } else if (maptype == TYPE_LASTTIME) {
      t = StringUtils.lu(activity, R.string.show_last_time);
    } else if (maptype == TYPE_FIRSTTIME) {
      t = StringUtils.lu(activity, R.string.show_first_time);
    }
    text.add(t);
    sizes.add((int) Utilities.dp2px(activity, 17));
    colors.add(Color.BLACK);
    
    String info = null;
    if (activity.preferences.rangeselector == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE) {
      // For the whole range, the info text starts from the oldest entry still drawn, which is
      // the one just before the hidden tail.
      int idx = locArray.length - hidden - 1;
      LocationEntity le = null;
      // With 100 entries and 20 hidden, idx is 79, the last index draw visits; if everything is
      // hidden, idx is -1 and no range line is added.
      if (idx >= 0) {
        le = locArray[idx];
      }
      if (le != null) {
        info = TabUtils.info(activity, activity.preferences.rangeselector,
            le.time, activity.preferences.rangeend);
      }
    } else {
      info = TabUtils.info(activity, activity.preferences.rangeselector,
          activity.preferences.rangestart, activity.preferences.rangeend);
    }

    if (info != null) {
      text.add(info);
    }
    // A second size is added even when there is no range line; printText only reads sizes for
    // lines that exist.
    sizes.add((int) Utilities.dp2px(activity, 16));
    colors.add(Color.BLACK);

    // Half-transparent white box at SPACING from the top-left corner.
    infoButton = printText(canvas, text, sizes, colors, SPACING, SPACING, 0x80ffffff);
  }

  /**
   * Map type codes selecting how handleMapType and draw compute and label values.
   */
  public static final int TYPE_TOTAL = 0;
  public static final int TYPE_AGO = 1;
  public static final int TYPE_LASTTIME = 2;
  public static final int TYPE_FIRSTTIME = 3;

  /**
   * Writes one value per pixel into prep, combining entries that project to the same pixel; the
   * first array entry has no previous entry, so pr is null for it.
   */
  private void handleMapType(Point p, HashMap<Point, Long> prep,
      LocationEntity le, LocationEntity pr) {
    long o;
    if (maptype == TYPE_TOTAL) {
      if (pr != null) {
        // The gap to the previous array entry is credited to this pixel, e.g. pr.time 5,000,000
        // and le.time 2,000,000 add 3,000,000 ms.
        long t = pr.time - le.time;
        if (prep.containsKey(p)) {
          o = prep.get(p) + t;
        } else {
          o = t;
        }
      } else {
        // newest?
        o = 0L;
        // The first entry is only credited with now minus its time for these three ranges;
        // otherwise it counts zero.
        int select = activity.preferences.rangeselector;
        if (select == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE
            || select == TabUtils.RANGE_LAST_30
            || select == TabUtils.RANGE_LAST_7) {
          // yes. add up for each location "now - time"
          o = System.currentTimeMillis() - le.time;
        }
      }
      prep.put(p, o);
    } else if (maptype == TYPE_AGO || maptype == TYPE_LASTTIME) {
      // The first entry to reach a pixel wins, storing the previous entry's time, or the sentinel
      // for the first array entry.
      if (pr != null) {
        if (!prep.containsKey(p)) {
          prep.put(p, pr.time);
        }
      } else {
        if (!prep.containsKey(p)) {
          prep.put(p, SENTINEL);
        }
      }
    } else if (maptype == TYPE_FIRSTTIME) {
      // The last entry to reach a pixel overwrites the earlier ones with its own time.
      prep.put(p, le.time);
    }
  }

  /**
   * Writes only to the cell itself, at offset 0,0.
   */
  private void fillIn(long[] num, int xc, int yc, int sectionsx, int sectionsy,
      long counter) {
    fillIfIn(num, xc, yc, sectionsx, sectionsy, 0, 0, counter);
  }

  /**
   * Ignores cells outside the grid; totals accumulate, while other map types overwrite the cell.
   */
  private void fillIfIn(long[] num, int xc, int yc, int sectionsx,
      int sectionsy, int dx, int dy, long counter) {
    if (xc + dx >= 0 && xc + dx < sectionsx && yc + dy >= 0
        && yc + dy < sectionsy) {
      if (maptype == TYPE_TOTAL) {
        num[(yc + dy) * sectionsx + (xc + dx)] += counter;
      } else {
        num[(yc + dy) * sectionsx + (xc + dx)] = counter;
      }
    }
  }

  /**
   * True when left < x <= right and top < y <= bottom, so a point exactly on x = 0 or y = 0
   * matches no cell.
   */
  private boolean isWithin(int left, int top, int right, int bottom, Point p) {
    boolean res = true;

    if (res && left < p.x) {
      res = true;
    } else {
      res = false;
    }
    if (res && top < p.y) {
      res = true;
    } else {
      res = false;
    }
    if (res && right >= p.x) {
      res = true;
    } else {
      res = false;
    }
    if (res && bottom >= p.y) {
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  /**
   * The first pass fits each line's size and grows the box bounds; the box is drawn next, then a
   * second pass draws the text over it.
   */
  protected RectF printText(Canvas canvas, List<String> text,
      List<Integer> sizes, List<Integer> colors, int left, int top, int framecolor) {
    int y = top;
    int idx = 0;
    float ft = 999, fl = 999, fb = 0, fr = 0;
    for (String line : text) {
      int s = sizes.get(idx);
      if (fontSizes.containsKey(line)) {
        s = fontSizes.get(line);
      }
      float mt;
      // Shrinks the size by one until the text plus 16 dp fits the canvas width; it also stops
      // once the size reaches zero or below.
      for (;; s--) {
        initPaintOutText(s);
        mt = r2Paint.measureText(line);
        if ((int) Utilities.dp2px(activity, 16) + mt >= width) {
          if (s <= 0) {
            s--;
            break;
          }
        } else {
          break;
        }
      }

      // Cached so the next frame starts from the fitted size instead of shrinking again.
      fontSizes.put(line, s);
      y += s + SPACING;

      // Each line's box spans 5 px either side of the text. E.g. top 10 and size 17 give baseline
      // 37, box top 20 and bottom 57.
      float l = left - 5;
      float t = y - s;
      float r = left + mt + 5;
      float b = y + SPACING + SPACING;

      if (t < ft)
        ft = t;
      if (l < fl)
        fl = l;
      if (b > fb)
        fb = b;
      if (r > fr)
        fr = r;
      idx++;
    }
    // The lowest line's bottom is pulled up by one SPACING.
    RectF r = new RectF(fl, ft, fr, fb - SPACING);
    initFrame1(0x80aaaaaa);
    canvas.drawRect(r, fPaint);

    initFrame2(framecolor);
    canvas.drawRect(r, fPaint);

    y = top;
    idx = 0;
    for (String line : text) {
      int s = fontSizes.get(line);
      int c = colors.get(idx);
      y += s + SPACING;
      // Sets size and bold typeface, then switches to a fill in the line's color before drawing.
      initPaintOutText(s);
      initPaintInText(c);
      canvas.drawText(line, left, y, r2Paint);
      idx++;
    }
    return r;
  }

  /**
   * Thin 1 px grey stroke; the color is fixed regardless of the argument.
   */
  private void initFrame1(int framecolor) {
    fPaint.setStyle(Style.STROKE);
    fPaint.setColor(0x80aaaaaa);
    fPaint.setStrokeWidth(1);
    fPaint.setAntiAlias(true);
  }

  /**
   * Fills with the given color; the stroke width of 1 set by initFrame1 carries over.
   */
  private void initFrame2(int framecolor) {
    fPaint.setColor(framecolor);
    fPaint.setStyle(Style.FILL_AND_STROKE);
    fPaint.setStrokeJoin(Join.BEVEL);
    fPaint.setStrokeCap(Cap.SQUARE);
    fPaint.setAntiAlias(true);
  }

  private void initPaintOutText(int size) {
    r2Paint.setDither(true);
    r2Paint.setAntiAlias(true);
    r2Paint.setTextSize(size);
    r2Paint.setTextAlign(Align.LEFT);
    r2Paint.setTypeface(Typeface.DEFAULT_BOLD);

    r2Paint.setStyle(Style.STROKE);
    r2Paint.setStrokeWidth(3);
    r2Paint.setColor(0xffffffff);
  }

  private void initPaintInText(int color) {
    r2Paint.setStyle(Style.FILL);
    r2Paint.setColor(color);
  }

  /**
   * Strict bounds, so points on the edge miss; a null rectangle is always a miss.
   */
  protected boolean isInRect(RectF textRect, int x, int y) {
    return textRect != null && x > textRect.left && x < textRect.right
        && y > textRect.top && y < textRect.bottom;
  }
}
