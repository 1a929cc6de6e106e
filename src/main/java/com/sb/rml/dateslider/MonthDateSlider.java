/*
 * Month-level date picker: passes the monthdateslider layout to DateSlider, with or without the
 * minimum and maximum Calendar bounds, and leaves all other behavior to the parent.
 */
package com.sb.rml.dateslider;

import android.content.Context;

import com.sb.rml.R;

import java.util.Calendar;

public class MonthDateSlider extends DateSlider {
    
    public MonthDateSlider(Context context, OnDateSetListener callBack, Calendar dayToShow, Calendar minTime, Calendar maxTime) {
        super(context, R.layout.monthdateslider, callBack, dayToShow, minTime, maxTime);
    }

    public MonthDateSlider(Context context, OnDateSetListener callBack, Calendar dayToShow){
        super(context, R.layout.monthdateslider, callBack, dayToShow);
    }
}
