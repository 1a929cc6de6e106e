/*
 * Builds a dialog from the title layout, the given layout and the button layout, and links every
 * ScrollLayout that is a direct child of dateSliderContainer. mTime is the shared chosen time: the
 * constructor clamps it to the bounds, each scroll event overwrites it and moves the other
 * scrollers to it, and OK passes a copy of it to the listener. updateTitle rebuilds the title
 * after each change.
 */
package com.sb.rml.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sb.rml.R;
import com.sb.rml.utils.Ln;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog to pick a time with the ScrollLayouts of the given layout (found in its
 * dateSliderContainer), under a title (dialogtitle) and above OK / Cancel (dialogbuttons).
 * Moving one ScrollLayout moves the others to the same time; OK hands the time to the listener.
 */
public class DateSlider extends Dialog {

    private static final String TAG = DateSlider.class.getName();

    public interface OnDateSetListener {
        public void onDateSet(DateSlider view, Calendar selectedDate);
    }

    protected OnDateSetListener onDateSetListener;
    protected Calendar mTime;
    protected Calendar minTime;
    protected Calendar maxTime;
    protected int mLayoutID;
    protected TextView mTitleText;
    protected List<ScrollLayout> mScrollerList = new ArrayList<ScrollLayout>();

    public DateSlider(Context context, int layoutID, OnDateSetListener l, Calendar initialTime) {
        this(context, layoutID, l, initialTime, null, null);
    }

    /**
     * minTime and maxTime may be null for no bound. The calendars are copied, so the caller may
     * pass one calendar twice.
     */
    public DateSlider(Context context, int layoutID, OnDateSetListener l, Calendar initialTime, Calendar minTime, Calendar maxTime) {
        super(context);
        this.onDateSetListener = l;
        this.mLayoutID = layoutID;
        this.minTime = minTime == null ? null : (Calendar) minTime.clone();
        this.maxTime = maxTime == null ? null : (Calendar) maxTime.clone();
        // A fresh calendar in the default time zone and locale, so only the instant of initialTime
        // is kept, not its zone.
        mTime = Calendar.getInstance();
        long time = initialTime.getTimeInMillis();
        // The maximum is applied before the minimum, so the minimum wins when the bounds cross:
        // initial 10, max 5, min 8 gives min(10, 5) = 5, then max(5, 8) = 8.
        if (this.maxTime != null)
            time = Math.min(time, this.maxTime.getTimeInMillis());
        if (this.minTime != null)
            time = Math.max(time, this.minTime.getTimeInMillis());
        mTime.setTimeInMillis(time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Inflating into root attaches each layout to it, stacking title, body and buttons top to
        // bottom.
        inflater.inflate(R.layout.dialogtitle, root);
        inflater.inflate(mLayoutID, root);
        inflater.inflate(R.layout.dialogbuttons, root);
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Null when the layout has no such view; updateTitle checks for this.
        mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);

        ScrollLayout.OnScrollListener scrollListener = new ScrollLayout.OnScrollListener() {
            public void onScroll(ScrollLayout source, long time) {
                // The other scrollers are moved with setTime, which does not call the listener
                // again, so one scroll causes no chain of events.
                mTime.setTimeInMillis(time);
                for (ScrollLayout sl : mScrollerList)
                    if (sl != source)
                        sl.setTime(time);
                updateTitle();
            }
        };
        ViewGroup container = (ViewGroup) findViewById(R.id.dateSliderContainer);
        // Only direct children are searched, so a ScrollLayout nested deeper inside the container
        // is not linked.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof ScrollLayout) {
                ScrollLayout sl = (ScrollLayout) v;
                if (minTime != null)
                    sl.setMinTime(minTime.getTimeInMillis());
                if (maxTime != null)
                    sl.setMaxTime(maxTime.getTimeInMillis());
                sl.setTime(mTime.getTimeInMillis());
                sl.setOnScrollListener(scrollListener);
                // List order is the container's child order, and updateTitle reads it back to
                // front.
                mScrollerList.add(sl);
            }
        }

        findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ln.d(TAG, "onDateSet " + mTime.getTime());
                if (onDateSetListener != null)
                    onDateSetListener.onDateSet(DateSlider.this, getTime());
                dismiss();
            }
        });
        findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        updateTitle();
    }

    /**
     * A copy of the chosen time.
     */
    public Calendar getTime() {
        return (Calendar) mTime.clone();
    }

    /**
     * Shows the title string and the chosen units, finest first (e.g. "April 2013").
     */
    protected void updateTitle() {
        if (mTitleText == null)
            return;
        StringBuilder sb = new StringBuilder(getContext().getString(R.string.dateSliderTitle));
        // Appends labels in reverse list order: a container holding a year scroller and then a
        // month scroller gives the title string followed by "April 2013".
        for (int i = mScrollerList.size() - 1; i >= 0; i--)
            sb.append(' ').append(mScrollerList.get(i).getTimeText());
        mTitleText.setText(sb);
    }
}
