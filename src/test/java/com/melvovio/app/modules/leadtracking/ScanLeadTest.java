/*
 * Feeds a vCard QR result straight into the scan fragment, without a camera, and follows it into
 * the local leads table, the stub server's _leads rows and the leads list. The scan page is found
 * among the child fragments of the tab fragment opened from launcher row 5127. A second identical
 * scan checks the refusal message, then the pager moves to the list tab to open the stored lead.
 */
package com.melvovio.app.modules.leadtracking;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.content;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;

/**
 * Lead tracking (module 91): a scanned business card (vCard) is kept as a lead, sent to the server and shown
 * by its name and opens as a card from the list; scanning it again is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanLeadTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void scannedVCardIsStoredAndSynced() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        BaseActivity screen = openLauncher(app, "5127");
        // If no child fragment is a ScanLeadFragment, scanner stays null and the handleResult call
        // throws a NullPointerException.
        ScanLeadFragment scanner = null;
        for (Fragment page : ((LeadTabsFragment) content(screen)).getChildFragmentManager().getFragments()) {
            if (page instanceof ScanLeadFragment) {
                scanner = (ScanLeadFragment) page;
            }
        }
        // The Result carries only the text and the QR format. Its raw bytes and result points are
        // null.
        Result vcard = new Result("BEGIN:VCARD\nVERSION:3.0\nFN:Tom Vermeulen\nORG:Greenway\nEMAIL:tom@greenway.example\nEND:VCARD",
                null, null, BarcodeFormat.QR_CODE);

        scanner.handleResult(vcard);
        // idle runs the queued work, so the send to the server completes before the checks.
        app.idle();
        text(screen, "Tom Vermeulen has been scanned.");
        // One local row marked synced means the lead reached the server.
        assertEquals(1, DB.getSize("leads", "synced", "1"));
        JsonObject lead = app.server.store.rows("_leads").get(0);
        assertEquals(vcard.getText(), Store.text(lead, "scannedcode"));
        assertEquals("u9100", Store.text(lead, "userid"));

        // Scanning the same text again must not add a second server row.
        scanner.handleResult(vcard);
        app.idle();
        text(screen, "You have already scanned this code.");
        assertEquals(1, app.server.store.rows("_leads").size());

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        app.idle();
        // The list shows the lead by its raw scanned text, which starts with BEGIN:VCARD.
        clickRow(text(screen, "BEGIN:VCARD"));
        // The opened card shows the EMAIL field of the vCard.
        text(app.follow(screen), "tom@greenway.example");
    }
}
