package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.database.DB;

/**
 * The event the user is in (null outside an event).
 */
public class Event {

    private static Event instance;

    private String id;

    public static synchronized Event getInstance() {
        if (instance == null) {
            instance = new Event();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(Context context, String id) {
        this.id = id;
    }

    public void clear() {
        id = null;
    }

    /**
     * The name of the current event from the events table ("" when unknown).
     */
    public String getName(Context context) {
        return DB.getFirstObject("events", "id", id).get("name", "");
    }
}
