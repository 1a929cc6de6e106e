package com.sb.rml.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The app's own values kept in the default shared preferences. readPrefs reloads every field,
 * since another screen may have saved in between; savePrefs stores them all.
 */
public class Preferences {
	private static final String PREF_UDID = "udid";
	private static final String PREF_STARTUPCOUNTER = "startupcounter";
	private static final String PREF_RATED = "rated";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_RANGESELECTOR = "rangeselector";
	private static final String PREF_RANGESTART = "rangestart";
	private static final String PREF_RANGEEND = "rangeend";

	private SharedPreferences sp;

	/**
	 * made once on the first read and kept from then on
	 */
	public String udid;
	public int startupcounter;
	public boolean rated;
	/**
	 * md5 hex of the password, null when none is set
	 */
	public String password;
	/**
	 * one of the TabUtils.RANGE_ values; a fresh install shows the last 30 days
	 */
	public int rangeselector;
	public long rangestart;
	public long rangeend;

	public Preferences(Context ctx) {
		sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		readPrefs();
	}

	public void readPrefs() {
		udid = sp.getString(PREF_UDID, null);
		// A missing or empty id gets a fresh random one, committed at once so every later read and
		// instance keeps the same id.
		if (StringUtils.empty(udid)) {
			udid = UUID.randomUUID().toString();
			sp.edit().putString(PREF_UDID, udid).commit();
		}
		startupcounter = sp.getInt(PREF_STARTUPCOUNTER, 0);
		rated = sp.getBoolean(PREF_RATED, false);
		password = sp.getString(PREF_PASSWORD, null);
		rangeselector = sp.getInt(PREF_RANGESELECTOR, TabUtils.RANGE_LAST_30);
		// The defaults are taken at read time, so with nothing stored the range is the 30 days up
		// to this read.
		rangestart = sp.getLong(PREF_RANGESTART, TimeUtils.daysAgoFromNow(30));
		rangeend = sp.getLong(PREF_RANGEEND, System.currentTimeMillis());
	}

	public void savePrefs() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_UDID, udid);
		editor.putInt(PREF_STARTUPCOUNTER, startupcounter);
		editor.putBoolean(PREF_RATED, rated);
		// A null password removes the key, so the next read yields null again.
		if (password == null) {
			editor.remove(PREF_PASSWORD);
		} else {
			editor.putString(PREF_PASSWORD, password);
		}
		editor.putInt(PREF_RANGESELECTOR, rangeselector);
		editor.putLong(PREF_RANGESTART, rangestart);
		editor.putLong(PREF_RANGEEND, rangeend);
		// commit writes before returning, so a readPrefs right after, in this or another instance,
		// sees these values.
		editor.commit();
	}
}
