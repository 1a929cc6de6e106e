package com.sb.rml.dateslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.sb.rml.dateslider.labeler.Labeler;
import com.sb.rml.dateslider.timeview.TimeTextView;
import com.sb.rml.dateslider.timeview.TimeView;

/**
 * A horizontal row of time units (one labelled TimeView each) around the current time, which the
 * user drags or flings. The unit in the middle is the chosen one; whenever it changes the
 * OnScrollListener hears the new time. Subclasses set the shadows, scroller, fling velocities,
 * labeler and the size of one unit.
 *
 * The views stay in place: when the row has moved by more than half a unit the views are
 * relabelled one unit on and the scroll position steps back by one unit width.
 */
public class ScrollLayout extends LinearLayout {

    public interface OnScrollListener {
        void onScroll(ScrollLayout view, long time);
    }

    protected Drawable rightShadow, leftShadow;
    protected Scroller mScroller;
    protected int mMinimumVelocity, mMaximumVelocity;
    protected int objWidth, objHeight;
    protected Labeler mLabeler;

    /**
     * Stays at the moment of creation until setTime is called.
     */
    private long currentTime = System.currentTimeMillis();
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE stand for no bound.
     */
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;
    private OnScrollListener listener;

    // Scroll position at which the middle view is centred.
    private int mBase;
    /**
     * Scroller x at the previous frame. Only the change since then is applied, because moveBy
     * keeps stepping the scroll position back.
     */
    private int mLastScrollerX;
    private float mLastX;
    private VelocityTracker mVelocityTracker;

    public ScrollLayout(Context context) {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener l) {
        listener = l;
    }

    public long getTime() {
        return currentTime;
    }

    /**
     * Label of the chosen unit.
     */
    public CharSequence getTimeText() {
        return mLabeler.getElem(currentTime).text;
    }

    /**
     * Moves the row to the unit holding time (kept within min and max); the listener is not told.
     */
    public void setTime(long time) {
        // min is applied last, so when min lies after max the time becomes min.
        currentTime = Math.max(minTime, Math.min(maxTime, time));
        fillViews();
    }

    /**
     * The earliest time that can be chosen; Long.MIN_VALUE for none.
     */
    public void setMinTime(long time) {
        // Clamps the current time again against the new bound.
        minTime = time;
        setTime(currentTime);
    }

    /**
     * The latest time that can be chosen; Long.MAX_VALUE for none.
     */
    public void setMaxTime(long time) {
        maxTime = time;
        setTime(currentTime);
    }

