/*
 * Checks the settings screen that the launcher's options menu opens under Robolectric.
 * openSettings starts the app only once per test, clicks menu item 415 and remembers the intent it
 * started, so a test can later pass the screen's result back to the launcher. choose opens a row's
 * dialog and picks an entry. The tests change the distance unit and the language, log out, and
 * turn push off and on, checking local state and the stub server store.
 */
package com.melvovio.app.modules.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the launcher's menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Kept across openSettings calls, so a test that started the app itself, such as
     * turnsPushOffAndOn, is not started twice.
     */
    private Activity launcher;
    /**
     * The intent that opened settings. logsOut hands it back to the launcher's receiveResult.
     */
    private Intent settingsIntent;

    private Activity openSettings() {
        if (launcher == null) {
            launcher = AppStart.start(app);
        }
        // clickMenuItem returns true only if item 415 was handled.
        assertTrue(shadowOf(launcher).clickMenuItem(415));
        // Peeks instead of taking the intent, so AppStart.follow can still take it.
        settingsIntent = shadowOf(app.context).peekNextStartedActivity();
        return AppStart.follow(app);
    }

    /**
     * Opens the row's context menu and picks the entry at the position.
     */
    private void choose(Activity settings, int row, int position) {
        // Clicking the row opens an AlertDialog. Its list entry at the position is then clicked,
        // and idle lets the change complete.
        settings.findViewById(row).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, position, position);
        app.idle();
    }

    @Test
    public void changesLanguageAndDistanceUnit() {
        Activity settings = openSettings();
        // The label shown before the change, so the test can see that it changed.
        String unit = ((TextView) settings.findViewById(R.id.metricunit)).getText().toString();
        choose(settings, R.id.metric, 1);
        assertNotEquals(unit, ((TextView) settings.findViewById(R.id.metricunit)).getText().toString());
        // The label shows the unit that User now returns.
        assertEquals(User.getDistanceUnit(settings).getUnit(settings), ((TextView) settings.findViewById(R.id.metricunit)).getText().toString());

        choose(settings, R.id.lang, 1);
        // Entry 1 of the language dialog sets the language to "nl".
        assertEquals("nl", User.getLanguage(settings, null));
        assertTrue(settings.isFinishing());
        // Changing the language finishes settings with result code 415.
        assertEquals(415, shadowOf(settings).getResultCode());
    }

    @Test
    public void logsOut() throws Exception {
        // Stores a logged-in user, since logging out needs one.
        UserModule.storeUser(app.context, "anna@naseba.example", "secret", new JSONObject("{\"id\":\"77\"}"));
        // A my-profile module takes the logout over, so this event goes without one.
        DB.remove("launchers", "moduletypeid", "90");
        // Settings opens without a my-profile launcher.
        Activity settings = openSettings();

        settings.findViewById(R.id.logout).performClick();
        assertTrue(settings.isFinishing());
        // Passes the result code of settings back to the launcher, as the platform would on
        // return.
        shadowOf(launcher).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        // With login enabled the app starts again from its splash, logged out.
        assertFalse(UserModule.isLoggedIn(app.context));
        // The next start is SplashPicker, the splash.
        assertEquals(SplashPicker.class.getName(), shadowOf(app.context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turnsPushOffAndOn() {
        // The app must run first, so that its receiver handles the token broadcast.
        launcher = AppStart.start(app);
        // The push service delivers the device's token to the app
        String pkg = app.context.getPackageName();
        // A REGISTRATION broadcast carrying registration_id, limited to the app's package, enables
        // push for the event.
        app.context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg).addCategory(pkg).putExtra("registration_id", "token-1"));
        app.waitFor(() -> PushUtil.isPushEnabled(TestApp.EVENT_ID));
        // The push switch opens checked.
        SwitchCompat push = (SwitchCompat) openSettings().findViewById(R.id.switchview);
        assertTrue(push.isChecked());

        // Each click toggles push, and the backend token row's isdisabled flag follows it: "1"
        // when off, "0" when on.
        push.performClick();
        app.waitFor(() -> !PushUtil.isPushEnabled(TestApp.EVENT_ID));
        assertEquals("1", Store.text(app.server.store.rows("_pushtoken").get(0), "isdisabled"));

        push.performClick();
        app.waitFor(() -> PushUtil.isPushEnabled(TestApp.EVENT_ID));
        assertEquals("0", Store.text(app.server.store.rows("_pushtoken").get(0), "isdisabled"));
    }
}
