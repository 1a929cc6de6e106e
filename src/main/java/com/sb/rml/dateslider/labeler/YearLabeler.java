package com.sb.rml.dateslider.labeler;

import com.sb.rml.utils.TimeUtils;

import java.util.Calendar;

/**
 * One unit is a year, labelled e.g. with "%tY" (the four-digit year).
 */
public class YearLabeler extends Labeler {

    public YearLabeler(String formatString) {
        // Units are 100 by 60 dp, the narrowest of the labelers.
        super(formatString, Calendar.YEAR, TimeUtils.TYPE_YEAR, 100, 60);
    }
}
