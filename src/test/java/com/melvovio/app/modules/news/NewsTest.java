package com.melvovio.app.modules.news;

import android.app.Activity;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.text;

/**
 * News (module 1): the news and Twitter tabs list what the server serves, and a news item opens in
 * the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void newsAndTwitterTabsListServedItemsAndTheDetailShowsOne() {
        app.loadApp();
        app.enterEvent();
        Bundle extras = new Bundle();
        extras.putString("type", "eventid");
        extras.putString("typeid", TestApp.EVENT_ID);
        BaseActivity tabs = app.openScreen(Navigation.NEWS_LIST, extras);
        app.waitFor(() -> FeedTesting.findText(tabs.getWindow().getDecorView(), "Doors open at 8:00 at the Naseba Summit") != null);

        FeedTesting.clickRow(text(tabs, "Programme published"));
        Activity detail = app.follow(tabs);
        text(detail, "Programme published");
        text(detail, "The full programme of the Naseba Summit 2024 is now online.");
    }
}
