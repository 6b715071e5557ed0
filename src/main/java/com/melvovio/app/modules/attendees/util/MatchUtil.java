package com.melvovio.app.modules.attendees.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "Do we match?" game of the current event: the user scans their own badge first, then the
 * badges of others. Two attendees match when they are in a common group (groupitems of table
 * attendees). The user's attendee and the scanned ones are kept in preferences per event.
 */
public class MatchUtil {

    public enum ScanStatus {
        Match, NoMatch, ExistingMatch
    }

    public static class AddResult {
        public String id;
        public ScanStatus status;
    }

    private static MatchUtil instance;
    private final SharedPreferences pref;

    private MatchUtil(Context context) {
        pref = context.getApplicationContext().getSharedPreferences("match", Context.MODE_PRIVATE);
    }

    public static synchronized MatchUtil getInstance(Context context) {
        if (instance == null) {
            instance = new MatchUtil(context);
        }
        return instance;
    }

    public String getMe() {
        return pref.getString("me" + Event.getInstance().getId(), null);
    }

    /**
     * True when the code is an attendee's badge, who then is the user.
     */
    public boolean setMe(String scanned) {
        TCObject attendee = find(scanned);
        if (!attendee.has("id")) {
            return false;
        }
        pref.edit().putString("me" + Event.getInstance().getId(), attendee.get("id")).commit();
        return true;
    }

    /**
     * Matches of the user not scanned yet.
     */
    public int getMatchesLeft() {
        List<String> matches = matchesOf(getMe());
        matches.removeAll(scanned());
        return matches.size();
    }

    /**
     * The scanned attendee with whether they match; id stays null for a code that is no badge or
     * the user's own.
     */
    public AddResult addAttendee(String scanned) {
        AddResult result = new AddResult();
        TCObject attendee = find(scanned);
        String id = attendee.get("id");
        if (!attendee.has("id") || id.equals(getMe())) {
            return result;
        }
        result.id = id;
        List<String> done = scanned();
        if (done.contains(id)) {
            result.status = matchesOf(getMe()).contains(id) ? ScanStatus.ExistingMatch : ScanStatus.NoMatch;
            return result;
        }
        done.add(id);
        pref.edit().putString("scanned" + Event.getInstance().getId(), TextUtils.join(",", done)).commit();
        result.status = matchesOf(getMe()).contains(id) ? ScanStatus.Match : ScanStatus.NoMatch;
        return result;
    }

    public void clear() {
        String eventid = Event.getInstance().getId();
        pref.edit().remove("me" + eventid).remove("scanned" + eventid).commit();
    }

    private List<String> scanned() {
        List<String> done = new ArrayList<>(Arrays.asList(pref.getString("scanned" + Event.getInstance().getId(), "").split(",")));
        done.remove("");
        return done;
    }

    /**
     * A badge holds the attendee's scan code or barcode.
     */
    private TCObject find(String scanned) {
        return DB.getFirstObject("attendees", "eventid = ? AND (scancode = ? OR barcode = ?)",
                new String[]{Event.getInstance().getId(), scanned, scanned});
    }

    private List<String> matchesOf(String me) {
        List<String> ids = new ArrayList<>();
        if (me == null) {
            return ids;
        }
        Cursor c = DB.getDatabase().rawQuery("SELECT DISTINCT other.itemid FROM groupitems mine"
                + " JOIN groupitems other ON other.groupid = mine.groupid AND LOWER(other.itemtable) = 'attendees'"
                + " WHERE LOWER(mine.itemtable) = 'attendees' AND mine.itemid = ? AND other.itemid != ?", new String[]{me, me});
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }
}
