package com.sb.rml.dateslider.labeler;

import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

/**
 * One unit is a month, labelled e.g. with "%tB" (the month name).
 */
public class MonthLabeler extends Labeler {

    public MonthLabeler(String formatString) {
        // Units are 150 by 60 dp. The field and the type both mean a month.
        super(formatString, Calendar.MONTH, TimeUtils.TYPE_MONTH, 150, 60);
    }
}
