/*
 * Handles the shared time range for the tab screens. A single-choice dialog offers last 30 days,
 * last 7 days, a month, a week or everything, and setRange turns the choice into start and end
 * timestamps stored in Preferences. Month and week go through Activity.showDialog, onCreateDialog
 * builds the matching date slider, and its listener sets the range. Each finished choice calls
 * clear() on the statistic and location services and asks the activity to refresh. info() writes a
 * one-line summary of the stored range into the optional header TextView.
 */
package com.sb.rml.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.sb.rml.R;
import com.sb.rml.dateslider.DateSlider;
import com.sb.rml.dateslider.MonthDateSlider;
import com.sb.rml.dateslider.WeekDateSlider;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.tabs.RmlActivityInterface;

import java.util.Calendar;
import java.util.List;

public class TabUtils {
	/**
	 * These values are also the item positions in rangeSelect's list and are stored as
	 * preferences.rangeselector, so their order must match the items array.
	 */
	public static final int RANGE_LAST_30 = 0;
	public static final int RANGE_LAST_7 = 1;
	public static final int RANGE_MONTH = 2;
	public static final int RANGE_WEEK = 3;
	public static final int RANGE_AS_MUCH_AS_POSSIBLE = 4;
	private static final String TAG = TabUtils.class.getName();
	
	private Activity activity;
	private RmlActivityInterface rmlactivity;
	private Preferences preferences;
	private LocationService locationService;
	
	/**
	 * View to put some text on at the top of the tabs ("Info" text).
	 */
	private TextView info;
	/**
	 * Kept so the click listener can dismiss its own dialog; replaced on each rangeSelect call.
	 */
	private AlertDialog trDialog;
	/**
	 * Ids passed to Activity.showDialog and matched in onCreateDialog.
	 */
	public static final int DATESLIDER_DIALOG_MONTH = 100;
	public static final int DATESLIDER_DIALOG_WEEK = 101;


	/**
	 * info may be null; info() then does nothing.
	 */
	public TabUtils(RmlActivityInterface rmlactivity, Preferences preferences, TextView info) {
		this.rmlactivity = rmlactivity;
		this.preferences = preferences;
		this.info = info;
		activity = rmlactivity.getActivity();
		locationService = ServiceProvider.getInstance(activity).locationService;
	}
	
	/**
	 * Re-applied on every info() call.
	 */
	private void initTextView() {
		if (info != null) {
			// Scaled pixels, so the size follows the user's font setting.
			info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			info.setTypeface(null, Typeface.BOLD);
			info.setTextColor(ColorProvider.getColors(activity)[Constants.TEXT_COLOR_1]); // gray-lightish
			info.setBackgroundColor(ColorProvider.getColors(activity)[Constants.BACKGROUND_3]);
			info.setGravity(Gravity.LEFT);
			info.setMaxLines(1);
		}
	}

	// Shows a dialog to choose the time range to display
	public void rangeSelect() {
		
		Ln.d(TAG, "timeSelect()");

		final CharSequence[] items = { StringUtils.lu(activity, R.string.range_30d), StringUtils.lu(activity, R.string.range_7d), StringUtils.lu(activity, R.string.range_month), StringUtils.lu(activity, R.string.range_week), StringUtils.lu(activity, R.string.range_all) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(StringUtils.lu(activity, R.string.range_title));

		// Reloads prefs so the preselected item matches the stored rangeselector.
		preferences.readPrefs();
		builder.setSingleChoiceItems(items, preferences.rangeselector, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Positions 0, 1 and 4 need no more input, so the range is set and applied at
				// once. For 2 and 3 a slider opens, and its listener sets the range later.
				if (item < 2) {
					setRange(item, 0, 0);
					forceCalc();
					rmlactivity.refresh();
				}
				
				if (item == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE) {
					setRange(item, 0, 0);
					forceCalc();
					rmlactivity.refresh();
				}
				
				switch (item) {
				case TabUtils.RANGE_MONTH:
					activity.showDialog(TabUtils.DATESLIDER_DIALOG_MONTH);
					break;
				case TabUtils.RANGE_WEEK:
					activity.showDialog(TabUtils.DATESLIDER_DIALOG_WEEK);
					break;
				default:
					break;
				}

				// The toast shows the chosen label even for month or week, before a date is
				// picked. The list dialog closes in every case.
				Toast.makeText(activity.getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				trDialog.dismiss();
			}
		});
		trDialog = builder.create();
		trDialog.show();
		
	}
	
