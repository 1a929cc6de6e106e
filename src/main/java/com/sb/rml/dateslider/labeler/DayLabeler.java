package com.sb.rml.dateslider.labeler;

import java.util.Calendar;

/**
 * One unit is a day, labelled e.g. with "%tA" (the weekday name).
 */
public class DayLabeler extends Labeler {

    public DayLabeler(String formatString) {
        super(formatString, Calendar.DAY_OF_MONTH, 150, 60);
    }
}
