/*
 * Opens floor plans through launcher rows and taps their markers, checking the intent each tap
 * starts. Exhibitor markers lead to exhibitor detail, session markers open a dialog whose rows
 * lead to session detail, and a sub-map label opens another plan. A second test reaches a plan
 * from an exhibitor group's menu and checks that an exhibitor inserted with no group link is not
 * drawn on it.
 */
package com.melvovio.app.modules.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.map.util.SessionMarker;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.findText;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.FeedTesting.waitForText;
import static com.melvovio.app.testing.ModulesTesting.content;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static com.melvovio.app.testing.ModulesTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floor plan (module 5) with its exhibitor, session and sub-map markers, and a group's
 * exhibitors shown on the maps that hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void floorPlanMarkersOpenExhibitorSessionAndSubMap() {
        loadEvent(app);
        BaseActivity plan = openLauncher(app, "5103");
        // The plan fills in after opening, so the test waits for the marker label before tapping
        // it.
        waitForText(app, plan, "Greenway Energy");

        tap(plan, "Greenway Energy");
        // The started intent names the target screen in its clazz extra and the exhibitor in its
        // id extra.
        Intent exhibitor = shadowOf(plan).getNextStartedActivity();
        assertEquals(Navigation.EXHIBITOR_DETAIL, exhibitor.getStringExtra("clazz"));
        assertEquals("5861", exhibitor.getStringExtra("id"));

        // Session markers are found by their tag type among the children of the plan view, and
        // only the first one is clicked.
        ViewGroup markers = (ViewGroup) content(plan).getView();
        for (int i = 0; i < markers.getChildCount(); i++) {
            if (markers.getChildAt(i).getTag() instanceof SessionMarker) {
                markers.getChildAt(i).performClick();
                break;
            }
        }
        // The session marker opens a dialog, which is read back through
        // ShadowDialog.getLatestDialog.
        Dialog sessions = ShadowDialog.getLatestDialog();
        ListView list = (ListView) sessions.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows are matched by their text, and items that are not TCListObject are skipped.
            if (row instanceof TCListObject && ((TCListObject) row).getText().equals("Panel: events after AI")) {
                list.performItemClick(null, i, i);
            }
        }
        Intent session = shadowOf(plan).getNextStartedActivity();
        assertEquals(Navigation.SESSION_DETAIL, session.getStringExtra("clazz"));
        assertEquals("5903", session.getStringExtra("id"));

        // Tapping the sub-map label opens another plan screen, which must show that map's
        // exhibitor.
        tap(plan, "Mezzanine");
        waitForText(app, app.follow(plan), "Coffee Roasters Co");
    }

    @Test
    public void groupMenuShowsTheGroupsExhibitorsOnItsMaps() {
        // This exhibitor has coordinates on map 5851 but no group link, and the group's plan below
        // must not draw it.
        app.server.store.insert("exhibitors", JsonParser.parseString("{\"id\":\"5864\",\"appid\":\"7855\",\"eventid\":\"5001\","
                + "\"name\":\"Solo Stand\",\"mapid\":\"5851\",\"x1\":\"100\",\"y1\":\"100\"}").getAsJsonObject());
        loadEvent(app);
        BaseActivity groups = openLauncher(app, "5102");
        clickRow(text(groups, "Exhibition hall"));
        Activity hall = app.follow(groups);

        // This menu item opens the list of maps that hold the group's exhibitors.
        shadowOf(hall).clickMenuItem(49843);
        Activity maps = app.follow(hall);
        text(maps, "Mezzanine");
        clickRow(text(maps, "Hall 1"));
        Activity plan = app.follow(maps);
        waitForText(app, plan, "Greenway Energy");
        // findText returns null when no view in the window holds the text.
        assertNull(findText(plan.getWindow().getDecorView(), "Solo Stand"));
    }
}
