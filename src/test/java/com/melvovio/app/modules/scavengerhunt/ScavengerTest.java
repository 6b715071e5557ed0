/*
 * Checks the scavenger hunt under Robolectric. The test loads the event, opens launcher row 5115
 * and checks that the listed items are shown. It then feeds scan results back through the scanner
 * intent that the add button starts. An unknown code gives only a toast, while a known code
 * creates one backend row for its catalog item and leaves the local report queue empty.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scavenger hunt (module 46): the group's items are listed, a scanned item's code is accepted and
 * reported to the server, an unknown code is not.
 */
@RunWith(RobolectricTestRunner.class)
public class ScavengerTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void scannedCodeIsAcceptedAndReported() {
        loadEvent(app);
        BaseActivity hunt = openLauncher(app, "5115");
        text(hunt, "Green energy stand");
        text(hunt, "Coffee corner");

        // The add button starts the scanner for a result. Its intent is kept and reused for both
        // results below.
        hunt.findViewById(R.id.add_button).performClick();
        Intent scan = shadowOf(hunt).getNextStartedActivityForResult().intent;
        // The scanned text goes in the SCAN_RESULT extra. A code that matches no item gives this
        // toast.
        shadowOf(hunt).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HUNT-NOPE"));
        assertEquals("No results for this code.", ShadowToast.getTextOfLatestToast());

        shadowOf(hunt).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HUNT-GREEN"));
        // Polls until the stub server store holds exactly one report.
        app.waitFor(() -> app.server.store.rows("_scavengerhunt").size() == 1);
        assertEquals("5721", Store.text(app.server.store.rows("_scavengerhunt").get(0), "catalogid"));
        // The local queue is emptied once the report has reached the server.
        app.waitFor(() -> DB.getSize("scavengerhunt_queue") == 0);
    }
}
