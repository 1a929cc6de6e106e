package com.sb.rml;

import android.app.Application;

/**
 * custom application offers on global available objects like the
 * rmlapplication instance
 */
public class RmlApplication extends Application {
	/**
	 * reference to application on itself
	 */
	public static RmlApplication inst;
	/**
	 * just created or not?
	 */
	public boolean starting;
	/**
	 * logged in or not?
	 */
	public boolean loggedin;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both flags are reset on each process start, so the startup dialogs and the password
		// prompt apply once per process.
		starting = true;
		loggedin = false;
		// The instance is published last, after its fields are set. Code reading inst assumes
		// onCreate has already run.
		inst = this;
	}
}
