package jp.obtarel.android.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for HTTP headers.
 */
public class HttpDateUtils {

    /**
     * Format a date as an RFC 1123 date in GMT, as used by the cookie "Expires" attribute,
     *   e.g. "Sun, 06 Nov 1994 08:49:37 GMT"
     * @param date the date to format
     * @return the formatted date
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