    /**
     * Holds one view per unit: enough to fill the width plus one on each side, an odd number so
     * that one sits in the middle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rounds up and adds one view on each side. E.g. width 480 and objWidth 150: 4 + 2 = 6,
        // made odd as 7. With no unit size yet, 3 views are made.
        int count = objWidth > 0 ? (width + objWidth - 1) / objWidth + 2 : 3;
        if (count % 2 == 0)
            count++;
        // Views are rebuilt only when the count changes, so a re-measure keeps their labels.
        if (count != getChildCount()) {
            removeAllViews();
            for (int i = 0; i < count; i++)
                addView(new TimeTextView(getContext(), i == count / 2), new LayoutParams(objWidth, objHeight));
            fillViews();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0)
            return;
        // Scroll x at which the middle view is centred. E.g. its left at 450, objWidth 150 and
        // width 480: 450 + 75 - 240 = 285.
        mBase = getChildAt(getChildCount() / 2).getLeft() + objWidth / 2 - getWidth() / 2;
        // Does not jump back while a fling or snap runs, or while a finger is down (the tracker
        // exists from down until up or cancel).
        if (mScroller.isFinished() && mVelocityTracker == null)
            scrollTo(mBase, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        // The canvas is scrolled, so adding the scroll x keeps the shadows at the visible edges.
        int x = getScrollX();
        if (leftShadow != null) {
            // Falls back to half a unit when the drawable has no width of its own.
            int w = leftShadow.getIntrinsicWidth() > 0 ? leftShadow.getIntrinsicWidth() : objWidth / 2;
            leftShadow.setBounds(x, 0, x + w, h);
            leftShadow.draw(canvas);
        }
        if (rightShadow != null) {
            int w = rightShadow.getIntrinsicWidth() > 0 ? rightShadow.getIntrinsicWidth() : objWidth / 2;
            rightShadow.setBounds(x + getWidth() - w, 0, x + getWidth(), h);
            rightShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // There are no views until the first measure. Returning false leaves the touch to others.
        if (getChildCount() == 0)
            return false;
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A touch stops a running fling so the finger takes over.
            if (!mScroller.isFinished())
                mScroller.abortAnimation();
            mLastX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves left, towards later units. mLastX moves only by the
            // whole pixels used, so fractions add up over later moves.
            int dx = (int) (mLastX - x);
            mLastX -= dx;
            moveBy(dx);
            break;
        case MotionEvent.ACTION_UP:
            // Pixels per second, capped at mMaximumVelocity.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            int velocity = (int) mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            if (Math.abs(velocity) > mMinimumVelocity)
                fling(-velocity);
            else
                snap();
            break;
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            snap();
            break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Applies only the scroller's change since the last frame, because its absolute x no
        // longer matches the stepped-back scroll position.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int dx = x - mLastScrollerX;
            mLastScrollerX = x;
            // Stops the scroller at min or max so it does not keep pushing against the bound.
            if (!moveBy(dx))
                mScroller.forceFinished(true);
            postInvalidate();
        }
    }

    /**
     * Flings with the given speed (px/s, positive towards later units) and lets it end centred on
     * a unit.
     */
    private void fling(int velocity) {
        mLastScrollerX = getScrollX();
        // Half the int range on each side keeps these limits from stopping the fling.
        mScroller.fling(mLastScrollerX, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        int finalX = mScroller.getFinalX();
        // Rounds the end to a whole number of units from mBase, so the fling stops centred. E.g.
        // mBase 285, finalX 700, objWidth 150: 415 / 150 rounds to 3, giving 735.
        mScroller.setFinalX(mBase + Math.round((finalX - mBase) / (float) objWidth) * objWidth);
        invalidate();
    }

    /**
     * Slides back to centre the middle unit.
     */
    private void snap() {
        mLastScrollerX = getScrollX();
        // Runs for the Scroller's default duration.
        mScroller.startScroll(mLastScrollerX, 0, mBase - mLastScrollerX, 0);
        invalidate();
    }

    /**
     * Scrolls by dx pixels (positive towards later units), stepping the time a unit whenever the
     * next view comes nearer the middle. Returns false when stopped by min or max.
     */
    private boolean moveBy(int dx) {
        // Without a unit size nothing can step. Returning false lets computeScroll stop a fling.
        if (objWidth <= 0)
            return false;
        boolean free = true;
        int x = getScrollX() + dx;
        // More than half a unit past the middle means the next view is nearer. E.g. objWidth 150:
        // x - mBase = 80 is over 75, so the time steps and x becomes mBase - 70.
        while (x - mBase > objWidth / 2) {
            if (!step(1)) {
                // At a bound the row goes back to the middle.
                x = mBase;
                free = false;
                break;
            }
            x -= objWidth;
        }
        while (mBase - x > objWidth / 2) {
            if (!step(-1)) {
                x = mBase;
                free = false;
                break;
            }
            x += objWidth;
        }
        // Beyond the last unit allowed the row does not move past its middle.
        if (x > mBase && steppedTime(1) == Long.MIN_VALUE || x < mBase && steppedTime(-1) == Long.MIN_VALUE) {
            x = mBase;
            free = false;
        }
        scrollTo(x, 0);
        return free;
    }

    /**
     * Moves the time by n units and tells the listener; false, with nothing changed, when that
     * unit lies wholly outside min and max.
     */
    private boolean step(int n) {
        long time = steppedTime(n);
        if (time == Long.MIN_VALUE)
            return false;
        currentTime = time;
        // currentTime is set before the listener runs, because DateSlider reads it back through
        // getTimeText.
        fillViews();
        if (listener != null)
            listener.onScroll(this, currentTime);
        return true;
    }

    /**
     * The current time moved by n units and kept within min and max, or Long.MIN_VALUE when that
     * unit lies wholly outside them.
     */
    private long steppedTime(int n) {
        long time = mLabeler.addTime(currentTime, n);
        TimeObject unit = mLabeler.getElem(time);
        // A unit that overlaps the range only partly still counts. E.g. with min at 15 March,
        // going back one month from 10 April gives 10 March, clamped to 15 March.
        if (unit.startTime > maxTime || unit.endTime < minTime)
            return Long.MIN_VALUE;
        return Math.max(minTime, Math.min(maxTime, time));
    }

    /**
     * Labels every view with its unit relative to the middle one, which holds the current time.
     */
    private void fillViews() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            TimeView view = (TimeView) getChildAt(i);
            // Offsets run from -count/2 to count/2, e.g. -3 to 3 for 7 views.
            view.setVals(mLabeler.add(currentTime, i - count / 2));
            // Only units wholly outside the range are faded. A unit partly inside stays normal.
            view.setOutOfBounds(view.getStartTime() > maxTime || view.getEndTime() < minTime);
        }
    }
}
