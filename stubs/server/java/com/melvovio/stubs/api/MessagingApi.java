package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.util.List;

/**
 * Messaging (conversations of the PubNub chat), push token registration, the notifications
 * list and the messages users send to an attendee. Conversations and their participants are
 * server-only tables; each registrant gets the conversations of the event it takes part in, and
 * the public ones.
 */
public final class MessagingApi {

    private MessagingApi() {
    }

    public static void register(ApiServer server) {
        server.on("/api/conversation/get", MessagingApi::conversations);
        server.on("/api/conversation/add", MessagingApi::add);
        server.on("/api/conversation/leave", MessagingApi::leave);
        server.on("/api/push/register", MessagingApi::registerPush);
        server.on("/api/push/enable", request -> switchPush(request, "0"));
        server.on("/api/push/disable", request -> switchPush(request, "1"));
        server.on("/api/notifications/get", MessagingApi::notifications);
        server.on("/api/message/add", MessagingApi::addMessage);
    }

    private static Object conversations(ApiServer.Request request) {
        Store store = request.store;
        String registrantId = request.required("registrantid");
        JsonArray answer = new JsonArray();
        for (JsonObject conversation : store.where("_conversations", "eventid", request.required("eventid"))) {
            String id = Store.text(conversation, "id");
            JsonObject participant = participant(store, id, registrantId);
            if ("1".equals(Store.text(conversation, "public")) || participant != null && "joined".equals(Store.text(participant, "status"))) {
                answer.add(json(store, conversation));
            }
        }
        return answer;
    }

    // A new conversation of the asking registrant with the listed ones, on the channel proposed
    private static Object add(ApiServer.Request request) {
        Store store = request.store;
        String registrantId = request.required("registrantid");
        JsonObject conversation = new JsonObject();
        conversation.addProperty("eventid", request.required("eventid"));
        conversation.addProperty("name", "");
        conversation.addProperty("pubnubchannelid", request.required("pubnubchannelid"));
        conversation.addProperty("initiatorid", registrantId);
        conversation.addProperty("allowreply", "1");
        conversation.addProperty("public", "0");
        conversation.addProperty("fromorganizer", "0");
        store.insert("_conversations", conversation);
        String id = Store.text(conversation, "id");
        join(store, id, registrantId);
        for (JsonElement other : JsonParser.parseString(request.required("registrants")).getAsJsonArray()) {
            if (store.find("registrant", "id", other.getAsString()) == null) {
                throw new ApiServer.ApiError("404", "Unknown registrant " + other.getAsString());
            }
            join(store, id, other.getAsString());
        }
        return json(store, conversation);
    }

