/*
 * Drives the login screen through the launcher, both from a menu item and from a tap on a private
 * module. The helper fills in the credentials, submits and idles. A wrong password keeps the
 * screen open with an alert. A right one stores the user, finishes the screen, and lets later
 * requests and the chosen module go through.
 */
package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.ModulesTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login of the user module: the login screen checks the credentials with the server, keeps the user,
 * and later requests carry them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Fills both fields, clicks submit, then idles so the server reply and any dialog or finish
     * have been handled before the caller asserts.
     */
    private void enter(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        app.idle();
    }

    @Test
    public void loginFromTheLauncherMenuIsSentWithLaterRequests() {
        Activity launcher = AppStart.start(app);
        // The launcher menu item with this id opens the login screen, and follow picks up the
        // activity it started.
        assertTrue(shadowOf(launcher).clickMenuItem(4215));
        Activity login = AppStart.follow(app);
        assertEquals(Login.class, login.getClass());
        // Gives the login screen a caller, as when it was started for a result.
        shadowOf(login).setCallingActivity(launcher.getComponentName());

        enter(login, "anna@naseba.example", "wrong");
        assertFalse(login.isFinishing());
        assertFalse(UserModule.isLoggedIn(login));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // The user name is typed with a leading space and mixed case. It is stored trimmed and
        // lower-cased, as the next assertions show.
        enter(login, " Anna@Naseba.example", "summit2024");
        assertTrue(login.isFinishing());
        assertEquals(BaseLauncher.RESTART, shadowOf(login).getResultCode());
        assertEquals("anna@naseba.example", UserModule.getUserName(login));
        assertEquals("Anna", UserModule.getRegistrant(login).get("firstname"));
        assertEquals("9100", UserModule.getAttendeeId(login));

        // The server gives a user's programme only to requests that carry that user.
        app.server.store.insert("_persprog", JsonParser.parseString("{\"id\":\"9301\",\"userid\":\"u9100\",\"eventid\":\"5001\","
                + "\"sessionid\":\"5301\",\"attendeeid\":\"9100\"}").getAsJsonObject());
        PersonalProgramSync.search(login, TestApp.EVENT_ID);
        app.idle();
        assertEquals(1, DB.getSize("persprog", "sessionid", "5301"));
    }

    @Test
    public void privateModuleOpensAfterLogin() {
        // Making launcher 5111 private and retitling it means a tap by that title needs a login
        // first.
        JsonObject agenda = app.server.store.find("launchers", "id", "5111");
        agenda.addProperty("permissions", "private");
        agenda.addProperty("title", "Private agenda");
        agenda.addProperty("order_value", "999");
        Activity launcher = AppStart.start(app);
        ModulesTesting.tap(launcher, "Private agenda");

        Activity login = AppStart.follow(app);
        assertEquals(Login.class, login.getClass());
        enter(login, "anna@naseba.example", "summit2024");

        // After login the module the user tapped starts; the clazz extra names the personal
        // programme screen.
        Intent module = shadowOf(app.context).getNextStartedActivity();
        assertEquals(Navigation.PERSONAL_PROGRAM, module.getStringExtra("clazz"));
        assertTrue(login.isFinishing());
    }
}