	/**
	 * Turns a selector into start and end ms and saves both with the selector. time is read only
	 * for month and week. For 30 or 7 days, start is local midnight N days back (today's midnight
	 * minus N×86,400,000 ms) and end is now. Any other value, including RANGE_AS_MUCH_AS_POSSIBLE,
	 * gives start 0 and end now.
	 */
	public void setRange(int sel, long time, long time2 ) {
		long rangestart = -1;
		long rangeend = -1;
		switch (sel) {
		case TabUtils.RANGE_LAST_30:
			rangestart = TimeUtils.daysAgoFromNow(30);
			rangeend = System.currentTimeMillis();
			break;
		case TabUtils.RANGE_LAST_7:
			rangestart = TimeUtils.daysAgoFromNow(7);
			rangeend = System.currentTimeMillis();
			break;
		case TabUtils.RANGE_MONTH:
			// In the default time zone: first day 00:00:00.000 to last day 23:59:59.999 of the
			// month containing time.
			rangestart = TimeUtils.startingTimeOf(time, TimeUtils.TYPE_MONTH);
			rangeend = TimeUtils.endingTimeOf(time, TimeUtils.TYPE_MONTH);
			break;
		case TabUtils.RANGE_WEEK:
			// The week starts on the calendar's first day of week. endingTimeOf picks the last day
			// as (first+5)%7+1, so with Monday (2) first it gives Sunday (1).
			rangestart = TimeUtils.startingTimeOf(time, TimeUtils.TYPE_WEEK);
			rangeend = TimeUtils.endingTimeOf(time, TimeUtils.TYPE_WEEK);
			break;
		default:
			rangestart = 0;
			rangeend = System.currentTimeMillis();
		}
		preferences.rangeselector = sel;
		preferences.rangestart = rangestart;
		preferences.rangeend = rangeend;
		preferences.savePrefs();
	}
	
	/**
	 * Applies the picked month, then clears and refreshes, the same steps as the immediate
	 * choices.
	 */
	private DateSlider.OnDateSetListener monthDateSetListener = new DateSlider.OnDateSetListener() {

        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	setRange(TabUtils.RANGE_MONTH, selectedDate.getTimeInMillis(), 0);
			forceCalc();
			rmlactivity.refresh();
        }
    };
    
	private DateSlider.OnDateSetListener weekDateSetListener = new DateSlider.OnDateSetListener() {

        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	setRange(TabUtils.RANGE_WEEK, selectedDate.getTimeInMillis(), 0);
			forceCalc();
			rmlactivity.refresh();
        }
    };

    /**
     * Returns null when fetchData(0, now, 1) gives no entry or when id is neither slider id. The
     * time of the returned entry becomes the slider's minimum date, passed along with the current
     * time.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        
        List<LocationEntity> list = locationService.fetchData(0, System.currentTimeMillis(), 1);
        
        if (list == null || list.size() == 0)
        	return null;
        
        LocationEntity le = list.get(0);
        
        Calendar c = Calendar.getInstance();
        Calendar minTime = Calendar.getInstance();
        minTime.setTimeInMillis(le.time);
        
        switch(id) {
        case DATESLIDER_DIALOG_MONTH:
        	dlg = new MonthDateSlider(activity, monthDateSetListener, c, minTime, c);
        	break;
        case DATESLIDER_DIALOG_WEEK:
        	dlg = new WeekDateSlider(activity, weekDateSetListener, c, minTime, c);
        	break;
        }
		return dlg;
    }
	
	private void forceCalc() {
		ServiceProvider.getInstance(activity).statisticService.clear();
		ServiceProvider.getInstance(activity).locationService.clear();
	}
	
	/**
	 * Updates the string which is displayed in the status line
	 */
	public void info() {
		// For RANGE_AS_MUCH_AS_POSSIBLE the stored start is 0, so the shown start comes from the
		// fetched location's time instead.
		if (info != null) {
			initTextView();
			
			// One entry is enough to choose between the no-data text and the summary.
			List<LocationEntity> edata = locationService.fetchData(preferences.rangestart, preferences.rangeend, 1);
			long start = preferences.rangestart;
			if (edata == null || edata.size() == 0) {
				info.setText(StringUtils.lu(activity,R.string.no_data));
	    	}
			else {
				if (preferences.rangeselector == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE) {
		    		start = edata.get(0).time;
		    	}
		    	String res = info(activity, preferences.rangeselector, start, preferences.rangeend);
		    	info.setText(res);
			}
		}
	}
	
    /**
     * Gives "since <date>" for open-ended selectors and "<start> - <end>" in medium date format
     * for month and week. Any other selector gets the no-data text. time2 is formatted only for
     * month and week.
     */
    public static String info(Context ctx, int rangeselector, long time1, long time2) {
		String s = "";
    	String t2 = TimeUtils.time2Date(ctx, time1);
		if (rangeselector == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE || rangeselector == TabUtils.RANGE_LAST_30 || rangeselector == TabUtils.RANGE_LAST_7)
			s = StringUtils.lu(ctx, R.string.since) + " " + t2;
		else if (rangeselector == TabUtils.RANGE_MONTH || rangeselector == TabUtils.RANGE_WEEK) {
			String t3 = TimeUtils.time2Date(ctx, time2);
			s = t2 + " - " + t3;
		}
		else {
        	s = StringUtils.lu(ctx, R.string.no_data);
		}
		return s;
    }
}
