/*
 * A seek-bar dialog preference built entirely in code. onCreateDialogView makes a new label and
 * bar each time the dialog opens. onBindDialogView loads the stored offset into the bar, and the
 * bar's change callback keeps the label in step. onDialogClosed stores the bar position only on
 * OK, and only if the change listener accepts it. Changes made through the min, max and default
 * setters show the next time the dialog is bound.
 */
package com.sb.rml.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog holds a seek bar from min to max, built in code. The stored value,
 * and the one handed to the change listener, is the int offset above min; the dialog label shows
 * min plus that offset, followed by the suffix.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int min = 0;
	private int max = 100;
	/**
	 * offset used while nothing is stored
	 */
	private int defaultVal = 0;
	private String suffix = "";

	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context) {
		super(context, null);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setDefaultVal(int defaultVal) {
		this.defaultVal = defaultVal;
	}

	public void setSuffix(String suffix) {
		// A null suffix is kept as empty so the label never reads "null"; if the dialog is open,
		// its label is refreshed at once.
		this.suffix = (suffix == null) ? "" : suffix;
		updateText();
	}

	@Override
	protected View onCreateDialogView() {
		Context ctx = getContext();
		// Converts 10 density-independent pixels to device pixels; at density 2.0 that is 20 px,
		// and the left and right sides get twice that.
		int pad = (int) (10 * ctx.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(2 * pad, pad, 2 * pad, pad);

		valueText = new TextView(ctx);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(24);
		layout.addView(valueText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		seekBar = new SeekBar(ctx);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The range is clamped at 0, so a max below min gives an empty bar rather than a negative
		// maximum; min 5 and max 30 give 25 steps.
		int range = Math.max(0, max - min);
		int value = getPersistedInt(defaultVal);
		seekBar.setMax(range);
		// A stored offset outside 0..range, such as one saved under other bounds, is clamped to
		// the scale; with range 25, a stored 40 shows as 25.
		seekBar.setProgress(Math.min(Math.max(value, 0), range));
		updateText();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// seekBar is null if the dialog view was never made; cancel leaves the stored value
		// untouched.
		if (positiveResult && seekBar != null) {
			int value = seekBar.getProgress();
			// A listener returning false vetoes the new offset, and nothing is persisted.
			if (callChangeListener(Integer.valueOf(value))) {
				persistInt(value);
			}
		}
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		updateText();
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	private void updateText() {
		if (valueText != null && seekBar != null) {
			// With min 5, progress 3 and suffix " min", the label reads "8 min".
			valueText.setText((seekBar.getProgress() + min) + suffix);
		}
	}
}
