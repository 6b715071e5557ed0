/*
 * Records check-ins and check-outs for one parent, either the event or one of its sessions, counts
 * them, and decides whether a scan may be stored. Each instance is bound to a context plus
 * parenttype and parentid, and every write goes into the local "checkins" table with synced "0".
 * When the device is online, the new row id is then handed to CheckinRequest. Counts come from
 * local checkins rows when offline mode is on for the current event, and otherwise from the
 * "checkincount" summary row. Event.getInstance() supplies the current event id everywhere, and
 * outcomes reach callers through ScanDoneCallback.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.TimezoneHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CheckinUtil {

    /**
     * Result codes passed as the errorString of ScanDoneCallback.scanError; this class itself
     * emits only RESULT_INVALID_REGISTRANT, RESULT_ACCESS_DENIED and
     * RESULT_LAST_CHECKIN_PERCENTAGE_PASSED.
     */
    public static final String RESULT_INVALID_REGISTRANT = "RESULT_INVALID_REGISTRANT";
    public static final String RESULT_CHECK_IN_SUCCESS = "RESULT_CHECK_IN_SUCCESS";
    public static final String RESULT_CHECK_OUT_SUCCESS = "RESULT_CHECK_OUT_SUCCESS";
    public static final String RESULT_ALREADY_CHECK_IN = "RESULT_ALREADY_CHECK_IN";
    public static final String RESULT_ALREADY_CHECK_OUT = "RESULT_ALREADY_CHECK_OUT";
    public static final String RESULT_FAILED = "RESULT_FAILED";
    public static final String RESULT_ACCESS_DENIED = "RESULT_ACCESS_DENIED";
    public static final String RESULT_ADDED_TO_QUEUE = "RESULT_ADDED_TO_QUEUE";
    public static final String RESULT_LAST_CHECKIN_PERCENTAGE_PASSED = "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED";

    private Context context;
    /**
     * The code compares parenttype with "event" and "session"; parentid is matched against the
     * event or session id, and both values are written into every inserted row.
     */
    private String parenttype, parentid;

    public CheckinUtil(Context context, String parenttype, String parentid) {
        this.context = context;
        this.parenttype = parenttype;
        this.parentid = parentid;
    }

    /**
     * In offline mode the count is taken from local rows with action "checkin", grouped by
     * registrant and by the calendar day of the timestamp. A registrant who checks in twice on one
     * day therefore counts once, but checking in on two days counts twice. Both branches of the
     * ternary run the same query.
     */
    public int getCheckedInCount() {
        int count = 0;
        String eventId = Event.getInstance().getId();

        if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, eventId)) {
            count = parenttype.equals("event")
                    ? DB.getSize("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, "checkin", parenttype, parentid}, "checkins.registrantid , date(datetime(timestamp))")
                    : DB.getSize("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, "checkin", parenttype, parentid}, "checkins.registrantid , date(datetime(timestamp))");
        } else {

            // Online, the count is read from the server-provided checkincount row; for the event,
            // the clause "sessionid IS NULL AND eventid" selects the event-wide row rather than a
            // session row. A missing value defaults to "0", but a non-numeric value makes parseInt
            // throw.
            count = parenttype.equals("event")
                    ? Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkincount", "0"))
                    : Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkincount", "0"));
        }

        return count;
    }

    /**
     * For the event, offline counting is limited to rows timestamped inside today's window, while
     * sessions are not limited by date. Rows are grouped per registrant, and the having clause
     * keeps only the groups that match action = 'checkin'.
     */
    public int getCurrentlyInCount() {
        int count = 0;

        if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, Event.getInstance().getId())) {
            String eventId = Event.getInstance().getId();
            count = parenttype.equals("event")
                    ? DB.getSize("checkins", "eventid = ? AND timestamp > ? AND timestamp < ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, getStartOfToday(), getEndOfToday(), parenttype, parentid}, "checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ")
                    : DB.getSize("checkins", "eventid = ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, parenttype, parentid}, "checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ");
        } else {

            // Same summary-row lookup as getCheckedInCount, but this reads the "incount" column.
            count = parenttype.equals("event")
                    ? Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("incount", "0"))
                    : Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("incount", "0"));
        }

        return count;
    }

    /**
     * The date part comes from the device clock in SimpleDateFormat's default time zone, and
     * "00:00:00" is copied literally. The result is then treated as event-timezone wall time and
     * converted to a UTC string comparable with the stored timestamps.
     */
    public static String getStartOfToday() {
        Date now = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String startOfTodayInEventTimezone = df.format(now);
        Log.v("FRD_TIME", "Start of today: " + startOfTodayInEventTimezone);
        return Dateparser.dateTimeInEventTimezoneToUTC(Event.getInstance().getId(), startOfTodayInEventTimezone);
    }

    /**
     * Produces "<today> 23:59:59" and converts it to UTC like getStartOfToday. Timestamps are
     * compared as "yyyy-MM-dd HH:mm:ss" strings, which sort in time order, and the strict "<" in
     * the count query leaves out a row stamped exactly at this second.
     */
    public static String getEndOfToday() {
        Date now = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
        String endOfTodayInEventTimezone = df.format(now);
        return Dateparser.dateTimeInEventTimezoneToUTC(Event.getInstance().getId(), endOfTodayInEventTimezone);
    }

    /**
     * Mirrors getCheckedInCount with action "checkout" and the "checkoutcount" summary column.
     */
    public int getCheckedOutCount() {
        int count = 0;
        String eventId = Event.getInstance().getId();

        if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, eventId)) {
            count = parenttype.equals("event")
                    ? DB.getSize("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, "checkout", parenttype, parentid}, "checkins.registrantid , date(datetime(timestamp))")
                    : DB.getSize("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
                    new String[]{eventId, "checkout", parenttype, parentid}, "checkins.registrantid , date(datetime(timestamp))");
        } else {
            count = parenttype.equals("event")
                    ? Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkoutcount", "0"))
                    : Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkoutcount", "0"));
        }

        return count;
    }

    public void getCheckinCount() {

    }

    /**
     * Looks at the newest row for this parent and scancode, ordered by id descending. Its action
     * decides the result, and when no row exists the default "checkout" makes the answer false.
     * parenttype and parentid are escaped and inlined, while scancode is passed as a value.
     */
    public boolean isCheckedIn(String scancode) {
        return DB.getFirstObject("checkins", "parenttype = " + DatabaseUtils.sqlEscapeString(parenttype) + " AND parentid = " + DatabaseUtils.sqlEscapeString(parentid) + " AND scancode", scancode, "id DESC").get("action", "checkout").equals("checkin");
    }

    public String getCheckinString(String scancode) {
        return scancode;
    }

    /**
     * Validation runs in order: the session time cutoff, then either the session restriction or
     * the event restriction. Each failure reports through scanError and returns before anything is
     * written, so a refused scan leaves no row.
     */
    public void checkin(String scancode, @Nullable ScanDoneCallback callback) {

        final TCObject checkinSettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
        boolean isEventConnectedToInternet = Check.isConnectedToInternet(context);
        boolean isEventRestrictionEnabled = checkinSettings.get("restrict", "0").equals("1");
        // True for any stored setting other than "0"; when the setting is missing, the default "0"
        // makes it false.
        boolean doesEventAllowCheckinPercentage = !checkinSettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");
        boolean hasOfflineModeEnabled = SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, Event.getInstance().getId());

        if (parenttype.equals("session")) {

            final TCObject checkedInSession = DB.getFirstObject("sessions", "id", parentid);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {

                int lastCheckinAllowedPercentage = Integer.parseInt(checkinSettings.get("sessionlastallowedcheckinpercentage", "0"));

                // Refuse the check-in once the allowed share of the session has elapsed
                if (lastCheckinAllowedPercentage > 0) {

                    // The dates are parsed in the device's default time zone. If either one fails
                    // to parse, the ParseException is swallowed below and the scan goes on to the
                    // restriction checks as if no cutoff were set.
                    Date sessionStartDate = sdf.parse(checkedInSession.get("startdate"));
                    Date sessionEndDate = sdf.parse(checkedInSession.get("enddate"));

                    long sessionStartTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(sessionStartDate.getTime());
                    long sessionEndTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(sessionEndDate.getTime());
                    long sessionSum = sessionEndTimeInSeconds - sessionStartTimeInSeconds;

                    long result = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    long progress = (result - sessionStartTimeInSeconds);

                    // The allowed share is computed with whole-second integer division. Example: a
                    // 10:00–12:00 session gives sessionSum 7200, and 75 percent gives 7200/100*75
                    // = 5400 seconds, so scans from 11:30 on are refused. Before the session
                    // starts, progress is negative and the scan passes.
                    if (progress >= ((sessionSum / 100) * lastCheckinAllowedPercentage)) {

                        if (callback != null) {
                            callback.scanError(null, scancode, RESULT_LAST_CHECKIN_PERCENTAGE_PASSED);
                        }

                        return;
                    }
                }

            } catch (ParseException e) {
            }

            // A restricted session requires the scancode to belong to a registrant of the current
            // event. In offline mode it also requires a non-deleted personal_download row for that
            // registrant; online, only the registrant lookup applies here.
            if (checkedInSession.get("restrict", "0").equals("1")) {

                TCObject registrant = DB.getFirstObject("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode});

                if (!registrant.has("id")) {
                    if (callback != null) {
                        callback.scanError(null, scancode, RESULT_INVALID_REGISTRANT);
                    }
                    return;
                }

                if (hasOfflineModeEnabled) {

                    int count = DB.getSize("personal_download", "eventid = ? AND registrantid = ? AND isdeleted = 0", new String[]{Event.getInstance().getId(), registrant.get("id")});

                    if (count == 0) {
                        if (callback != null) {
                            callback.scanError(null, scancode, RESULT_ACCESS_DENIED);
                        }
                        return;
                    }
                }
            }

        } else {
            // Outside sessions, the event-wide restriction only checks that the scancode belongs
            // to a registrant of this event.
            if (isEventRestrictionEnabled) {
                if (DB.getSize("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode}) == 0) {
                    if (callback != null) {
                        callback.scanError(null, scancode, RESULT_INVALID_REGISTRANT);
                    }
                    return;
                }
            }
        }

        // Storing is refused only when the device is offline, offline mode is off and the
        // percentage setting is nonzero. Example: offline with offline mode off but the percentage
        // setting "0" still stores the row and reports scanDone with synced false.
        if (!isEventConnectedToInternet && !hasOfflineModeEnabled && doesEventAllowCheckinPercentage) {

            if (callback != null) {
                callback.internetRequired();
            }

        } else {

            // The row is written locally before any network call, so it survives a failed request;
            // CheckinRequest receives only the local id.
            String id = insertCheckInToDB(scancode);

            if (isEventConnectedToInternet) {
                CheckinRequest.checkin(context, id, callback);
            } else if (callback != null) {
                callback.scanDone(scancode, false);
            }
        }
    }

    /**
     * Builds a "checkin" row whose registrantid is set only when the scancode matches a
     * registrant, so unknown codes are still recorded. "time" holds epoch milliseconds and
     * "timestamp" holds a UTC string; synced "0" marks the row as not yet on the server. Returns
     * the new id.
     */
    @NonNull
    public String insertCheckInToDB(String scancode) {
        final long currentTime = new Date().getTime();
        final String id = getNextId();

        final ContentValues cv = new ContentValues();
        TCObject registrant = DB.getFirstObject("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode});
        if (registrant.has("id"))
            cv.put("registrantid", registrant.get("id"));
        cv.put("id", id);
        cv.put("time", currentTime);
        cv.put("eventid", Event.getInstance().getId());
        cv.put("scancode", scancode);
        cv.put("timestamp", TimezoneHelper.getUTCString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        cv.put("ischeckin", "1");
        cv.put("action", "checkin");
        cv.put("deleted", "0");
        cv.put("synced", "0");
        cv.put("from_downloader", "0");
        cv.put("parenttype", parenttype);
        cv.put("parentid", parentid);
        DB.insert("checkins", cv);
        return id;
    }

    /**
     * Runs the same registrant and personal_download checks as checkin, but without the session
     * time cutoff. Unlike checkin, the offline test below ignores offline mode, so a nonzero
     * percentage setting demands internet even when offline mode is on.
     */
    public void checkout(String scancode, @Nullable ScanDoneCallback callback) {

        TCObject checkinSettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
        boolean isEventConnectedToInternet = Check.isConnectedToInternet(context);
        boolean isEventRestrictionEnabled = checkinSettings.get("restrict", "0").equals("1");
        boolean doesEventAllowCheckinPercentage = !checkinSettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");
        boolean hasOfflineModeEnabled = SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, Event.getInstance().getId());

        if (parenttype.equals("session")) {

            TCObject checkedInSession = DB.getFirstObject("sessions", "id", parentid);

            if (checkedInSession.get("restrict", "0").equals("1")) {

                TCObject registrant = DB.getFirstObject("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode});

                if (!registrant.has("id")) {
                    if (callback != null) {
                        callback.scanError(null, scancode, RESULT_INVALID_REGISTRANT);
                    }
                    return;
                }

                if (hasOfflineModeEnabled) {

                    int count = DB.getSize("personal_download", "eventid = ? AND registrantid = ? AND isdeleted = 0", new String[]{Event.getInstance().getId(), registrant.get("id")});

                    if (count == 0) {
                        if (callback != null) {
                            callback.scanError(null, scancode, RESULT_ACCESS_DENIED);
                        }
                        return;
                    }
                }
            }
        } else {
            if (isEventRestrictionEnabled) {
                if (DB.getSize("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode}) == 0) {
                    if (callback != null) {
                        callback.scanError(null, scancode, RESULT_INVALID_REGISTRANT);
                    }
                    return;
                }
            }
        }


        if (!isEventConnectedToInternet && doesEventAllowCheckinPercentage) {

            if (callback != null) {
                callback.internetRequired();
            }

        } else {

            String id = createCheckout(scancode);

            if (isEventConnectedToInternet) {
                // The checkout row is sent through the same CheckinRequest.checkin call as
                // check-ins, identified only by its local id.
                CheckinRequest.checkin(context, id, callback);
            } else if (callback != null) {
                callback.scanDone(scancode, false);
            }
        }
    }



    /**
     * Value holder built from stored string columns. time must parse as a long, or Long.valueOf
     * throws, and ischeckin is true only for "1"; getCheckinString picks the checked-in or
     * checked-out text and formats time with Dateparser.
     */
    public static class Checkin {
        public String scancode;
        public long time;
        public boolean ischeckin;

        public Checkin(String scancode, String time, String ischeckin) {
            this.scancode = scancode;
            this.time = Long.valueOf(time);
            this.ischeckin = ischeckin.equals("1");
        }

        @NonNull
        public String getCheckinString(@NonNull Context context) {
            return context.getString(ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at, Dateparser.toDateTime(context, new Date(time)));
        }
    }

    /**
     * In this class, scanError is always called with a null id, and internetRequired is called
     * only when a scan is refused for lack of a connection.
     */
    public interface ScanDoneCallback {
        void scanDone(String scanCode, boolean synced);

        void scanError(String id, String scanCode, String errorString);

        void internetRequired();
    }

    /**
     * Selects this parent's check-in rows grouped by registrantid, keeping the groups matched by
     * the having clause on action = 'checkin'. Each match gets a local checkout row. Rows without
     * a scancode fall back to the registrant's scancode, and empty results are skipped.
     */
    @WorkerThread
    public void checkoutAllAttendees() {
        String query = "SELECT * FROM checkins WHERE parenttype = " + DatabaseUtils.sqlEscapeString(parenttype) + " AND parentid = " + DatabaseUtils.sqlEscapeString(parentid) + " GROUP BY registrantid HAVING MAX(timestamp) AND action = 'checkin' ORDER BY time DESC";
        List<TCObject> checkedInList = DB.getQueryFromDb(query);

        for (TCObject tco : checkedInList) {
            String scancode = null;
            if (tco.has("scancode"))
                scancode = tco.get("scancode");
            else {
                TCObject registrant = DB.getFirstObject("registrant", "id", tco.get("registrantid"));
                scancode = registrant.get("scancode");
            }
            if (StringUtil.isNullOREmpty(scancode)) {
                continue;
            }
            createCheckout(scancode);
        }

        boolean hasOfflineModeEnabled = SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, Event.getInstance().getId());

        // The per-row checkouts created above are not sent individually; when offline mode is off,
        // a single bulk request for this parenttype and parentid follows them.
        if (!hasOfflineModeEnabled)
            CheckinRequest.checkoutAllAttendees(context, parenttype, parentid);
    }

    @NonNull
    public String createCheckout(String scancode) {
        final long currentTime = new Date().getTime();
        final String id = getNextId();

        final ContentValues cv = new ContentValues();
        TCObject registrant = DB.getFirstObject("registrant", "eventid = ? AND scancode = ?", new String[]{Event.getInstance().getId(), scancode});
        if (registrant.has("id"))
            cv.put("registrantid", registrant.get("id"));
        cv.put("id", id);
        cv.put("scancode", scancode);
        cv.put("time", currentTime);
        cv.put("eventid", Event.getInstance().getId());
        cv.put("timestamp", TimezoneHelper.getUTCString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        cv.put("ischeckin", "0");
        cv.put("action", "checkout");
        cv.put("deleted", "0");
        cv.put("synced", "0");
        cv.put("from_downloader", "0");
        cv.put("parenttype", parenttype);
        cv.put("parentid", parentid);
        DB.insert("checkins", cv);
        return id;
    }

    /**
     * A row never uploaded (synced "0") is removed outright, and a missing row also reads as "0"
     * by default. A synced row is instead marked deleted "1" and synced "0" so it stays pending,
     * and the deletion is sent through CheckinRequest.delete.
     */
    public static void delete(Context context, String id) {
        if (DB.getFirstObject("checkins", "id", id).get("synced", "0").equals("0")) {
            DB.remove("checkins", "id", id);
        } else {

            ContentValues cv = new ContentValues();
            cv.put("deleted", "1");
            cv.put("synced", "0");

            DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(id));

            CheckinRequest.delete(context, id);
        }
    }

    /**
     * "id +0" orders ids numerically rather than as text. Example: with ids "9" and "10", text
     * order would pick "9", but this picks 10 and returns "11". An empty table starts at "1".
     */
    private String getNextId() {
        return DB.getSize("checkins") == 0 ? "1" : "" + (Integer.valueOf(DB.getFirstObject("checkins", "id +0 DESC").get("id")) + 1);
    }
}
