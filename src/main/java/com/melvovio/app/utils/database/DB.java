/*
 * Holds one static SQLiteDatabase, which openDataBase opens for the application context, and runs
 * every query through it, so openDataBase has to run first. Lookups build SELECT text in list or
 * count. rows turns each cursor row into a TCObject of column texts, and first turns "no row" into
 * an empty TCObject. The column-and-value helpers switch to "IS NULL" for a null value, because "=
 * ?" never matches NULL in SQL.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.TCObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite database, with the tables of VersionHelper. A column argument is pasted
 * into the where clause in front of "= ?", so callers may pass an expression ending in a column
 * name (e.g. "type = 'fullscreen' AND eventid"); values always go in as parameters.
 */
public class DB {

    private static final String NAME = "melvovio.db";

    private static SQLiteDatabase db;
    private static Context opened;

    /**
     * Opens the database of this app, creating the tables and adding new columns as needed.
     */
    public static synchronized void openDataBase(Context context) {
        Context app = context.getApplicationContext();
        // The database is opened again when it was closed or when a different application context
        // asks.
        if (db != null && db.isOpen() && opened == app) {
            return;
        }
        SQLiteDatabase database = app.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
        // One transaction, so table creation and column updates are either all kept or all rolled
        // back.
        database.beginTransaction();
        try {
            VersionHelper.createTables(database);
            VersionHelper.updateTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Set only after the transaction ends, so a failing create or update leaves the previous
        // handle in place.
        db = database;
        opened = app;
    }

    public static SQLiteDatabase getDatabase() {
        return db;
    }

    public static TCObject getFirstObject(String table) {
        // LIMIT rides inside the ORDER BY text because list appends orderBy last, giving "...
        // ORDER BY rowid LIMIT 1".
        return first(list(table, null, null, null, "rowid LIMIT 1"));
    }

    public static TCObject getFirstObject(String table, String orderBy) {
        return first(list(table, null, null, null, orderBy + " LIMIT 1"));
    }

    public static TCObject getFirstObject(String table, String column, String value) {
        return getFirstObject(table, column, value, null);
    }

    public static TCObject getFirstObject(String table, String column, String value, String orderBy) {
        // With orderBy "datefrom DESC" the query ends "ORDER BY datefrom DESC LIMIT 1". Without
        // one, the first row by rowid is taken.
        return first(getListFromDb(table, column, value, orderBy == null ? "rowid LIMIT 1" : orderBy + " LIMIT 1"));
    }

    public static TCObject getFirstObject(String table, String selection, String[] args) {
        return first(list(table, selection, args, null, "rowid LIMIT 1"));
    }

    public static List<TCObject> getListFromDb(String table) {
        return list(table, null, null, null, null);
    }

    public static List<TCObject> getListFromDb(String table, String column, String value) {
        return getListFromDb(table, column, value, null);
    }

    public static List<TCObject> getListFromDb(String table, String column, String value, String orderBy) {
        // A null value becomes "column IS NULL" with no arguments. Otherwise the value is bound to
        // "= ?".
        return value == null
                ? list(table, column + " IS NULL", null, null, orderBy)
                : list(table, column + " = ?", new String[]{value}, null, orderBy);
    }

    public static List<TCObject> getListFromDb(String table, String selection, String[] args) {
        return list(table, selection, args, null, null);
    }

    public static int getSize(String table) {
        return count(table, null, null, null);
    }

    public static int getSize(String table, String column, String value) {
        return value == null
                ? count(table, column + " IS NULL", null, null)
                : count(table, column + " = ?", new String[]{value}, null);
    }

    public static int getSize(String table, String selection, String[] args) {
        return count(table, selection, args, null);
    }

    /**
     * The number of groups (groupBy may carry a HAVING clause).
     */
    public static int getSize(String table, String selection, String[] args, String groupBy) {
        // Counts the rows of the grouped select. For example, three rows in two groups give 2.
        return count(table, selection, args, groupBy);
    }

    /**
     * Runs any statement and gives the rows it returns (none for INSERT/UPDATE/DELETE).
     */
    public static List<TCObject> getQueryFromDb(String sql) {
        return rows(db.rawQuery(sql, null));
    }

    public static List<TCObject> getQueryFromDb(String sql, String[] args) {
        return rows(db.rawQuery(sql, args));
    }

    public static void insert(String table, ContentValues values) {
        // On a conflict with a unique key, the old row is replaced by this one.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void update(String table, ContentValues values) {
        // With no where clause, every row of the table is updated.
        db.update(table, values, null, null);
    }

    public static void update(String table, ContentValues values, String where) {
        db.update(table, values, where, null);
    }

    public static void update(String table, ContentValues values, String where, String[] args) {
        db.update(table, values, where, args);
    }

    public static void remove(String table, String column, String value) {
        if (value == null) {
            db.delete(table, column + " IS NULL", null);
        } else {
            db.delete(table, column + " = ?", new String[]{value});
        }
    }

    /**
     * Marks app and events as never loaded, so the next getApp/getEvent sends everything.
     */
    public static void clearTimestamp() {
        VersionHelper.clearTimestamp(db);
    }

    private static List<TCObject> list(String table, String selection, String[] args, String groupBy, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return rows(db.rawQuery(sql.toString(), args));
    }

    private static int count(String table, String selection, String[] args, String groupBy) {
        String sql = "SELECT 1 FROM " + table + (selection == null ? "" : " WHERE " + selection)
                + (groupBy == null ? "" : " GROUP BY " + groupBy);
        // Wrapping the select lets COUNT(*) count groups when groupBy is set, and plain rows
        // otherwise.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM (" + sql + ")", args);
        try {
            // COUNT(*) gives one row, so 0 is only a fallback for an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static List<TCObject> rows(Cursor c) {
        List<TCObject> list = new ArrayList<>();
        try {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                TCObject row = new TCObject();
                for (int i = 0; i < names.length; i++) {
                    // Blob columns are stored as null rather than read as text. NULL columns also
                    // come out as null, which TCObject.get(key, def) turns into def.
                    row.vars.put(names[i], c.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : c.getString(i));
                }
                list.add(row);
            }
        } finally {
            // The cursor is closed even when reading a row fails.
            c.close();
        }
        return list;
    }

    private static TCObject first(List<TCObject> list) {
        // An empty object lets callers chain get(key, def) without a null check. For example, a
        // missing event gives App.id for get("appid", App.id).
        return list.isEmpty() ? new TCObject() : list.get(0);
    }
}
