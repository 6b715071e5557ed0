/*
 * Drives the container app under Robolectric from its first screen, one scenario per test, using
 * the context, server store and database of the TestApp rule. Screens are chained through next,
 * which waits until the current activity has asked to start another and then lets the rule build
 * it, so each step depends on the start request of the one before. Codes go in through go or
 * enter. login runs an action inside the login screen that a splash opens for a result. send
 * submits an address on the lost-code screen and reports which dialog, if any, came up. Assertions
 * check the screens as well as what reached the server store or the local database.
 */
package com.melvovio.app.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixEventTimelineActivity;
import com.melvovio.app.loopdcontainer.TelratixLoginActivity;
import com.melvovio.app.loopdcontainer.TelratixScanAccessCodeFragment;
import com.melvovio.app.loopdcontainer.TelratixWizardActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.ModulesTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The container app (-Pcontainer) from its start: wizard, access code (typed, scanned, lost,
 * refused), splash, login by password and fingerprint, timeline, launcher and recent events.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerTest {

    /**
     * Supplies the context, server store, idling, waiting and screen-following methods that every
     * test and helper below relies on.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void wizardAsksForLocationThenOpensTheAccessCode() {
        // Both location permissions start denied so that the wizard has to ask for them. The grant
        // that follows reaches the wizard only through the result callback, which the test calls
        // by hand with the request code the wizard itself used.
        shadowOf(app.context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity wizard = AppStart.start(app);
        assertTrue(wizard instanceof TelratixWizardActivity);

        ModulesTesting.tap(wizard, "Allow location");
        int request = shadowOf(wizard).getLastRequestedPermission().requestCode;
        shadowOf(app.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wizard.onRequestPermissionsResult(request, shadowOf(wizard).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant moves the pager from its first page to index 1, the page whose button
        // continues to the access code.
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.viewerpager)).getCurrentItem());

        ModulesTesting.tap(wizard, "Let's go");
        assertTrue(next(wizard) instanceof TelratixAccessCodeActivity);
        // The wizard finishes itself as it hands over, so it does not stay under the access
        // screen.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void scannedCodeOpensTheEventWhoseRecentCardReopensIt() {
        // An event without an end date is listed too.
        JsonObject workshop = app.server.store.find("events", "id", TestApp.EVENT_ID).deepCopy();
        // deepCopy leaves the original event row in the store untouched while the copy gets its
        // own id, name and no dateto.
        workshop.addProperty("id", "5009");
        workshop.addProperty("name", "Naseba Workshop");
        workshop.remove("dateto");
        app.server.store.insert("events", workshop);
        Activity access = AppStart.start(app);
        // The QR button opens the scanner for a result. The callback hands it a decoded QR result,
        // as a camera scan would, and the code must then show up in the input field of the access
        // screen.
        access.findViewById(R.id.access_code_qr).performClick();
        FeedTesting.resultOf(app, access, scan -> ModulesTesting.<TelratixScanAccessCodeFragment>content(scan)
                .handleResult(new Result("SUMMIT24", null, null, BarcodeFormat.QR_CODE)));
        assertEquals("SUMMIT24", ((EditText) access.findViewById(R.id.access_code_input)).getText().toString());

        // The brand (app 7855) starts with its event list; the event opens its launcher.
        Activity timeline = next(next(access));
        // next is called twice because the access screen first opens an intermediate screen, which
        // in turn opens the timeline. Only the screen reached at the end is checked.
        assertTrue(timeline instanceof TelratixEventTimelineActivity);
        FeedTesting.text(timeline, "Naseba Workshop");
        // The entered code is kept locally in appcontainer, keyed by the access code and carrying
        // the app id that the code opened.
        assertEquals("7855", DB.getFirstObject("appcontainer", "accesscode", "SUMMIT24").get("tcappid"));
        FeedTesting.clickRow(FeedTesting.text(timeline, "Naseba Summit 2024"));
        // Choosing an event again goes through an intermediate screen before its launcher. The
        // eventid extra shows which event was opened.
        Activity launcher = next(next(timeline));
        assertTrue(launcher instanceof Launcher);
        assertEquals(TestApp.EVENT_ID, launcher.getIntent().getStringExtra("eventid"));

        // The container menu item leads from the launcher back to the access screen, which now
        // lists the event just opened under recent events.
        shadowOf(launcher).clickMenuItem(BaseLauncher.LOOPDCONTAINER);
        access = next(launcher);
        FeedTesting.text(access, "Recent events");
        ModulesTesting.tap(access, "Naseba Summit 2024");
        launcher = next(next(access));
        assertEquals(TestApp.EVENT_ID, launcher.getIntent().getStringExtra("eventid"));

        // Deleting the recent event drops its launchers and its update time.
        shadowOf(launcher).clickMenuItem(BaseLauncher.LOOPDCONTAINER);
        access = next(launcher);
        // The gear gives the recent-event rows their delete buttons. Idling lets the rows redraw
        // before the one to delete is looked up.
        access.findViewById(R.id.access_code_recent_events_gear).performClick();
        app.idle();
        FeedTesting.inRow(FeedTesting.text(access, "Naseba Summit 2024"), R.id.event_delete).performClick();
        assertEquals("0", DB.getFirstObject("events", "id", TestApp.EVENT_ID).get("timestamp"));
        // With its only recent event deleted, the whole recent-events section is hidden rather
        // than shown empty.
        assertEquals(View.GONE, access.findViewById(R.id.recent_events_wrapper).getVisibility());
    }

    @Test
    public void codeOfAPrivateAppOpensAfterPasswordThenFingerprintLogin() throws Exception {
        // The fingerprint shadow reports detected hardware and one enrolled print, and the
        // keyguard reports itself secure. These are set before the app starts, so the login
        // screens see a device that can offer fingerprint login.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Activity access = AppStart.start(app);

        // A wrong password brings the login back; the right one opens the event (brand screen: the event).
        Activity splash = enter(access, "FORUM25");
        login(splash, login -> logIn(login, "wrong"));
        app.waitFor(() -> "The login or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        // login is called a second time on the same splash: after the refused password the splash
        // asks for the login screen again, and this call waits for that request and opens it.
        login(splash, login -> logIn(login, "summit2024"));
        Activity launcher = next(splash);
        assertTrue(launcher instanceof Launcher);
        assertEquals("6001", launcher.getIntent().getStringExtra("eventid"));

        // The app does not keep its users logged in: the next login offers the fingerprint.
        Method background = TCApplication.class.getDeclaredMethod("onAppBackgrounded");
        background.setAccessible(true);
        background.invoke(app.context);
        shadowOf(launcher).clickMenuItem(BaseLauncher.LOOPDCONTAINER);
        splash = enter(next(launcher), "FORUM25");
        login(splash, login -> {
            logIn(login, "summit2024");
            // After a password login, the login screen opens the fingerprint offer for a result.
            // Accepting the offer inside the same action lets the login screen finish with
            // fingerprint login turned on.
            FeedTesting.resultOf(app, login, offer -> ModulesTesting.tap(offer, "Enable fingerprint login"));
        });
        launcher = next(splash);
        assertTrue(launcher instanceof Launcher);

        // Backgrounding a second time brings the login back once more; this time it is answered
        // from the fingerprint shadow rather than the form.
        background.invoke(app.context);
        shadowOf(launcher).clickMenuItem(BaseLauncher.LOOPDCONTAINER);
        splash = enter(next(launcher), "FORUM25");
        login(splash, login -> {
            FeedTesting.text(login, "Touch the sensor to log in");
            // authenticationSucceeds fires the success callback of the authentication that the
            // login screen started. The prompt text is checked first, so the screen is already
            // listening when the success arrives.
            fingerprints.authenticationSucceeds();
        });
        launcher = next(splash);
        assertEquals("6001", launcher.getIntent().getStringExtra("eventid"));
    }

    @Test
    public void lostCodeIsMailedToAKnownAddressOnly() {
        Activity access = AppStart.start(app);
        access.findViewById(R.id.access_code_lost).performClick();
        Activity lost = next(access);

        // The address without an @ is rejected with a toast only. send then returns null because
        // no new dialog appeared, which is why its result is ignored here.
        send(lost, "anna");
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        // Each later send shows its own dialog, and message reads that dialog's text. The unknown
        // address gets a dialog too, with a different text.
        assertEquals("No access code was found for this e-mail address.", message(send(lost, "nobody@naseba.example")));
        assertEquals("We have sent you an e-mail with your access code.", message(send(lost, "anna@naseba.example")));
        // The server store records the mail under _lostcodemails. Its accesscodes field lists both
        // codes known for the address, in this order.
        List<JsonObject> mails = app.server.store.where("_lostcodemails", "email", "anna@naseba.example");
        assertEquals("[\"SUMMIT24\",\"FORUM25\"]", mails.get(0).get("accesscodes").toString());
    }

    @Test
    public void unknownAndEmptyCodesAreRefused() {
        Activity access = AppStart.start(app);
        // The unknown code is answered by the server, so the test waits for the dialog. The empty
        // code is submitted next, and the wait is then for a dialog other than the first refusal.
        go(access, "NOSUCHCODE");
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The access code NOSUCHCODE is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        go(access, "");
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        assertEquals("Please enter an access code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // After both refusals the window no longer carries FLAG_NOT_TOUCHABLE, no screen has been
        // started, and no code was stored in appcontainer.
        assertEquals(0, access.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNull(shadowOf(access).peekNextStartedActivity());
        assertEquals(0, DB.getSize("appcontainer"));
    }

    /**
     * Types the code and presses OK, then returns at once; callers wait for the outcome
     * themselves.
     */
    private void go(Activity access, String code) {
        ((EditText) access.findViewById(R.id.access_code_input)).setText(code);
        access.findViewById(R.id.access_code_ok).performClick();
    }

    /** Submits the code and gives the splash it opens. */
    private Activity enter(Activity access, String code) {
        go(access, code);
        return next(access);
    }

    /** Waits until the screen opens the next one, and opens it. */
    private Activity next(Activity from) {
        // The wait comes first because the screen may start the next one only after its own work
        // has run; following any earlier would find no start request.
        app.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return app.follow(from);
    }

    /** Opens the login screen the splash asks for, runs the action on it and hands its result back. */
    private void login(Activity splash, java.util.function.Consumer<Activity> action) {
        // resultOf runs only once the splash has asked for a login. The login screen is given the
        // splash as its calling activity, so the result it finishes with can go back to the
        // splash.
        app.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        FeedTesting.resultOf(app, splash, login -> {
            assertTrue(login instanceof TelratixLoginActivity);
            shadowOf(login).setCallingActivity(splash.getComponentName());
            action.accept(login);
        });
    }

    /**
     * The login name is typed with a capital letter and a trailing space, as a user might type it,
     * and the right password must still succeed with it.
     */
    private void logIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.login)).setText("Anna@naseba.example ");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        app.idle();
    }

    /** Sends the e-mail address on the lost-code screen; gives the dialog it then shows (null for none). */
    private Dialog send(Activity lost, String email) {
        // The latest dialog from before the send is kept, so that a dialog left over from an
        // earlier send is not mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) lost.findViewById(R.id.access_code_lost_email_input)).setText(email);
        lost.findViewById(R.id.access_code_lost_submit_button).performClick();
        // The screen blocks touches while the request runs, and the flag clearing marks its end.
        // Idling then lets any resulting dialog come up.
        app.waitFor(() -> (lost.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        app.idle();
        return ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the dialog's standard message view. It throws NullPointerException when given the null
     * that send returns for no dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
