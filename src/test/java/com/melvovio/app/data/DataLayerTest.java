/*
 * Exercises the data layer under Robolectric: the update path that loads an app and its event, the
 * parsers for getApp and getEvent replies, and the DB and Parser helpers that write and query
 * local tables. Requests go through Internet to the server behind the TestApp rule, and the
 * results are read back from the local database. Expected counts are often taken from the server's
 * own store, so they follow whatever data it holds. Hand-built replies cover the status codes that
 * the parser treats as failure or as lost access.
 */
package com.melvovio.app.data;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static com.melvovio.app.testing.TestApp.EVENT_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Rule
    public final TestApp app = new TestApp();

    /** Splash's UpdateService: getApp and getEvent from the stand-in fill app, events and launchers. */
    @Test
    public void updateServiceLoadsAppEventAndLaunchers() {
        // loadApp runs the whole load, and every check below reads what it left in the database
        // and broadcasts.
        app.loadApp();

        TCObject row = DB.getFirstObject("app", "id", App.id);
        assertEquals("7855", row.get("apptypeid"));
        assertEquals("com.melvovio.naseba7855", row.get("bundle"));
        // A positive timestamp shows that the app row was stamped when it was stored.
        assertTrue(Long.parseLong(row.get("timestamp")) > 0);
        assertEquals(1, DB.getSize("events"));
        assertEquals("grid", DB.getFirstObject("events", "id", EVENT_ID).get("launcherview"));
        // The launcher count is compared with the server store's count rather than a fixed number,
        // so it holds for whatever launchers the event has there.
        assertEquals(app.server.store.where("launchers", "eventid", EVENT_ID).size(), DB.getSize("launchers", "eventid", EVENT_ID));
        String moduleType = app.server.store.where("launchers", "eventid", EVENT_ID).get(0).get("moduletypeid").getAsString();
        // The column argument is pasted into the WHERE clause ahead of eventid, so it can carry an
        // extra condition. Here that condition shows the module type came over with the rows.
        assertTrue(DB.getSize("launchers", "moduletypeid = \"" + moduleType + "\" AND eventid", EVENT_ID) > 0);
        assertTrue(DB.getSize("eventappearance", "eventid", EVENT_ID) > 0);
        assertTrue(DB.getSize("appearance", "type = 'color' AND appid", App.id) > 0);
        List<Intent> sent = shadowOf(app.context).getBroadcastIntents();
        // The last broadcast is the update signal, named after the package and sent with startnext
        // set to true.
        assertEquals(app.context.getPackageName() + ".update", sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("startnext", false));
    }

    /** A second getEvent brings a row changed on the server, and keeps columns only the app writes. */
    @Test
    public void secondGetEventUpdatesChangedRow() {
        app.loadApp();
        // The active flag is changed only locally. The server copy gets a new title and loses its
        // active field, so the next getEvent has to bring the title while keeping the local flag.
        ContentValues local = new ContentValues();
        local.put("active", "0");
        JsonObject launcher = app.server.store.where("launchers", "eventid", EVENT_ID).get(0);
        String id = launcher.get("id").getAsString();
        DB.update("launchers", local, "id = '" + id + "'");
        launcher.addProperty("title", "My notes");
        launcher.remove("active");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        params.add(new BasicNameValuePair("eventid", EVENT_ID));
        params.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", EVENT_ID).get("timestamp")));
        AppParser.Action action = new AppParser(app.context).parseGetEvent(Internet.requestInputstream("getEvent", params, app.context, true), EVENT_ID);

        assertEquals(AppParser.Action.Continue, action);
        TCObject row = DB.getFirstObject("launchers", "id", id);
        assertEquals("My notes", row.get("title"));
        assertEquals("0", row.get("active"));
        // Exactly one row has the id, so the update changed the row in place instead of adding a
        // second one.
        assertEquals(1, DB.getSize("launchers", "id", id));
    }

    /** getApp drops this app's events the server no longer lists; a private event asks for a login; failures. */
    @Test
    public void appParserRules() throws Exception {
        app.loadApp();
        // Two stale events are inserted: one belonging to this app, which the server does not
        // list, and one belonging to another app. getApp may remove only the first.
        ContentValues stale = new ContentValues();
        stale.put("id", "4000");
        stale.put("appid", App.id);
        DB.insert("events", stale);
        stale.put("id", "4001");
        stale.put("appid", "other");
        DB.insert("events", stale);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        AppParser parser = new AppParser(app.context);
        assertEquals(AppParser.Action.Continue, parser.parseGetApp(Internet.requestInputstream("getApp", params, app.context, false), true));
        assertEquals(0, DB.getSize("events", "id", "4000"));
        assertEquals(1, DB.getSize("events", "id", "4001"));

        // Marking the event private in the server store makes getEvent return LoginText instead of
        // Continue.
        app.server.store.find("events", "id", EVENT_ID).addProperty("permissions", "private");
        params.add(new BasicNameValuePair("eventid", EVENT_ID));
        assertEquals(AppParser.Action.LoginText, parser.parseGetEvent(Internet.requestInputstream("getEvent", params, app.context, true), EVENT_ID));
        // A 500 reply gives Failed and keeps the stored launchers. A 403 reply gives NoAccess and
        // removes the event's launchers.
        assertEquals(AppParser.Action.Failed, parser.parseGetEvent(reply("500"), EVENT_ID, true));
        assertTrue(DB.getSize("launchers", "eventid", EVENT_ID) > 0);
        assertEquals(AppParser.Action.NoAccess, parser.parseGetEvent(reply("403"), EVENT_ID, true));
        assertEquals(0, DB.getSize("launchers", "eventid", EVENT_ID));
        // A null stream and an event id the server does not know both give Failed rather than an
        // exception.
        assertEquals(AppParser.Action.Failed, parser.parseGetEvent(null, EVENT_ID));
        params.set(1, new BasicNameValuePair("eventid", "9999"));
        assertEquals(AppParser.Action.Failed, parser.parseGetEvent(Internet.requestInputstream("getEvent", params, app.context, false), "9999"));
        // Internet.request returns an empty string when the connection to the address fails,
        // instead of throwing.
        assertEquals("", Internet.request("http://127.0.0.1:1/getApp", params, app.context));
    }

    /** Lookups: empty object for no row, pasted column fragments, NULL values, group counts, raw statements. */
    @Test
    public void dbAndParserRules() throws Exception {
        // Three rows are stored. The first has a capitalised Name key and a key with no matching
        // column. The second has a JSON null name. The third has no eventid and an empty name.
        Parser.parseAndStore("ad", new JSONArray()
                .put(new JSONObject().put("id", "1").put("eventid", EVENT_ID).put("type", "fullscreen").put("Name", "A").put("nocolumn", "x"))
                .put(new JSONObject().put("id", "2").put("eventid", EVENT_ID).put("type", "banner").put("name", JSONObject.NULL))
                .put(new JSONObject().put("id", "3").put("type", "banner").put("name", "")));

        // A missing row yields an empty TCObject, not null. Its get returns null, or the given
        // default when one is passed.
        TCObject none = DB.getFirstObject("ad", "id", "99");
        assertFalse(none.has("id"));
        assertNull(none.get("name"));
        assertEquals("x", none.get("name", "x"));
        // The capitalised Name key still filled the name column, and the key with no matching
        // column did not stop the insert.
        assertEquals("A", DB.getFirstObject("ad", "type = 'fullscreen' AND eventid", EVENT_ID).get("name"));
        // Both a JSON null and an empty string leave the column unset, so has reports false for
        // it.
        assertFalse(DB.getFirstObject("ad", "id", "2").has("name"));
        assertFalse(DB.getFirstObject("ad", "id", "3").has("name"));
        // A null value makes the lookup match a missing eventid, which only the third row has.
        assertEquals("3", DB.getFirstObject("ad", "eventid", (String) null).get("id"));
        // With no value argument the string is used as the ordering; id +0 DESC puts the highest
        // id, 3, first.
        assertEquals("3", DB.getFirstObject("ad", "id +0 DESC").get("id"));
        assertEquals(2, DB.getSize("ad", "eventid = ?", new String[]{EVENT_ID}));
        // A fourth argument groups the rows, and getSize then counts groups. The two types give 2.
        // A HAVING clause pasted after the group column keeps only banner, the one type with more
        // than one row.
        assertEquals(2, DB.getSize("ad", "id != ?", new String[]{"0"}, "type"));
        assertEquals(1, DB.getSize("ad", "id != ?", new String[]{"0"}, "type HAVING COUNT(*) > 1"));

        // getQueryFromDb also runs a raw UPDATE, after which all three rows carry the flag.
        DB.getQueryFromDb("UPDATE ad SET logged_this_session = '1'");
        assertEquals(3, DB.getSize("ad", "logged_this_session", "1"));

        // With a where clause, parseAndStore first deletes the matching rows, here rows 1 and 2 of
        // the event, and then stores the new row. That leaves rows 3 and 9, hence a size of 2.
        Parser.parseAndStore("ad", new JSONArray().put(new JSONObject().put("id", "9").put("eventid", EVENT_ID)),
                new ContentValues(), "eventid = ?", new String[]{EVENT_ID});
        assertEquals(0, DB.getSize("ad", "id", "1"));
        assertEquals(2, DB.getSize("ad"));
    }

    /**
     * Builds a reply body holding only a status and an error field, to drive the status handling
     * of parseGetEvent.
     */
    private static ByteArrayInputStream reply(String status) {
        return new ByteArrayInputStream(("{\"status\":\"" + status + "\",\"error\":\"no\"}").getBytes());
    }
}
