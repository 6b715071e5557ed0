/*
 * Keeps conference-bag favorites in the favoritesv2 table and builds the grouped list shown to the
 * user. Each row is keyed by table_value plus tableid and carries the string flags isDeleted and
 * isSynced. Removal is soft, setting isDeleted to "1", so the deletion can still be sent to the
 * server. Every change resets isSynced to "0". getUnsyncedItems supplies the rows to send, and
 * setSynced marks sent rows done and then deletes rows that are both deleted and synced.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteV2DBHelper {

    public static void add(String table, TCObject item) {
        ContentValues cv = new ContentValues();
        cv.put("isDeleted", "0");
        cv.put("isSynced", "0");
        // Revives a row that was soft-deleted earlier instead of inserting a duplicate; update
        // returns the number of rows changed.
        int result = DB.getDatabase().update("favoritesv2", cv, "table_value == ? AND tableid == ?", args(table, item.get("id")));
        // Zero means the item was never stored, so a full row with event and venue ids is
        // inserted.
        if (result == 0) {
            ContentValues cv1 = new ContentValues();
            cv1.put("tableid", item.get("id"));
            cv1.put("eventid", item.get("eventid"));
            cv1.put("venueid", item.get("venueid"));
            cv1.put("table_value", table);
            cv1.put("isDeleted", "0");
            cv1.put("isSynced", "0");
            DB.insert("favoritesv2", cv1);
        }
    }

    public static void remove(String table, TCObject item) {
        remove(table, item.get("id"));
    }

    public static void remove(String table, String id) {
        ContentValues cv = new ContentValues();
        cv.put("isDeleted", "1");
        cv.put("isSynced", "0");
        // An item that was never added matches no row, so nothing changes.
        DB.getDatabase().update("favoritesv2", cv, "table_value == ? AND tableid == ?", args(table, id));
    }

    @NonNull
    private static String[] args(Object... values) {
        // String.valueOf turns a null value into the text "null", which then matches no stored id.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    public static void removeAll() {
        ContentValues cv = new ContentValues();
        cv.put("isDeleted", "1");
        cv.put("isSynced", "0");
        // Sets the same flags as remove, through DB.update, so the removals are still reported on
        // the next sync.
        DB.update("favoritesv2", cv);
    }

    public static int getSize() {
        return DB.getSize("favoritesv2", "isDeleted", "0");
    }

    @NonNull
    public static ArrayList<Object> getListItems(@NonNull Context context, String eventid) {
        // The result mixes String section headers with TCListObject rows. The sections come in the
        // order exhibitors, sessions, catalog, attendees, other, and each header appears only when
        // its section has rows.
        ArrayList<Object> items = new ArrayList<Object>();
        // The event id is bound through the ? placeholder via args, and only rows not soft-deleted
        // are joined.
        String query = String.format("SELECT t.id, t.name, t.booth FROM exhibitors t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'exhibitors'" +
                " AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' ORDER BY t.name COLLATE NOCASE", eventid);
        List<TCObject> tcos = DB.getQueryFromDb(query, args(eventid));

        String title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_EXHIBITORS, eventid);
        // The contains check stops a second header being added when two modules resolve to the
        // same title.
        if (tcos.size() > 0 && !items.contains(title)) {
            items.add(title);
        }
        for (TCObject tco : tcos) {
            // Row ids take the form "table:id", for example "exhibitors:42"; the subtitle is the
            // localized booth location, or empty when there is no booth.
            items.add(new TCListObject(ModuleUtil.TABLE_EXHIBITORS + ":" + tco.get("id"), tco.get("name"), tco.has("booth") ? context.getString(R.string.location, tco.get("booth")) : "", null, null));
        }

        // Add sessions
        tcos = DB.getQueryFromDb(String.format("SELECT t.id, t.name, t.starttime, t.endtime FROM sessions t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'sessions'" +
                " AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' ORDER BY DATETIME(t.startdate)", eventid), args(eventid));

        title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_SESSIONS, eventid);
        if (tcos.size() > 0 && !items.contains(title)) {
            items.add(title);
        }
        for (TCObject tco : tcos) {
            // Sessions are ordered by start date, and their subtitle reads starttime " - "
            // endtime.
            items.add(new TCListObject(ModuleUtil.TABLE_SESSIONS + ":" + tco.get("id"), tco.get("name"), tco.get("starttime") + " - " + tco.get("endtime"), null, null));
        }

        // Add catalog
        tcos = DB.getQueryFromDb(String.format("SELECT t.id, t.name FROM catalog t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'catalog'" +
                " AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' ORDER BY t.name COLLATE NOCASE", eventid), args(eventid));

        title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_CATALOG, eventid);
        if (tcos.size() > 0 && !items.contains(title)) {
            items.add(title);
        }
        for (TCObject tco : tcos) {
            items.add(new TCListObject(ModuleUtil.TABLE_CATALOG + ":" + tco.get("id"), tco.get("name"), "", null, null));
        }

        // Add attendees
        tcos = DB.getQueryFromDb(String.format("SELECT t.id, t.name, t.company FROM attendees t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'attendees'" +
                " AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' ORDER BY t.name COLLATE NOCASE", eventid), args(eventid));

        title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_ATTENDEES, eventid);
        if (tcos.size() > 0 && !items.contains(title)) {
            items.add(title);
        }
        for (TCObject tco : tcos) {
            items.add(new TCListObject(ModuleUtil.TABLE_ATTENDEES + ":" + tco.get("id"), tco.get("name"), tco.get("company"), null, null));
        }

        // Add other
        tcos = DB.getQueryFromDb(String.format("SELECT * FROM favoritesv2 WHERE favoritesv2.table_value == 'other' AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0'", eventid), args(eventid));

        if (tcos.size() > 0 && !items.contains(context.getString(R.string.other))) {
            items.add(context.getString(R.string.other));
        }
        for (TCObject tco : tcos) {
            // "Other" rows have no source table, so the stored tableid itself is shown as the row
            // text and every such row gets the id "other".
            items.add(new TCListObject("other", tco.get("tableid"), null, null, null));
        }

        return items;
    }

    public static boolean isItemFavorite(String table, TCObject item) {
        Cursor c = DB.getDatabase().rawQuery("SELECT * FROM favoritesv2 WHERE table_value == ? AND tableid == ? AND isDeleted == '0'", args(table, item.get("id")));
        // Soft-deleted rows are excluded, so a removed item reads as not a favorite.
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    @NonNull
    public static List<String> getAllIds(String eventid) {
        List<String> ids = new ArrayList<String>();
        // Builds the same "table:id" strings that getListItems uses as row ids, for example
        // "sessions:7".
        String query = "SELECT table_value || ':' || tableid AS id FROM favoritesv2 WHERE eventid == ? AND isDeleted == '0'";
        Cursor c = DB.getDatabase().rawQuery(query, args(eventid));
        if (c.moveToFirst()) {
            do {
                ids.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    @NonNull
    public static List<TCObject> getAll() {
        return DB.getQueryFromDb("SELECT * FROM favoritesv2");
    }

    @NonNull
    public static List<TCObject> getUnsyncedItems() {
        // Includes soft-deleted rows, so removals are sent as well as additions.
        return DB.getQueryFromDb("SELECT * FROM favoritesv2 WHERE isSynced == '0'");
    }

    public static void setSynced() {
        ContentValues cv = new ContentValues();
        cv.put("isSynced", "1");
        DB.update("favoritesv2", cv);
        // After everything is flagged as synced, the soft-deleted rows are removed for good.
        DB.remove("favoritesv2", "isDeleted", "1");
    }

    /**
     * Marks the sent rows synced where they have not changed since, then physically deletes the
     * synced soft-deleted rows. A row changed while the request was out stays for the next sync.
     */
    public static void setSynced(List<TCObject> sent) {
        for (TCObject row : sent) {
            ContentValues cv = new ContentValues();
            cv.put("isSynced", "1");
            // Matching on the sent isDeleted value skips rows that changed in the meantime. For
            // example, a row sent with isDeleted "0" and then removed now has "1", so it no longer
            // matches.
            DB.getDatabase().update("favoritesv2", cv, "table_value == ? AND tableid == ? AND isDeleted == ? AND isSynced == '0'",
                    args(row.get("table_value"), row.get("tableid"), row.get("isDeleted", "0")));
        }
        // Literal values need no bind arguments, hence the null.
        DB.getDatabase().delete("favoritesv2", "isDeleted == '1' AND isSynced == '1'", null);
    }

    public static void unSynced() {
        ContentValues cv = new ContentValues();
        cv.put("isSynced", "0");
        // Flags rows for sending again, for example after the email address changes.
        DB.update("favoritesv2", cv);
    }


}
