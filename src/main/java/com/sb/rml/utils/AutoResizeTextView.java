package com.sb.rml.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that fits its text to its width on one line: starting from the size set with
 * setTextSize it shrinks, down to the minimum, while the text is too wide, or grows, up to the
 * maximum, while a larger size still fits. Minimum and maximum are in scaled pixels, like
 * setTextSize(float). The width is the one the parent offers when measuring (so a wrap_content
 * label fits the room it gets); until the view is measured the set size is kept, and the fit is
 * redone on every measure.
 */
public class AutoResizeTextView extends TextView {
	private float minTextSize;
	private float maxTextSize;
	/**
	 * the size set from outside, in pixels; fitting always starts from it
	 */
	private float baseTextSize;
	/**
	 * room for the text offered by the last measure, in pixels, 0 while unknown
	 */
	private int availableWidth;

	public AutoResizeTextView(Context context) {
		super(context);
		baseTextSize = getTextSize();
		// Min and max both start at the initial size in sp, so the size stays fixed until
		// setMinTextSize or setMaxTextSize widen the range.
		minTextSize = baseTextSize / getResources().getDisplayMetrics().scaledDensity;
		maxTextSize = minTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// getTextSize() is in pixels, so baseTextSize is in pixels whatever unit was passed.
		baseTextSize = getTextSize();
	}

	/**
	 * fits the text size to the current width
	 */
	public void resizeText() {
		int width = availableWidth;
		// Before the first measure, the current width is used instead.
		if (width <= 0) {
			width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		}
		CharSequence text = getText();
		if (width <= 0 || text == null || text.length() == 0) {
			return;
		}
		float min = toPx(minTextSize);
		// max is raised to min if set lower, so the range never inverts.
		float max = Math.max(toPx(maxTextSize), min);
		// Starts from the set size clamped into the range; e.g. base 40 px, min 12 px, max 30 px
		// starts at 30 px.
		float size = Math.min(Math.max(baseTextSize, min), max);
		// A copy, so measuring at trial sizes leaves the view's own paint alone.
		TextPaint paint = new TextPaint(getPaint());
		// one pixel steps: shrink while too wide, else grow while the next size still fits
		if (textWidth(paint, text, size) > width) {
			// Stops at min even if the text is still too wide.
			while (size - 1 >= min && textWidth(paint, text, size) > width) {
				size -= 1;
			}
		} else {
			while (size + 1 <= max && textWidth(paint, text, size + 1) <= width) {
				size += 1;
			}
		}
		if (size != getTextSize()) {
			// super is called directly, so baseTextSize keeps the size set from outside and the
			// next fit starts from it again.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// UNSPECIFIED carries no usable width, so the last fit is kept.
		if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
					- getCompoundPaddingLeft() - getCompoundPaddingRight();
			resizeText();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private float toPx(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics());
	}

	private static float textWidth(TextPaint paint, CharSequence text, float size) {
		paint.setTextSize(size);
		return paint.measureText(text, 0, text.length());
	}
}
