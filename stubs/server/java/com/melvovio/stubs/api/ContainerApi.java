package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.util.List;
import java.util.Locale;

/**
 * Paths of the container app: the global service's containerapps (the apps and events an access code
 * opens, from _appcontainers) and accesscode/lost (mails the codes of an e-mail address, kept in
 * _lostcodemails). Logging in to a code's private app or event goes through getApp / getEvent (AppApi).
 */
public final class ContainerApi {

    private ContainerApi() {
    }

    public static void register(ApiServer server) {
        server.on("/global/containerapps", r -> {
            String code = r.param("accesscode", "");
            if (code.isEmpty()) {
                throw new ApiServer.ApiError("400", "Please enter an access code.");
            }
            List<JsonObject> rows = r.store.where("_appcontainers", "accesscode", code);
            if (rows.isEmpty()) {
                throw new ApiServer.ApiError("404", "The access code " + code + " is not valid.");
            }
            JsonArray apps = new JsonArray();
            for (JsonObject row : rows) {
                JsonObject app = row.deepCopy();
                app.remove("email");
                apps.add(app);
            }
            return apps;
        });
        server.on("/api/accesscode/lost", r -> {
            String email = r.param("email", "").trim().toLowerCase(Locale.ROOT);
            if (email.isEmpty()) {
                throw new ApiServer.ApiError("400", "Parameter not set");
            }
            JsonArray codes = new JsonArray();
            for (JsonObject row : r.store.where("_appcontainers", "email", email)) {
                codes.add(Store.text(row, "accesscode"));
            }
            if (codes.size() == 0) {
                throw new ApiServer.ApiError("400", "No events with accesscode for this e-mail address found.");
            }
            JsonObject mail = new JsonObject();
            mail.addProperty("email", email);
            mail.add("accesscodes", codes);
            return r.store.insert("_lostcodemails", mail).deepCopy();
        });
    }
}
