package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.util.Arrays;
import java.util.List;

/**
 * Paths of the Telratix networking modules (/api/networking/...), for the user whose credentials a request carries
 * (login, hash, currenttimestamp; see {@link UserApi#user}), known here by their etouches id: the number in their
 * registrant's external_id "etouches_N". The people are in _txpeople (by etouches id, with their attendee id);
 * contacts in _txcontacts (one row per owner and contact, with when and where they met), contact requests in
 * _txrequests (pending / accepted / rejected), interests in _txinterests, statuses in _txstatus (id = the
 * registrant's), notes in _txnotes, discoverability in _txconfig, badges (by Bluetooth address) in _txbadges and
 * the contacts a badge collected in _txbadgetaps. Refusals carry the app's error codes (1002, 801...).
 */
public final class TelratixApi {

    private TelratixApi() {
    }

    public static void register(ApiServer server) {
        server.on("/api/networking/contacts", r -> {
            String me = me(r);
            JsonArray contacts = new JsonArray();
            for (JsonObject row : contactRows(r, me)) {
                contacts.add(contact(r.store, row));
            }
            return contacts;
        });
        server.on("/api/networking/contact/delete", r -> {
            String me = me(r);
            String other = r.required("contact");
            JsonObject row = contactRow(r, me, other);
            if (row == null) {
                throw new ApiServer.ApiError("404", "Not a contact.");
            }
            r.store.rows("_txcontacts").remove(row);
            return contact(r.store, row);
        });
        // The requests others sent the user and the user has not answered yet.
        server.on("/api/networking/requests", r -> {
            String me = me(r);
            JsonArray requests = new JsonArray();
            for (JsonObject row : r.store.select("_txrequests", row -> me.equals(Store.text(row, "to"))
                    && "pending".equals(Store.text(row, "status")) && r.param("eventid", "").equals(Store.text(row, "eventid")))) {
                requests.add(request(r.store, row));
            }
            return requests;
        });
        server.on("/api/networking/requests/sent", r -> {
            String me = me(r);
            JsonArray sent = new JsonArray();
            for (JsonObject row : r.store.select("_txrequests", row -> me.equals(Store.text(row, "from"))
                    && "pending".equals(Store.text(row, "status")))) {
                sent.add(sentRequest(row));
            }
            return sent;
        });
        server.on("/api/networking/request/send", r -> {
            String me = me(r);
            String to = r.required("to");
            if (person(r.store, to) == null) {
                throw new ApiServer.ApiError("404", "Unknown attendee.");
            }
            boolean pending = !r.store.select("_txrequests", row -> me.equals(Store.text(row, "from"))
                    && to.equals(Store.text(row, "to")) && "pending".equals(Store.text(row, "status"))).isEmpty();
            if (pending || contactRow(r, me, to) != null) {
                throw new ApiServer.ApiError("1002", "The relationship already exists.");
            }
            JsonObject row = new JsonObject();
            row.addProperty("from", me);
            row.addProperty("to", to);
            row.addProperty("eventid", r.required("eventid"));
            row.addProperty("status", "pending");
            row.addProperty("time", System.currentTimeMillis());
            copy(r, row, "latitude", "longitude");
            return sentRequest(r.store.insert("_txrequests", row));
        });
        // Accepting makes each the other's contact, met now and where the request was sent from.
        server.on("/api/networking/request/accept", r -> {
            String me = me(r);
            JsonObject request = openRequest(r, me);
            request.addProperty("status", "accepted");
            String from = Store.text(request, "from");
            addContact(r, me, from, request);
            addContact(r, from, me, request);
            return contact(r.store, contactRow(r, me, from));
        });
        server.on("/api/networking/request/reject", r -> {
            JsonObject request = openRequest(r, me(r));
            request.addProperty("status", "rejected");
            return request(r.store, request);
        });
        server.on("/api/networking/config", r -> config(r, me(r)));
        server.on("/api/networking/config/update", r -> {
            String me = me(r);
            r.store.delete("_txconfig", "registrant", me);
            JsonObject row = new JsonObject();
            row.addProperty("registrant", me);
            row.addProperty("discoverable", Boolean.parseBoolean(r.required("discoverable")));
            r.store.insert("_txconfig", row);
            return config(r, me);
        });
        // The other discoverable people of the event, with their interests; with badges, only those whose badge is among them.
        server.on("/api/networking/discoverable", r -> {
            String me = me(r);
            String eventid = r.required("eventid");
            List<String> badges = r.param("badges") == null ? null : Arrays.asList(r.param("badges").split(","));
            JsonArray found = new JsonArray();
            for (JsonObject person : r.store.where("_txpeople", "eventid", eventid)) {
                String id = Store.text(person, "id");
                boolean nearby = badges == null || r.store.select("_txbadges", row -> id.equals(Store.text(row, "registrant"))
                        && badges.contains(Store.text(row, "address"))).size() > 0;
                if (!id.equals(me) && nearby && config(r, id).get("isDiscoverable").getAsBoolean()) {
                    JsonObject attendee = new JsonObject();
                    attendee.addProperty("id", Long.parseLong(id));
                    attendee.addProperty("fullName", Store.text(person, "fullName"));
                    attendee.addProperty("title", Store.text(person, "title"));
                    attendee.addProperty("company", Store.text(person, "company"));
                    attendee.addProperty("avatar", Store.text(person, "imageurl"));
                    JsonArray interests = new JsonArray();
                    r.store.where("_txinterests", "registrant", id).forEach(row -> interests.add(interest(row)));
                    attendee.add("interests", interests);
                    found.add(attendee);
                }
            }
            return found;
        });
        server.on("/api/networking/interests", r -> {
            me(r);
            JsonArray interests = new JsonArray();
            r.store.where("_txinterests", "registrant", r.required("registrant")).forEach(row -> interests.add(interest(row)));
            return interests;
        });
        server.on("/api/networking/interest/add", r -> {
            JsonObject row = new JsonObject();
            row.addProperty("registrant", me(r));
            row.addProperty("name", r.required("name"));
            return interest(r.store.insert("_txinterests", row));
        });
        server.on("/api/networking/interest/delete", r -> {
            String me = me(r);
            JsonObject row = r.store.find("_txinterests", "id", r.required("interest"));
            if (row == null || !me.equals(Store.text(row, "registrant"))) {
                throw new ApiServer.ApiError("404", "Unknown interest.");
            }
            r.store.rows("_txinterests").remove(row);
            return interest(row);
        });
        server.on("/api/networking/status", r -> {
            me(r);
            return status(r.store, r.required("registrant"));
        });
        server.on("/api/networking/status/update", r -> {
            String me = me(r);
            r.store.delete("_txstatus", "id", me);
            JsonObject row = new JsonObject();
            row.addProperty("id", me);
            row.addProperty("name", r.param("status", ""));
            r.store.insert("_txstatus", row);
            return status(r.store, me);
        });
        // The user's notes on one entity (an attendee), oldest first.
        server.on("/api/networking/notes", r -> {
            String me = me(r);
            JsonArray notes = new JsonArray();
            r.store.select("_txnotes", row -> me.equals(Store.text(row, "owner"))
                    && r.required("entitytype").equals(Store.text(row, "entitytype"))
                    && r.required("entityid").equals(Store.text(row, "entityid")))
                    .stream().sorted((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()))
                    .forEach(row -> notes.add(note(row)));
            return notes;
        });
        server.on("/api/networking/note/add", r -> {
            JsonObject row = new JsonObject();
            row.addProperty("guid", "note-" + r.store.newId());
            row.addProperty("owner", me(r));
            copy(r, row, "entitytype", "entityid", "title", "author", "previousguid");
            row.addProperty("message", r.required("message"));
            row.addProperty("time", System.currentTimeMillis());
            r.store.rows("_txnotes").add(row);
            return note(row);
        });
        // The contacts the badge collected (badges tapped to it) become the user's contacts too.
        server.on("/api/networking/badge/contacts", r -> {
            String me = me(r);
            String badge = r.required("badge");
            List<JsonObject> taps = r.store.where("_txbadgetaps", "badge", badge);
            if (taps.isEmpty() && r.store.find("_txbadges", "address", badge) == null) {
                throw new ApiServer.ApiError("404", "Badge not found.");
            }
            JsonArray contacts = new JsonArray();
            for (JsonObject tap : taps) {
                String other = Store.text(tap, "contact");
                if (contactRow(r, me, other) == null) {
                    addContact(r, me, other, tap);
                    addContact(r, other, me, tap);
                }
                contacts.add(contact(r.store, contactRow(r, me, other)));
            }
            return contacts;
        });
        server.on("/api/networking/badge/sync", r -> {
            String me = me(r);
            String address = r.required("badge");
            JsonObject badge = r.store.find("_txbadges", "address", address);
            if (badge != null) {
                throw me.equals(Store.text(badge, "registrant"))
                        ? new ApiServer.ApiError("803", "This badge is already linked to this attendee.")
                        : new ApiServer.ApiError("801", "This badge is linked to another attendee.");
            }
            if (r.store.find("_txbadges", "registrant", me) != null) {
                throw new ApiServer.ApiError("802", "This attendee is linked to another badge.");
            }
            badge = new JsonObject();
            badge.addProperty("address", address);
            badge.addProperty("registrant", me);
            r.store.rows("_txbadges").add(badge);
            JsonObject data = new JsonObject();
            data.addProperty("address", address);
            data.addProperty("registrantExternalId", Long.parseLong(me));
            return data;
        });
    }

