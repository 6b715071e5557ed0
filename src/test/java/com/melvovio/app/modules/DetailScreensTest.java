/*
 * Opens detail screens under Robolectric from the lists that lead to them. It checks their text,
 * the intents their taps start, and the favourites and check-ins they produce. Each path follows
 * the screens in the order the app starts them, with app.follow turning the latest start request
 * into the next activity. Tests that read data tied to the attendee, such as persprog rows or
 * check-ins, log the user in first.
 */
package com.melvovio.app.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static com.melvovio.app.testing.ModulesTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session, exhibitor and catalogue details, opened from the lists that show their rows; their
 * favourites cells, and the self check-in cells of the session detail and My profile.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * The partner link shown on both the exhibitor and the catalogue detail; tapping it must start
     * a screen that carries it in the url extra.
     */
    private static final String PARTNER_PAGE = "http://127.0.0.1:18080/stream/partner.html";

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void sessionDetailShowsTheSessionAndOpensItsSpeakers() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        // This launcher lists speakers. From a speaker, the session row opens the session detail,
        // and that screen's speaker row leads on to a speaker detail.
        BaseActivity speakers = openLauncher(app, "5110");
        clickRow(text(speakers, "Okafor"));
        Activity speaker = app.follow(speakers);
        tap(speaker, "Workshop: greener venues");
        Activity session = app.follow(speaker);
        text(session, "Nov 12, 2024 11:00 - 12:00");
        text(session, "Hall 1 - Room A");
        text(session, "Hands-on ideas for lower-carbon events.");
        tap(session, "Sam Okafor");
        text(app.follow(session), "Researcher, Future Labs");

        // Opening the launcher the first time loads the user's persprog rows. The wait makes sure
        // they are stored before the launcher is opened again and its rows are clicked.
        openLauncher(app, "5111");
        app.waitFor(() -> DB.getSize("persprog", "attendeeid", "9100") == 1);
        BaseActivity agenda = openLauncher(app, "5111");
        clickRow(text(agenda, "Keynote: the future of events"));
        text(app.follow(agenda), "Lina Lopez");
    }

    @Test
    public void exhibitorDetailShowsTheExhibitorAndItsContacts() {
        loadEvent(app);
        BaseActivity groups = openLauncher(app, "5102");
        clickRow(text(groups, "Exhibition hall"));
        Activity hall = app.follow(groups);
        clickRow(text(hall, "Greenway Energy"));
        Activity exhibitor = app.follow(hall);
        text(exhibitor, "Booth A12");
        text(exhibitor, "Solar and wind power for venues.");

        // The web link is passed in the url extra, while the phone and mail taps start intents
        // whose data is a tel: or mailto: URI.
        tap(exhibitor, PARTNER_PAGE);
        assertEquals(PARTNER_PAGE, shadowOf(exhibitor).getNextStartedActivity().getStringExtra("url"));
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(exhibitor, "+32 3 555 03 01");
        assertEquals("tel:+32 3 555 03 01", shadowOf(exhibitor).getNextStartedActivity().getDataString());
        tap(exhibitor, "hello@greenway.example");
        assertEquals("mailto:hello@greenway.example", shadowOf(exhibitor).getNextStartedActivity().getDataString());
    }

    @Test
    public void catalogueDetailShowsTheItem() {
        loadEvent(app);
        BaseActivity groups = openLauncher(app, "5102");
        clickRow(text(groups, "Product catalogue"));
        Activity catalogue = app.follow(groups);
        clickRow(text(catalogue, "Green energy stand"));
        Activity item = app.follow(catalogue);
        text(item, "EUR 25.00");
        text(item, "Find the wind turbine.");
        tap(item, "Order a turbine");
        assertEquals(PARTNER_PAGE, shadowOf(item).getNextStartedActivity().getStringExtra("url"));

        // A second launcher's list also leads to an item detail that shows a price.
        BaseActivity hunt = openLauncher(app, "5115");
        clickRow(text(hunt, "Coffee corner"));
        text(app.follow(hunt), "EUR 2.50");
    }

    @Test
    public void detailsAddTheirItemsToFavourites() {
        // Instead of a login, only the e-mail address is written to the app's preferences before
        // the detail screens open.
        app.context.getSharedPreferences("melvovio7855", Context.MODE_PRIVATE).edit().putString("email", "anna@naseba.example").commit();
        loadEvent(app);
        // Each pair names a detail screen and the id it opens. The loop adds each item to the
        // favourites, and the button text must then switch to Remove.
        String[][] details = {{Navigation.SESSION_DETAIL, "5902"}, {Navigation.EXHIBITOR_DETAIL, "5861"},
                {Navigation.CATALOG_DETAIL, "5721"}, {Navigation.ATTENDEE_DETAIL, "9201"}};
        BaseActivity detail = null;
        for (String[] screen : details) {
            Bundle extras = new Bundle();
            extras.putString("id", screen[1]);
            detail = app.openScreen(screen[0], extras);
            tap(detail, "Add to Favourites");
            text(detail, "Remove from Favourites");
        }

        // The last add leaves an alert behind. Its negative button starts the favourites list from
        // the last detail screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        Activity favourites = app.follow(detail);
        // Each favourite row must open its own detail, identified by a second line of text.
        String[][] rows = {{"Workshop: greener venues", "Hall 1 - Room A"}, {"Greenway Energy", "Booth A12"}, {"Green energy stand", "EUR 25.00"}};
        for (String[] row : rows) {
            clickRow(text(favourites, row[0]));
            text(app.follow(favourites), row[1]);
        }
        // The attendee is the last row. Selecting it scrolls the list so that the row is built
        // before its text is looked up.
        ListView list = favourites.findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        app.idle();
        text(favourites, "Vermeulen");
    }

    @Test
    public void selfCheckinFromMyProfileAndTheSession() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        BaseActivity profile = openLauncher(app, "5126");
        tap(profile, "Check in");
        // The check-in from the profile reaches the server with parent type event. The one from
        // the session detail is stored with that session as its parent.
        app.waitFor(() -> app.server.store.where("checkins", "registrantid", "9100").size() == 1);
        assertEquals("event", Store.text(app.server.store.where("checkins", "registrantid", "9100").get(0), "parenttype"));

        Bundle extras = new Bundle();
        extras.putString("id", "5902");
        tap(app.openScreen(Navigation.SESSION_DETAIL, extras), "Check in");
        app.waitFor(() -> app.server.store.where("checkins", "parentid", "5902").size() == 1);
    }
}
