/* Replaces the measurement SDK's date helper. */
package com.alvonia.insight.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** Date and time of a measurement for a table (CSV) cell, e.g. 2022-03-16 14:05:09. */
    public static String formatTableau(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
