package com.melvovio.app.utils.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads an event's texts in the user's language from the server (localization/get) and keeps them
 * for Localization. Called on the main thread it loads on a thread of its own.
 */
public class LocalizationRequest {

    public static void update(@NonNull final Context context, final String eventid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(context, eventid);
                }
            }).start();
        } else {
            load(context, eventid);
        }
    }

    private static void load(@NonNull Context context, String eventid) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        params.add(new BasicNameValuePair("eventid", eventid));
        params.add(new BasicNameValuePair("lang", User.getLanguage(context, eventid)));
        try {
            JSONObject rsp = new JSONObject(Internet.request("localization/get", params, context, false));
            if (!"200".equals(rsp.optString("status"))) {
                return;
            }
            // The texts of an earlier language go, so a key without text in this one falls back.
            JSONObject texts = rsp.getJSONObject("data").getJSONObject("localization");
            SharedPreferences.Editor editor = Localization.getTranslations(context, eventid).edit().clear();
            for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, texts.getString(key));
            }
            editor.commit();
        } catch (Exception e) {
            // No answer (offline): the texts loaded before stay.
            e.printStackTrace();
        }
    }
}
