package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneHelper {

    /**
     * The moment as UTC text in the pattern, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String getUTCString(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
