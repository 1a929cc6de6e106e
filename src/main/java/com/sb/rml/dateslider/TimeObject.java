/*
 * Immutable value holding a label and the start and end times of the span it names.
 */
package com.sb.rml.dateslider;

public class TimeObject {
    
    public final CharSequence text;
    public final long startTime;
    public final long endTime;
    
    public TimeObject(CharSequence text, long startTime, long endTime){
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
