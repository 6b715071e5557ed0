package com.melvovio.app.testing;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * Helpers of the module tests: open a launcher row's screen as the launcher does, and the fragment
 * a screen shows.
 */
public final class ModulesTesting {

    private ModulesTesting() {
    }

    /**
     * The screen of the launcher row, opened with the extras LauncherUtil gives it.
     */
    public static BaseActivity openLauncher(TestApp app, String launcherId) {
        Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(app.context, DB.getFirstObject("launchers", "id", launcherId));
        return app.openScreen(nav.clazz, nav.intent.getExtras());
    }

    /**
     * Taps the list row that shows the text.
     */
    public static void clickRow(Activity screen, String text) {
        View row = FeedTesting.row(FeedTesting.text(screen, text));
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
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