    private static Object leave(ApiServer.Request request) {
        Store store = request.store;
        String id = request.required("id");
        JsonObject user = UserApi.user(request);
        if (user == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        JsonObject participant = participant(store, id, Store.text(user, "registrantid"));
        if (participant == null) {
            throw new ApiServer.ApiError("404", "Not a participant of conversation " + id);
        }
        participant.addProperty("status", "left");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    // One token row per device and event; a new token replaces the old one
    private static Object registerPush(ApiServer.Request request) {
        JsonObject token = token(request);
        if (token == null) {
            token = new JsonObject();
            token.addProperty("isdisabled", "0");
            request.store.insert("_pushtoken", token);
        }
        token.addProperty("token", request.required("token"));
        for (String field : new String[]{"appid", "eventid", "deviceid", "environment", "os", "lang"}) {
            token.addProperty(field, request.param(field));
        }
        return answer(token);
    }

    // Turns the pushes of the device for the event off or on (isdisabled 1 or 0)
    private static Object switchPush(ApiServer.Request request, String isDisabled) {
        JsonObject token = token(request);
        if (token == null) {
            throw new ApiServer.ApiError("404", "No push registration for this device and event");
        }
        token.addProperty("isdisabled", isDisabled);
        return answer(token);
    }

    private static JsonObject token(ApiServer.Request request) {
        String eventid = request.required("eventid");
        for (JsonObject token : request.store.where("_pushtoken", "deviceid", request.required("deviceid"))) {
            if (eventid.equals(Store.text(token, "eventid"))) {
                return token;
            }
        }
        return null;
    }

    private static JsonObject answer(JsonObject token) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", Store.text(token, "id"));
        answer.addProperty("isdisabled", Store.text(token, "isdisabled"));
        return answer;
    }

    // The event's push notifications and the user's messages newer than the ids the app has
    private static Object notifications(ApiServer.Request request) {
        Store store = request.store;
        long lastPush = Long.parseLong(request.param("lastpushid", "0"));
        long lastMessage = Long.parseLong(request.param("lastmessageid", "0"));
        JsonObject answer = new JsonObject();
        answer.add("push", newer(store.where("_push", "eventid", request.required("eventid")), lastPush));
        answer.add("messages", newer(store.where("_messages", "userid", request.param("userid")), lastMessage));
        return answer;
    }

    // A message of the user to an attendee, in the inbox of the user whose registrant the attendee is
    private static Object addMessage(ApiServer.Request request) {
        Store store = request.store;
        JsonObject sender = UserApi.user(request);
        if (sender == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        JsonObject attendee = store.find("attendees", "id", request.required("attendeeid"));
        JsonObject recipient = attendee == null ? null : store.find("_users", "registrantid", Store.text(attendee, "registrantid"));
        if (recipient == null) {
            throw new ApiServer.ApiError("404", "This attendee cannot receive messages.");
        }
        JsonObject registrant = store.find("registrant", "id", Store.text(sender, "registrantid"));
        String name = Store.text(registrant, "firstname") + " " + Store.text(registrant, "name");
        JsonObject message = new JsonObject();
        message.addProperty("eventid", request.required("eventid"));
        message.addProperty("userid", Store.text(recipient, "id"));
        message.addProperty("recipientuserid", Store.text(recipient, "id"));
        message.addProperty("senderuserid", Store.text(sender, "id"));
        message.addProperty("senderusername", name);
        message.addProperty("title", "Message from " + name);
        message.addProperty("description", request.required("message"));
        message.addProperty("timestampcreated", String.valueOf(System.currentTimeMillis() / 1000));
        message.addProperty("deleted", "0");
        return store.insert("_messages", message).deepCopy();
    }

    private static JsonArray newer(List<JsonObject> rows, long lastId) {
        JsonArray answer = new JsonArray();
        for (JsonObject row : rows) {
            if (Long.parseLong(Store.text(row, "id")) > lastId) {
                JsonObject copy = row.deepCopy();
                copy.addProperty("read", "0");
                answer.add(copy);
            }
        }
        return answer;
    }

    private static JsonObject participant(Store store, String conversationId, String registrantId) {
        for (JsonObject participant : store.where("_participants", "conversationid", conversationId)) {
            if (registrantId.equals(Store.text(participant, "registrantid"))) {
                return participant;
            }
        }
        return null;
    }

    private static void join(Store store, String conversationId, String registrantId) {
        JsonObject participant = new JsonObject();
        participant.addProperty("conversationid", conversationId);
        participant.addProperty("registrantid", registrantId);
        participant.addProperty("status", "joined");
        store.insert("_participants", participant);
    }

    // The conversation with its participants: the registrant's details with registrantid and status
    private static JsonObject json(Store store, JsonObject conversation) {
        JsonObject answer = conversation.deepCopy();
        JsonArray participants = new JsonArray();
        for (JsonObject participant : store.where("_participants", "conversationid", Store.text(conversation, "id"))) {
            JsonObject registrant = store.find("registrant", "id", Store.text(participant, "registrantid"));
            JsonObject copy = registrant == null ? new JsonObject() : registrant.deepCopy();
            copy.addProperty("registrantid", Store.text(participant, "registrantid"));
            copy.addProperty("status", Store.text(participant, "status"));
            participants.add(copy);
        }
        answer.add("participants", participants);
        return answer;
    }
}
