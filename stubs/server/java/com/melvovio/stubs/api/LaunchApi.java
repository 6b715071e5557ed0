package com.melvovio.stubs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.util.HashSet;
import java.util.Set;

/**
 * Paths of the launcher area: a form's answers (forms/submit) and an app's appearance (appearance).
 */
public final class LaunchApi {

    private LaunchApi() {
    }

    public static void register(ApiServer server) {
        // Keeps the answers in _formsubmissions when every answer belongs to the form and every
        // required field of the answered screens has a value.
        server.on("/api/forms/submit", r -> {
            String formid = r.required("formid");
            if (r.store.find("forms", "id", formid) == null) {
                throw new ApiServer.ApiError("404", "Unknown form " + formid);
            }
            JsonObject values = new JsonObject();
            Set<String> screens = new HashSet<>();
            for (JsonElement element : JsonParser.parseString(r.required("json")).getAsJsonArray()) {
                JsonObject answer = element.getAsJsonObject();
                JsonObject field = r.store.find("formfields", "id", Store.text(answer, "formfieldid"));
                JsonObject screen = field == null ? null : r.store.find("formscreens", "id", Store.text(field, "formscreenid"));
                if (screen == null || !formid.equals(Store.text(screen, "formid"))) {
                    throw new ApiServer.ApiError("400", "Field " + Store.text(answer, "formfieldid") + " is not part of form " + formid);
                }
                values.add(Store.text(field, "id"), answer.get("value"));
                screens.add(Store.text(screen, "id"));
            }
            for (String screen : screens) {
                for (JsonObject field : r.store.where("formfields", "formscreenid", screen)) {
                    String value = values.has(Store.text(field, "id")) ? Store.text(values, Store.text(field, "id")) : "";
                    if ("yes".equals(Store.text(field, "required")) && value.isEmpty()) {
                        throw new ApiServer.ApiError("400", "Please fill in " + Store.text(field, "label"));
                    }
                }
            }
            JsonObject submission = new JsonObject();
            submission.addProperty("formid", formid);
            submission.addProperty("eventid", r.param("eventid"));
            submission.addProperty("launcherid", r.param("launcherid"));
            submission.addProperty("deviceid", r.param("deviceid"));
            submission.addProperty("leadcode", r.param("leadcode", ""));
            submission.add("answers", values);
            r.store.insert("_formsubmissions", submission);
            JsonObject data = new JsonObject();
            data.addProperty("id", Store.text(submission, "id"));
            return data;
        });
        server.on("/api/appearance", r -> {
            JsonObject data = new JsonObject();
            data.add("appearance", Store.array(r.store.where("appearance", "appid", r.required("appid"))));
            return data;
        });
    }
}
