package com.sb.rml.dateslider.labeler;

import java.util.Calendar;

/**
 * One unit is a year, labelled e.g. with "%tY" (the four-digit year).
 */
public class YearLabeler extends Labeler {

    public YearLabeler(String formatString) {
        super(formatString, Calendar.YEAR, 100, 60);
    }

    @Override
    protected void toUnitStart(Calendar c) {
        super.toUnitStart(c);
        c.set(Calendar.DAY_OF_YEAR, 1);
    }
}
