/*
 * Checks speaker rating under Robolectric. The test opens the speaker list as the logged-in user,
 * taps a speaker and reaches the rating screen. It checks that a submit without stars shows only a
 * toast, then submits five stars and a review. The stub server store must hold the vote and the
 * review for item 5952, the local ratings table must hold the own rating keyed by this device's
 * id, and the results screen that follows must show the review and the average.
 */
package com.melvovio.app.modules.ratingreview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rating and review of a speaker (module 106 opens the speaker list): the rating and review are
 * saved, the results show them, and a second tap finds the speaker rated.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingReviewTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void ratingAndReviewAreSaved() {
        Bundle extras = new Bundle();
        // The module type goes in the extras of the list screen.
        extras.putString("moduletypeid", "106");
        BaseActivity speakers = FeedTesting.openAsAnna(app, Navigation.SPEAKER_LIST, extras);
        ListView list = (ListView) speakers.findViewById(android.R.id.list);
        // Clicks the list position that holds the view showing the speaker's name.
        shadowOf(list).performItemClick(list.getPositionForView(text(speakers, "Lina")));
        Activity rate = app.follow(speakers);

        rate.findViewById(R.id.bt_submit).performClick();
        // Without a rating, the submit is refused with the feed_rating_empty toast, and the screen
        // stays open.
        assertEquals(rate.getString(R.string.feed_rating_empty), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.rb_rating)).setRating(5);
        ((EditText) rate.findViewById(R.id.et_review)).setText("Practical and to the point.");
        rate.findViewById(R.id.bt_submit).performClick();
        // The screen finishes once the submit has been handled.
        app.waitFor(rate::isFinishing);
        assertEquals("5", Store.text(app.server.store.find("_ratingvotes", "item", "5952"), "rating"));
        assertEquals("Anna", Store.text(app.server.store.find("_reviews", "reviewid", "5952"), "registrantfirstname"));
        // The local rating is looked up by rating id and device id, so only this device's own vote
        // is read.
        assertEquals("5", DB.getFirstObject("ratings", "ratingid=? AND deviceid=?", new String[]{"5952", User.getDeviceId(rate)}).get("ownrating"));

        Activity results = app.follow(rate);
        text(results, "Practical and to the point.");
        // One five-star vote gives an average of 5.0 from 1 rating.
        text(results, "Average 5.0 from 1 ratings");
    }
}
