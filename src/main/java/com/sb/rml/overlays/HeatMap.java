/*
 * Maps a number within a range to an RGB colour by treating it as a wavelength of visible light.
 * The value is scaled linearly onto 400–650 nm, wavelengthToRGB chooses channel levels from
 * piecewise ranges, and adjust applies brightness falloff and gamma before scaling to 0–255.
 */
package com.sb.rml.overlays;

public class HeatMap {
	private static final double GAMMA     = 0.80;
	private static final int IntensityMax = 255;
	
	/**
	 * E.g. 5 in 0..10 gives 525 nm, so red ≈ 0.214, green 1, blue 0, factor 1, returning {74, 255,
	 * 0}. If minValue equals maxValue the division gives NaN or infinity, no range matches, and
	 * the result is black.
	 */
	public static int[] dataPointToColor(double value, double minValue, double maxValue) {
		return wavelengthToRGB(getWaveLengthFromDataPoint(value, minValue, maxValue));
	}
	
   /**
    * Values outside the range land outside 400–650 nm; beyond 380–780 nm the colour is black.
    */
   private static double getWaveLengthFromDataPoint(double value, double minValues, double maxValues) {
        double minVisibleWaveLength = 400.0;
        double maxVisibleWaveLength = 650.0;
        //Convert data value to wavelength
        return (value - minValues) / (maxValues - minValues) * (maxVisibleWaveLength - minVisibleWaveLength) + minVisibleWaveLength;
   }
	
   private static int adjust(double color, double factor) {
       // A zero channel stays zero; otherwise the level is raised to the 0.8 power and scaled to
       // 255.
       if (color == 0.0) return 0;
       else return (int) (IntensityMax * Math.pow(color * factor, GAMMA));
   }

   private static int[] wavelengthToRGB(double wavelength) {
		double red = 0;
		double green = 0;
		double blue = 0;
	   
		// between is inclusive, so adjacent ranges share endpoints; where two match, the later if
		// wins, and both give the same values there.
		if (between(wavelength, 380, 440)) {
			red = -(wavelength - 440) / (440 - 380);
		    green = 0.0;
		    blue = 1.0;
		}
		if (between(wavelength, 440, 490)) {
		    red = 0.0;
		    green = (wavelength - 440) / (490 - 440);
		    blue = 1.0;
		}
		if (between(wavelength, 490, 510)) {
		    red = 0.0;
		    green = 1.0;
		    blue = -(wavelength - 510) / (510 - 490);
		}
		if (between(wavelength, 510, 580)) {
		    red = (wavelength - 510) / (580 - 510);
		    green = 1.0;
		    blue = 0.0;
		}
		if (between(wavelength, 580, 645)) {
		    red = 1.0;
		    green = -(wavelength - 645) / (645 - 580);
		    blue = 0.0;
		}
		if (between(wavelength, 645, 780)) {
		    red = 1.0;
		    green = 0.0;
		    blue = 0.0;
		}
		
		// Dims the ends of the spectrum, e.g. 400 nm gives 0.65; outside 380–780 nm factor stays 0
		// and every channel becomes 0.
		double factor = 0;
		if (between(wavelength, 380, 420)) {
		    factor = 0.3 + 0.7*(wavelength - 380) / (420 - 380);
		}
		if (between(wavelength, 420, 700)) {
		    factor = 1.0;
		}
		if (between(wavelength, 700, 780)) {
		    factor = 0.3 + 0.7 * (780 - wavelength) / (780 - 700);
		}
		
		red = adjust(red, factor);
		green = adjust(green, factor);
		blue = adjust(blue, factor);
		
		return new int[] {(int)red, (int)green, (int)blue};
	}         
	
	private static boolean between(double wl, int min, int max) {
		return wl >= min && wl <= max;
	}
}
