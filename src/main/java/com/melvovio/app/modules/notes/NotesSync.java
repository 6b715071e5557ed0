package com.melvovio.app.modules.notes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Nullable;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's notes (table note) in step with the server: fetches them, removes deleted ones,
 * uploads the local ones and has them mailed to the user's address. Every call runs on its own
 * thread.
 */
public class NotesSync {

    public interface GetNotesListener {
        /**
         * Called on the sync thread when the fetch is over, whether or not it succeeded.
         */
        void onComplete();
    }

    public static void get(Activity activity, String userId) {
        get(activity, userId, null);
    }

    public static void get(Activity activity, final String userId, @Nullable final GetNotesListener listener) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = post(context, "notes/get", "userid", userId);
                if (data != null && data.optJSONArray("note") != null) {
                    Parser.parseAndStore("note", data.optJSONArray("note"), new ContentValues());
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }).start();
    }

    public static void remove(Activity activity, TCObject note) {
        Context context = activity.getApplicationContext();
        postInBackground(context, "notes/remove", "userid", UserModule.getUserId(context), "id", note.get("id"), "guid", note.get("guid", ""));
    }

    /**
     * Mails the notes of the current event to the address the user gave.
     */
    public static void sendNotes(Activity activity) {
        Context context = activity.getApplicationContext();
        postInBackground(context, "notes/send", "userid", UserModule.getUserId(context), "email", EmailDialog.getEmail(context), "notes", localNotes());
    }

    /**
     * Uploads the local notes, with the user's address, so the server holds the same notes.
     */
    public static void sync(Context context) {
        postInBackground(context, "notes/sync", "userid", UserModule.getUserId(context), "email", EmailDialog.getEmail(context), "notes", localNotes());
    }

    private static void postInBackground(final Context context, final String path, final String... nameValues) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(context, path, nameValues);
            }
        }).start();
    }

    private static String localNotes() {
        JSONArray notes = new JSONArray();
        for (TCObject note : DB.getListFromDb("note", "eventid", Event.getInstance().getId(), "id+0")) {
            notes.put(new JSONObject(note.vars));
        }
        return notes.toString();
    }

    @Nullable
    private static JSONObject post(Context context, String path, String... nameValues) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        try {
            JSONObject reply = new JSONObject(Internet.request(path, params, context, true));
            return "200".equals(reply.optString("status")) ? reply.optJSONObject("data") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
