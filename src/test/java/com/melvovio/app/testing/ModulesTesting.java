package com.melvovio.app.testing;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * Helpers of the module tests: load the event with its texts, open a launcher row's screen as the
 * launcher does, tap a shown text, and the fragment a screen shows.
 */
public final class ModulesTesting {

    private ModulesTesting() {
    }

    /**
     * Loads the app with its event and the event's texts (UpdateService), and enters the event.
     */
    public static void loadEvent(TestApp app) {
        app.loadApp();
        app.enterEvent();
    }

    /**
     * The screen of the launcher row, opened with the extras LauncherUtil gives it.
     */
    public static BaseActivity openLauncher(TestApp app, String launcherId) {
        Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(app.context, DB.getFirstObject("launchers", "id", launcherId));
        return app.openScreen(nav.clazz, nav.intent.getExtras());
    }

    /**
     * Taps the view (or its nearest tappable parent) that shows the text.
     */
    public static void tap(Activity screen, String text) {
        View view = FeedTesting.text(screen, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T content(Activity screen) {
        return (T) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }
}
