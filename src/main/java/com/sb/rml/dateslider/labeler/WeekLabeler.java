package com.sb.rml.dateslider.labeler;

import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

/**
 * One unit is a week, starting on the locale's first day of the week; the format string takes
 * the week of the year (e.g. "week %d").
 */
public class WeekLabeler extends Labeler {

    public WeekLabeler(String formatString) {
        // Units are 120 by 60 dp, narrower than day and month units.
        super(formatString, Calendar.WEEK_OF_YEAR, TimeUtils.TYPE_WEEK, 120, 60);
    }

    @Override
    protected CharSequence label(Calendar c) {
        // The label is the week number of the unit's start as an int. Near the new year this
        // follows the locale's week rules.
        return String.format(mFormatString, c.get(Calendar.WEEK_OF_YEAR));
    }
}
