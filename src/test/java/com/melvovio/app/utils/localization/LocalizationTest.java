/*
 * Checks text lookup by key through Localization.getStringByName. Before any update it falls back
 * to the given resource, then to a string resource with the key's name, then to the key itself.
 * After LocalizationRequest.update fetches texts from the server store, the server's text in the
 * chosen language wins. Keys that language lacks come from English.
 */
package com.melvovio.app.utils.localization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.User;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Texts by key: the server's translation in the user's language, else the fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void serverTextWinsOverFallbacks() {
        app.loadApp();
        app.enterEvent();
        // The server's texts are changed after the event is entered, so the local copy stays old
        // until update is called.
        JsonObject texts = app.server.store.find("_localization", "eventid", TestApp.EVENT_ID).getAsJsonObject("texts");
        texts.addProperty("settings_action_logout", "Sign out");

        // Keys the server had no text for: the given fallback, the resource named like the key, else the key.
        assertEquals("Log out", Localization.getStringByName(app.context, "settings_action_logout", R.string.logout));
        assertEquals("Password", Localization.getStringByName(app.context, "password_placeholder"));
        assertEquals("no_such_key", Localization.getStringByName(app.context, "no_such_key"));

        LocalizationRequest.update(app.context, TestApp.EVENT_ID);
        // The update finishes in the background, so the test polls until the new text shows.
        app.waitFor(() -> "Sign out".equals(Localization.getStringByName(app.context, "settings_action_logout", R.string.logout)));
        assertEquals("Sign out", Localization.getStringByName(app.context, "settings_action_logout"));

        // Another language: its texts, English where it has none.
        app.server.store.insert("_localization", JsonParser.parseString("{\"eventid\":\"5001\",\"lang\":\"nl\","
                + "\"texts\":{\"settings_action_logout\":\"Afmelden\"}}").getAsJsonObject());
        // The language pref chooses which server row the next update uses.
        User.setPref(app.context, "language", "nl");
        LocalizationRequest.update(app.context, TestApp.EVENT_ID);
        app.waitFor(() -> "Afmelden".equals(Localization.getStringByName(app.context, "settings_action_logout")));
        // The Dutch row has no text for this key, so the English text "OK" is returned, not the
        // R.string.logout fallback.
        assertEquals("OK", Localization.getStringByName(app.context, "general_alert_button_ok", R.string.logout));
    }
}
