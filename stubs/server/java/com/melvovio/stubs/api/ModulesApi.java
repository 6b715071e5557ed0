package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Paths of the event modules: check-in (add, delete, check out all, counters, list), leads, an
 * attendee, the user's profile, interests and status, scavenger-hunt finds and travel details.
 * Check-ins are kept in "checkins" (sent with the event and the offline download), the rest in
 * server-only tables (_leads, _scavengerhunt, _traveldetails).
 */
public final class ModulesApi {

    private ModulesApi() {
    }

    public static void register(ApiServer server) {
        // One check-in or check-out of a badge; a badge in its state already is answered, not kept.
        server.on("/api/checkin/add", r -> {
            String eventid = r.required("eventid");
            String action = r.required("action");
            String parenttype = r.required("parenttype");
            String parentid = r.required("parentid");
            JsonObject registrant = registrant(r.store, eventid, r.required("scancode"));
            if (registrant == null) {
                throw new ApiServer.ApiError("404", "Invalid registrant");
            }
            String registrantid = Store.text(registrant, "id");
            JsonObject session = r.store.find("sessions", "id", parentid);
            if ("session".equals(parenttype) && session != null && "1".equals(Store.text(session, "restrict"))
                    && r.store.select("personal_download", row -> registrantid.equals(Store.text(row, "registrantid"))
                    && parentid.equals(Store.text(row, "tableid"))).isEmpty()) {
                throw new ApiServer.ApiError("403", "Permission denied! Session is restricted for this registrant.");
            }
            boolean in = isIn(r.store, eventid, parenttype, parentid, registrantid);
            JsonObject data = new JsonObject();
            data.addProperty("registrantid", registrantid);
            if (in == action.equals("checkin")) {
                data.addProperty("already", "1");
                return data;
            }
            JsonObject row = checkin(r, eventid, parenttype, parentid, registrant, action);
            data.addProperty("id", Store.text(row, "id"));
            data.addProperty("already", "0");
            return data;
        });
        server.on("/api/checkin/delete", r -> {
            String id = r.required("id");
            if (r.store.delete("checkins", "id", id) == 0) {
                throw new ApiServer.ApiError("404", "Unknown check-in " + id);
            }
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            return data;
        });
        server.on("/api/checkin/checkoutall", r -> {
            String eventid = r.required("eventid");
            String parenttype = r.required("parenttype");
            String parentid = r.required("parentid");
            int count = 0;
            for (JsonObject registrant : r.store.where("registrant", "eventid", eventid)) {
                if (isIn(r.store, eventid, parenttype, parentid, Store.text(registrant, "id"))) {
                    checkin(r, eventid, parenttype, parentid, registrant, "checkout");
                    count++;
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", count);
            return data;
        });
        // Per parent: registrants who checked in, who are in now (latest action a check-in) and who
        // checked out. The event's row has no sessionid.
        server.on("/api/checkin/count", r -> {
            String eventid = r.required("eventid");
            Map<String, List<JsonObject>> byParent = new LinkedHashMap<>();
            byParent.put("event:" + eventid, new ArrayList<>());
            for (JsonObject row : r.store.where("checkins", "eventid", eventid)) {
                byParent.computeIfAbsent(Store.text(row, "parenttype") + ":" + Store.text(row, "parentid"), k -> new ArrayList<>()).add(row);
            }
            JsonArray counts = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> parent : byParent.entrySet()) {
                Map<String, String> latest = new LinkedHashMap<>();
                Set<String> checkedIn = new HashSet<>(), checkedOut = new HashSet<>();
                for (JsonObject row : parent.getValue()) {
                    String registrantid = Store.text(row, "registrantid");
                    latest.put(registrantid, Store.text(row, "action"));
                    (Store.text(row, "action").equals("checkin") ? checkedIn : checkedOut).add(registrantid);
                }
                String[] key = parent.getKey().split(":", 2);
                JsonObject count = new JsonObject();
                count.addProperty("id", eventid + "-" + parent.getKey());
                count.addProperty("eventid", eventid);
                if (key[0].equals("session")) {
                    count.addProperty("sessionid", key[1]);
                } else if (!key[1].equals(eventid)) {
                    continue;
                }
                count.addProperty("checkincount", String.valueOf(checkedIn.size()));
                count.addProperty("incount", String.valueOf(latest.values().stream().filter("checkin"::equals).count()));
                count.addProperty("checkoutcount", String.valueOf(checkedOut.size()));
                counts.add(count);
            }
            JsonObject data = new JsonObject();
            data.add("checkincount", counts);
            return data;
        });
        server.on("/api/checkin/list", r -> {
            String eventid = r.required("eventid");
            String parenttype = r.required("parenttype");
            String parentid = r.required("parentid");
            JsonObject data = new JsonObject();
            data.add("checkins", Store.array(r.store.select("checkins", row -> eventid.equals(Store.text(row, "eventid"))
                    && parenttype.equals(Store.text(row, "parenttype")) && parentid.equals(Store.text(row, "parentid")))));
            return data;
        });
        // A scanned lead of the user (once per guid), with the registrant whose badge it is, if any.
        server.on("/api/lead/add", r -> {
            JsonObject user = loggedIn(r);
            String guid = r.required("guid");
            String eventid = r.required("eventid");
            JsonObject lead = r.store.find("_leads", "guid", guid);
            if (lead == null) {
                JsonObject registrant = registrant(r.store, eventid, r.required("scannedcode"));
                lead = new JsonObject();
                lead.addProperty("guid", guid);
                lead.addProperty("userid", Store.text(user, "id"));
                lead.addProperty("eventid", eventid);
                lead.addProperty("scannedcode", r.required("scannedcode"));
                lead.addProperty("scannedregistrantid", registrant == null ? "" : Store.text(registrant, "id"));
                lead.addProperty("timestampcreated", r.param("timestampcreated", ""));
                r.store.insert("_leads", lead);
            }
            return lead.deepCopy();
        });
        // One attendee of the event (the app fetches one it does not hold yet before its detail opens).
        server.on("/api/attendees/get", r -> {
            String eventid = r.required("eventid");
            String attendeeid = r.required("attendeeid");
            JsonObject data = new JsonObject();
            data.add("attendees", Store.array(r.store.select("attendees",
                    row -> eventid.equals(Store.text(row, "eventid")) && attendeeid.equals(Store.text(row, "id")))));
            return data;
        });
        // The user's own registrant row only.
        server.on("/api/profile/update", r -> {
            JsonObject user = loggedIn(r);
            String id = r.required("id");
            JsonObject registrant = r.store.find("registrant", "id", id);
            if (registrant == null || !id.equals(Store.text(user, "registrantid"))) {
                throw new ApiServer.ApiError("403", "This is not your profile.");
            }
            for (String field : new String[]{"firstname", "name", "company", "function", "email", "phonenr", "description", "country", "imageurl"}) {
                if (r.param(field) != null) {
                    registrant.addProperty(field, r.param(field));
                }
            }
            JsonObject data = new JsonObject();
            data.add("registrant", Store.array(List.of(registrant)));
            return data;
        });
        server.on("/api/interest/add", r -> {
            String interest = r.required("interest").trim();
            if (interest.isEmpty()) {
                throw new ApiServer.ApiError("400", "Missing parameter interest");
            }
            JsonObject row = new JsonObject();
            row.addProperty("eventid", r.required("eventid"));
            row.addProperty("registrantid", r.required("registrantid"));
            row.addProperty("name", interest);
            row.addProperty("timestampcreated", String.valueOf(System.currentTimeMillis() / 1000));
            row.addProperty("isdeleted", "0");
            return r.store.insert("interests", row).deepCopy();
        });
        server.on("/api/interest/delete", r -> {
            JsonObject row = r.store.find("interests", "id", r.required("interestid"));
            if (row == null || !r.required("registrantid").equals(Store.text(row, "registrantid"))) {
                throw new ApiServer.ApiError("404", "Unknown interest");
            }
            row.addProperty("isdeleted", "1");
            return row.deepCopy();
        });
        // One status per registrant.
        server.on("/api/mood/update", r -> {
            String registrantid = r.required("registrantid");
            JsonObject row = r.store.find("mood", "registrantid", registrantid);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("registrantid", registrantid);
                row.addProperty("eventid", r.required("eventid"));
                r.store.insert("mood", row);
            }
            row.addProperty("name", r.required("mood"));
            row.addProperty("timestampcreated", String.valueOf(System.currentTimeMillis() / 1000));
            row.addProperty("isdeleted", "0");
            return row.deepCopy();
        });
        // A found item of the event's catalog, once per device; answers how many the device found.
        server.on("/api/scavengerhunt/add", r -> {
            String eventid = r.required("eventid");
            String catalogid = r.required("catalogid");
            String deviceid = r.required("deviceid");
            JsonObject item = r.store.find("catalog", "id", catalogid);
            if (item == null || !eventid.equals(Store.text(item, "eventid"))) {
                throw new ApiServer.ApiError("404", "Unknown item " + catalogid);
            }
            List<JsonObject> found = r.store.select("_scavengerhunt", row -> deviceid.equals(Store.text(row, "deviceid")) && eventid.equals(Store.text(row, "eventid")));
            if (found.stream().noneMatch(row -> catalogid.equals(Store.text(row, "catalogid")))) {
                JsonObject find = new JsonObject();
                for (String field : new String[]{"eventid", "catalogid", "deviceid", "userid", "email"}) {
                    find.addProperty(field, r.param(field, ""));
                }
                found.add(r.store.insert("_scavengerhunt", find));
            }
            JsonObject data = new JsonObject();
            data.addProperty("found", found.size());
            return data;
        });
        server.on("/api/traveldetail/get", r -> {
            String registrantid = r.required("registrantid");
            String eventid = r.required("eventid");
            return Store.array(r.store.select("_traveldetails", row -> registrantid.equals(Store.text(row, "registrantid"))
                    && eventid.equals(Store.text(row, "eventid"))));
        });
    }

