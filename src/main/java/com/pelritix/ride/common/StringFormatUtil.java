package com.pelritix.ride.common;

import java.util.Locale;

public class StringFormatUtil {

    /** A number text with the given count of decimals; text that is no number counts as 0. */
    public static String formatValue(String value, int decimals) {
        double number;
        try {
            number = Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            number = 0;
        }
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", number);
    }
}
