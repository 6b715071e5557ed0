/*
 * Holder for one poll row with every column kept as text. fromCursor reads the remaining cursor
 * rows into new objects, filling in defaults for absent, null or empty columns.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table votingpolls.
 */
public class PollObject {

    /**
     * The all-zero time marks an unset schedule. PollsAdapter reads it as zero instead of parsing
     * it.
     */
    static final String NO_TIME = "0000-00-00 00:00:00";

    private String id, name, scheduledfromtimestamp, scheduledtotimestamp, showinpolloverviewinapp, showresultsinapp,
            allowmultiplesubmission, isvotesubmitted;

    /**
     * The polls of the cursor's rows; missing schedule times read as the all-zero time.
     */
    @NonNull
    public List<PollObject> fromCursor(Cursor cursor) {
        // Uses no state of the instance it is called on, so callers create a throwaway PollObject
        // just to call it.
        List<PollObject> polls = new ArrayList<>();
        // moveToNext continues from the cursor's current position, so rows already passed are
        // skipped. An empty cursor gives an empty list.
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = text(cursor, "id", "");
            poll.name = text(cursor, "name", "");
            poll.scheduledfromtimestamp = text(cursor, "scheduledfromtimestamp", NO_TIME);
            poll.scheduledtotimestamp = text(cursor, "scheduledtotimestamp", NO_TIME);
            // Unless a column says otherwise, a poll is listed in the overview, its results are
            // hidden, only one submission is allowed, and it counts as not voted.
            poll.showinpolloverviewinapp = text(cursor, "showinpolloverviewinapp", "1");
            poll.showresultsinapp = text(cursor, "showresultsinapp", "0");
            poll.allowmultiplesubmission = text(cursor, "allowmultiplesubmission", "0");
            poll.isvotesubmitted = text(cursor, "isvotesubmitted", "0");
            polls.add(poll);
        }
        return polls;
    }

    /**
     * A column absent from the query (index -1), a null value, and an empty string all give the
     * fallback. For example, a null scheduledtotimestamp becomes NO_TIME.
     */
    private static String text(Cursor cursor, String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null || value.isEmpty() ? fallback : value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScheduledfromtimestamp() {
        return scheduledfromtimestamp;
    }

    public String getScheduledtotimestamp() {
        return scheduledtotimestamp;
    }

    /**
     * The flag getters return the table's text, such as "0" or "1", and callers compare it with
     * "1".
     */
    public String getShowinpolloverviewinapp() {
        return showinpolloverviewinapp;
    }

    public String getShowresultsinapp() {
        return showresultsinapp;
    }

    public String getAllowmultiplesubmission() {
        return allowmultiplesubmission;
    }

    public String getIsvotesubmitted() {
        return isvotesubmitted;
    }
}
