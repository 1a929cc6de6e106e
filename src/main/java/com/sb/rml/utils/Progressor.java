package com.sb.rml.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * A horizontal progress dialog around a background task, managed by the activity through
 * showDialog/onCreateDialog (the activity hands its onCreateDialog on to this one). Progress and
 * maximum are kept here, so worker threads may report at any time, also before start and after
 * stop; the dialog, when shown, is updated on the UI thread. stop removes the dialog and resets
 * the counts for the next run; it does nothing harmful when nothing is shown.
 */
public class Progressor {
	private static final String TAG = Progressor.class.getName();

	private final Activity activity;
	private final int id;
	private final String message;
	private final int initialMax;

	private int max;
	private int progress;
	/**
	 * the dialog while shown; set and cleared on the UI thread
	 */
	private volatile ProgressDialog dialog;
	/**
	 * an update of the dialog is already posted to the UI thread
	 */
	private boolean updatePending;

	public Progressor(Activity activity, int id, String message, int max) {
		this.activity = activity;
		this.id = id;
		this.message = message;
		this.initialMax = max;
		this.max = max;
		this.progress = 0;
	}

	public int getId() {
		return id;
	}

	public synchronized int getMax() {
		return max;
	}

	public void setMax(int max) {
		synchronized (this) {
			this.max = max;
		}
		// Posted outside the lock; update takes the lock itself and only queues work for the UI
		// thread.
		update();
	}

	public void add2Max(int add) {
		synchronized (this) {
			this.max += add;
		}
		update();
	}

	public void incrementProgressBy(int diff) {
		synchronized (this) {
			this.progress += diff;
		}
		update();
	}

	/**
	 * shows the dialog
	 */
	public void start() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity is not asked to show a dialog, so a start racing with
				// finish shows nothing.
				if (!activity.isFinishing()) {
					Ln.d(TAG, "start: " + id);
					activity.showDialog(id);
					// onCreateDialog has set dialog by now, so counts reported before start reach
					// it here.
					update();
				}
			}
		});
	}

	/**
	 * removes the dialog, if one is shown, and resets the counts
	 */
	public void stop() {
		synchronized (this) {
			max = initialMax;
			progress = 0;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Ln.d(TAG, "stop: " + id);
				// Cleared before dismissing, so an update still queued finds null and leaves the
				// dialog alone.
				ProgressDialog pd = dialog;
				dialog = null;
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// removeDialog, unlike dismissDialog, does not throw for a dialog never shown and
				// makes the next start build a fresh one
				activity.removeDialog(id);
			}
		});
	}

	/**
	 * builds the dialog for this progressor's id, null for any other id
	 */
	public Dialog onCreateDialog(int id) {
		if (id != this.id) {
			return null;
		}
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(message);
		pd.setCancelable(false);
		// Worker threads change the counts under the same lock.
		synchronized (this) {
			pd.setMax(max);
			pd.setProgress(progress);
		}
		dialog = pd;
		return pd;
	}

	/**
	 * hands the current counts to the shown dialog on the UI thread; updates asked for while one
	 * is pending are folded into it
	 */
	private void update() {
		synchronized (this) {
			// With no dialog there is nothing to show; with an update queued, that update reads
			// the latest counts when it runs.
			if (dialog == null || updatePending) {
				return;
			}
			updatePending = true;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Read once, so the null check and the use below see the same dialog.
				ProgressDialog pd = dialog;
				synchronized (Progressor.this) {
					// Cleared before the counts are read, so any change made after this point
					// queues a new update.
					updatePending = false;
					if (pd != null) {
						pd.setMax(max);
						pd.setProgress(progress);
					}
				}
			}
		});
	}
}
