/*
 * Turns server times into English display texts in the device time zone. Second counts are
 * multiplied by 1000 and passed to format(). String inputs go through millis(), which returns null
 * for null or non-numeric text, so those methods return "". getFormattedDateFromDateTime tries
 * seconds first, then the date-time pattern, and returns the input unchanged if both fail.
 */
package com.pelritix.ride.common;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display texts for server times: Unix seconds, or "yyyy-MM-dd HH:mm:ss" date-time strings.
 */
public class DateTimeStringFormater {

    private static final String DATE = "MMM d, yyyy";
    private static final String TIME = "h:mm a";

    public static String getDateAndTimeFromUnixTimestampLong(long seconds) {
        return format(DATE + " " + TIME, seconds * 1000);
    }

    public static String getDateFromUnixTimestampLong(long seconds) {
        return format(DATE, seconds * 1000);
    }

    public static String getDateFromUnixTimestamp(String seconds) {
        Long millis = millis(seconds);
        return millis == null ? "" : format(DATE, millis);
    }

    public static String hourMinuteFormat(String seconds) {
        Long millis = millis(seconds);
        return millis == null ? "" : format(TIME, millis);
    }

    public static String getFormattedDateFromDateTime(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "";
        }
        Long millis = millis(dateTime);
        if (millis == null) {
            try {
                // Parsed in the device time zone; Locale.US keeps the digits ASCII.
                millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime).getTime();
            } catch (ParseException e) {
                return dateTime;
            }
        }
        return format("EEEE, " + DATE, millis);
    }

    private static Long millis(String seconds) {
        try {
            // Fractional seconds are accepted, so "1.5" gives 1500 ms; a null input throws
            // NullPointerException, which is caught here.
            return (long) (Double.parseDouble(seconds.trim()) * 1000);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String format(String pattern, long millis) {
        // A new SimpleDateFormat on each call, since instances are not thread-safe.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }
}
