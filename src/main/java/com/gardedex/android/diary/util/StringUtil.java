/*
 * Small string helpers: stripping everything but ASCII letters and digits, and a case-insensitive
 * lookup of an item's index in an array.
 */
package com.gardedex.android.diary.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Needs at least one character; ValidationUtil matches whole input against it.
	 */
	private static final String STRING_ALPHANUMERICSPACE = "[a-zA-Z0-9\\s]+";
	public static final Pattern PATTERN_ALPHANUMERICSPACE = Pattern.compile(STRING_ALPHANUMERICSPACE);
	
	public static final String getAlphaNumericString(String fromString) {
		String alphaNumericString = "";
		// Null or blank input gives an empty string; otherwise "a-b c!" becomes "abc".
		if (fromString != null && fromString.trim().length() > 0) {
			alphaNumericString = fromString.replaceAll("[^a-zA-Z0-9]", "");
		}
		
		return alphaNumericString;
	}
	
	/**
	 * Returns the first index that matches ignoring case, or -1 for a null or empty array, an
	 * empty item, or no match.
	 */
	public static int getPositionInStringArray(String[] array, String item) {
		int index = -1;
		if (array == null || array.length <= 0 || TextUtils.isEmpty(item)) {
			return index;
		}
		
		for (int i=0; i<array.length; i++) {
			if (item.equalsIgnoreCase(array[i])) {
				index = i;
				break;
			}
		}
		
		return index;
	}
}
