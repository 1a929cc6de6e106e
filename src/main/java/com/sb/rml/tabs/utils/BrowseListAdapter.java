/*
 * Renders browse rows into the rowlayout view; each row is a location fix, a day, month or year
 * summary, or a divider. The constructor and setItems fill both the private items list and the
 * ArrayAdapter's list, then rebuild index, which gives each row a 0 or 1 stripe. getView reads the
 * row and its stripe by position and colours the row from the shared ColorProvider palette. It
 * then fills the text fields by row type, and location rows may ask the location service for the
 * next fix to show how long a stay lasted.
 */
package com.sb.rml.tabs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sb.rml.R;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.RmlBrowseListable;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.ColorProvider;
import com.sb.rml.utils.Constants;
import com.sb.rml.utils.Divider;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the browse list. It keeps the rows in its own list field alongside the
 * ArrayAdapter's, and getView reads rows from that list, not from getItem.
 */
public class BrowseListAdapter extends ArrayAdapter<RmlBrowseListable> {
  private static final String TAG = BrowseListAdapter.class.getName();
  private List<RmlBrowseListable> items;
  private Activity activity;
  /**
   * When true, location rows fill the duration field; otherwise it stays blank.
   */
  private boolean showDur;
  /**
   * One 0 or 1 per entry of items. getView reads it by position, so it must be rebuilt whenever
   * items changes, or positions past its end would fail.
   */
  private List<Integer> index;
  private final LocationService service;
  private SharedPreferences sp;

  public BrowseListAdapter(Activity activity, int textViewResourceId,
      List<RmlBrowseListable> items, boolean showDur) {
    super(activity.getApplicationContext(), textViewResourceId, items);
    Ln.d(TAG, "citems: " + items.size());
    this.items = items;
    this.activity = activity;
    // Used by getView to fetch the fix after a given one and to describe rows whose address check
    // fails.
    this.service = ServiceProvider.getInstance(activity.getApplicationContext()).locationService;
    this.showDur = showDur;
    this.sp = PreferenceManager.getDefaultSharedPreferences(activity);
    // Must run before the first getView so that index covers every row.
    recalculateIndex();
  }

  public void setItems(List<RmlBrowseListable> items) {
    Ln.d(TAG, "items: " + items.size());
    // The rows are copied, as the list given may be the adapter's own. Clearing first empties the
    // adapter's own list. The loop below then refills it, so getCount matches the new items.
    items = new ArrayList<RmlBrowseListable>(items);
    this.clear();
    this.items = items;
    // Rebuilt from the copied list, which is the list getView reads.
    recalculateIndex();
    for (RmlBrowseListable loc : items) {
      add(loc);
    }
  }

