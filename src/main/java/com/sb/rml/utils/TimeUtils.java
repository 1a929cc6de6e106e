package com.sb.rml.utils;

import android.content.Context;

import com.sb.rml.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	private static final String TAG = TimeUtils.class.getName();
	
	private static final String UTC = "UTC";
	
	/**
	 * Ordered by size for day, month and year so the <= checks in startingTimeOf and endingTimeOf
	 * apply every smaller unit; TYPE_WEEK is numerically largest but is handled on its own.
	 */
	public static final int TYPE_DAY = 0;
	public static final int TYPE_MONTH = 1;
	public static final int TYPE_YEAR = 2;
	public static final int TYPE_WEEK = 3;
	
	/**
	 * Formats a time stamp as short date and time.
	 * Eg. 2.2.2013 11:14
	 * @param d
	 * @return
	 */
	public static String time2DateTime(Context ctx, long d) {
    	Locale locale = Utilities.getLocale(ctx);

    	//TODO Review these "DateFormat.getDateTimeInstance()"
    	//-> Park the init outside and later just change the timezone?
    	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale );
    	return df.format(d);
	}
	
	public static String time2Time(Context ctx, long d) {
		Locale locale = Utilities.getLocale(ctx);
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", locale);
		return sdf.format(d);
	}
	
	/**
	 * Returns e.g. "January 2013"
	 * @param d
	 * @return
	 */
	public static String time2MonthYear(Context ctx, long d) {
    	Locale locale = Utilities.getLocale(ctx);
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", locale);
		return sdf.format(d);				
	}
	
	/**
	 * Returns eg. "2013"
	 * @param d
	 * @return
	 */
	public static String time2Year(Context ctx, long d) {
    	Locale locale = Utilities.getLocale(ctx);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", locale);
		return sdf.format(d);				
	}
	
	/**
	 * like: 9. Okt. 2011
	 * @param d
	 * @return
	 */
	public static String time2Date(Context ctx, long d) {

		Locale locale = Utilities.getLocale(ctx);
		//Look, the next call can also do formatting for days/month/years
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    	return df.format(d);
	}

	public static String time2DateShort(Context ctx, long d) {

		Locale locale = Utilities.getLocale(ctx);
		//Look, the next call can also do formatting for days/month/years
    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    	return df.format(d);
	}

	/**
	 * Returns the day of the week as string.
	 * Eg "MON"
	 * @param d
	 * @return
	 */
	public static String time2weekday(Context ctx, long d) {

		Locale locale = Utilities.getLocale(ctx);
		SimpleDateFormat sdf = new SimpleDateFormat("E", locale);
		return sdf.format(d);
		
	}
	
	/**
	 * TODO Should get a String format as parameter and Strings "hour", 
	 * "minute", "second", ... as well
	 * Transforms milliseconds into a time span
	 * Eg "6h:44m"
	 * @param ms
	 * @return
	 */
	public static String ms2time(Context ctx, long ms) {

		long milis = 0;
		long s = 0;
		long m = 0;
		long h = 0;
		long d = 0;
		
		s = ms / 1000;
		milis = ms - (s * 1000);
		m = s / 60;
		s = s - (m * 60);
		h = m / 60;
		m = m - (h * 60);
		d = h / 24;
		h = h - (d * 24);
		
		String ds = StringUtils.lu(ctx, R.string.d);
		String hs = StringUtils.lu(ctx, R.string.h);
		String ms1 = StringUtils.lu(ctx, R.string.m);
		String ss = StringUtils.lu(ctx, R.string.s);
		String mis = StringUtils.lu(ctx, R.string.ms);
		
		return (d > 0) ? String.format("%d%s:%d%s:%d%s", d, ds, h, hs, m, ms1)
				: (h > 0) ? String.format("%d%s:%d%s", h, hs, m, ms1)
				: (m > 0) ? String.format("%d%s", m, ms1)
				: (s > 0) ? String.format("%d%s", s, ss) : String.format("%d%s", milis, mis);
	}

	/**
	 * TODO Should get a String format as parameter and Strings "hour", 
	 * "minute", "second", ... as well
	 * Transforms milliseconds into a time span
	 * Eg "6h".
	 * Only the largest unit is shown.
	 * @param ms
	 * @return
	 */
	public static String ms2timeShort(Context ctx, long ms) {

		long milis = 0;
		long s = 0;
		long m = 0;
		long h = 0;
		long d = 0;
		
		s = ms / 1000;
		milis = ms - (s * 1000);
		m = s / 60;
		s = s - (m * 60);
		h = m / 60;
		m = m - (h * 60);
		d = h / 24;
		h = h - (d * 24);
		
		String ds = StringUtils.lu(ctx, R.string.d);
		String hs = StringUtils.lu(ctx, R.string.h);
		String ms1 = StringUtils.lu(ctx, R.string.m);
		String ss = StringUtils.lu(ctx, R.string.s);
		String mis = StringUtils.lu(ctx, R.string.ms);
		
		return (d > 0) ? String.format("%d%s", d, ds)
				: (h > 0) ? String.format("%d%s", h, hs)
				: (m > 0) ? String.format("%d%s", m, ms1)
				: (s > 0) ? String.format("%d%s", s, ss) : String.format("%d%s", milis, mis);
	}

	/**
	 * Hm. Having a method that handles all such types would 
	 * maybe get very complicated. This handled "day", "week",
	 * "month" and "year", which seems like a good set.
	 * @param time
	 * @param type One of the TYPE_? constants.
	 * @return A "nice" time stamp, which is exactly on the day/week/month.
	 */
	public static long startingTimeOf(long time, long type) {
		return startingTimeOf(time, type, false);
	}
	
	/**
	 * Hm. Having a method that handles all such types would 
	 * maybe get very complicated. This handled "day", "week",
	 * "month" and "year", which seems like a good set.
	 * @param time
	 * @param type One of the TYPE_? constants.
	 * @param utc If UTC should be used.
	 * @return A "nice" time stamp, which is exactly on the day/week/month.
	 */	
	public static long startingTimeOf(long time, long type, boolean utc) {
		
		TimeZone tz = TimeZone.getDefault();
		if (utc)
			tz = TimeZone.getTimeZone(UTC);
		
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(time);

		// Every type, week included, first clears the time of day.
		if (TimeUtils.TYPE_DAY <= type) {
			cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
			cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
			cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
			cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
		}
		
		// Week returns early so the month and year steps, which TYPE_WEEK would otherwise satisfy
		// by value, are not applied.
		if (TimeUtils.TYPE_WEEK == type) {
			// The first day of the week depends on the calendar's locale, so the week start can
			// differ between devices.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			return cal.getTimeInMillis();
		}
		
		if (TimeUtils.TYPE_MONTH <= type)
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		if (TimeUtils.TYPE_YEAR <= type)
			cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
		
		return cal.getTimeInMillis();		
	}

	/**
	 * Hm. Having a method that handles all such types would 
	 * maybe get very complicated. This handled "day", "week",
	 * "month" and "year", which seems like a good set.
	 * @param time
	 * @param type One of the TYPE_? constants.
	 * @return A "nice" time stamp, which is exactly on the day/week/month.
	 */
	public static long endingTimeOf(long time, long type) {
		return endingTimeOf(time, type, false);
	}
	
	/**
	 * Hm. Having a method that handles all such types would 
	 * maybe get very complicated. This handled "day", "week",
	 * "month" and "year", which seems like a good set.
	 * @param time
	 * @param type One of the TYPE_? constants.
	 * @param utc If UTC should be used.
	 * @return A "nice" time stamp, which is exactly on the day/week/month.
	 */	
	public static long endingTimeOf(long time, long type, boolean utc) {
		
		TimeZone tz = TimeZone.getDefault();
		if (utc)
			tz = TimeZone.getTimeZone(UTC);
		
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(time);

		// Sets the clock to the last millisecond of the day, e.g. 23:59:59.999.
		if (TimeUtils.TYPE_DAY <= type) {
			cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
			cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
			cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
			cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
		}
		
		if (TimeUtils.TYPE_WEEK == type) {
			cal.set(Calendar.DAY_OF_WEEK, (cal.getFirstDayOfWeek() + 5) % 7 + 1); // last day of the week
			return cal.getTimeInMillis();
		}
		
		// Month is set before day of month, so for the year case the maximum is taken from
		// December.
		if (TimeUtils.TYPE_YEAR <= type)
			cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
		if (TimeUtils.TYPE_MONTH <= type)
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	
		return cal.getTimeInMillis();		
	}

	/**
	 * TODO I don't handle summer/winter time well
	 *      because I should set the time, subtract days
	 *      and then correct the time of the change of
	 *      summer/winter time was "caught" in between.
	 * @param time
	 * @param days
	 * @return Returns the start of the day "days" ago from
	 *         the given time
	 */
	public static long daysAgoFrom(long time, int days) {
		long tmp = time;
		long d = days;
		// 86400000 fits an int, so the product does not overflow before widening; a day with a
		// clock change is still treated as 24 hours.
		long ms_per_day = 1000*60*60*24;
		long res = tmp - (d * ms_per_day);
		
		return startingTimeOf(res, TYPE_DAY);
	}

	/**
	 * TODO I don't handle summer/winter time well
	 *      because I should set the time, add days
	 *      and then correct the time of the change of
	 *      summer/winter time was "caught" in between.
	 * @param time
	 * @param days
	 * @return Returns the end of the day "days" ahead of
	 *         the given time
	 */
	public static long daysAheadFrom(long time, int days) {
		long tmp = time;
		long d = days;
		long ms_per_day = 1000*60*60*24;
		long res = tmp + (d * ms_per_day);
		
		return endingTimeOf(res, TYPE_DAY);
	}
	
	/**
	 * Day and later selected
	 * @param days
	 * @return
	 */
	public static long daysAgoFromNow(long days) {
		// Start of today in the default time zone, then whole 24 hour days subtracted;
		// daysAgoFromNow(7) gives local midnight seven days back.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		long tmp = c.getTimeInMillis();
		long d = days;
		long ms_per_day = 1000*60*60*24;
		long res = tmp - (d * ms_per_day);
		return res;
	}
	
	/**
	 * Day and later selected
	 * @param days
	 * @return
	 */
	public static long daysAgoTo(int days) {
		long res = daysAgoFromNow(days);
		long oneday = 1000*60*60*24;
		// One day after the start of that day, which is the first moment of the following day.
		return (res + oneday);
	}

	/**
	 * Compares end-of-day stamps, so any two times on the same local calendar day are equal.
	 */
	public static boolean isToday(long time) {
		long t1 = endingTimeOf(time, TYPE_DAY);
		long t2 = endingTimeOf(System.currentTimeMillis(), TYPE_DAY);

		if (t1 == t2)
			return true;
		return false;
	}
	
	public static void logGmtTime() {
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone(UTC));

		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

		try {
			// In the line below, a UTC based date is formatted in a UTC based format,
			// and is then converted to a local based date.
		    Ln.d(TAG, dateFormatLocal.parse(dateFormatGmt.format(new Date())) + "");
		    System.out.println(dateFormatLocal.parse(dateFormatGmt.format(new Date())) + "");
		}
		catch (ParseException e) {
		    e.printStackTrace();
		}
		
		Calendar c = Calendar.getInstance(); //current time
		Ln.d(TAG, "current: "+c.getTime());
		Ln.d(TAG, "ms: "+c.getTimeInMillis());
		
		TimeZone z = c.getTimeZone();
		int offset = z.getRawOffset();
		int offsetHrs = offset / 1000 / 60 / 60;
		int offsetMins = offset / 1000 / 60 % 60;

		Ln.d(TAG, "offset: " + offsetHrs);
		Ln.d(TAG, "offset: " + offsetMins);

		// Subtracts only the raw offset, so daylight saving time is not included in the printed
		// value.
		c.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		c.add(Calendar.MINUTE, (-offsetMins));

		Ln.d(TAG, "GMT Time: "+c.getTime());
		Ln.d(TAG, "ms: "+c.getTimeInMillis());
	}
	
}
