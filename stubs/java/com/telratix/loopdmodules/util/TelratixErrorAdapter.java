// Stand-in for the Telratix modules library's TelratixErrorAdapter: reads the server's error code and text out of an error.
package com.telratix.loopdmodules.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The Telratix API answers a failed call with a JSON body carrying a numeric "code" (or "status") and a "message"
 * (or "error"); an error made from such an answer has that body as its message, itself or in one of its causes.
 * Any other error has just its text and no code.
 */
public class TelratixErrorAdapter {

    /** The server's error code, or null. */
    public Integer getErrorCode(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            JsonObject reply = reply(t);
            if (reply != null) {
                for (String name : new String[]{"code", "status"}) {
                    JsonElement code = reply.get(name);
                    if (code != null && code.isJsonPrimitive()) {
                        try {
                            return Integer.valueOf(code.getAsString().trim());
                        } catch (NumberFormatException ignored) {
                            // not a number: no code
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The server's error text, or else the error's own message (that of a cause when it has none). */
    public String getErrorMessage(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            JsonObject reply = reply(t);
            if (reply != null) {
                for (String name : new String[]{"message", "error"}) {
                    JsonElement text = reply.get(name);
                    if (text != null && text.isJsonPrimitive()) {
                        return text.getAsString();
                    }
                }
            }
        }
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                return t.getMessage();
            }
        }
        return null;
    }

    private static JsonObject reply(Throwable t) {
        String message = t.getMessage();
        if (message == null || !message.trim().startsWith("{")) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(message);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
