package com.melvovio.app.modules.help;

import android.app.Activity;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static com.melvovio.app.testing.ModulesTesting.openLauncher;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help: the info item of the question list, the check-in scanner and the lead scanner explains
 * that screen in the event's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final TestApp app = new TestApp();

    /** Taps the info item of the screen and gives the screen it opens. */
    private Activity info(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        return app.follow(screen);
    }

    @Test
    public void infoItemsExplainTheirScreens() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        BaseActivity ask = openLauncher(app, "5131");
        shadowOf((ListView) ask.findViewById(R.id.lv_sessions)).performItemClick(0);
        text(info(app.follow(ask), 2362), "Like the questions you want answered too");

        BaseActivity checkin = openLauncher(app, "5137");
        checkin.findViewById(R.id.scan).performClick();
        text(info(app.follow(checkin), 65), "on the Check out tab as they leave");

        text(info(openLauncher(app, "5127"), 65), "Each lead is kept in My leads");
    }
}
