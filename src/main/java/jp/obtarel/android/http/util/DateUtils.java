package jp.obtarel.android.http.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses dates from HTTP headers.
 */
public class DateUtils {

    /**
     * Parse a date with the first of the patterns that fits it.
     * Dates without a time zone are read as GMT.
     * @param value the date to parse
     * @param patterns the {@link SimpleDateFormat} patterns to try, in order
     * @return the parsed date
     * @throws IllegalArgumentException if none of the patterns fits
     */
    public static Date parseDate(String value, String[] patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Unable to parse the date " + value);
    }
}