    /** The etouches id of the user the request's credentials name; 401 without valid ones. */
    private static String me(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        JsonObject registrant = user == null ? null : r.store.find("registrant", "id", Store.text(user, "registrantid"));
        String external = registrant == null ? null : Store.text(registrant, "external_id");
        if (external == null || !external.startsWith("etouches_")) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return external.substring("etouches_".length());
    }

    private static JsonObject person(Store store, String id) {
        return store.find("_txpeople", "id", id);
    }

    private static List<JsonObject> contactRows(ApiServer.Request r, String me) {
        return r.store.select("_txcontacts", row -> me.equals(Store.text(row, "owner"))
                && r.param("eventid", "").equals(Store.text(row, "eventid")));
    }

    private static JsonObject contactRow(ApiServer.Request r, String me, String other) {
        return contactRows(r, me).stream().filter(row -> other.equals(Store.text(row, "contact"))).findFirst().orElse(null);
    }

    /** Makes other a contact of owner, met now and (when the source knows it) where. */
    private static void addContact(ApiServer.Request r, String owner, String other, JsonObject source) {
        JsonObject row = new JsonObject();
        row.addProperty("owner", owner);
        row.addProperty("contact", other);
        row.addProperty("eventid", r.required("eventid"));
        row.addProperty("metTime", System.currentTimeMillis());
        row.addProperty("metTimeZone", "+00:00");
        for (String[] field : new String[][]{{"latitude", "metLatitude"}, {"longitude", "metLongitude"}}) {
            if (source.has(field[0])) {
                row.addProperty(field[1], source.get(field[0]).getAsDouble());
            }
        }
        r.store.rows("_txcontacts").add(row);
    }

