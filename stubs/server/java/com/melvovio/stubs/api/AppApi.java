package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * App-level paths: getApp, getEvent, uploads, and the favorites / conference-bag sync.
 * getApp sends the app row, its events and its rows that belong to no event; getEvent sends, per
 * table, the rows of that event (and the event row). Tables starting with "_" stay on the server.
 * The app and event rows go out with "timestamp" = now (seconds), which the app sends back next time.
 * An app or event with permissions "private" needs the credentials of a user (UserApi).
 */
public final class AppApi {

    private AppApi() {
    }

    public static void register(ApiServer server) {
        server.on("/api/getApp", r -> {
            String appid = r.required("appid");
            JsonObject app = allowed(r, "app", appid);
            JsonObject data = collect(r.store, row -> appid.equals(Store.text(row, "appid")) && !row.has("eventid"));
            data.add("app", array(stamped(app)));
            JsonArray events = new JsonArray();
            for (JsonObject event : r.store.where("events", "appid", appid)) {
                events.add(stamped(event));
            }
            data.add("events", events);
            return data;
        });
        server.on("/api/getEvent", r -> {
            String eventid = r.required("eventid");
            JsonObject event = allowed(r, "events", eventid);
            JsonObject data = collect(r.store, row -> eventid.equals(Store.text(row, "eventid")));
            data.add("events", array(stamped(event)));
            return data;
        });
        server.on("/upload/", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("url", r.storeFile("file"));
            return data;
        });
        // The picture upload of native forms (PictureField): the form sends the answer as the field's value.
        server.on("/upload/photoupload/index.php", r -> r.storeFile("file"));
        server.on("/api/favorites/sync", r -> sync(r, "_favorites"));
        server.on("/api/confbag/sync", r -> sync(r, "_confbag"));
    }

    /** The app or event row (404 when unknown); one with permissions "private" is only for a logged-in user (401). */
    private static JsonObject allowed(ApiServer.Request r, String table, String id) {
        JsonObject row = r.store.find(table, "id", id);
        if (row == null) {
            throw new ApiServer.ApiError("404", "Unknown " + table + " " + id);
        }
        if ("private".equalsIgnoreCase(Store.text(row, "permissions")) && UserApi.user(r) == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return row;
    }

    /** Per table, the rows that pass the filter (copies). */
    private static JsonObject collect(Store store, Predicate<JsonObject> filter) {
        JsonObject data = new JsonObject();
        for (String table : store.tables()) {
            if (table.startsWith("_") || table.equals("app") || table.equals("events")) {
                continue;
            }
            JsonArray rows = new JsonArray();
            for (JsonObject row : store.select(table, filter)) {
                rows.add(row.deepCopy());
            }
            if (rows.size() > 0) {
                data.add(table, rows);
            }
        }
        return data;
    }

    private static JsonObject stamped(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return copy;
    }

    private static JsonArray array(JsonObject row) {
        JsonArray array = new JsonArray();
        array.add(row);
        return array;
    }

    /**
     * Keeps a user's (by e-mail) items {table, tableid, eventid, deleted}; oldemail moves the items
     * of that address to the new one. Answers the items now kept.
     */
    private static Object sync(ApiServer.Request r, String table) {
        String email = r.required("email");
        String oldEmail = r.param("oldemail");
        if (oldEmail != null) {
            for (JsonObject row : r.store.where(table, "email", oldEmail)) {
                row.addProperty("email", email);
            }
        }
        for (JsonElement element : JsonParser.parseString(r.param("items", "[]")).getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            Predicate<JsonObject> same = row -> email.equals(Store.text(row, "email"))
                    && Objects.equals(Store.text(item, "table"), Store.text(row, "table"))
                    && Objects.equals(Store.text(item, "tableid"), Store.text(row, "tableid"));
            List<JsonObject> found = r.store.select(table, same);
            if ("1".equals(Store.text(item, "deleted"))) {
                r.store.rows(table).removeAll(found);
            } else if (found.isEmpty()) {
                item.addProperty("email", email);
                item.remove("deleted");
                r.store.insert(table, item);
            }
        }
        return Store.array(r.store.where(table, "email", email));
    }
}
