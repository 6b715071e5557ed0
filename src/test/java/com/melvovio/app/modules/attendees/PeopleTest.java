/*
 * Walks the people modules under Robolectric: speakers, groups, attendees and registrants are
 * opened by launcher id and compared with the rows the stub server serves, including an attendee
 * missing from the local table that is fetched on demand, both from a row click and from an
 * outside deep link. The second test drives the badge-match screen through the private scan
 * helper, which answers the scanner intent with a chosen code. ModulesTesting.loadEvent loads the
 * event before any launcher is opened, and FeedTesting.text finds a view showing the given text.
 */
package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.content;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Speakers, groups, attendees and registrants list the served rows and open their details; "Do
 * we match?" finds the matches of the user's badge.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * JUnit makes a new instance of this field for each test method.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void listsShowServedPeopleAndTheirDetails() {
        loadEvent(app);

        // Launcher 5110 opens the speaker list; a speaker row leads to a detail page with the
        // title and the session.
        BaseActivity speakers = openLauncher(app, "5110");
        text(speakers, "Lopez");
        clickRow(text(speakers, "Okafor"));
        Activity speaker = app.follow(speakers);
        text(speaker, "Researcher, Future Labs");
        text(speaker, "Keynote: the future of events");

        BaseActivity groups = openLauncher(app, "5102");
        // A group row opens its member list; a member row opens the same speaker detail as above.
        clickRow(text(groups, "Speakers and hosts"));
        Activity hosts = app.follow(groups);
        clickRow(text(hosts, "Okafor"));
        text(app.follow(hosts), "Researcher, Future Labs");
        // The same groups screen is clicked again after the first group's screens, so a second
        // group opens from it.
        clickRow(text(groups, "Networking circle A"));
        Activity group = app.follow(groups);
        clickRow(text(group, "Tom Vermeulen"));
        Activity attendee = app.follow(group);
        text(attendee, "Buyer, Greenway");
        text(attendee, "tom@greenway.example");

        BaseActivity attendees = openLauncher(app, "5106");
        ListView list = attendees.findViewById(android.R.id.list);
        // All 5 served attendees are listed before filtering.
        assertEquals(5, list.getAdapter().getCount());
        ((AttendeeListFragment.PersonAdapter) list.getAdapter()).getFilter().filter("future");
        app.idle();
        assertEquals(1, list.getAdapter().getCount());
        // One not in the local table is fetched first
        DB.remove("attendees", "id", "9202");
        clickRow(text(attendees, "Lisa Janssens"));
        app.idle();
        text(app.follow(attendees), "Designer, Future Labs");
        // So is one that a link from outside the app names
        DB.remove("attendees", "id", "9202");
        // The deep link names launcher 5106 and detail 9202 in its path and starts at
        // SplashPicker, like a link from outside the app.
        Activity launcher = AppStart.start(app, new Intent(Intent.ACTION_VIEW,
                Uri.parse("loopdevents://launcherId:5106/detailId:9202"), app.context, SplashPicker.class));
        Activity linked = app.follow(launcher);
        text(linked, "Lisa Janssens");
        text(linked, "Designer, Future Labs");
        // One that nobody holds opens without a row
        launcher = AppStart.start(app, new Intent(Intent.ACTION_VIEW,
                Uri.parse("loopdevents://launcherId:5106/detailId:88888"), app.context, SplashPicker.class));
        // An id the server does not hold (88888) still opens the attendee detail fragment, which
        // is the only thing asserted here.
        assertEquals(Navigation.ATTENDEE_DETAIL, content(app.follow(launcher)).getClass().getCanonicalName());

        Bundle extras = new Bundle();
        extras.putString("id", "9201");
        // The registrant detail reads the id extra and shows name, phone and country of registrant
        // 9201.
        BaseActivity registrant = app.openScreen(Navigation.REGISTRANT_DETAIL, extras);
        text(registrant, "Tom Vermeulen");
        text(registrant, "+32 3 555 02 01");
        text(registrant, "Belgium");
    }

    @Test
    public void matchFindsTheMatchesOfTheUsersBadge() {
        loadEvent(app);
        BaseActivity match = openLauncher(app, "5112");
        // Before any scan the screen asks for the user's own badge.
        text(match, "Scan your own badge first.");

        // The first valid scan is taken as the user's own badge, and the screen reports one shared
        // item.
        scan(match, "ATT9201");
        text(match, "You have 1 things in common. Let's talk!");
        // A code that is not a badge only raises a toast.
        scan(match, "NO-BADGE");
        assertEquals("Please scan a valid badge.", ShadowToast.getTextOfLatestToast());

        // A badge with no match opens a screen saying so; the next one matches and opens the match
        // screen.
        scan(match, "ATT9203");
        text(app.follow(match), "No match this time.");
        scan(match, "ATT9202");
        Activity matched = app.follow(match);
        text(matched, "You match!");
        // After a match the first screen's description is empty.
        assertEquals("", ((TextView) match.findViewById(R.id.description)).getText().toString());
        // The match goes into My agenda, with the email typed in
        matched.findViewById(R.id.button).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email)).setText("anna@naseba.example");
        email.findViewById(R.id.ok).performClick();
        app.idle();
        assertEquals("Added to My agenda.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Stands in for the camera: it takes the intent the screen started for a result and hands it
     * back RESULT_OK with the code under the SCAN_RESULT extra, then idles so the screen handles
     * it.
     */
    private void scan(BaseActivity screen, String code) {
        screen.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        app.idle();
    }
}
