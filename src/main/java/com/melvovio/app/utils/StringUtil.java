package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;

import java.util.Date;
import java.util.Formatter;

public class StringUtil {
    /**
     * Returns "" when there is no context or no timestamp; otherwise the localized label, a space
     * and the formatted time.
     */
    public static String getScannedAt(@Nullable Context c, @NonNull String leadTimestamp) {
        return c != null && !leadTimestamp.isEmpty() ? Localization.getStringByName(c, "leadtracking_label_scanned_at") + " " + Dateparser.toDateTime(c, leadTimestamp) : "";
    }

    public static String getScannedBy(@Nullable Context c, @NonNull String username) {
        return c != null && !username.isEmpty() ? Localization.getStringByName(c, "leadtracking_label_scanned_by") + " " + username : "";
    }

    @Nullable
    public static String getConversationName(TCObject conversation) {
        // Stays "" when the conversation has no "id".
        String name = "";
        if(!conversation.has("id")) {
            // Can't retrieve name
        } else if(conversation.has("name")) {
            name = conversation.get("name");
        } else {
            // A conversation without a name is named after the registrant whose id is
            // one_on_one_registrant_id, as "firstname name". A missing part leaves a leading or
            // trailing space.
            TCObject otherParticipant = DB.getFirstObject("registrant", "id", conversation.get("one_on_one_registrant_id", ""));
            name = otherParticipant.get("firstname", "") + " " + otherParticipant.get("name", "");
        }

        return name;
    }

