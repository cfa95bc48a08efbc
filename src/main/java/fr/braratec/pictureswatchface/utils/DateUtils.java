/*
 * Formats dates with either one shared pattern set by changeDateFormat or a pattern given on each
 * call. Both use the default locale as read when the formatter is built.
 */
package fr.braratec.pictureswatchface.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wrapper around Date to Format a String in a given style
 */
public class DateUtils {
    private static SimpleDateFormat sFormatter;

    public static void changeDateFormat(String style) {
        sFormatter = new SimpleDateFormat(style, Locale.getDefault());
    }

    public static String formatDate(final Date date) {
        // Before any changeDateFormat call, this returns an empty string instead of formatting.
        return (sFormatter != null) ? sFormatter.format(date) : "";
    }

    public static String formatDate(String style, final Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style, Locale.getDefault());
        return formatter.format(date);
    }
}
