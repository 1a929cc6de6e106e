package com.sb.rml.utils;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Tween is an simple animation class supports different easings equations
 * 
 */
public class Tween {

	private long start;
	private long duration;
	
	private Handler handler = new Handler();
	
	private TweenCallback callback;

	public Tween(TweenCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Starts the tween with the specified amount of time in ms
	 * 
	 * @param duration
	 *            the amount of time for the animation in ms
	 */
	public void start(int duration) {
		// Uses uptime so the elapsed time does not jump if the wall clock is changed.
		start = SystemClock.uptimeMillis();
		this.duration = duration;
		// The first tick runs synchronously on the caller's thread; later ticks are posted to this
		// thread's handler.
		tickRunnable.run(); // kickoff
	}

	Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// Clamped to duration on the final tick so the callback always ends at exactly t equal
			// to duration.
			float time = now - start;
			boolean finished = time >= duration;
			
			if(finished)
				time = duration;
			
			callback.onTick(time, duration);
			
			if (!finished) {
				// Reposts itself with no delay, so ticks run as often as the message loop allows
				// until the time is up.
				handler.post(tickRunnable);
			} else {
				callback.onFinished();
			}
		}
	};
	
	/**
	 * Ends the Tween
	 */
	public void stop(){
		// Removes only pending ticks; onFinished is not called when stopped early.
		handler.removeCallbacks(tickRunnable);
	}

	/**
	 * This is a strong easeinout equation
	 * 
	 * @param t
	 *            time elapsed in ms
	 * @param b
	 *            Object start position
	 * @param c
	 *            Delta of difference
	 * @param d
	 *            Duration
	 * @return
	 */
	static public float strongEaseInOut(float t, float b, float c, float d) {
		float ts;
		float tc;

		// Time is normalised so the first half covers 0 to 1 and the second half 1 to 2; at half
		// duration the result is b plus c/2.
		t /= d / 2.0f;
		if (t < 1) {
			ts = t * t;
			tc = ts * t;
			return c / 2.0f * (tc * ts) + b;
		}

		t -= 2;
		ts = t * t;
		tc = ts * t;
		return c / 2.0f * ((tc * ts) + 2) + b;
	}

	/**
	 * This is a regular easein equation
	 * 
	 * @param t
	 *            time elapsed in ms
	 * @param b
	 *            Object start position
	 * @param c
	 *            Delta of difference
	 * @param d
	 *            Duration
	 * @return
	 */
	static public float regularEaseIn(float t, float b, float c, float d) {
		// Quadratic curve: at half the duration the value is b plus c/4.
		return c * (t /= d) * t + b;
	}

	/**
	 * This is a strong easein equation
	 * 
	 * @param t
	 *            time elapsed in ms
	 * @param b
	 *            Object start position
	 * @param c
	 *            Delta of difference
	 * @param d
	 *            Duration
	 * @return
	 */
	static public float strongEaseIn(float t, float b, float c, float d) {
		float ts;
		float tc;

		// Fifth power curve: at half the duration the value is b plus c/32.
		ts = (t /= d) * t;
		tc = ts * t;
		return c * (tc * ts) + b;
	}
	
	public interface TweenCallback {
		/**
		 * Internal use only
		 * 
		 * @param elapsedtime elapsed time of your tween
		 * @param duration duration of your tween
		 */
		public void onTick(float elapsedtime, long duration);
		public void onFinished();
	}
}
