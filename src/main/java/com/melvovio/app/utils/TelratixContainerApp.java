package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvovio.app.loopdcontainer.TelratixSplashActivity;
import com.melvovio.app.utils.database.DB;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The container app's events: those of the same brand (app) and opening one of them.
 */
public class TelratixContainerApp {

    /**
     * The events of the event's app by start date (the event itself only with includeCurrent).
     */
    @NonNull
    public static List<TCObject> getEventsForCurrentBrand(String eventId, boolean includeCurrent) {
        String appid = DB.getFirstObject("events", "id", eventId).get("appid", App.id);
        String where = includeCurrent ? "appid = ?" : "appid = ? AND id != ?";
        String[] args = includeCurrent ? new String[]{appid} : new String[]{appid, String.valueOf(eventId)};
        List<TCObject> events = DB.getListFromDb("events", where, args);
        Collections.sort(events, new Comparator<TCObject>() {
            @Override
            public int compare(TCObject a, TCObject b) {
                return (a.get("datefrom", "") + a.get("name", "")).compareTo(b.get("datefrom", "") + b.get("name", ""));
            }
        });
        return events;
    }

    /**
     * Opens the event through the container's splash, which loads it (its data is there already).
     */
    public static void openEventId(@NonNull Context context, String eventId) {
        Event.getInstance().setId(context, eventId);
        Intent intent = new Intent(context, TelratixSplashActivity.class);
        intent.putExtra(TelratixSplashActivity.FROM_EVENT_LIST, true);
        intent.putExtra("eventid", eventId);
        context.startActivity(intent);
    }
}
