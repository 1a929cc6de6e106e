package com.sb.rml.dateslider.labeler;

import android.content.Context;

import com.sb.rml.dateslider.TimeObject;
import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

/**
 * Base of the labelers a ScrollLayout uses: it finds the time unit (day, week, month, year) that
 * holds a time, labels it with the format string, and steps a time by whole units.
 */
public abstract class Labeler {

    protected final String mFormatString;
    private final int mField;
    private final int mType;
    private final int mWidthDp;
    private final int mHeightDp;

    /**
     * @param field the Calendar field one unit is added to, e.g. Calendar.MONTH
     * @param type the unit as a TimeUtils TYPE_ constant, e.g. TimeUtils.TYPE_MONTH
     */
    protected Labeler(String formatString, int field, int type, int widthDp, int heightDp) {
        mFormatString = formatString;
        mField = field;
        mType = type;
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    /**
     * Returns the unit holding time: its label and its first and last millisecond.
     */
    public TimeObject getElem(long time) {
        Calendar c = Calendar.getInstance();
        // mType and mField must name the same unit, or getElem and addTime disagree.
        c.setTimeInMillis(TimeUtils.startingTimeOf(time, mType));
        long start = c.getTimeInMillis();
        // Labelled before c is moved on to the next unit.
        CharSequence text = label(c);
        c.add(mField, 1);
        // The end is inclusive, one ms before the next unit starts. E.g. a month ends at the last
        // ms before the first of the next month.
        return new TimeObject(text, start, c.getTimeInMillis() - 1);
    }

    /**
     * Returns the unit val units after (before, if negative) the one holding time.
     */
    public TimeObject add(long time, int val) {
        return getElem(addTime(time, val));
    }

    /**
     * Moves time by val units, keeping the smaller fields where the calendar allows (31 March
     * minus one month gives the last day of February).
     */
    public long addTime(long time, int val) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(mField, val);
        return c.getTimeInMillis();
    }

    public int getPreferredViewWidth(Context context) {
        // dp to px, rounded to nearest. E.g. 150 dp at density 1.5 gives 225 px.
        return (int) (mWidthDp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getPreferredViewHeight(Context context) {
        return (int) (mHeightDp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Label of the unit starting at c; the format string takes the calendar (e.g. "%tB").
     */
    protected CharSequence label(Calendar c) {
        // The calendar is the only argument, so the format string must take a date conversion.
        return String.format(mFormatString, c);
    }
}
