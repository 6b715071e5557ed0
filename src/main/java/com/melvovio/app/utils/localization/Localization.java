/*
 * Resolves text keys for views, and every setter goes through getStringByName. Server texts live
 * in a preferences file per event, which LocalizationRequest fills through getTranslations; each
 * lookup reads the file of the event that is current at that moment.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.Event;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

/**
 * Texts by key: the server's translation for the current event (loaded by LocalizationRequest),
 * else the given fallback string, else the string resource named like the key, else the key.
 */
public class Localization {

    /**
     * The translations of one event, as LocalizationRequest stored them (the local schema has no table
     * for them).
     */
    static SharedPreferences getTranslations(@NonNull Context context, @Nullable String eventid) {
        // The file is named after the event id; a null id gives the file "localization_null".
        return context.getSharedPreferences("localization_" + eventid, Context.MODE_PRIVATE);
    }

    public static String getStringByName(@Nullable Context context, String key) {
        return getStringByName(context, key, 0);
    }

    public static String getStringByName(@Nullable Context context, String key, @StringRes int fallback) {
        if (context == null) {
            return key;
        }
        // The server text is checked first, so it wins even when the caller gives a fallback
        // resource.
        String text = getTranslations(context, Event.getInstance().getId()).getString(key, null);
        if (text != null) {
            return text;
        }
        if (fallback == 0) {
            // getIdentifier returns 0 when no string resource has the key's name, so such a key is
            // shown as it is.
            fallback = context.getResources().getIdentifier(key, "string", context.getPackageName());
        }
        return fallback == 0 ? key : context.getString(fallback);
    }

    public static void setText(@NonNull TextView view, String key) {
        view.setText(getStringByName(view.getContext(), key));
    }

    public static void setText(@NonNull TelratixContainerButton button, String key) {
        button.setText(getStringByName(button.getContext(), key));
    }

    public static void setText(@NonNull View parent, int viewId, String key) {
        setText(parent, viewId, key, 0);
    }

    public static void setText(@NonNull View parent, int viewId, String key, @StringRes int fallback) {
        // The id has to name a TextView inside the parent; otherwise the cast or setText fails.
        TextView view = (TextView) parent.findViewById(viewId);
        view.setText(getStringByName(parent.getContext(), key, fallback));
    }

    public static void setHint(@NonNull EditText view, String key) {
        setHint(view, key, 0);
    }

    public static void setHint(@NonNull EditText view, String key, @StringRes int fallback) {
        view.setHint(getStringByName(view.getContext(), key, fallback));
    }

    public static void setHint(@NonNull View parent, int viewId, String key, @StringRes int fallback) {
        TextView view = (TextView) parent.findViewById(viewId);
        view.setHint(getStringByName(parent.getContext(), key, fallback));
    }
}
