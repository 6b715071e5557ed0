/*
 * Walks the profile screen opened from launcher row 5126 through three sub-screens (edit,
 * interests and status) and, after each one, checks the stub server store and the local DB. The
 * profile activity stays open throughout, and each tap starts a sub-screen that app.follow picks
 * up. The last step blanks the first name in the local table and reopens the edit screen to check
 * the initial.
 */
package com.melvovio.app.modules.profile;

import android.content.ContentValues;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import android.app.Activity;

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

import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static com.melvovio.app.testing.ModulesTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile (module 90): edited fields, added interests and the status are saved to the server and
 * kept locally.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void profileInterestsAndStatusAreSaved() {
        FeedTesting.loginAnna(app);
        loadEvent(app);

        BaseActivity profile = openLauncher(app, "5126");
        text(profile, "Anna Peeters");
        tap(profile, "Edit my profile");
        Activity edit = app.follow(profile);
        ((EditText) edit.findViewById(R.id.et_company)).setText("Naseba Events");
        // The test waits until the edit screen finishes before the server and local copies are
        // compared.
        shadowOf(edit).clickMenuItem(769);
        app.waitFor(edit::isFinishing);
        assertEquals("Naseba Events", Store.text(app.server.store.find("registrant", "id", "9100"), "company"));
        assertEquals("Naseba Events", DB.getFirstObject("registrant", "id", "9100").get("company"));

        tap(profile, "Sustainability");
        Activity interests = app.follow(profile);
        EditText interest = interests.findViewById(R.id.et_interests);
        interest.setText("AI, Design");
        // Pressing done saves the comma-separated list. Together with the Sustainability interest
        // already shown, that makes 3 rows on the server and 3 rows not marked deleted locally.
        interest.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals(3, app.server.store.where("interests", "registrantid", "9100").size());
        // The isdeleted condition is folded into the column argument, so only rows with isdeleted
        // = '0' are counted.
        assertEquals(3, DB.getSize("interests", "isdeleted = '0' AND registrantid", "9100"));

        tap(profile, "What's on your mind?");
        Activity status = app.follow(profile);
        // Choosing preset_1 and saving must store that preset's text as the mood name and close
        // the status screen.
        status.findViewById(R.id.preset_1).performClick();
        shadowOf(status).clickMenuItem(1);
        app.idle();
        assertEquals("Looking to network", Store.text(app.server.store.find("mood", "registrantid", "9100"), "name"));
        assertTrue(status.isFinishing());

        // Without a first name the initials are those of the last name.
        ContentValues noFirstname = new ContentValues();
        noFirstname.put("firstname", "");
        // The change is made in the local registrant table only.
        DB.update("registrant", noFirstname, "id = ?", new String[]{"9100"});
        tap(profile, "Edit my profile");
        // follow returns the reopened edit screen, whose initial view is read.
        assertEquals("P", ((TextView) app.follow(profile).findViewById(R.id.initial)).getText().toString());
    }
}
