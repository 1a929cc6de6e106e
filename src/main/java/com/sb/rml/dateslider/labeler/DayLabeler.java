package com.sb.rml.dateslider.labeler;

import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

/**
 * One unit is a day, labelled e.g. with "%tA" (the weekday name).
 */
public class DayLabeler extends Labeler {

    public DayLabeler(String formatString) {
        // Units are 150 by 60 dp. Adding to DAY_OF_MONTH carries over into the month.
        super(formatString, Calendar.DAY_OF_MONTH, TimeUtils.TYPE_DAY, 150, 60);
    }
}
