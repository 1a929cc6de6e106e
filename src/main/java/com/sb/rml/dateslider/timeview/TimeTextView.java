/*
 * Shows one unit's label and keeps its first and last millisecond, so ScrollLayout can compare the
 * unit with its bounds. setVals fills these fields from a TimeObject, or copies them together with
 * the faded state from another TimeView.
 */
package com.sb.rml.dateslider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sb.rml.dateslider.TimeObject;

/**
 * A TextView showing one time unit of a ScrollLayout; the centre one is bold, units outside the
 * allowed range are faded.
 */
public class TimeTextView extends TextView implements TimeView {

    private long startTime;
    private long endTime;
    private boolean isOutOfBounds = false;

    public TimeTextView(Context context, boolean isCenterView) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // The centre view uses 22sp text, every other view 18sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, isCenterView ? 22 : 18);
        if (isCenterView)
            setTypeface(Typeface.DEFAULT_BOLD);
    }

    public String getTimeText() {
        return getText().toString();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isOutOfBounds() {
        return isOutOfBounds;
    }

    public void setOutOfBounds(boolean isOutOfBounds) {
        this.isOutOfBounds = isOutOfBounds;
        // Alpha 0.3 fades an out-of-range unit and 1 makes it fully opaque again.
        setAlpha(isOutOfBounds ? 0.3f : 1f);
    }

    /**
     * Leaves the out-of-bounds state unchanged; ScrollLayout.fillViews sets it right after this
     * call.
     */
    public void setVals(TimeObject obj) {
        setText(obj.text);
        startTime = obj.startTime;
        endTime = obj.endTime;
    }

    public void setVals(TimeView view) {
        setText(view.getTimeText());
        startTime = view.getStartTime();
        endTime = view.getEndTime();
        setOutOfBounds(view.isOutOfBounds());
    }
}
