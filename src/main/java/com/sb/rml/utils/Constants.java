/*
 * Holds a storage path and two seven-colour palettes, dark and bright. Their slots are read
 * through the BACKGROUND_ and TEXT_COLOR_ index constants.
 */
package com.sb.rml.utils;

import android.graphics.Color;

public class Constants {
  public static final String SDCARD_WWI = "/sdcard/whereWasI";

  // background colors
  public static final int BACKGROUND_1 = 0;
  public static final int BACKGROUND_2 = 1;

  // text color types
  public static final int TEXT_COLOR_1 = 2;
  public static final int TEXT_COLOR_2 = 3;
  public static final int TEXT_COLOR_3 = 4;

  // alert background colors
  public static final int BACKGROUND_3 = 5;
  /**
   * Alert versions of BACKGROUND_1 and BACKGROUND_2, used in their place for rows whose address
   * check fails.
   */
  public static final int BACKGROUND_4 = 6;

  /**
   * Slot order must match the index constants: 0 and 1 are backgrounds, 2 to 4 are text colours,
   * and 5 and 6 are alert backgrounds.
   */
  public static final int[] dark_colors = {
    Color.parseColor("#111111"),
    Color.parseColor("#1f1f1f"),
    Color.parseColor("#aaaaaa"),
    Color.parseColor("#aaaaff"),
    Color.parseColor("#aaffaa"),
    Color.parseColor("#311111"),
    Color.parseColor("#3f1f1f")
  };
  public static final int[] bright_colors = {
    Color.parseColor("#bbbbbb"),
    Color.parseColor("#afafaf"),
    Color.parseColor("#333333"),
    Color.parseColor("#2222ff"),
    Color.parseColor("#5555ff"),
    Color.parseColor("#dbbbbb"),
    Color.parseColor("#cfafaf")
  };
}
