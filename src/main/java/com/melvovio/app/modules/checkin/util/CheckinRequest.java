package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends the local check-in rows (checkins table, written by CheckinUtil) to the server: one row at a
 * time (checkin/add, the row's own action), deletions (checkin/delete), "check out all"
 * (checkin/checkoutall) and every unsent row at once (sync). A row the server took is marked synced
 * with its server id; a row it refused is removed; a row that could not be sent stays unsynced.
 */
public class CheckinRequest {

    /**
     * Sends the row and reports on the calling thread: when called from the main thread the request
     * runs on a worker thread and the callback comes back on the main thread. scanDone gets whether
     * the registrant already was checked in (or out); a row that could not be sent counts as done
     * and stays queued.
     */
    public static void checkin(final Context context, final String id, @Nullable final CheckinUtil.ScanDoneCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            send(context, id).report(id, callback);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final Answer answer = send(context, id);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        answer.report(id, callback);
                    }
                });
            }
        }).start();
    }

    @WorkerThread
    public static void checkoutAllAttendees(Context context, String parenttype, String parentid) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("parenttype", parenttype));
        params.add(new BasicNameValuePair("parentid", parentid));
        params.add(new BasicNameValuePair("time", String.valueOf(new Date().getTime())));
        if (ok(Internet.request("checkin/checkoutall", params, context, true))) {
            // The server checked everyone out, so the local check-outs just written are sent.
            ContentValues cv = new ContentValues();
            cv.put("synced", "1");
            DB.update("checkins", cv, "synced = '0' AND action = 'checkout' AND parenttype = ? AND parentid = ?",
                    new String[]{parenttype, parentid});
            GetCheckinCountTask.refresh(context);
        }
    }

    /**
     * Removes a synced row on the server; once done the local row (flagged deleted) goes too.
     */
    public static void delete(final Context context, final String id) {
        new Thread(new Runnable() {
            public void run() {
                sendDelete(context, DB.getFirstObject("checkins", "id", id));
            }
        }).start();
    }

    /**
     * Sends every unsynced row (deletions included); with refreshCounts the counters are fetched
     * again afterwards.
     */
    @WorkerThread
    public static void sync(Context context, boolean refreshCounts) {
        for (TCObject row : DB.getListFromDb("checkins", "synced", "0", "time + 0")) {
            if (row.get("deleted", "0").equals("1")) {
                sendDelete(context, row);
            } else {
                send(context, row.get("id"));
            }
        }
        if (refreshCounts) {
            GetCheckinCountTask.refresh(context);
        }
    }

    @WorkerThread
    private static void sendDelete(Context context, TCObject row) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", row.get("eventid")));
        params.add(new BasicNameValuePair("id", row.get("server_id")));
        if (ok(Internet.request("checkin/delete", params, context, true))) {
            DB.remove("checkins", "id", row.get("id"));
        }
    }

    @WorkerThread
    private static Answer send(Context context, String id) {
        TCObject row = DB.getFirstObject("checkins", "id", id);
        Answer answer = new Answer(row.get("scancode"));
        List<NameValuePair> params = new ArrayList<>();
        for (String key : new String[]{"eventid", "scancode", "action", "parenttype", "parentid", "time", "timestamp"}) {
            params.add(new BasicNameValuePair(key, row.get(key)));
        }
        JSONObject rsp = status(Internet.request("checkin/add", params, context, true));
        if (rsp == null) {
            return answer;
        }
        if (rsp.optString("status").equals("200")) {
            JSONObject data = rsp.optJSONObject("data");
            ContentValues cv = new ContentValues();
            cv.put("synced", "1");
            cv.put("server_id", data.optString("id"));
            cv.put("registrantid", data.optString("registrantid"));
            DB.update("checkins", cv, "id = ?", new String[]{id});
            answer.already = data.optString("already").equals("1");
        } else {
            DB.remove("checkins", "id", id);
            answer.error = rsp.optString("error");
        }
        return answer;
    }

    /**
     * The answer, or null when the server could not be reached; for checkin/add a refusal is an
     * answer too.
     */
    @Nullable
    private static JSONObject status(String response) {
        try {
            JSONObject rsp = new JSONObject(response);
            return rsp.has("status") ? rsp : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean ok(String response) {
        JSONObject rsp = status(response);
        return rsp != null && rsp.optString("status").equals("200");
    }

    private static class Answer {
        final String scancode;
        boolean already;
        String error;

        Answer(String scancode) {
            this.scancode = scancode;
        }

        void report(String id, @Nullable CheckinUtil.ScanDoneCallback callback) {
            if (callback == null) {
                return;
            }
            if (error == null) {
                callback.scanDone(scancode, already);
            } else {
                callback.scanError(id, scancode, error);
            }
        }
    }
}
