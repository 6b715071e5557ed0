package com.melvovio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the PubNub network (not reachable from here): the part of PubNub's REST protocol that the
 * pubnub-gson 4.x SDK speaks for publish, subscribe (long poll with time tokens), history, push channels of a
 * device and leave, on 127.0.0.1. Published messages are relayed to every subscriber of their channel (within the
 * same subscribe key) and, unless published with store=0, kept for history.
 *
 * The app reaches it through its pubnub_origin and pubnub_secure resources, read by TCApplication.initializePubNUB.
 */
public final class PubNubServer {

    public static final int PORT = 18081;

    /** How long a subscribe waits for a message before answering that there is none. */
    private static final long SUBSCRIBE_HOLD_MS = 20_000;

    private static final class Message {
        final long timetoken;
        final String subscribeKey;
        final String channel;
        final String publisher;
        final JsonElement payload;
        final boolean stored;

        Message(long timetoken, String subscribeKey, String channel, String publisher, JsonElement payload, boolean stored) {
            this.timetoken = timetoken;
            this.subscribeKey = subscribeKey;
            this.channel = channel;
            this.publisher = publisher;
            this.payload = payload;
            this.stored = stored;
        }
    }

    private static PubNubServer running;

    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private long lastTimetoken;

    private PubNubServer(int port) throws IOException {
        ApiServer.listen(port, "stub-pubnub", this::serve).start();
    }

