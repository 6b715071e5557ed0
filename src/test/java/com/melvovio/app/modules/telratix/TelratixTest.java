/*
 * Exercises the networking modules under Robolectric. Before each test the user is logged in and
 * the event is loaded. Each test opens a launcher row, works the screen and then checks both the
 * stub server store and the local Realm data. The tests cover contacts, search, requests, export,
 * the contact profile with its note, discover, badges, interests and status. Helpers feed fake
 * Bluetooth scan results, tap toolbar items and draw frames so that animations advance. The name
 * helpers turn adapter items into lists for comparison.
 */
package com.melvovio.app.modules.telratix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.telratix.contacts.ContactsAdapter;
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem;
import com.melvovio.app.modules.telratix.discover.DiscoverFragment;
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem;
import com.melvovio.app.modules.telratix.usersettings.status.StatusFragment;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.ModulesTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;
import com.telratix.loopdmodules.model.Contact;
import com.telratix.loopdmodules.model.ContactStatus;
import com.telratix.loopdmodules.model.Interest;
import com.telratix.loopdmodules.model.SentRequest;
import com.telratix.loopdmodules.view.PagingHListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.inRow;
import static com.melvovio.app.testing.FeedTesting.loginAnna;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.FeedTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Telratix networking modules of the logged-in user (seed: stubs/server/seed/70-telratix.json): contacts
 * (launcher row 5120), contact requests, export, the contact profile with its cards, discover, badges, and the
 * user's interests and status.
 */
@RunWith(RobolectricTestRunner.class)
public class TelratixTest {

    @Rule
    public final TestApp app = new TestApp();

    @Before
    public void loadEvent() {
        // Logs in before the event loads, so the event's data is loaded for this user.
        loginAnna(app);
        ModulesTesting.loadEvent(app);
    }

