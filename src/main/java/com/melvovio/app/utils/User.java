package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.database.DB;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The device and the user's settings, kept in the preferences file "melvovio" + App.id.
 */
public class User {

    /**
     * Language codes that are used with their region (others go by the bare language).
     */
    public static final Map<String, String> langcodes = new HashMap<String, String>() {
        {
            put("zh-CN", "Chinese (Simplified)");
            put("zh-TW", "Chinese (Traditional)");
            put("pt-BR", "Portuguese (Brazil)");
        }
    };

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE);
    }

    public static void setPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The device's Android id, else an id made once and kept.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = prefs(context).getString("deviceid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs(context).edit().putString("deviceid", id).commit();
            }
        }
        return id;
    }

    /**
     * The language chosen in the settings; else the device's language when the event (or else the app)
     * offers it or offers no list; else the event's, then the app's default language, else the first offered.
     */
    public static String getLanguage(Context context, String eventid) {
        String chosen = prefs(context).getString("language", "");
        if (!chosen.isEmpty()) {
            return chosen;
        }
        Locale locale = Locale.getDefault();
        String device = locale.getLanguage();
        if (langcodes.containsKey(locale.toString().replace("_", "-"))) {
            device = locale.toString();
        }
        List<TCObject> offered = eventid == null ? null : DB.getListFromDb("eventlanguages", "eventid", eventid);
        if (offered == null || offered.isEmpty()) {
            offered = DB.getListFromDb("languages", "appid", App.id);
        }
        if (offered.isEmpty()) {
            return device;
        }
        for (TCObject language : offered) {
            String code = language.get("language", "").replace("-", "_");
            if (code.equalsIgnoreCase(device) || code.equalsIgnoreCase(locale.getLanguage())) {
                return language.get("language");
            }
        }
        TCObject event = DB.getFirstObject("events", "id", eventid);
        if (event.has("defaultlanguage")) {
            return event.get("defaultlanguage");
        }
        TCObject app = DB.getFirstObject("app", "id", App.id);
        return app.get("defaultlanguage", offered.get(0).get("language", "en"));
    }

    public static DistanceUnit getDistanceUnit(Context context) {
        try {
            return DistanceUnit.valueOf(prefs(context).getString("distanceunit", DistanceUnit.KM.toString()));
        } catch (IllegalArgumentException e) {
            return DistanceUnit.KM;
        }
    }

    public static void setDistanceUnit(Context context, String unit) {
        setPref(context, "distanceunit", unit);
    }

    /**
     * Asks for the user's e-mail address (cancelKey: localization key of the text shown on cancel).
     */
    public static void editUserEmail(Fragment fragment, String cancelKey) {
        new EmailDialog(fragment.getActivity(), null, cancelKey).show();
    }
}
