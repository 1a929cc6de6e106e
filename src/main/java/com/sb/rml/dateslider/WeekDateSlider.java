/*
 * Week-level date picker: supplies the weekdateslider layout to DateSlider, with optional minimum
 * and maximum Calendar bounds.
 */
package com.sb.rml.dateslider;

import android.content.Context;

import com.sb.rml.R;

import java.util.Calendar;

public class WeekDateSlider extends DateSlider {
    
    public WeekDateSlider(Context context, OnDateSetListener callBack, Calendar dayToShow, Calendar minTime, Calendar maxTime) {
        super(context, R.layout.weekdateslider, callBack, dayToShow, minTime, maxTime);
    }

    public  WeekDateSlider(Context context, OnDateSetListener callBack, Calendar dayToShow){
        super(context, R.layout.weekdateslider, callBack, dayToShow);
    }
}
