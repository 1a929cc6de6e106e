package com.sb.rml.dateslider.labeler;

import java.util.Calendar;

/**
 * One unit is a week, starting on the locale's first day of the week; the format string takes
 * the week of the year (e.g. "week %d").
 */
public class WeekLabeler extends Labeler {

    public WeekLabeler(String formatString) {
        super(formatString, Calendar.WEEK_OF_YEAR, 120, 60);
    }

    @Override
    protected void toUnitStart(Calendar c) {
        super.toUnitStart(c);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
    }

    @Override
    protected CharSequence label(Calendar c) {
        return String.format(mFormatString, c.get(Calendar.WEEK_OF_YEAR));
    }
}