  /**
   * Starts at 0 and flips whenever a row's weekday differs from the previous row's. Example: rows
   * on Mon, Mon, Tue, Wed give 0, 0, 1, 0. Only Date.getDay is compared, so two neighbouring rows
   * exactly one week apart keep the same stripe. A null or empty list leaves index empty.
   */
  private void recalculateIndex() {
    index = new ArrayList<Integer>();
    if (items != null && items.size() != 0) {
      Date d = new Date(items.get(0).getTime());
      int idx = 0;
      for (RmlBrowseListable loc : items) {
        Date cd = new Date(loc.getTime());
        if (cd.getDay() != d.getDay()) {
          // Toggles between 0 and 1.
          idx = (idx + 1) % 2;
        }
        index.add(idx);
        // Each row is compared with the row just before it, not with the first row.
        d = cd;
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // A recycled view keeps the previous row's content, so every branch below must set each field
    // it uses.
    if (v == null) {
      Context context = activity.getApplicationContext();
      LayoutInflater vi = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.rowlayout, null);
    }
    RmlBrowseListable rbl = items.get(position);
    if (rbl != null) {
      View ll = v.findViewById(R.id.browserrow);
      // alternating background
      if (index.get(position) == 0) {
        ll.setBackgroundColor(ColorProvider.getColors(activity)[Constants.BACKGROUND_1]);
      } else {
        ll.setBackgroundColor(ColorProvider.getColors(activity)[Constants.BACKGROUND_2]);
      }
      TextView tt = (TextView) v.findViewById(R.id.browseDate);
      TextView btt = (TextView) v.findViewById(R.id.browseTime);
      TextView bt = (TextView) v.findViewById(R.id.browseAddr);
      TextView ct = (TextView) v.findViewById(R.id.browseCountry);
      TextView bdur = (TextView) v.findViewById(R.id.browseDur);
      tt.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_1]);
      btt.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_1]);
      bdur.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_1]);
      bt.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_2]);
      ct.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_2]);

      if(rbl instanceof LocationEntity){
        LocationEntity o = (LocationEntity) rbl;
        ImageView iv = (ImageView) v.findViewById(R.id.providerimg);
        // Picks the icon from the provider name. An unknown provider clears the image so that a
        // recycled view does not keep an old icon.
        if (LocationManager.GPS_PROVIDER.equals(o.provider)) {
          iv.setImageResource(R.drawable.gps);
        } else if (LocationManager.NETWORK_PROVIDER.equals(o.provider)) {
          iv.setImageResource(R.drawable.net);
        } else if ("cell".equals(o.provider)) {
          iv.setImageResource(R.drawable.cell);
        } else {
          iv.setImageBitmap(null);
        }
        tt.setText(TimeUtils.time2Date(activity, o.time) + "  ");
        String weekday = TimeUtils.time2weekday(activity, o.time);
        btt.setText(weekday + " " + TimeUtils.time2Time(activity, o.time));
        bdur.setText("");
        if (showDur) {
          // A first row stamped today counts as still ongoing, so its duration runs up to now.
          // Example: a fix at 09:00 viewed at 11:30 gives 2.5 hours, which ms2time formats.
          if (position == 0 && TimeUtils.isToday(rbl.getTime())) {
            // ongoing event
            long dur = System.currentTimeMillis() - o.time;
            bdur.setText(TimeUtils.ms2time(activity, dur));
          } else {
            // Otherwise the duration is the gap up to the next fix from the service. If there is
            // no next fix, it runs up to now.
            LocationEntity next = service.fetchNext(o);
            if (next != null) {
              long dur = next.time - o.time;
              bdur.setText(TimeUtils.ms2time(activity, dur));
            } else {
              long dur = System.currentTimeMillis() - o.time;
              bdur.setText(TimeUtils.ms2time(activity, dur));
            }
          }
        }
        // When the address check fails, the alert colours BACKGROUND_3 and BACKGROUND_4 override
        // the stripe colour set above but keep its parity. The address field then shows the
        // service's address state and the country shows unknown.
        if (!Utilities.checkAddress(activity, o)) {
          if (index.get(position) == 0) {
            ll.setBackgroundColor(ColorProvider.getColors(activity)[Constants.BACKGROUND_3]);
          } else {
            ll.setBackgroundColor(ColorProvider.getColors(activity)[Constants.BACKGROUND_4]);
          }
          bt.setText(service.addressState(o));
          ct.setText(StringUtils.lu(activity, R.string.unknown));
        } else {
          if (o.poi != null) {
            bt.setText(o.poi.text);
          } else {
            // Without a point of interest, the row shows addr0 and addr1 joined by a comma, and
            // addr2 is used for the country.
            bt.setText(o.addr0 + ", " + o.addr1);
          }
          ct.setText(Utilities.country(activity, o.addr2));
        }
      }else if(rbl instanceof CompositeEntity){
        CompositeEntity o = (CompositeEntity) rbl;
        btt.setText("");
        // The date format follows the summary's span; any type other than day or month is shown as
        // a year.
        if (o.type == CompositeEntity.TYPE_DAY) {
          tt.setText(TimeUtils.time2Date(activity, o.time) + "  ");
        } else if (o.type == CompositeEntity.TYPE_MONTH) {
          tt.setText(TimeUtils.time2MonthYear(activity, o.time) + "  ");
        } else { // year
          tt.setText(TimeUtils.time2Year(activity, o.time) + "  ");
        }
        if (o.type == CompositeEntity.TYPE_DAY) {
          String weekday = TimeUtils.time2weekday(activity, o.time);
          btt.setText(weekday);
        }
        bdur.setText("");
        // countries holds space-separated codes. Each code is mapped through Utilities.country and
        // followed by a space, and the result is trimmed with its spaces turned into ", ".
        // Example: two codes give "A B " and then "A, B".
        String[] split = o.countries.split(" ");
        String countries = "";
        for (int i = 0; i < split.length; i++) {
          countries += Utilities.country(activity, split[i]) + " ";
        }
        ct.setText(countries.trim().replaceAll(" ", ", "));
        String t = StringUtils.lu(activity, R.string.total_distance);
        // The distance is formatted in the unit chosen in the default shared preferences.
        bt.setText(t + ": " + Utilities.metersToUserdist(sp, o.distance));
        ImageView iv = (ImageView) v.findViewById(R.id.providerimg);
        iv.setImageBitmap(null);
      }else if(rbl instanceof Divider){
        // A divider row shows only a dashed line in the date field and clears every other field
        // and the icon.
        tt.setText("------------------------------------------");
        bdur.setText("");
        ct.setText("");
        bt.setText("");
        btt.setText("");
        ((ImageView) v.findViewById(R.id.providerimg)).setImageBitmap(null);
      }
    }
    return v;
  }
}
