/*
 * Collects travel statistics in memory: total time and distance, time and distance per country,
 * time per locality key with one kept location per key, and the latest stay value per country.
 * Callers feed it through addLoc, touchCountry, the two add overloads, addTime and addDistance,
 * then read the maps through the getters. The getters return the fields themselves, so caller
 * edits change the bean. There is no reset, so a new tally needs a new instance.
 */
package com.sb.rml.utils;

import android.content.Context;

import com.sb.rml.persistence.LocationEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatisticBean {
	private float totalDistance = 0;
	private long totalTime = 0L;
	private Map<String, Long> ctryTime = new HashMap<String, Long>();
	private Map<String, Float> ctryDist = new HashMap<String, Float>();
	private Map<String, Long> locTime = new HashMap<String, Long>();
	private Map<String, LocationEntity> locLocations = new HashMap<String, LocationEntity>();
	
	/**
	 * Per country, the largest value passed to touchCountry so far.
	 */
	private Map<String, Long> lastStayTime = new HashMap<String, Long>();
	
	/**
	 * Adds ms to the time for loc's locality key. A newer location replaces the kept one when its
	 * accuracy is equal or smaller, so with 20 kept, a new 20 replaces it and a new 25 does not.
	 */
	public void addLoc(LocationEntity loc, long ms) {
		String locality = Utilities.locKey(loc);
		Long ctime = locTime.get(locality);
		LocationEntity cloc = locLocations.get(locality);
		if (ctime == null)
			ctime = ms;
		else
			ctime += ms;
		
		locTime.put(locality, ctime);
		
		// keep the location with the better (smaller) accuracy value
		if (cloc == null || !(loc.accuracy > cloc.accuracy))
			locLocations.put(locality, loc);	
	}
	
	public LocationEntity locKey2Le(String locKey) {
		return locLocations.get(locKey);
	}
	
	/**
	 * Keeps the maximum, not a sum: with 500 stored, 400 is ignored and 500 or 600 is stored.
	 */
	public void touchCountry(String country, long ms) {
		if (lastStayTime.containsKey(country)) {
			Long prev = lastStayTime.get(country);
			if (prev.compareTo(ms) > 0)
				return;
		}
		lastStayTime.put(country, ms);
	}

	/**
	 * Sums per country; a missing key starts at ms.
	 */
	public void add(String country, long ms) {
		Long ctime = ctryTime.get(country);
		if (ctime == null)
			ctime = ms;
		else
			ctime += ms;
		ctryTime.put(country, ctime);	
	}
	
	/**
	 * An int or long second argument resolves to the long (time) overload, so distances must be
	 * passed as float to land here.
	 */
	public void add(String country, float distance) {
		Float cdistance = ctryDist.get(country);
		if (cdistance == null)
			cdistance = distance;
		else
			cdistance += distance;
		ctryDist.put(country, cdistance);		
	}
	
	/**
	 * Unboxes ms, so a null argument throws NullPointerException.
	 */
	public void addTime(Long ms) {
		totalTime += ms;
	}
	public void addDistance(float m) {
		totalDistance += m;
	}

	/**
	 * @return the totalDistance
	 */
	public float getTotalDistance() {
		return totalDistance;
	}

	/**
	 * @return the totalTime
	 */
	public String getTotalTime(Context ct) {
		// Formats through TimeUtils.ms2time, e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute with
		// the unit strings from resources.
		return TimeUtils.ms2time(ct, totalTime);
	}

	/**
	 * @return the ctryTime
	 */
	public Map<String, Long> getCtryTime() {
		return ctryTime;
	}

	/**
	 * @return the ctryDist
	 */
	public Map<String, Float> getCtryDist() {
		return ctryDist;
	}

	public Map<String, Long> getLocTime() {
		return locTime;
	}
	
	public Map<String, LocationEntity> getLocLocations() {
		return locLocations;
	}

	public Map<String, Long> getLastStayTime() {
		return lastStayTime;
	}

	/**
	 * Each map shows only its first two entries, in HashMap iteration order.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StatisticBean [totalDistance=");
		builder.append(totalDistance);
		builder.append(", totalTime=");
		builder.append(totalTime);
		builder.append(", ctryTime=");
		builder.append(ctryTime != null ? toString(ctryTime.entrySet(), 2) : null);
		builder.append(", ctryDist=");
		builder.append(ctryDist != null ? toString(ctryDist.entrySet(), 2) : null);
		builder.append(", locTime=");
		builder.append(locTime != null ? toString(locTime.entrySet(), 2) : null);
		builder.append(", locLocations=");
		builder.append(locLocations != null ? toString(locLocations.entrySet(), 2) : null);
		builder.append(", lastStayTime=");
		builder.append(lastStayTime != null ? toString(lastStayTime.entrySet(), 2) : null);
		builder.append("]");
		return builder.toString();
	}
	
	private String toString(Collection<?> collection, int maxLen) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		// Stops after maxLen items or when the collection runs out; maxLen 0 gives "[]".
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext() && i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}	
}