    public static void setInitials(View parent, @IdRes int initialsViewId, @NonNull String text) {
        final TextView v = (TextView) parent.findViewById(initialsViewId);
        if (v == null) return;

        v.setText(StringUtil.getInitials(text));
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the arguments with single spaces and splits into at most two pieces, so only the first
     * word and the first letter of the rest count. For example, "ab cd" and "ef" become "ab cd
     * ef", split as "ab" and "cd ef", giving "AC".
     */
    @NonNull
    public static String getInitials(@Nullable String... strings) {
        String output = "";

        for (String s : concatenate(strings).split(" ", 2)) {
            if (s.length() > 0) {
                output += s.charAt(0);
            }
        }

        return output.toUpperCase();
    }

    /**
     * Generate exactly one space (" ") in between the arguments. But do not add a space if one of the
     * arguments is empty.
     */
    public static String concatenate(String... strings) {
        return concatenateWithGlue(" ", strings);

    }

    /**
     * Concatenate strings with a glue between
     */
    public static String concatenateWithGlue(final String glue, final String... strings) {
        // Skips null, empty and "null" items, and glue goes only between kept items. For example,
        // glue ", " with "a", null, "b" gives "a, b".
        String r = "";
        for (String s : strings) {
            if (!isNullOREmpty(s)) {
                if (!r.equals("")) {
                    r += glue;
                }
                r += s;
            }
        }
        return r;
    }

    public static boolean isNullOREmpty(@Nullable final String input) {
        // The text "null" counts as empty, so values that were written out from a null are treated
        // as missing.
        return input == null || input.isEmpty() || "null".equals(input);
    }

    /**
     * Returns a new SpannedString of the trimmed range and never null. For "  ab " the start moves
     * to 2 and the end to 3, giving "ab".
     */
    public static Spanned trim(@Nullable Spanned s) {

        if (s == null) {
            return new SpannedString("");
        }
        if (s.length() == 0) {
            return new SpannedString("");
        }

        int start = 0;
        int end = s.length() - 1;

        while (start <= end && Character.isWhitespace((s.charAt(start)))) {
            start++;
        }

        // end > start keeps at least one character. For all-whitespace input, start passes end and
        // subSequence(length, length) gives "".
        while (end > start && Character.isWhitespace((s.charAt(end)))) {
            end--;
        }

        return new SpannedString(s.subSequence(start, end + 1));
    }

    @NonNull
    public static String pluralToSingular(@Nullable String s) {
        if (s == null) {
        } else if (s.endsWith("ies")) {
            s = s.substring(0, s.length() - 3) + "y";
        } else if (s.endsWith("s")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Converts escaped Unicode in the form \\uXXXX to the Unicode-symbol so the XXXX number is translated
     * to the corresponding character it represents.
     *
     * @return the String that does not contain literal \\uXXXX anymore but the characters.
     */
    @NonNull
    public static String unescapeJava(@NonNull String escaped) {
        String s;

        if (isNullOREmpty(escaped) || escaped.indexOf("\\u") == -1)
            return escaped;

        String processed = "";

        int position = escaped.indexOf("\\u");
        while (position != -1) {
            if (position != 0)
                processed += escaped.substring(0, position);
            // Each escape must be followed by four hex digits; otherwise substring or parseInt
            // throws, and nothing here catches it.
            String token = escaped.substring(position + 2, position + 6);
            escaped = escaped.substring(position + 6);
            processed += (char) Integer.parseInt(token, 16);
            position = escaped.indexOf("\\u");
        }
        processed += escaped;

        s = processed;
        return s;
    }

    /**
     * Converts normal characters to literal-unicode, e.g. \\uXXXX where XXXX is the hexadecimal-representation of the unicode
     * char.
     *
     * @return the String that does not contain any characters other than ascii anymore but the literal-unicode representation.
     */
    @NonNull
    public static String getUnicodeString(@NonNull String input) {
        String s = input;

        if (!isNullOREmpty(input)) {
            StringBuilder b = new StringBuilder(input.length());
            Formatter f = new Formatter(b);
            for (char c : input.toCharArray()) {
                if (c < 128) {
                    b.append(c);
                } else {
                    f.format("\\u%04x", (int) c);
                }
            }

            s = b.toString();
        }

        return s;
    }

    /**
     * Does convert external ids in the form "prefix_number" to a long value of number.
     */
    public static long externalIdToLong(@NonNull String externalId) {
        // Parses only the second "_"-separated part: "user_42" gives 42. An id with no underscore
        // gives 0, and "a_b_7" tries "b", whose NumberFormatException is caught, so it also gives
        // 0.
        long result = 0;

        try {
            if (!isNullOREmpty(externalId)) {
                final String stringParts[] = externalId.split("_");
                if (stringParts.length >= 2) {
                    result = Long.valueOf(stringParts[1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Expects yyyy-MM-dd: dashes are removed and fixed positions are read. A null argument, or a
     * start equal to the epoch start date, gives "". The deprecated Date constructor takes the
     * year minus 1900 and a zero-based month, hence j - 1900 and m - 1.
     */
    public static String datesToStringGlobalApp(Context context, @Nullable String start, @Nullable String stop) {
        if (start == null || stop == null) {
            return "";
        }
        if (start.equals("1970-01-01")) {
            return "";
        }

        String s = start.replace("-", "");
        String f = stop.replace("-", "");

        final int j = Integer.parseInt(s.substring(0, 4));
        final int m = Integer.parseInt(s.substring(4, 6));
        final int d = Integer.parseInt(s.substring(6, 8));

        final Date startdate = new Date(j - 1900, m - 1, d);

        final int j2 = Integer.parseInt(f.substring(0, 4));
        final int m2 = Integer.parseInt(f.substring(4, 6));
        final int d2 = Integer.parseInt(f.substring(6, 8));

        final Date enddate = new Date(j2 - 1900, m2 - 1, d2);

        final String between = " - ";

        // Equal start and end give one date; otherwise both are joined with " - ".
        if (s.equalsIgnoreCase(f)) {
            return Dateparser.toDateGlobalApp(context, startdate);
        } else {
            return Dateparser.toDateGlobalApp(context, startdate) + between + Dateparser.toDateGlobalApp(context, enddate);
        }
    }
}
