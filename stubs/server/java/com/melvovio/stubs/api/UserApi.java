/*
 * Registers request handlers on an ApiServer that read and change rows of the shared Store.
 * Handlers that need a user go through user, which recomputes the MD5 hex of the stored login, the
 * request's timestamp, the stored passhash and the salt, and compares it with the hash parameter;
 * loggedIn turns a mismatch into a 401 error. The remove and meeting handlers change _persprog and
 * then answer through programme with the user's rows for the event, minus userid. Search matches a
 * lowercased substring against the joined name, company, e-mail and scan code fields, then reads
 * fields[0], fields[1] and so on up to the first missing index.
 */
package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Paths of the user module and the helpers around it: login (users in _users with the password hash
 * md5(password + salt)), texts (_localization), the app's newest version (_appversions), the user's
 * personal programme (_persprog) with the meetings the user asks for, and registrant search /
 * offline download.
 * A request carries the user as login, currenttimestamp and hash = md5(login + currenttimestamp +
 * passhash + salt), see {@link #user}.
 */
public final class UserApi {

    private static final String HASH_SALT = "YOUR_HASH_SALT";

    private UserApi() {
    }

    /** The user whose credentials the request carries, or null. */
    public static JsonObject user(ApiServer.Request r) {
        String login = r.param("login");
        String hash = r.param("hash");
        JsonObject user = login == null ? null : r.store.find("_users", "login", login.toLowerCase(Locale.ROOT));
        if (user == null || hash == null
                || !hash.equals(md5(Store.text(user, "login") + r.param("currenttimestamp") + Store.text(user, "passhash") + HASH_SALT))) {
            return null;
        }
        return user;
    }

    private static JsonObject loggedIn(ApiServer.Request r) {
        JsonObject user = user(r);
        if (user == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return user;
    }

    public static void register(ApiServer server) {
        // The user with the rows that describe them (registrant, attendee).
        server.on("/api/user/login", r -> {
            JsonObject user = user(r);
            if (user == null) {
                throw new ApiServer.ApiError("401", "The login or password is incorrect.");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", Store.text(user, "id"));
            answer.addProperty("login", Store.text(user, "login"));
            answer.addProperty("registrantid", Store.text(user, "registrantid"));
            answer.addProperty("leadformid", Store.text(user, "leadformid"));
            JsonObject data = new JsonObject();
            data.add("user", answer);
            data.add("registrant", Store.array(r.store.where("registrant", "id", Store.text(user, "registrantid"))));
            data.add("attendees", Store.array(r.store.where("attendees", "registrantid", Store.text(user, "registrantid"))));
            return data;
        });
        // The event's texts in the language asked for, else in English.
        server.on("/api/localization/get", r -> {
            String eventid = r.required("eventid");
            JsonObject texts = new JsonObject();
            for (String lang : new String[]{"en", r.param("lang", "en")}) {
                for (JsonObject row : r.store.where("_localization", "eventid", eventid)) {
                    if (lang.equals(Store.text(row, "lang"))) {
                        row.getAsJsonObject("texts").entrySet().forEach(e -> texts.add(e.getKey(), e.getValue()));
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("localization", texts);
            return data;
        });
        server.on("/api/app/version", r -> {
            JsonObject version = r.store.find("_appversions", "id", r.required("appid"));
            if (version == null) {
                throw new ApiServer.ApiError("404", "Unknown app");
            }
            return version.deepCopy();
        });
        server.on("/api/personalprogram/get", r -> programme(r, loggedIn(r)));
        // type session / exhibitor / attendee / speaker / catalog: the item's id column in persprog.
        server.on("/api/personalprogram/remove", r -> {
            JsonObject user = loggedIn(r);
            String column = r.required("type").equals("exhibitor") ? "exhibitorsid" : r.required("type") + "id";
            String id = r.required("id");
            r.store.rows("_persprog").removeAll(r.store.select("_persprog",
                    row -> Store.text(user, "id").equals(Store.text(row, "userid")) && id.equals(Store.text(row, column))));
            return programme(r, user);
        });
        // A meeting the user asks an attendee for (datetime yyyy-MM-dd HH:mm:ss, 30 minutes, at the poi if given): a
        // meeting session of the event in the user's programme, awaiting the invitee's response.
        server.on("/api/meetingrequest/add", r -> {
            JsonObject user = loggedIn(r);
            String eventid = r.required("eventid");
            JsonObject invitee = r.store.find("attendees", "id", r.required("attendeeid"));
            if (invitee == null) {
                throw new ApiServer.ApiError("404", "Unknown attendee");
            }
            LocalDateTime start = LocalDateTime.parse(r.required("datetime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            JsonObject poi = r.store.find("poi", "id", r.param("poiid"));
            JsonObject session = new JsonObject();
            session.addProperty("eventid", eventid);
            session.addProperty("meeting", "1");
            session.addProperty("name", "Meeting with " + Store.text(invitee, "firstname") + " " + Store.text(invitee, "name"));
            session.addProperty("date", start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            session.addProperty("startdate", start.toLocalDate().toString());
            session.addProperty("starttime", start.format(DateTimeFormatter.ofPattern("HH:mm")));
            session.addProperty("endtime", start.plusMinutes(30).format(DateTimeFormatter.ofPattern("HH:mm")));
            session.addProperty("location", poi == null ? "" : Store.text(poi, "name"));
            r.store.insert("sessions", session);
            JsonObject row = new JsonObject();
            row.addProperty("userid", Store.text(user, "id"));
            row.addProperty("eventid", eventid);
            row.addProperty("attendeeid", Store.text(r.store.find("attendees", "registrantid", Store.text(user, "registrantid")), "id"));
            row.addProperty("sessionid", Store.text(session, "id"));
            row.addProperty("meetingstatus", "awaiting response");
            row.addProperty("meetingrole", "requester");
            r.store.insert("_persprog", row);
            JsonObject data = programme(r, user);
            data.add("sessions", Store.array(List.of(session)));
            return data;
        });
        server.on("/api/registrant/offline", r -> {
            String eventid = r.required("eventid");
            JsonObject data = new JsonObject();
            for (String table : new String[]{"registrant", "registrantcategory", "registranteseatingdata", "personal_download", "checkins"}) {
                data.add(table, Store.array(r.store.where(table, "eventid", eventid)));
            }
            return data;
        });
        server.on("/api/registrant/search", UserApi::search);
        server.on("/api/registrant/checkinsearch", UserApi::search);
    }

    private static JsonObject programme(ApiServer.Request r, JsonObject user) {
        String eventid = r.required("eventid");
        JsonArray rows = new JsonArray();
        for (JsonObject row : r.store.where("_persprog", "userid", Store.text(user, "id"))) {
            if (eventid.equals(Store.text(row, "eventid"))) {
                JsonObject copy = row.deepCopy();
                copy.remove("userid");
                rows.add(copy);
            }
        }
        JsonObject data = new JsonObject();
        data.add("persprog", rows);
        return data;
    }

    /**
     * The event's registrants whose name, company, e-mail or scan code holds the query; fields[n] adds
     * their rows of that table (registrantmetavalue, registrantcategory, registranteseatingdata).
     */
    private static Object search(ApiServer.Request r) {
        String eventid = r.required("eventid");
        String query = r.param("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = r.store.select("registrant", row -> eventid.equals(Store.text(row, "eventid"))
                && (Store.text(row, "firstname") + " " + Store.text(row, "name") + " " + Store.text(row, "company") + " "
                + Store.text(row, "email") + " " + Store.text(row, "scancode")).toLowerCase(Locale.ROOT).contains(query));
        JsonObject data = new JsonObject();
        data.add("registrant", Store.array(found));
        for (int i = 0; r.param("fields[" + i + "]") != null; i++) {
            String table = r.param("fields[" + i + "]");
            JsonArray rows = new JsonArray();
            for (JsonObject registrant : found) {
                r.store.where(table, "registrantid", Store.text(registrant, "id")).forEach(rows::add);
            }
            data.add(table, rows);
        }
        return data;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
