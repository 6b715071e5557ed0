/*
 * Opens the groups launcher (5102), uses its exhibitors menu item to reach the exhibitor list, and
 * checks that clicking a row starts the exhibitor detail with that exhibitor's id, without
 * following it.
 */
package com.melvovio.app.modules.exhibitors;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exhibitor list, opened from the exhibitors menu item of the Exhibitors module's groups.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorListTest {

    /**
     * JUnit makes a new instance of this field for each test method.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void groupMenuListsTheExhibitorsAndOpensOne() {
        loadEvent(app);
        BaseActivity groups = openLauncher(app, "5102");
        // Menu item 3231 on the groups screen opens the exhibitor list.
        shadowOf(groups).clickMenuItem(3231);
        Activity list = app.follow(groups);
        text(list, "Coffee Roasters Co");
        clickRow(text(list, "Future Labs"));
        // The detail is not followed; its intent must carry the detail class and id 5862.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(Navigation.EXHIBITOR_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("5862", detail.getStringExtra("id"));
    }
}
