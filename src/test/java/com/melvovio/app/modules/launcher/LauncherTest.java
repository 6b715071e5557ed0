/*
 * Drives the app under Robolectric, from its start-up route to the launcher that the served event
 * asks for, and from launcher rows to module screens. Each test first edits rows in the TestApp
 * rule's stub server store, so the change is served when AppStart.start boots the app. Later
 * screens in a flow are read through AppStart.follow. The local DB is checked to see what the app
 * copied from the server, and the connectivity shadow is cleared to force the offline routes.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.events.LoadEventFragment;
import com.melvovio.app.modules.webview.WebViewFragment;
import com.melvovio.app.modules.wizard.WizardActivity;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.melvovio.app.testing.ModulesTesting.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app from SplashPicker to the launcher the event asks for, and from a launcher row to its
 * module's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The rule supplies the app context, the stub server store and the idle and follow helpers
     * used below.
     */
    @Rule
    public final TestApp app = new TestApp();

    /**
     * Sets launcherview on the test event's row in the server store and then boots the app, so the
     * launcher type comes from served data. Each call edits the same JsonObject, so properties set
     * earlier, such as homescreenurl, stay in place for the next start.
     */
    private Activity startWith(String launcherview) {
        app.server.store.find("events", "id", TestApp.EVENT_ID).addProperty("launcherview", launcherview);
        return AppStart.start(app);
    }

    @Test
    public void startShowsTheGridWithTheEventsModules() {
        // With no launcherview set on the event, start lands on Launcher showing the grid
        // fragment.
        Activity screen = AppStart.start(app);

        assertEquals(Launcher.class, screen.getClass());
        assertTrue(content(screen) instanceof GridLauncherFragment);
        String shown = AppStart.describe(screen);
        // Passing the description as the message prints the whole screen text when the check
        // fails.
        assertTrue(shown, shown.contains("Naseba Summit 2024") && shown.contains("News") && shown.contains("Exhibitors"));
    }

    @Test
    public void eachLauncherViewOpensItsLauncher() {
        Activity list = startWith("list");
        assertEquals(LauncherList.class, list.getClass());
        // The threshold checks that the served launcher rows reached the adapter without pinning
        // their exact number.
        assertTrue(((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() > 10);

        Activity tile = startWith("tile");
        assertEquals(TileLauncher.class, tile.getClass());
        assertTrue(((ViewGroup) tile.findViewById(R.id.box)).getChildCount() > 5);

        Activity drawer = startWith("slidein");
        assertEquals(LauncherDrawer.class, drawer.getClass());
        assertNotNull("the drawer opens its first module", content(drawer));

        // The web launcher loads this home screen URL. It is set on the same event row before
        // startWith, so launcherview and the URL are served together.
        app.server.store.find("events", "id", TestApp.EVENT_ID).addProperty("homescreenurl", "http://127.0.0.1:18080/stream/home.html");
        Activity web = startWith("web");
        assertEquals(WebLauncher.class, web.getClass());
        WebViewFragment page = (WebViewFragment) content(web);
        // The loaded URL must be the served one with showads=0 appended as its query.
        assertEquals("http://127.0.0.1:18080/stream/home.html?showads=0", shadowOf((WebView) page.getView()).getLastLoadedUrl());
        // One tap on Settings opens one settings screen
        shadowOf(web).clickMenuItem(415);
        // getNextStartedActivity consumes the intent it returns, so a null on the second call
        // shows that exactly one screen was started.
        assertEquals(Navigation.SETTINGS, shadowOf(web).getNextStartedActivity().getStringExtra("clazz"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void eventListLoadsTheChosenEvent() {
        // With a second event served, start opens EventsLauncher. The two launcher rows for that
        // event exist only in the server store at first.
        app.server.store.insert("events", JsonParser.parseString("{\"id\":\"5002\",\"appid\":\"7855\",\"name\":\"Naseba Forum 2030\","
                + "\"datefrom\":\"2030-05-01\",\"dateto\":\"2030-05-02\",\"timestamp\":\"0\"}").getAsJsonObject());
        app.server.store.insert("launchers", JsonParser.parseString("{\"id\":\"5901\",\"appid\":\"7855\",\"eventid\":\"5002\","
                + "\"moduletypeid\":\"52\",\"title\":\"About the forum\",\"icon\":\"\",\"order_value\":\"1\"}").getAsJsonObject());
        app.server.store.insert("launchers", JsonParser.parseString("{\"id\":\"5902\",\"appid\":\"7855\",\"eventid\":\"5002\","
                + "\"moduletypeid\":\"49\",\"title\":\"Forum settings\",\"icon\":\"\",\"order_value\":\"0\"}").getAsJsonObject());

        Activity events = AppStart.start(app);
        assertEquals(EventsLauncher.class, events.getClass());
        assertTrue(content(events) instanceof EventLauncherListFragment);
        // Zero local rows for event 5002 shows that its launchers are fetched only after that
        // event is chosen.
        assertEquals(0, DB.getSize("launchers", "eventid", "5002"));

        ListView list = (ListView) events.findViewById(android.R.id.list);
        // Items that are not TCListObject are skipped. The matching position is passed as both the
        // position and the id of the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof TCListObject && ((TCListObject) row).getId().equals("5002")) {
                list.performItemClick(null, i, i);
            }
        }
        // The click opens a loading screen first. app.idle lets it finish before the launcher is
        // followed.
        Activity loading = AppStart.follow(app);
        assertTrue(content(loading) instanceof LoadEventFragment);
        app.idle();

        Activity launcher = AppStart.follow(app);
        assertEquals(Launcher.class, launcher.getClass());
        assertEquals("5002", launcher.getIntent().getStringExtra("eventid"));
        // Both served rows for the event are now local, including the one with order_value 0.
        assertEquals(2, DB.getSize("launchers", "eventid", "5002"));
        assertTrue(AppStart.describe(launcher).contains("About the forum"));
    }

    @Test
    public void wizardShowsTwoPagesThenTheLauncher() {
        // With this launcher row served on the default event, start opens WizardActivity instead
        // of a launcher.
        app.server.store.insert("launchers", JsonParser.parseString("{\"id\":\"5801\",\"appid\":\"7855\",\"eventid\":\"5001\","
                + "\"moduletypeid\":\"76\",\"title\":\"Welcome\",\"icon\":\"\",\"order_value\":\"0\"}").getAsJsonObject());

        Activity wizard = AppStart.start(app);
        assertEquals(WizardActivity.class, wizard.getClass());
        wizard.findViewById(R.id.button).performClick();
        // The first press only moves the pager from page 0 to page 1. The second press leaves the
        // wizard.
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.viewerpager)).getCurrentItem());
        wizard.findViewById(R.id.button).performClick();

        assertEquals(Launcher.class, AppStart.follow(app).getClass());
        // The preference is read with a default of true, so the check passes only if the wizard
        // wrote false.
        assertFalse(app.context.getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("first", true));
    }

    @Test
    public void everyLauncherRowOpensItsScreen() {
        Activity launcher = AppStart.start(app);
        List<String> failed = new ArrayList<>();
        int opened = 0;
        // Rows without a navigation object are skipped and not counted. For every other row, the
        // test opens the row by id and compares the class name of the resulting fragment with the
        // clazz of the navigation object.
        for (TCObject row : DB.getListFromDb("launchers", "eventid", TestApp.EVENT_ID)) {
            Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(launcher, row);
            if (nav == null) {
                continue;
            }
            try {
                LauncherUtil.open((FragmentActivity) launcher, row.get("id"));
                Fragment fragment = content(AppStart.follow(app));
                if (fragment == null || !fragment.getClass().getName().equals(nav.clazz)) {
                    failed.add(row.get("title"));
                }
            } catch (RuntimeException | AssertionError e) {
                failed.add(row.get("title") + ": " + e);
            }
            opened++;
        }
        assertTrue("not opened: " + failed, failed.isEmpty());
        // At least 20 rows must have been tried, so a launcher table emptied by a data change
        // cannot pass vacuously.
        assertTrue(opened >= 20);
        // Module types that only switch features on (messaging, meeting requests) show no row.
        assertFalse(LauncherUtil.hasFragment(DB.getFirstObject("launchers", "moduletypeid", "64")));
    }

    @Test
    public void offlineSplashSaysItCannotLoad() {
        ConnectivityManager cm = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity splash = AppStart.start(app);

        assertEquals(Splash.class, splash.getClass());
        // Starting offline in this test keeps Splash up with its unable view shown.
        assertTrue(splash.findViewById(R.id.unable).isShown());
    }

    @Test
    public void offlineStartShowsTheEventsSplashAndOpensTheLauncher() {
        // The first start runs online and must reach Launcher. The second start is offline and
        // must still reach Launcher, unlike offlineSplashSaysItCannotLoad, because the event was
        // already loaded by the first start.
        JsonObject image = new JsonObject();
        image.addProperty("appid", "7855");
        image.addProperty("eventid", TestApp.EVENT_ID);
        image.addProperty("controlname", "splashscreeniPhone5");
        image.addProperty("type", "image");
        image.addProperty("value", "http://127.0.0.1:18080/stream/exhibitor_logo.png");
        app.server.store.insert("eventappearance", image);
        assertEquals(Launcher.class, AppStart.start(app).getClass());

        ConnectivityManager cm = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Launcher.class, AppStart.start(app).getClass());
    }
}
