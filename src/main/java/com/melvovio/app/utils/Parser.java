package com.melvovio.app.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.database.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Stores server JSON in the local tables: each object is a row, its fields whose names are columns
 * of the table (any case) are stored as text, the others are left out. A row whose id exists is
 * updated (columns it does not send keep their local values), else inserted.
 */
public class Parser {

    /**
     * Column names of each table, by lower-case name.
     */
    private static final Map<String, Map<String, String>> columns = new HashMap<>();

    public static void parseAndStore(String table, JSONArray rows) {
        parseAndStore(table, rows, null);
    }

    /**
     * Stores every object of the array, with the extra values added to each.
     */
    public static void parseAndStore(String table, JSONArray rows, ContentValues extra) {
        parseAndStore(table, rows, extra, null, null);
    }

    /**
     * As above; when a where clause is given, the rows it selects are replaced by the array.
     */
    public static void parseAndStore(String table, JSONArray rows, ContentValues extra, String where, String[] args) {
        SQLiteDatabase db = DB.getDatabase();
        db.beginTransaction();
        try {
            if (where != null) {
                db.delete(table, where, args);
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    store(db, table, row, extra);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one object as one row.
     */
    public static void parseAndStore(String table, JSONObject row) {
        store(DB.getDatabase(), table, row, null);
    }

    public static void attendeeJSONToDb(JSONObject attendee) {
        parseAndStore("attendees", attendee);
    }

    /**
     * Stores a conversation and its "participants" ({registrantid, status, and registrant fields});
     * a conversation without a name between two people is one-on-one with the other participant.
     */
    public static void conversationJSONToDb(JSONObject conversation, String ownRegistrantId) {
        SQLiteDatabase db = DB.getDatabase();
        String id = conversation.optString("id");
        JSONArray participants = conversation.optJSONArray("participants");
        db.beginTransaction();
        try {
            ContentValues extra = new ContentValues();
            if (participants != null) {
                db.delete("conversationparticipant", "conversationid = ?", new String[]{id});
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject participant = participants.getJSONObject(i);
                    String registrantId = participant.optString("registrantid", participant.optString("id"));
                    ContentValues cv = new ContentValues();
                    cv.put("id", id + "_" + registrantId);
                    cv.put("conversationid", id);
                    cv.put("registrantid", registrantId);
                    cv.put("status", participant.optString("status", "joined"));
                    cv.put("eventid", conversation.optString("eventid", null));
                    db.insertWithOnConflict("conversationparticipant", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    if (participant.has("name") || participant.has("firstname")) {
                        store(db, "registrant", new JSONObject(participant.toString()).put("id", registrantId), null);
                    }
                    if (participants.length() == 2 && conversation.optString("name").isEmpty()
                            && !conversation.has("one_on_one_registrant_id") && !registrantId.equals(ownRegistrantId)) {
                        extra.put("one_on_one_registrant_id", registrantId);
                    }
                }
            }
            store(db, "conversation", conversation, extra);
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private static void store(SQLiteDatabase db, String table, JSONObject row, ContentValues extra) {
        Map<String, String> known = columns(db, table);
        if (known.isEmpty()) {
            return;
        }
        ContentValues cv = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String column = known.get(key.toLowerCase(Locale.US));
            if (column != null) {
                Object value = row.opt(key);
                cv.put(column, value == null || value == JSONObject.NULL ? null : value.toString());
            }
        }
        if (extra != null) {
            cv.putAll(extra);
        }
        String id = cv.getAsString("id");
        if (id == null || db.update(table, cv, "id = ?", new String[]{id}) == 0) {
            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static synchronized Map<String, String> columns(SQLiteDatabase db, String table) {
        Map<String, String> known = columns.get(table);
        if (known == null) {
            known = new HashMap<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                known.put(name.toLowerCase(Locale.US), name);
            }
            c.close();
            if (!known.isEmpty()) {
                columns.put(table, known);
            }
        }
        return known;
    }
}
