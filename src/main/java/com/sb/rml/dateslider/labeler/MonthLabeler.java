package com.sb.rml.dateslider.labeler;

import java.util.Calendar;

/**
 * One unit is a month, labelled e.g. with "%tB" (the month name).
 */
public class MonthLabeler extends Labeler {

    public MonthLabeler(String formatString) {
        super(formatString, Calendar.MONTH, 150, 60);
    }

    @Override
    protected void toUnitStart(Calendar c) {
        super.toUnitStart(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
    }
}
