/*
 * Collects fixes in call order, keeping the first and last, and adds the straight-line distance in
 * metres between each fix and the one before it.
 */
package com.sb.rml.utils;

import android.location.Location;

import com.sb.rml.persistence.LocationEntity;

public class DayBean {
 public LocationEntity firstEntry = null;
 public LocationEntity lastEntry = null;
 public long distance = 0;

 public void add(LocationEntity next){
   if(firstEntry == null){
     firstEntry = next;
   }
   if(lastEntry != null){
     Location loc = Utilities.loc2loc(next);
     Location ploc = Utilities.loc2loc(lastEntry);
     float distanceTo = loc.distanceTo(ploc);
     distance += distanceTo;
   }
   lastEntry = next;
 }
}