    private static JsonObject loggedIn(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        if (user == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return user;
    }

    /**
     * The event's registrant with this badge code; codes may carry a "usr" prefix or not.
     */
    private static JsonObject registrant(Store store, String eventid, String code) {
        String bare = code.toLowerCase(Locale.ROOT).replaceFirst("^usr", "");
        for (JsonObject row : store.where("registrant", "eventid", eventid)) {
            String scancode = Store.text(row, "scancode");
            if (scancode != null && !scancode.isEmpty() && scancode.toLowerCase(Locale.ROOT).replaceFirst("^usr", "").equals(bare)) {
                return row;
            }
        }
        return null;
    }

    private static boolean isIn(Store store, String eventid, String parenttype, String parentid, String registrantid) {
        String action = "checkout";
        for (JsonObject row : store.where("checkins", "registrantid", registrantid)) {
            if (eventid.equals(Store.text(row, "eventid")) && parenttype.equals(Store.text(row, "parenttype"))
                    && parentid.equals(Store.text(row, "parentid"))) {
                action = Store.text(row, "action");
            }
        }
        return action.equals("checkin");
    }

    private static JsonObject checkin(ApiServer.Request r, String eventid, String parenttype, String parentid, JsonObject registrant, String action) {
        JsonObject row = new JsonObject();
        row.addProperty("appid", "7855");
        row.addProperty("eventid", eventid);
        row.addProperty("registrantid", Store.text(registrant, "id"));
        row.addProperty("scancode", Store.text(registrant, "scancode"));
        row.addProperty("action", action);
        row.addProperty("ischeckin", action.equals("checkin") ? "1" : "0");
        row.addProperty("parenttype", parenttype);
        row.addProperty("parentid", parentid);
        row.addProperty("time", r.param("time", String.valueOf(System.currentTimeMillis())));
        row.addProperty("timestamp", r.param("timestamp",
                LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        row.addProperty("synced", "1");
        row.addProperty("deleted", "0");
        row.addProperty("from_downloader", "1");
        r.store.insert("checkins", row);
        row.addProperty("server_id", Store.text(row, "id"));
        return row;
    }
}