    /** Starts the server on {@link #PORT} once per JVM; every call empties its messages and push registrations. */
    public static synchronized PubNubServer start() {
        if (running == null) {
            try {
                running = new PubNubServer(PORT);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
        synchronized (running) {
            running.messages.clear();
            running.pushChannels.clear();
        }
        return running;
    }

    /** The channels whose pushes go to a device token (of any push type). */
    public synchronized Set<String> pushChannels(String deviceToken) {
        Set<String> channels = pushChannels.get(deviceToken);
        return channels == null ? new LinkedHashSet<>() : new LinkedHashSet<>(channels);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        ApiServer.parseQuery(exchange.getRequestURI().getRawQuery(), query);
        String[] raw = exchange.getRequestURI().getRawPath().split("/");
        String[] path = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            path[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
        }
        JsonElement answer;
        int code = 200;
        try {
            if (path.length >= 7 && path[1].equals("publish")) {
                String message = path.length >= 8 ? path[7]
                        : new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                answer = publish(path[3], path[5], message, query);
            } else if (path.length == 6 && path[1].equals("v2") && path[2].equals("subscribe")) {
                answer = subscribe(path[3], path[4], query);
            } else if (path.length == 7 && path[2].equals("history") && path[5].equals("channel")) {
                answer = history(path[4], path[6], query);
            } else if (path.length == 7 && path[1].equals("v1") && path[2].equals("push") && path[5].equals("devices")) {
                answer = push(path[6], query);
            } else if (path.length == 8 && path[2].equals("presence") && path[7].equals("leave")) {
                JsonObject left = new JsonObject();
                left.addProperty("status", 200);
                left.addProperty("message", "OK");
                left.addProperty("action", "leave");
                left.addProperty("service", "Presence");
                answer = left;
            } else {
                code = 404;
                answer = error(404, "Not Found");
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            answer = error(400, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            code = 500;
            answer = error(500, "interrupted");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** [1,"Sent","timetoken"]; the message is a JSON value. */
    private JsonElement publish(String subscribeKey, String channel, String message, Map<String, String> query) {
        JsonElement payload;
        try {
            payload = JsonParser.parseString(message);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid JSON");
        }
        long timetoken;
        synchronized (this) {
            // Time tokens are milliseconds times 10,000, bumped by one when needed to stay unique:
            // two publishes at millisecond 5 get 50,000 and 50,001. PubNub's own tokens carry
            // finer real time than this.
            timetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
            lastTimetoken = timetoken;
            messages.add(new Message(timetoken, subscribeKey, channel, query.get("uuid"), payload,
                    !"0".equals(query.get("store"))));
            notifyAll();
        }
        JsonArray sent = new JsonArray();
        sent.add(1);
        sent.add("Sent");
        sent.add(String.valueOf(timetoken));
        return sent;
    }

    /**
     * With tt=0 (a new subscription) answers at once with the current time token; otherwise waits for messages
     * published on the channels after time token tt and answers with them and the newest one's time token.
     */
    private JsonElement subscribe(String subscribeKey, String channelList, Map<String, String> query) throws InterruptedException {
        Set<String> channels = new LinkedHashSet<>(Arrays.asList(channelList.split(",")));
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        List<Message> found = new ArrayList<>();
        long timetoken;
        synchronized (this) {
            if (since == 0) {
                timetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken);
            } else {
                // Holds the poll at most 20 seconds, then answers with no messages and the same
                // time token; PubNub itself keeps a subscribe open for minutes.
                long deadline = System.currentTimeMillis() + SUBSCRIBE_HOLD_MS;
                while (true) {
                    for (Message m : messages) {
                        // Channels match only by exact name; PubNub also delivers through wildcard
                        // and channel-group subscriptions, which are not resolved here.
                        if (m.timetoken > since && m.subscribeKey.equals(subscribeKey) && channels.contains(m.channel)) {
                            found.add(m);
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (!found.isEmpty() || left <= 0) {
                        break;
                    }
                    wait(left);
                }
                timetoken = found.isEmpty() ? since : found.get(found.size() - 1).timetoken;
            }
        }
        JsonObject reply = new JsonObject();
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(timetoken));
        t.addProperty("r", 1);
        reply.add("t", t);
        JsonArray m = new JsonArray();
        for (Message message : found) {
            JsonObject entry = new JsonObject();
            entry.addProperty("a", "1");
            entry.addProperty("f", 0);
            entry.addProperty("i", message.publisher);
            JsonObject published = new JsonObject();
            published.addProperty("t", String.valueOf(message.timetoken));
            published.addProperty("r", 1);
            entry.add("p", published);
            entry.addProperty("k", message.subscribeKey);
            entry.addProperty("c", message.channel);
            entry.addProperty("b", message.channel);
            entry.add("d", message.payload);
            m.add(entry);
        }
        reply.add("m", m);
        return reply;
    }

    /**
     * [[messages], first time token, last time token], oldest first. end (inclusive, 0 is no bound) bounds the time
     * tokens; of more than count messages, reverse=true keeps the oldest, otherwise the newest.
     */
    private JsonElement history(String subscribeKey, String channel, Map<String, String> query) {
        // Only end, count and reverse are read; the exclusive start bound that PubNub's history
        // also accepts is ignored here.
        long end = Long.parseLong(query.getOrDefault("end", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        boolean reverse = Boolean.parseBoolean(query.get("reverse"));
        List<Message> slice = new ArrayList<>();
        synchronized (this) {
            for (Message m : messages) {
                if (m.stored && m.subscribeKey.equals(subscribeKey) && m.channel.equals(channel)
                        && (end == 0 || m.timetoken >= end)) {
                    slice.add(m);
                }
            }
        }
        if (slice.size() > count) {
            slice = reverse ? slice.subList(0, count) : slice.subList(slice.size() - count, slice.size());
        }
        JsonArray list = new JsonArray();
        for (Message m : slice) {
            list.add(m.payload);
        }
        JsonArray reply = new JsonArray();
        reply.add(list);
        reply.add(slice.isEmpty() ? 0 : slice.get(0).timetoken);
        reply.add(slice.isEmpty() ? 0 : slice.get(slice.size() - 1).timetoken);
        return reply;
    }

    /** add=a,b / remove=a,b change the device's push channels ([1,"Modified Channels"]). */
    private synchronized JsonElement push(String deviceToken, Map<String, String> query) {
        Set<String> channels = pushChannels.computeIfAbsent(deviceToken, d -> new LinkedHashSet<>());
        if (query.containsKey("add")) {
            channels.addAll(Arrays.asList(query.get("add").split(",")));
        }
        if (query.containsKey("remove")) {
            channels.removeAll(Arrays.asList(query.get("remove").split(",")));
        }
        JsonArray modified = new JsonArray();
        modified.add(1);
        modified.add("Modified Channels");
        return modified;
    }

    private static JsonElement error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("error", true);
        error.addProperty("message", message);
        return error;
    }
}
