package com.sb.rml.utils;

import android.content.Context;

import com.sb.rml.R;
import com.sb.rml.persistence.LocationEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds a KML 2.2 document piece by piece: header, a folder with one placemark per location,
 * a line through the locations, footer. The icons are the paths LocationService.loc2kmz packs
 * into the kmz next to the kml (logo.png, icon/...).
 *
 * Icons: the earliest location gets "beg", the latest "end" (the list may run either way); in
 * between a location at a point of interest gets "unite", a cell fix "c", a network fix "t", a
 * moving gps fix "speed", a standing gps fix "p", anything else "v". To know the last one, each
 * folder entry is written one call late: getFolderEntry returns the placemark of the location
 * before, getFolderFooter the last.
 */
public class KMLFormatter {
	/**
	 * The style ids match the names icon() returns plus "beg" and "end", so every styleUrl in a
	 * placemark has a style defined.
	 */
	private static final String[] ICONS = { "c", "beg", "p", "end", "t", "unite", "v", "speed" };

	private final Context ctx;
	private final SimpleDateFormat isoFormat;
	private LocationEntity pending = null;
	private boolean pendingIsFirst = false;
	private boolean newestFirst = false;

	public KMLFormatter(Context ctx) {
		this.ctx = ctx;
		// Locale.US keeps the digits ASCII; the UTC zone makes the literal 'Z' true.
		isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public String getHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
		sb.append("<Document>\n");
		sb.append("<name>").append(escape(StringUtils.lu(ctx, R.string.app_name))).append("</name>\n");
		sb.append("<styleUrl>#logo</styleUrl>\n");
		sb.append("<Style id=\"logo\"><ListStyle><ItemIcon><href>logo.png</href></ItemIcon></ListStyle></Style>\n");
		for (String icon : ICONS) {
			sb.append("<Style id=\"").append(icon).append("\"><IconStyle><Icon><href>icon/")
					.append(icon).append("</href></Icon></IconStyle></Style>\n");
		}
		// KML colours are written aabbggrr, not rrggbb.
		sb.append("<Style id=\"line\"><LineStyle><color>ffff0000</color><width>3</width></LineStyle></Style>\n");
		return sb.toString();
	}

	public String getFolderHeader() {
		// Reset, so the next entry counts as the first of this folder.
		pending = null;
		return "<Folder>\n<name>" + escape(StringUtils.lu(ctx, R.string.history)) + "</name>\n";
	}

	public String getFolderEntry(LocationEntity le) {
		String ret = "";
		if (pending != null) {
			String icon = icon(pending);
			if (pendingIsFirst) {
				// the list may run newest first (prepareData gives it so)
				newestFirst = le.time < pending.time;
				icon = newestFirst ? "end" : "beg";
			}
			ret = placemark(pending, icon);
		}
		// True only while the held location is the first of the folder.
		pendingIsFirst = pending == null;
		pending = le;
		return ret;
	}

	public String getFolderFooter() {
		String ret = "";
		if (pending != null) {
			// A single location gets "end". Oldest first, the last gets "end"; newest first, the
			// last is the earliest and gets "beg".
			ret = placemark(pending, !pendingIsFirst && newestFirst ? "beg" : "end");
			pending = null;
		}
		return ret + "</Folder>\n";
	}

	public String getLinesHeader() {
		return "<Placemark>\n<styleUrl>#line</styleUrl>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n";
	}

	public String getLinesEntry(LocationEntity le) {
		return coordinates(le) + "\n";
	}

	public String getLinesFooter() {
		return "</coordinates>\n</LineString>\n</Placemark>\n";
	}

	public String getFooter() {
		return "</Document>\n</kml>\n";
	}

	private String placemark(LocationEntity le, String icon) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Placemark>\n");
		sb.append("<name>").append(escape(label(le))).append("</name>\n");
		// The timestamp is written in UTC in ISO form, independent of the device's time zone.
		sb.append("<TimeStamp><when>").append(isoFormat.format(new Date(le.time))).append("</when></TimeStamp>\n");
		sb.append("<styleUrl>#").append(icon).append("</styleUrl>\n");
		sb.append("<Point><coordinates>").append(coordinates(le)).append("</coordinates></Point>\n");
		sb.append("</Placemark>\n");
		return sb.toString();
	}

	/**
	 * The time, then the point of interest or the address as the history list shows it.
	 */
	private String label(LocationEntity le) {
		String t = TimeUtils.time2DateTime(ctx, le.time);
		// The address is added only when there is a point of interest or checkAddress accepts it;
		// otherwise the name is just the time.
		if (le.poi != null || Utilities.checkAddress(ctx, le)) {
			t += " " + Utilities.locKey(le);
		}
		return t;
	}

	private static String icon(LocationEntity le) {
		if (le.poi != null) {
			return "unite";
		} else if ("cell".equals(le.provider)) {
			return "c";
		} else if ("network".equals(le.provider)) {
			return "t";
		} else if ("gps".equals(le.provider)) {
			return le.speed > 0 ? "speed" : "p";
		}
		return "v";
	}

	/**
	 * lon,lat as plain decimals (no exponent, '.' separator whatever the locale).
	 */
	private static String coordinates(LocationEntity le) {
		// KML wants longitude first. valueOf goes through Double.toString, so 1.0E-5 becomes
		// "0.00001".
		return BigDecimal.valueOf(le.longitude).toPlainString() + ","
				+ BigDecimal.valueOf(le.latitude).toPlainString();
	}

	/**
	 * Escapes markup characters and writes every non-ASCII character as a character reference,
	 * so the text stays right whatever charset the file is saved in. Characters XML does not
	 * allow are dropped.
	 */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		// Walks code points, so a surrogate pair becomes one reference; e.g. 'é' gives "&#233;".
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			i += Character.charCount(c);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					// not allowed in XML 1.0
				} else if (c > 0x7e) {
					if ((c >= 0xd800 && c <= 0xdfff) || c == 0xfffe || c == 0xffff) {
						// lone surrogate or non-character: not allowed in XML 1.0
					} else {
						// Decimal references; DEL (0x7f) is also above 0x7e and is written as
						// "&#127;".
						sb.append("&#").append(c).append(';');
					}
				} else {
					sb.append((char) c);
				}
			}
		}
		return sb.toString();
	}
}
