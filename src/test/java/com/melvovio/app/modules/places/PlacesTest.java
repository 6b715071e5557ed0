/*
 * Opens the places list from its launcher row, narrows it with the category filter screen, and
 * opens one place. It then pushes a GPS fix to the find-my screen and checks the stored car
 * position. Filter choices are made in the callback given to FeedTesting.resultOf, which acts on
 * the filter screen and returns its result to the list.
 */
package com.melvovio.app.modules.places;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.findmy.FindMyFragment;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;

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
 * Places (module 21) list the served places, filter them by category and open one; "find my car"
 * (module 45) keeps the position where the car was parked.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void placesAreListedFilteredAndOpened() {
        loadEvent(app);
        BaseActivity places = openLauncher(app, "5136");
        text(places, "Brussels Central Station");

        // This menu item opens the filter screen for a result.
        shadowOf(places).clickMenuItem(41);
        FeedTesting.resultOf(app, places, filter -> {
            ((ListView) filter.findViewById(android.R.id.list)).setItemChecked(0, true);
            shadowOf(filter).clickMenuItem(1);
        });
        // With the first category checked, the list narrows to one place.
        assertEquals(1, ((ListView) places.findViewById(android.R.id.list)).getAdapter().getCount());

        clickRow(text(places, "Grand Hotel Brussels"));
        text(app.follow(places), "Partner hotel with a shuttle to the venue.");
    }

    @Test
    public void findMyCarKeepsTheParkingSpot() {
        loadEvent(app);
        Activity findMy = openLauncher(app, "5114");
        // A fix with coordinates and the current time is pushed through the LocationManager
        // shadow.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.8466);
        here.setLongitude(4.3601);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // idle delivers the simulated location to the screen before the button is pressed.
        app.idle();

        findMy.findViewById(com.melvovio.naseba7855.R.id.car_button).performClick();
        app.idle();
        // The latitude is stored as a long holding the raw bits of the double, so it is decoded
        // with Double.longBitsToDouble. The default of 0 decodes to 0.0 and would fail the check.
        long lat = app.context.getSharedPreferences(FindMyFragment.class.toString(), Context.MODE_PRIVATE).getLong("lat", 0);
        // The tolerance of 1e-6 absorbs any rounding between the fix and the stored value.
        assertEquals(50.8466, Double.longBitsToDouble(lat), 1e-6);
    }
}
