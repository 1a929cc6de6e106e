/*
 * Keeps one process-wide colour palette in an enum singleton. getColors loads it from the default
 * shared preferences on first use, and setColors replaces it; null forces a reload.
 */
package com.sb.rml.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sb.rml.RmlPreferencesActivity;

public enum ColorProvider {
  inst;

  private int[] colors;

  public static void setColors(int[] colors) {
    inst.colors = colors;
  }

  public static int[] getColors(Context ctx) {
    if (inst.colors == null) {
      SharedPreferences sp = PreferenceManager
          .getDefaultSharedPreferences(ctx);
      inst.colors = RmlPreferencesActivity.colors(sp);
    }
    return inst.colors;
  }
}
