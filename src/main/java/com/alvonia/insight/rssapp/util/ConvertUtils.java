package com.alvonia.insight.rssapp.util;

import android.util.Log;

import com.alvonia.insight.rssapp.AppConstants;

import java.util.Locale;

public final class ConvertUtils implements AppConstants {

	/**
	 * Parses a string to an int; -1 for null, -2 if parsing fails.
	 */
	public static int stringToInt(final String value) {
		// -1 means null and -2 means unparseable. An input of "-1" or "-2" returns the same
		// values.
		int result;
		if (value == null) {
			result = -1;
		} else {
			try {
				result = Integer.parseInt(value);
			} catch (final Exception ex) {
				Log.e(TAG,
						"Convert.stringToInt: " + ex.getMessage());
				result = -2;
			}
		}
		return result;
	}

	/**
	 * Parses a string to a long; -1 for null, empty or invalid input.
	 */
	public static long stringToLong(final String value) {
		// Empty, null and invalid input all give -1, so unlike stringToInt there is no separate
		// error code.
		long parsedLong = -1;
		if (value != null && value.length() > 0) {
			try {
				parsedLong = Long.valueOf(value);
			} catch (final NumberFormatException e) {
				parsedLong = -1;
			}
		}
		return parsedLong;
	}

	/**
	 * Konvertiert einen Integer in einen String mit Tausender-Trennzeichen
	 * 
	 * @return Ein String mit Tausender-Trennzeichen
	 */
	public static String insertThousandsSeperator(final int val) {
		String result = "";

		// The German locale groups digits with dots whatever the device locale is, e.g. 1234567 ->
		// "1.234.567".
		try {
			// Trennzeichen ins Datenvolumen einfuegen
			result = String.format(Locale.GERMAN, "%,d", val);
		} catch (final Exception ex) {
			Log.e(TAG,
					"Convert.insertThousandsSeperator: " + ex.getMessage());
			result = "" + val;
		}

		return result;
	}
	
	public static int oldDbValueToNew(final String value){
		// value must not be null. The decimal part is cut off without rounding, e.g. "12.7" -> 12
		// and "5." -> 5. ".5" gives -2 because the part before the dot is empty.
		if ( value.contains(".")){
			return stringToInt(value.split("\\.")[0]);	
		}
		return stringToInt(value);
	}
}
