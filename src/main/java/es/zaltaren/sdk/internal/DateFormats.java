/*
 * Builds one shared timestamp layout ending in a literal Z, read and written in UTC with the US
 * locale, so the device's time zone and language never change the text.
 */
package es.zaltaren.sdk.internal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date layout of the dashboard's JSON (updated_at, created_at), in UTC.
 */
public class DateFormats {
    public static final DateFormat FORMAT = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * The same instance as FORMAT, not a second formatter.
     */
    public static final DateFormat DATE_FORMAT = FORMAT;

    static DateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static class Formatter {
        public Formatter() {
        }
    }
}
