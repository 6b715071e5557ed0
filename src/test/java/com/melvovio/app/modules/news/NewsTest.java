/*
 * Opens the news tab screen for the test event through Navigation, using type and typeid extras.
 * The test waits until a served item is listed, then opens a news item and shares it from the
 * toolbar. The share check reads the shared text from the intent wrapped inside the started
 * intent.
 */
package com.melvovio.app.modules.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * News (module 1): the news and Twitter tabs list what the server serves, and a news item opens in
 * the detail screen, which shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void newsAndTwitterTabsListServedItemsAndTheDetailShowsOne() {
        app.loadApp();
        app.enterEvent();
        // These extras scope the list to the test event.
        Bundle extras = new Bundle();
        extras.putString("type", "eventid");
        extras.putString("typeid", TestApp.EVENT_ID);
        BaseActivity tabs = app.openScreen(Navigation.NEWS_LIST, extras);
        // The tabs fill from the server after opening, so the test polls until the item text
        // appears in the window.
        app.waitFor(() -> FeedTesting.findText(tabs.getWindow().getDecorView(), "Doors open at 8:00 at the Naseba Summit") != null);

        FeedTesting.clickRow(text(tabs, "Programme published"));
        Activity detail = app.follow(tabs);
        text(detail, "Programme published");
        text(detail, "The full programme of the Naseba Summit 2024 is now online.");

        // Shared, the item links to the event's web app
        ((Toolbar) detail.findViewById(R.id.colouredtoolbar)).getMenu().performIdentifierAction(434, 0);
        // idle lets the share action finish before the started intent is read.
        app.idle();
        // The started activity carries the real share intent inside EXTRA_INTENT, the way a
        // chooser does.
        Intent shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://summit.naseba.example/"));
    }
}