    @Test
    public void contactsAreListedSearchedAndARequestIsAccepted() {
        BaseActivity contacts = ModulesTesting.openLauncher(app, "5120");
        ContactsAdapter adapter = (ContactsAdapter) ((RecyclerView) contacts.findViewById(R.id.recyclerView)).getAdapter();
        // The three adapter items are two contacts and the single request row: 2 + 1 = 3.
        app.waitFor(() -> adapter.getItemCount() == 3);
        assertEquals("[Jonas Wouters, Sofia Marin]", names(adapter.getItems()));
        assertEquals(1, adapter.getContactRequestCount());

        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.colouredtoolbar)).getMenu().findItem(R.id.search).getActionView();
        // A query that matches one contact, Sofia Marin, by the word "bright". The query is
        // cleared again before the request is opened.
        search.setQuery("bright", false);
        app.waitFor(() -> adapter.getItems().size() == 1);
        assertEquals("[Sofia Marin]", names(adapter.getItems()));
        search.setQuery("", false);

        // Clicking the request row opens the requests screen.
        clickRow(waitForText(app, contacts, "1 contact request"));
        app.idle();
        BaseActivity requests = (BaseActivity) app.follow(contacts);
        waitForText(app, requests, "Emma De Smet");
        text(requests, "Accept").performClick();
        app.waitFor(requests::isFinishing);
        // After the accept, the new contact makes 3 items, the request row is gone, and the new
        // contact is listed first.
        app.waitFor(() -> adapter.getItems().size() == 3 && adapter.getContactRequestCount() == 0);
        assertEquals("Emma De Smet", adapter.getItems().get(0).getFullName());
        assertEquals("accepted", Store.text(app.server.store.find("_txrequests", "id", "8801"), "status"));
        // Because && binds tighter than ||, the filter keeps rows with contact 4303 and owner
        // 9100, or rows owned by 4303. The count of 2 expects one contact row for each direction.
        assertEquals(2, app.server.store.select("_txcontacts", row -> "4303".equals(Store.text(row, "contact"))
                && "9100".equals(Store.text(row, "owner")) || "4303".equals(Store.text(row, "owner"))).size());
    }

    @Test
    public void contactsAreExportedToAFile() throws Exception {
        BaseActivity contacts = ModulesTesting.openLauncher(app, "5120");
        ContactsAdapter adapter = (ContactsAdapter) ((RecyclerView) contacts.findViewById(R.id.recyclerView)).getAdapter();
        app.waitFor(() -> adapter.getItemCount() == 3);
        // Toolbar item 1 opens the export dialog fragment. The looper runs for 500 ms so that the
        // fragment is added.
        menu(contacts, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DialogFragment export = (DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag("ExportContactsDialogFragment");
        export.getView().findViewById(R.id.exportButton).performClick();
        // Export with no way selected shows only a toast.
        assertEquals("Select at least one way to export.", ShadowToast.getTextOfLatestToast());
        export.getView().findViewById(R.id.emailButton).performClick();
        export.getView().findViewById(R.id.exportButton).performClick();
        app.waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);

        Intent mail = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/csv", mail.getType());
        List<String> lines = Files.readAllLines(new File(app.context.getCacheDir(), "contacts.csv").toPath());
        assertEquals(3, lines.size());
        // Each field is double-quoted, in the order name, title, company, email, phone.
        assertTrue(lines.toString(), lines.contains("\"Sofia Marin\",\"Product lead\",\"Brightwave\",\"sofia@brightwave.example\",\"+32 2 555 03 01\""));
    }

    @Test
    public void theContactProfileShowsTheCardsAndSavesANote() {
        BaseActivity contacts = ModulesTesting.openLauncher(app, "5120");
        clickRow(waitForText(app, contacts, "Sofia Marin"));
        app.idle();
        BaseActivity profile = (BaseActivity) app.follow(contacts);
        waitForText(app, profile, "Product lead, Brightwave");
        waitForText(app, profile, "Android");
        waitForText(app, profile, "Jun 3, 2024");
        waitForText(app, profile, "Looking for speakers for our autumn meetup");
        // Tapping the existing note opens the NoteEditDialogFragment.
        waitForText(app, profile, "Talked about the mobile app at the opening keynote.").performClick();
        app.idle();

        DialogFragment edit = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("NoteEditDialogFragment");
        EditText note = edit.getView().findViewById(R.id.noteText);
        // Text of only whitespace is refused, and the store still holds a single note.
        note.setText("  ");
        edit.getView().findViewById(R.id.saveButton).performClick();
        assertEquals("Write something before you save the note.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.server.store.rows("_txnotes").size());

        note.setText("Send her the pilot proposal.");
        edit.getView().findViewById(R.id.saveButton).performClick();
        waitForText(app, profile, "Send her the pilot proposal.");
        // The saved note is the second row. It points back to the previous note by previousguid
        // and belongs to entity 9301.
        assertEquals("Send her the pilot proposal.", Store.text(app.server.store.rows("_txnotes").get(1), "message"));
        assertEquals("note-8950", Store.text(app.server.store.rows("_txnotes").get(1), "previousguid"));
        assertEquals("9301", Store.text(app.server.store.rows("_txnotes").get(1), "entityid"));
        // Opening the profile also stored the contact's status and two interests in Realm, keyed
        // by the external id 4301.
        assertEquals("Looking for speakers for our autumn meetup",
                Realm.getDefaultInstance().where(ContactStatus.class).equalTo("registrantExternalId", "4301").findFirst().getName());
        assertEquals(2, Realm.getDefaultInstance().where(Interest.class).equalTo("registrantExternalId", "4301").findAll().size());
    }

    @Test
    public void aMessageWrittenOnTheProfileReachesTheAttendeesInbox() {
        BaseActivity contacts = ModulesTesting.openLauncher(app, "5120");
        clickRow(waitForText(app, contacts, "Sofia Marin"));
        app.idle();
        BaseActivity profile = (BaseActivity) app.follow(contacts);
        // The message button must be visible on the profile.
        assertTrue(profile.findViewById(R.id.messageButton).isShown());
        profile.findViewById(R.id.messageButton).performClick();
        BaseActivity writing = (BaseActivity) app.follow(profile);
        text(writing, "Sofia Marin");
        // Toolbar item 1 sends the message. An empty message gives a toast and creates no row.
        menu(writing, 1);
        assertEquals("Type a message", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.server.store.rows("_messages").size());
        ((EditText) writing.findViewById(R.id.edittext)).setText("Shall we talk about the pilot?");
        menu(writing, 1);
        app.idle();
        assertTrue(writing.isFinishing());

        // Sofia's inbox brings it in
        FeedTesting.login(app, "sofia@brightwave.example", "summit2024", "u9301", "9301");
        BaseActivity inbox = ModulesTesting.openLauncher(app, "5124");
        waitForText(app, inbox, "Message from Anna Peeters");
        text(inbox, "Shall we talk about the pilot?");
    }

    @Test
    public void discoverListsTheAttendeesAndARequestIsSent() {
        BaseActivity contacts = ModulesTesting.openLauncher(app, "5120");
        // Waits for the contacts before switching to discover.
        app.waitFor(() -> ((RecyclerView) contacts.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        contacts.findViewById(R.id.discoverButton).performClick();
        // Nothing draws the screen here, so it is drawn to let the switch animation finish before
        // the fragment is looked up.
        drawFrames(contacts);
        app.waitFor(() -> contacts.getSupportFragmentManager().findFragmentByTag("DiscoverFragment") != null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DiscoverFragment discover = (DiscoverFragment) contacts.getSupportFragmentManager().findFragmentByTag("DiscoverFragment");
        // Discover is ready once its loading view is gone and its counter reads 5.
        app.waitFor(() -> !discover.isLoadingViewShowing()
                && "5".equals(((TextView) discover.getView().findViewById(R.id.discoveredUsersAmount)).getText().toString()));

        PagingHListView list = discover.getView().findViewById(R.id.discoveredUserList);
        int noah = names(list).indexOf("Noah Claes");
        // Clicks list position noah + 1, using the child view at that index, for the adapter item
        // found at index noah.
        list.performItemClick(list.getChildAt(noah + 1), noah + 1, 0);
        app.idle();
        BaseActivity profiles = (BaseActivity) app.follow(contacts);
        TextView noahsTitle = waitForText(app, profiles, "Founder, Kitewing");
        // A last known GPS fix. The sent request carries its latitude, 50.85.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.85);
        here.setLongitude(4.35);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        inRow(noahsTitle, R.id.sendRequestButton).performClick();
        app.waitFor(() -> !app.server.store.where("_txrequests", "to", "4304").isEmpty());
        JsonObject sent = app.server.store.where("_txrequests", "to", "4304").get(0);
        // The request goes from registrant 9100 and carries the fix's latitude.
        assertEquals("9100 50.85", Store.text(sent, "from") + " " + Store.text(sent, "latitude"));
        // The sent request is also kept locally in Realm, keyed by the target's id 4304.
        app.waitFor(() -> Realm.getDefaultInstance().where(SentRequest.class).equalTo("etouchesAttendeeIdTo", 4304L).findFirst() != null);

        // The search also finds a discovered person who is not a contact by an interest
        ((EditText) discover.getView().findViewById(R.id.searchText)).setText("startups");
        // Searching "startups" leaves only one person, found by an interest.
        app.waitFor(() -> names(list).equals(List.of("Noah Claes")));
    }

    @Test
    public void badgeContactsAreDownloadedAndABadgeIsSynced() {
        BluetoothAdapter bluetooth = ((BluetoothManager) app.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The badge screens need Bluetooth on before they scan.
        shadowOf(bluetooth).setEnabled(true);

        BaseActivity download = ModulesTesting.openLauncher(app, "5154");
        holdBadge(bluetooth, "AA:BB:CC:00:91:00");
        // A badge held near the phone while the download screen waits brings its contacts into
        // Realm, with where they met.
        waitForText(app, download, "The contacts of your badge are now in your contacts.");
        Contact mila = Realm.getDefaultInstance().where(Contact.class).equalTo("externalId", 4305L).findFirst();
        assertEquals("Mila Jacobs", mila.getFullName());
        assertEquals(50.8505, mila.getMetLatitude(), 0.0001);

        BaseActivity sync = ModulesTesting.openLauncher(app, "5153");
        holdBadge(bluetooth, "AA:BB:CC:00:43:04");
        // A badge already linked to another attendee is refused with a toast.
        app.waitFor(() -> "This badge is already linked to another attendee.".equals(ShadowToast.getTextOfLatestToast()));
        holdBadge(bluetooth, "AA:BB:CC:00:91:01");
        waitForText(app, sync, "Your badge is linked to you.");
        // A free badge is linked on the backend to registrant 9100.
        assertEquals("9100", Store.text(app.server.store.find("_txbadges", "address", "AA:BB:CC:00:91:01"), "registrant"));
    }

    @Test
    public void interestsAndStatusAreSaved() {
        BaseActivity interests = ModulesTesting.openLauncher(app, "5152");
        waitForText(app, interests, "Networking");
        // Toolbar item 1 opens the input. Item 2 saves the typed interest.
        menu(interests, 1);
        app.idle();
        EditText input = (EditText) interests.findViewById(R.id.inputText);
        input.setText("Robotics");
        menu(interests, 2);
        // The typed text is shown too, until the saved interest clears it
        app.waitFor(() -> input.length() == 0);
        waitForText(app, interests, "Robotics");
        // The typed text is shown at once: wait for the server to keep it
        app.waitFor(() -> app.server.store.select("_txinterests", row -> "9100".equals(Store.text(row, "registrant"))
                && "Robotics".equals(Store.text(row, "name"))).size() == 1);

        BaseActivity status = ModulesTesting.openLauncher(app, "5151");
        // The page's own fetch (no status yet) ends before one is typed, or it may store its answer last
        StatusFragment page = ModulesTesting.content(status);
        // Waits until the page's own fetch has ended.
        app.waitFor(() -> !page.isLoadingViewShowing());
        ((EditText) status.findViewById(R.id.statusText)).setText("Open to meet startups");
        menu(status, 1);
        app.waitFor(() -> "Your status is saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The status is saved on the backend under the registrant's id and in Realm for the same
        // registrant.
        assertEquals("Open to meet startups", Store.text(app.server.store.find("_txstatus", "id", "9100"), "name"));
        assertEquals("Open to meet startups",
                Realm.getDefaultInstance().where(ContactStatus.class).equalTo("registrantExternalId", "9100").findFirst().getName());
    }

    /** The badge comes near the phone while the screen waits for one: the Bluetooth scan reports it. */
    private void holdBadge(BluetoothAdapter bluetooth, String address) {
        // Idles first, so the screen has registered its scan callback.
        app.idle();
        // A result for the address with RSSI -40, no scan record and timestamp 0. It is given to
        // every registered callback, then idle lets the screen handle it.
        ScanResult badge = new ScanResult(bluetooth.getRemoteDevice(address), null, -40, 0);
        for (ScanCallback scan : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, badge);
        }
        app.idle();
    }

    /** Taps the item in the screen's action bar. */
    private static void menu(BaseActivity screen, int itemId) {
        ((Toolbar) screen.findViewById(R.id.colouredtoolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Draws the screen's frames for a second (here nothing draws by itself), so that animations run. */
    private static void drawFrames(BaseActivity screen) {
        // 60 frames of 16 ms each come to 960 ms, about one second. Each frame is drawn onto an
        // off-screen 100x100 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    private static List<String> names(PagingHListView list) {
        List<String> names = new ArrayList<>();
        // Goes through the adapter, not the child views, so items that are not drawn are counted
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DiscoveredAttendeeItem) list.getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    private static String names(List<ContactItem> items) {
        List<String> names = new ArrayList<>();
        for (ContactItem item : items) {
            names.add(item.getFullName());
        }
        // List.toString gives the form "[A, B]" that the assertions compare against.
        return names.toString();
    }
}
