/*
 * A horizontal scrolling strip of months. The constructor sets the inherited ScrollLayout fields:
 * background, edge shadows, a Scroller and fling velocity bounds. It then sizes each item using a
 * MonthLabeler that takes the full-month-name pattern.
 */
package com.sb.rml.dateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.sb.rml.R;
import com.sb.rml.dateslider.labeler.MonthLabeler;

public class ScrollLayoutWithMonth extends ScrollLayout {
    
    public ScrollLayoutWithMonth(Context context, AttributeSet attrs) {
      super(context);
      setBackgroundResource(R.drawable.slider_back);
      // Turns drawing on so onDraw is called for this layout.
      setWillNotDraw(false);
      rightShadow = getContext().getResources().getDrawable(R.drawable.right_shadow);
      leftShadow = getContext().getResources().getDrawable(R.drawable.left_shadow);
      
      mScroller = new Scroller(getContext());
      setGravity(Gravity.CENTER_VERTICAL);
      setOrientation(HORIZONTAL);
      
      final ViewConfiguration configuration = ViewConfiguration.get(getContext());
      mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
      
      final float density = getContext().getResources().getDisplayMetrics().density;
      // The maximum fling speed is 2000 scaled by density; at density 2 it is 4000 pixels per
      // second.
      mMaximumVelocity = (int) (2000 * density);
      
      // %tB is Formatter's full month name.
      mLabeler = new MonthLabeler("%tB");
      objWidth = mLabeler.getPreferredViewWidth(context);
      objHeight = mLabeler.getPreferredViewHeight(context);
  }

}
