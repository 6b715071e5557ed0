/*
 * Covers the simple modules under Robolectric, each opened by launcher id after the event is
 * loaded: the travel details served for the logged-in user, the generic list returning a path for
 * a picked row, the general detail page, and the flashlight. The flashlight test reads the static
 * App.camera to see the torch turn on and, after a second click, the camera released.
 */
package com.melvovio.app.modules.blank;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The simple modules: the user's travel details from the server, the generic list picking a row,
 * the general detail page and the flashlight.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * JUnit makes a new instance of this field for each test method.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void travelDetailsShowTheServedDetails() {
        // Logging in comes first because the travel details are per user.
        FeedTesting.loginAnna(app);
        loadEvent(app);
        BaseActivity travel = openLauncher(app, "5116");
        text(travel, "Grand Hotel Brussels");
        text(travel, "Dubai to Brussels");
        text(travel, "EK183");
        text(travel, "A driver waits for you at arrivals.");
    }

    @Test
    public void genericListPicksARowAndGeneralDetailShowsItsPage() {
        loadEvent(app);
        Bundle extras = new Bundle();
        extras.putString("launcherid", "5106");
        // The generic list gets only a launcherid, and it shows that launcher's rows.
        BaseActivity list = app.openScreen(Navigation.GENERIC_LIST, extras);
        clickRow(text(list, "Tom Vermeulen"));
        // Picking a row sets RESULT_OK with a path of the form path:launcherId:5106/detailId:9201
        // and finishes the list.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("path:launcherId:5106/detailId:9201", shadowOf(list).getResultIntent().getStringExtra("path"));
        assertTrue(list.isFinishing());

        // Launcher 5121 opens the general detail page with the event's about text.
        text(openLauncher(app, "5121"), "ABOUT THE SUMMIT");
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        // The camera-flash feature must be declared on the shadow package manager before the
        // flashlight module is opened.
        shadowOf(app.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        loadEvent(app);
        BaseActivity light = openLauncher(app, "5109");
        light.findViewById(R.id.flashlight).performClick();
        // The first click leaves App.camera open in torch mode; the second sets it back to null.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, App.camera.getParameters().getFlashMode());
        light.findViewById(R.id.flashlight).performClick();
        assertNull(App.camera);
    }
}
