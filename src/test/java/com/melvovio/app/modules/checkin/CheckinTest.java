/*
 * Tests the check-in module under Robolectric against the stub server. The scanner fragment is
 * reached through the scan button and fed codes by calling handleResult directly, so no camera is
 * used. Results are read from the server's checkins rows, the local checkins table and the counter
 * views, which only update on the 30-second poll that nextPoll fast-forwards. Offline mode is
 * tested by removing the active network, then restoring it before the switch is turned off, so the
 * check-in queued locally can be sent.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static com.melvovio.app.testing.FeedTesting.inRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.FeedTesting.waitForText;
import static com.melvovio.app.testing.ModulesTesting.content;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Check-in (module 67): badges scanned in and out with the counters, registrants searched and
 * checked in, and check-ins made offline that are sent later.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /**
     * JUnit makes a new instance of this field for each test method.
     */
    @Rule
    public final TestApp app = new TestApp();

    /**
     * Clicks the scan button and returns the fragment of the screen it opens.
     */
    private CheckinScanFragment openScanner(BaseActivity checkin) {
        checkin.findViewById(R.id.scan).performClick();
        return content(app.follow(checkin));
    }

    private static void scan(CheckinScanFragment scanner, String code) {
        // Builds a QR result with no raw bytes or points, which is all handleResult needs to see
        // the text.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    private List<JsonObject> serverCheckins(String registrantId) {
        // Server rows for one registrant, in the order the store holds them; the scan test reads
        // the second one as the check-out.
        return app.server.store.where("checkins", "registrantid", registrantId);
    }

    /** The counter polling runs every 30 s. */
    private void nextPoll() {
        // Advancing the main looper clock by 30 seconds runs the delayed poll, and app.idle then
        // drains what it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        app.idle();
    }

    @Test
    public void scannedBadgeIsCheckedInCountedAndCheckedOut() {
        loadEvent(app);
        CheckinScanFragment scanner = openScanner(openLauncher(app, "5137"));

        // USR0000 must show "Invalid code" and leave the local table empty.
        scan(scanner, "USR0000");
        app.waitFor(() -> scanner.getView().findViewById(R.id.view_error).isShown());
        assertEquals("Invalid code", ((TextView) scanner.getView().findViewById(R.id.error_msg)).getText().toString());
        assertEquals(0, DB.getSize("checkins"));

        // A valid badge shows the name and the VIP label and makes one server row.
        scan(scanner, "USR9201");
        waitForText(app, scanner.getActivity(), "TOM VERMEULEN CHECKED IN\nVIP");
        assertEquals(1, serverCheckins("9201").size());
        // The total and in counters show 1 only after the next poll.
        nextPoll();
        assertEquals("1", ((TextView) scanner.getView().findViewById(R.id.checkins_total)).getText().toString());
        assertEquals("1", ((TextView) scanner.getView().findViewById(R.id.checkins_in)).getText().toString());

        ((ViewPager) scanner.getView().findViewById(R.id.pager)).setCurrentItem(1);
        scan(scanner, "USR9201");
        app.waitFor(() -> serverCheckins("9201").size() == 2);
        // The second server row for 9201 is the checkout; after a poll in drops to 0 and out rises
        // to 1.
        assertEquals("checkout", Store.text(serverCheckins("9201").get(1), "action"));
        nextPoll();
        assertEquals("0", ((TextView) scanner.getView().findViewById(R.id.checkins_in)).getText().toString());
        assertEquals("1", ((TextView) scanner.getView().findViewById(R.id.checkins_out)).getText().toString());
        // Every local check-in row must end up synced.
        app.waitFor(() -> DB.getSize("checkins", "synced", "0") == 0);
    }

    @Test
    public void searchListsServedRegistrantsAndChecksOneIn() {
        loadEvent(app);
        Bundle extras = new Bundle();
        extras.putString("parenttype", "event");
        extras.putString("parentid", TestApp.EVENT_ID);
        // The auto-open extra shows the search view so setQuery can submit at once.
        extras.putBoolean(CheckInSearchRegistrant.INTENT_EXTRA_AUTO_OPEN_SEARCH, true);
        BaseActivity search = app.openScreen(Navigation.CHECKIN_SEARCH_REGISTRANT, extras);

        ((CheckInSearchRegistrant) content(search)).searchView.setQuery("janssens", true);
        app.idle();
        // The query matches exactly one served registrant.
        assertEquals(1, ((CheckInSearchRegistrant) content(search)).mRegistrantAdapter.getItemCount());

        // The check-in icon is taken from that registrant's own row, and the server row's action
        // must be checkin.
        inRow(text(search, "Lisa Janssens"), R.id.iv_check_in).performClick();
        app.idle();
        assertEquals("checkin", Store.text(serverCheckins("9202").get(0), "action"));
        text(search, "CHECKED IN");
    }

    @Test
    public void checkInMadeOfflineIsSentWhenOfflineModeEnds() {
        loadEvent(app);
        BaseActivity checkin = openLauncher(app, "5137");
        SwitchCompat offline = checkin.findViewById(R.id.offline_switch);
        // Turning the switch on stores offline mode for this event in shared preferences.
        offline.setChecked(true);
        app.idle();
        assertTrue(SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(app.context, TestApp.EVENT_ID));

        ConnectivityManager cm = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored, then cleared so no request can reach
        // the server.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        CheckinScanFragment scanner = openScanner(checkin);
        scan(scanner, "USR9202");
        app.idle();
        text(scanner.getActivity(), "LISA JANSSENS CHECKED IN");
        // The scan is shown as checked in and counted locally from one unsynced row, while the
        // server has nothing yet.
        assertEquals(1, DB.getSize("checkins", "synced", "0"));
        assertEquals(1, new CheckinUtil(app.context, "event", TestApp.EVENT_ID).getCheckedInCount());
        assertTrue(serverCheckins("9202").isEmpty());

        // The network returns before offline mode is turned off, so the queued check-in is sent
        // and no unsynced row is left.
        shadowOf(cm).setActiveNetworkInfo(network);
        offline.setChecked(false);
        app.idle();
        assertEquals("checkin", Store.text(serverCheckins("9202").get(0), "action"));
        assertEquals(0, DB.getSize("checkins", "synced", "0"));
    }
}
