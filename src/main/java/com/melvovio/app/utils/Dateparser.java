package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.melvovio.app.utils.database.DB;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates from the server ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" unless a pattern is given) as text for
 * the user, in the device's language or the given one.
 */
public class Dateparser {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static Locale locale(String lang) {
        return lang == null || lang.isEmpty() ? Locale.getDefault() : new Locale(lang.split("[-_]")[0]);
    }

    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toDate(Context context, Date date, String lang) {
        return DateFormat.getDateInstance(DateFormat.FULL, locale(lang)).format(date);
    }

    public static String toDate(Context context, Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String toDate(Context context, String date) {
        return toDate(context, date, DATE);
    }

    /**
     * The date text read with the pattern, e.g. "dd/MM/yyyy"; the text itself when it does not fit.
     */
    public static String toDate(Context context, String date, String pattern) {
        Date parsed = parse(date, pattern);
        return parsed == null ? date : toDate(context, parsed);
    }

    public static String toDateGlobalApp(Context context, Date date) {
        return toDate(context, date);
    }

    /**
     * The time of day of a time text read with the pattern (e.g. "HH:mm").
     */
    public static String toTime(Context context, String time, String pattern, String lang) {
        Date parsed = parse(time, pattern);
        return parsed == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT, locale(lang)).format(parsed);
    }

    /**
     * The time of day of a "yyyy-MM-dd HH:mm:ss" text ("" when it does not parse).
     */
    public static String toTime(Context context, String dateTime) {
        return toTime(context, dateTime, DATE_TIME, null);
    }

    public static String toDateTime(Context context, Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public static String toDateTime(Context context, String dateTime) {
        Date parsed = parse(dateTime, DATE_TIME);
        return parsed == null ? dateTime : toDateTime(context, parsed);
    }

    public static String toDateTimeCheckinSync(Context context, Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time in the event's time zone (events.timezoneid) as UTC text in the
     * same pattern.
     */
    public static String dateTimeInEventTimezoneToUTC(String eventId, String dateTime) {
        String zone = DB.getFirstObject("events", "id", eventId).get("timezoneid");
        SimpleDateFormat in = new SimpleDateFormat(DATE_TIME, Locale.US);
        in.setTimeZone(zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        Date parsed;
        try {
            parsed = in.parse(dateTime);
        } catch (ParseException e) {
            return dateTime;
        }
        return TimezoneHelper.getUTCString(parsed, DATE_TIME);
    }

    /**
     * E.g. "5 minutes ago".
     */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getTimeAgo_DEPRECATED(long time, Context context) {
        return getTimeAgo(time);
    }
}
