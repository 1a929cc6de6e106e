/*
 * Static helpers for blank checks, null-tolerant trimming and string-resource lookup.
 */
package com.sb.rml.utils;

import android.content.Context;

public class StringUtils {

	public static boolean empty(String s) {
		return ((s==null) || (s.trim().equals("")));
	}

	public static String saveTrim(String in) {
		return (in != null) ? in.trim() : in;
	}
	
	public static String lu(Context ctx, int resid) {
		return ctx.getResources().getString(resid);
	}
	
}