    /** A contact as the app keeps it: the person and when and where the owner met them. */
    private static JsonObject contact(Store store, JsonObject row) {
        JsonObject person = person(store, Store.text(row, "contact"));
        JsonObject contact = new JsonObject();
        contact.addProperty("id", Long.parseLong(Store.text(person, "attendeeid")));
        contact.addProperty("externalId", Long.parseLong(Store.text(person, "id")));
        for (String field : new String[]{"fullName", "email", "phonenr", "company", "title", "imageurl"}) {
            contact.addProperty(field, Store.text(person, field));
        }
        contact.addProperty("fullTitle", Store.text(person, "title") + ", " + Store.text(person, "company"));
        for (String field : new String[]{"metTime", "metTimeZone", "metLatitude", "metLongitude"}) {
            if (row.has(field)) {
                contact.add(field, row.get(field));
            }
        }
        return contact;
    }

    private static JsonObject request(Store store, JsonObject row) {
        JsonObject person = person(store, Store.text(row, "from"));
        JsonObject request = new JsonObject();
        request.addProperty("id", Long.parseLong(Store.text(row, "id")));
        request.addProperty("etouchesAttendeeIdFrom", Long.parseLong(Store.text(row, "from")));
        request.addProperty("fullName", Store.text(person, "fullName"));
        request.addProperty("fullTitle", Store.text(person, "title") + ", " + Store.text(person, "company"));
        request.addProperty("imageurl", Store.text(person, "imageurl"));
        return request;
    }

    private static JsonObject openRequest(ApiServer.Request r, String me) {
        JsonObject request = r.store.find("_txrequests", "id", r.required("request"));
        if (request == null || !me.equals(Store.text(request, "to")) || !"pending".equals(Store.text(request, "status"))) {
            throw new ApiServer.ApiError("404", "No such open request.");
        }
        return request;
    }

    private static JsonObject sentRequest(JsonObject row) {
        JsonObject sent = new JsonObject();
        sent.addProperty("id", Long.parseLong(Store.text(row, "id")));
        sent.addProperty("etouchesAttendeeIdTo", Long.parseLong(Store.text(row, "to")));
        return sent;
    }

    /** Everyone is discoverable until they say otherwise. */
    private static JsonObject config(ApiServer.Request r, String registrant) {
        JsonObject row = r.store.find("_txconfig", "registrant", registrant);
        JsonObject config = new JsonObject();
        config.addProperty("isDiscoverable", row == null || row.get("discoverable").getAsBoolean());
        return config;
    }

    private static JsonObject interest(JsonObject row) {
        JsonObject interest = new JsonObject();
        interest.addProperty("id", Long.parseLong(Store.text(row, "id")));
        interest.addProperty("name", Store.text(row, "name"));
        interest.addProperty("registrantExternalId", Store.text(row, "registrant"));
        return interest;
    }

    /** The registrant's status; an empty one when they have none. */
    private static JsonObject status(Store store, String registrant) {
        JsonObject row = store.find("_txstatus", "id", registrant);
        JsonObject status = new JsonObject();
        status.addProperty("id", Long.parseLong(registrant));
        status.addProperty("name", row == null ? "" : Store.text(row, "name"));
        status.addProperty("registrantExternalId", registrant);
        return status;
    }

    private static JsonObject note(JsonObject row) {
        JsonObject note = new JsonObject();
        for (String field : new String[]{"guid", "title", "message", "author"}) {
            note.addProperty(field, Store.text(row, field));
        }
        note.addProperty("previousGuid", Store.text(row, "previousguid"));
        note.add("time", row.get("time"));
        return note;
    }

    private static void copy(ApiServer.Request r, JsonObject row, String... fields) {
        for (String field : fields) {
            if (r.param(field) != null) {
                row.addProperty(field, r.param(field));
            }
        }
    }
}
