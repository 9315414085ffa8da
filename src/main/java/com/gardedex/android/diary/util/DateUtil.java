/*
 * Formats the current time and converts or parses date strings with caller-supplied
 * SimpleDateFormat instances, logging parse failures rather than throwing them.
 */
package com.gardedex.android.diary.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String TAG = "DateUtil";

	public static String getToday(SimpleDateFormat format) {
		// A null format yields an empty string instead of an exception.
		if (format == null) {
			return "";
		}
		
		Date now = new Date();
		return format.format(now);
	}
	
	public static String convertDateString(String dateStr, SimpleDateFormat incomingFormat, SimpleDateFormat outgoingFormat) {
		// On null input or a parse failure the input string is returned as it came in.
		String newDateStr = dateStr;
		try {
			if (dateStr != null) {
				newDateStr = outgoingFormat.format(incomingFormat.parse(dateStr));
			}
		} catch (ParseException pe) {
			Log.e(TAG, "Unable to convert the date", pe);
		}
		
		return newDateStr;
	}
	
	/**
	 * Turns the number into its decimal digits first, so a yyyyMMddHHmmss stamp held as a long can
	 * be reformatted.
	 */
	public static String convertDateString(long dateStr, SimpleDateFormat incomingFormat, SimpleDateFormat outgoingFormat) {
		return convertDateString(String.valueOf(dateStr), incomingFormat, outgoingFormat);
	}

	/**
	 * Returns null when the text does not parse.
	 */
	public static Date parseDateString(SimpleDateFormat format, String dateStr) {
		Date date = null;
		try {
			date = format.parse(dateStr);
		} catch (ParseException pe) {
			Log.e(TAG, "Unable to convert the date", pe);
		}
		
		return date;
	}
	
	/**
	 * Parses the decimal digits of the long; returns null if they don't fit the format.
	 */
	public static Date parseDateString(SimpleDateFormat format, long dateLong) {
		Date date = null;
		try {
			date = format.parse(String.valueOf(dateLong));
		} catch (ParseException pe) {
			Log.e(TAG, "Unable to convert the date", pe);
		}
		
		return date;
	}
}
