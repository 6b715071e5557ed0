/*
 * Checks that an appearance value stored for the event overrides the app's value for the same
 * control name, and that a control with no event value keeps the app's. The event value is put in
 * the server store first. The app is loaded and checked, then the event is entered and checked
 * again, so each lookup shows which level answers at that point.
 */
package com.melvovio.app.utils;

import android.graphics.Color;

import com.google.gson.JsonParser;
import com.melvovio.app.testing.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Appearance values as the server sends them with the app and the event.
 */
@RunWith(RobolectricTestRunner.class)
public class LOTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void eventValueWinsOverAppValue() {
        // The event value exists only on the server side, so the assertion right after loadApp
        // still sees the app-level colour until enterEvent is called.
        app.server.store.insert("eventappearance", JsonParser.parseString("{\"appid\":\"7855\",\"eventid\":\"5001\","
                + "\"controlname\":\"navbarColor\",\"type\":\"color\",\"value\":\"2E7D32\"}").getAsJsonObject());
        app.loadApp();

        assertEquals(Color.parseColor("#1565C0"), LO.getLo("navbarColor"));
        app.enterEvent();
        assertEquals(Color.parseColor("#2E7D32"), LO.getLo("navbarColor"));
        // getLoValue returns the stored text without a leading '#', while getLo returns the parsed
        // colour int.
        assertEquals("2E7D32", LO.getLoValue("navbarColor"));
        // The navbar drawable is checked by its first pixel, so it has to be painted in the same
        // colour that getLo reports.
        assertEquals(Color.parseColor("#2E7D32"), LO.getNavbarBackground(app.context).getPixel(0, 0));
        // The event has no text colour: the app's.
        assertEquals(Color.parseColor("#212121"), LO.getLo("textcolor"));
        assertEquals("212121", LO.getLoValue("textcolor"));
    }
}
