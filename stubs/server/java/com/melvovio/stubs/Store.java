package com.melvovio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The stand-in API server's data: tables of rows (JSON objects with at least an "id"), seeded from every
 * stubs/server/seed/*.json file (each an object of table name to array of rows), and files served under /stream/
 * (seeded from stubs/server/files/, added to by uploads). Handlers change it under the server's lock.
 */
public final class Store {

    static final Path SEED = Paths.get("stubs", "server", "seed");
    static final Path FILES = Paths.get("stubs", "server", "files");

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId;

    /** Drops every change and loads the seed again. */
    public synchronized void reset() {
        tables.clear();
        files.clear();
        nextId = 100000;
        try (DirectoryStream<Path> seeds = Files.newDirectoryStream(SEED, "*.json")) {
            List<Path> sorted = new ArrayList<>();
            seeds.forEach(sorted::add);
            sorted.sort(null);
            for (Path seed : sorted) {
                JsonObject content = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> table : content.entrySet()) {
                    for (JsonElement row : table.getValue().getAsJsonArray()) {
                        rows(table.getKey()).add(row.getAsJsonObject());
                    }
                }
            }
            if (Files.isDirectory(FILES)) {
                try (DirectoryStream<Path> stored = Files.newDirectoryStream(FILES)) {
                    for (Path file : stored) {
                        files.put(file.getFileName().toString(), Files.readAllBytes(file));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed in " + SEED.toAbsolutePath(), e);
        }
    }

    /** The names of the tables that hold or held rows. */
    public synchronized List<String> tables() {
        return new ArrayList<>(tables.keySet());
    }

    /** The rows of a table, to read or change in place (an unknown table is created empty). */
    public synchronized List<JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** The rows whose field holds the value (compared as text). */
    public synchronized List<JsonObject> where(String table, String field, String value) {
        return select(table, row -> value != null && value.equals(text(row, field)));
    }

    public synchronized List<JsonObject> select(String table, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows(table)) {
            if (filter.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose field holds the value, or null. */
    public synchronized JsonObject find(String table, String field, String value) {
        List<JsonObject> found = where(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds a row, giving it a new id when it has none; returns it. */
    public synchronized JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) {
            row.addProperty("id", newId());
        }
        rows(table).add(row);
        return row;
    }

    /** Removes the rows whose field holds the value; returns how many went. */
    public synchronized int delete(String table, String field, String value) {
        List<JsonObject> gone = where(table, field, value);
        rows(table).removeAll(gone);
        return gone.size();
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** A row's field as text ("" for JSON null), or null when absent. */
    public static String text(JsonObject row, String field) {
        JsonElement value = row.get(field);
        if (value == null) {
            return null;
        }
        return value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The rows as a JSON array (the rows themselves, not copies). */
    public static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Keeps an uploaded file under a new name and returns that name (served under /stream/). */
    public synchronized String putFile(String originalName, byte[] content) {
        String extension = originalName != null && originalName.contains(".")
                ? originalName.substring(originalName.lastIndexOf('.')) : "";
        String name = "upload" + newId() + extension;
        files.put(name, content);
        return name;
    }
}
