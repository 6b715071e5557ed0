package com.melvovio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the event backend API that the app calls (it is not reachable from here): a small HTTP server on
 * 127.0.0.1 that answers each path from an in-memory {@link Store} seeded from the files in stubs/server/seed/.
 * Replies use the envelope that RequestBuilder reads: {"status":"200","data":...,"error":""}.
 *
 * The app's base URL resources point at it: base_api_url* at /api/, base_stream_url* at /stream/,
 * base_upload_url* at /upload/, telratix_global_service at /global/. Each area's paths are registered by a class
 * in com.melvovio.stubs.api (see {@link #AREAS}).
 */
public final class ApiServer {

    public static final int PORT = 18080;

    /** The classes that register the paths of one area each: a public static void register(ApiServer). */
    private static final String[] AREAS = {
            "com.melvovio.stubs.api.AppApi",
            "com.melvovio.stubs.api.MessagingApi",
            "com.melvovio.stubs.api.LaunchApi",
            "com.melvovio.stubs.api.UserApi",
            "com.melvovio.stubs.api.FeedApi",
            "com.melvovio.stubs.api.ModulesApi",
            "com.melvovio.stubs.api.TelratixApi",
            "com.melvovio.stubs.api.ContainerApi",
    };

    /** Answers one path: returns the reply's data, or throws {@link ApiError} for a failed status. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A failed reply: the envelope carries this status and error text. */
    public static final class ApiError extends RuntimeException {
        public final String status;

        public ApiError(String status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One request: its method, path, the query and form parameters, and the files of a multipart post. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public final Store store;

        Request(String method, String path, Store store) {
            this.method = method;
            this.path = path;
            this.store = store;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        /** The value of a parameter the path cannot do without: a missing one fails with status 400. */
        public String required(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError("400", "Missing parameter " + name);
            }
            return value;
        }

        /** Keeps the posted file of the part (a missing one fails with status 400); gives the URL it is served at. */
        public String storeFile(String part) {
            byte[] file = files.get(part);
            if (file == null || file.length == 0) {
                throw new ApiError("400", "Missing file");
            }
            return "http://127.0.0.1:" + PORT + "/stream/" + store.putFile(fileNames.get(part), file);
        }
    }

    private static ApiServer running;

    public final Store store = new Store();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private ApiServer(int port) throws IOException {
        HttpServer server = listen(port, "stub-api", this::serve);
        for (String area : AREAS) {
            try {
                Class.forName(area).getMethod("register", ApiServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register " + area, e);
            }
        }
        server.start();
    }

    /** Starts the server on {@link #PORT} once per JVM and gives it a fresh store; later calls only reset the store. */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer(PORT);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
        running.store.reset();
        return running;
    }

    /** An HTTP server on 127.0.0.1 (not started yet) whose requests run on daemon threads. */
    static HttpServer listen(int port, String threadName, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    /** Registers the handler of one full path, such as "/api/getApp". */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, store);
        try {
            parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(request, type);
            } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, envelope("400", null, "Bad request: " + e.getMessage()));
            return;
        }

        if (path.startsWith("/stream/") && request.method.equals("GET")) {
            byte[] file = store.file(path.substring("/stream/".length()));
            if (file == null) {
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, file);
            }
            return;
        }

        Handler handler = handlers.get(path);
        if (handler == null) {
            reply(exchange, 404, envelope("404", null, "Unknown path " + path));
            return;
        }
        byte[] answer;
        try {
            Object data;
            synchronized (store) {
                data = handler.handle(request);
            }
            answer = envelope("200", data == null ? new JsonObject() : data, "");
        } catch (ApiError e) {
            answer = envelope(e.status, null, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = envelope("500", null, "Server error: " + e);
        }
        reply(exchange, 200, answer);
    }

    private byte[] envelope(String status, Object data, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("httpstatus", status); // the name some paths' readers look for (accesscode/lost)
        if (data != null) {
            reply.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        }
        reply.addProperty("error", error);
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
