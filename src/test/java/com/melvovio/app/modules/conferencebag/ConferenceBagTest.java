/*
 * Covers the conference-bag modules under Robolectric against the stub server. The favourites test
 * builds its own activity controller so it can pause and resume around the scan result, then sends
 * the favourite through the e-mail dialog and checks the server's _favorites row and the local
 * isSynced flag. The personal-program tests log in, open launcher 5111, and check both the
 * sessions fetched for registrant 9100 and a meeting request built through the attendee, date,
 * time and location pickers, which the private pick helper answers.
 */
package com.melvovio.app.modules.conferencebag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.FeedTesting.waitForText;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static com.melvovio.app.testing.ModulesTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conference bag: a scanned favourite is listed and sent under the user's (changed) e-mail address,
 * an empty address is refused; the personal program lists the user's sessions from the server and
 * the meetings the user asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBagTest {

    /**
     * JUnit makes a new instance of this field for each test method.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void favouriteIsAddedListedAndSynced() {
        // A stored e-mail is written into the prefs file first; the test then types a different
        // one into the dialog.
        app.context.getSharedPreferences("melvovio7855", Context.MODE_PRIVATE).edit().putString("email", "anna@naseba.example").commit();
        loadEvent(app);
        // The intent is built by hand, with clazz, title, eventid and launcherid, so that the
        // controller is kept for the pause and resume below.
        Intent intent = new Intent(app.context, BaseActivity.class).putExtra("clazz", Navigation.FAVORITES_V2)
                .putExtra("title", "Favourites").putExtra("eventid", TestApp.EVENT_ID).putExtra("launcherid", "5125");
        ActivityController<BaseActivity> controller = app.build(BaseActivity.class, intent);
        BaseActivity favourites = controller.get();
        app.idle();

        favourites.findViewById(R.id.add_button).performClick();
        Intent scan = shadowOf(favourites).getNextStartedActivityForResult().intent;
        // Pausing before the result and resuming after it follows the lifecycle of returning from
        // a scanner.
        controller.pause();
        shadowOf(favourites).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://greenway.example"));
        controller.resume();
        app.idle();
        text(favourites, "https://greenway.example");

        // Menu item 234 opens the EmailDialog.
        shadowOf(favourites).clickMenuItem(234);
        EmailDialog dialog = (EmailDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.email);
        // An empty address raises a toast and the dialog stays open.
        email.setText("");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        email.setText("anna@work.example");
        dialog.findViewById(R.id.ok).performClick();
        // The favourite reaches the server under the changed address, with the scanned text as
        // tableid, and the local row is then marked synced.
        app.waitFor(() -> app.server.store.where("_favorites", "email", "anna@work.example").size() == 1);
        assertEquals("https://greenway.example", Store.text(app.server.store.where("_favorites", "email", "anna@work.example").get(0), "tableid"));
        app.waitFor(() -> DB.getSize("favoritesv2", "isSynced", "0") == 0);
    }

    @Test
    public void personalProgramListsTheUsersSessions() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        // The first open fetches the program; the wait lasts until the local table holds the one
        // session for registrant 9100.
        openLauncher(app, "5111");
        app.waitFor(() -> DB.getSize("persprog", "attendeeid", "9100") == 1);

        // Reopening lists that session and its date from the local table.
        BaseActivity program = openLauncher(app, "5111");
        text(program, "Keynote: the future of events");
        text(program, "November 12, 2024");
    }

    @Test
    public void aMeetingRequestIsListedAsPending() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        BaseActivity program = openLauncher(app, "5111");
        assertTrue(program.findViewById(R.id.fab).isShown());
        program.findViewById(R.id.fab).performClick();
        BaseActivity request = (BaseActivity) app.follow(program);
        // Menu item 1 sends the request; with no attendee picked it only raises a toast.
        shadowOf(request).clickMenuItem(1);
        assertEquals("Choose the attendee you want to meet.", ShadowToast.getTextOfLatestToast());

        tap(request, "Attendee");
        pick("Sofia Marin");
        tap(request, "Time");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 10, 12);
        // button1 is the dialog's positive button; confirming the date opens the time picker next.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle();
        tap(request, "Location");
        pick("Meeting point B (terrace)");
        shadowOf(request).clickMenuItem(1);
        app.idle();
        assertTrue(request.isFinishing());
        // The meeting is stored as a session named after the attendee, with date, start time and
        // location set from the pickers.
        JsonObject meeting = app.server.store.find("sessions", "name", "Meeting with Sofia Marin");
        assertEquals("12/11/2024 10:30 Meeting point B (terrace)", Store.text(meeting, "date") + " "
                + Store.text(meeting, "starttime") + " " + Store.text(meeting, "location"));

        program = openLauncher(app, "5111");
        // Reopening the program shows the request under pending requests.
        waitForText(app, program, "Pending requests");
        text(program, "Meeting with Sofia Marin");
    }

    /** Taps the item of the list dialog shown last. */
    private void pick(String item) {
        // Each item whose text equals the given one is clicked; if none matches, nothing is
        // clicked and no error is raised.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        app.idle();
    }
}
