package com.melvovio.app.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Converter {

    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first letter, upper case ("" for none).
     */
    public static String getInitial(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        return text.trim().substring(0, 1).toUpperCase();
    }

    public static String unicodeToString(String text) {
        return StringUtil.unescapeJava(text);
    }

    /**
     * A Twitter created_at time ("Tue, 12 Mar 2013 10:00:00 +0000" or "Tue Mar 12 10:00:00 +0000 2013") as
     * time ago; the text itself when it does not parse.
     */
    public static String timeToTimeAgo(String time) {
        for (String pattern : new String[]{"EEE, dd MMM yyyy HH:mm:ss Z", "EEE MMM dd HH:mm:ss Z yyyy"}) {
            try {
                return Dateparser.getTimeAgo(new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time).getTime());
            } catch (ParseException ignored) {
            }
        }
        return time;
    }
}
