package com.melvovio.app.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Stores the replies of getApp and getEvent ({"status", "data": {table: [rows]}, "error"}) in the
 * tables of the same name, and tells the caller what to do next.
 */
public class AppParser {

    /**
     * Continue: stored; LoginText: the server wants a login (401); NoAccess: the user may not see
     * it (403); Failed: no usable reply.
     */
    public enum Action {
        Continue, LoginText, NoAccess, Failed
    }

    public AppParser(Context context) {
    }

    /**
     * With replaceEvents, events of this app that the reply no longer lists are removed.
     */
    public Action parseGetApp(InputStream in, boolean replaceEvents) {
        JSONObject reply = read(in);
        Action action = action(reply);
        if (action == Action.Continue) {
            JSONObject data = reply.optJSONObject("data");
            store(data);
            JSONArray events = data == null ? null : data.optJSONArray("events");
            if (replaceEvents && events != null) {
                StringBuilder kept = new StringBuilder("'-'");
                for (int i = 0; i < events.length(); i++) {
                    kept.append(",?");
                }
                String[] args = new String[events.length() + 1];
                args[0] = App.id;
                for (int i = 0; i < events.length(); i++) {
                    args[i + 1] = events.optJSONObject(i) == null ? "" : events.optJSONObject(i).optString("id");
                }
                DB.getDatabase().delete("events", "(appid = ? OR appid IS NULL) AND id NOT IN (" + kept + ")", args);
            }
        }
        return action;
    }

    public Action parseGetEvent(InputStream in, String eventid) {
        return parseGetEvent(in, eventid, false);
    }

    /**
     * With deleteAllEventData, every local row of the event goes before the reply is stored, and
     * on a login or no-access answer too; a failed request keeps them.
     */
    public Action parseGetEvent(InputStream in, String eventid, boolean deleteAllEventData) {
        JSONObject reply = read(in);
        Action action = action(reply);
        if (action != Action.Failed && deleteAllEventData && eventid != null) {
            SQLiteDatabase db = DB.getDatabase();
            for (String table : VersionHelper.tables.keySet()) {
                db.delete(table, "eventid = ?", new String[]{eventid});
            }
        }
        if (action == Action.Continue) {
            store(reply.optJSONObject("data"));
        }
        return action;
    }

    private static Action action(JSONObject reply) {
        String status = reply == null ? "" : reply.optString("status");
        if (status.equals("200")) {
            return Action.Continue;
        } else if (status.equals("401")) {
            return Action.LoginText;
        } else if (status.equals("403")) {
            return Action.NoAccess;
        }
        return Action.Failed;
    }

    /**
     * Every array in data goes into the table of its name (or of its singular form).
     */
    private static void store(JSONObject data) {
        if (data == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray rows = data.optJSONArray(key);
            String table = VersionHelper.tables.containsKey(key) ? key : StringUtil.pluralToSingular(key);
            if (rows != null && VersionHelper.tables.containsKey(table)) {
                Parser.parseAndStore(table, rows);
            }
        }
    }

    private static JSONObject read(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return new JSONObject(new String(Internet.readAll(in), "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
