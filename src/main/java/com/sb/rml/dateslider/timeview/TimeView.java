/*
 * Contract for a view showing one time span: label, bounds, out-of-bounds flag, and copying values
 * from a TimeObject or another view.
 */
package com.sb.rml.dateslider.timeview;

import com.sb.rml.dateslider.TimeObject;

public interface TimeView {
    
    public abstract String getTimeText();
    public abstract long getStartTime();
    public abstract long getEndTime();
    public abstract boolean isOutOfBounds();
    public abstract void setOutOfBounds(boolean isOutOfBounds);
    public abstract void setVals(TimeObject obj);
    public abstract void setVals(TimeView view);
}
