/*
 * Checks voting end to end against the stub server. A copy of the seed poll whose schedule lies in
 * the past must be listed as closed. Voting with no option chosen must be refused with a toast. A
 * chosen option must raise the server's vote count, show percentages on the results screen and
 * mark the poll as voted in the local DB. Each screen is reached with app.follow from the one
 * before, so the steps must run in this order.
 */
package com.melvovio.app.modules.voting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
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

/**
 * Voting (module 105): a vote is cast from the poll overview and the results show it.
 */
@RunWith(RobolectricTestRunner.class)
public class VotingTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void voteIsCountedAndTheResultShowsIt() {
        // deepCopy leaves seed poll 5921 untouched in the store, and the copy gets its own id, so
        // both polls are listed.
        JsonObject ended = app.server.store.find("votingpolls", "id", "5921").deepCopy();
        ended.addProperty("id", "5929");
        ended.addProperty("name", "Best talk of last year");
        // A start and end that both lie in the past are what make the overview give this copy the
        // closed status.
        ended.addProperty("scheduledfromtimestamp", "2020-01-01 09:00:00");
        ended.addProperty("scheduledtotimestamp", "2020-01-01 10:00:00");
        app.server.store.insert("votingpolls", ended);
        BaseActivity overview = FeedTesting.openAsAnna(app, Navigation.VOTING_POLL, new Bundle());
        assertEquals(overview.getString(R.string.feed_poll_closed),
                ((TextView) FeedTesting.inRow(FeedTesting.waitForText(app, overview, "Best talk of last year"), R.id.tv_status)).getText().toString());
        FeedTesting.clickRow(FeedTesting.waitForText(app, overview, "Which topic next year?"));
        Activity questions = app.follow(overview);

        questions.findViewById(R.id.bt_vote).performClick();
        // Nothing is checked yet, so the vote is refused with a toast and the screen stays open.
        assertEquals(questions.getString(R.string.feed_poll_answer_all), ShadowToast.getTextOfLatestToast());
        ((RadioButton) text(questions, "Sustainability")).setChecked(true);
        questions.findViewById(R.id.bt_vote).performClick();
        // A successful vote finishes the questions screen, and waiting for that lets the
        // submission reach the store before it is read.
        app.waitFor(questions::isFinishing);
        assertEquals("2", Store.text(app.server.store.find("votingpollquestionoptions", "id", "5942"), "answervotecount"));

        // On the results screen, 2 and 3 votes of 5 give 40% and 60%; text() fails the test when a
        // label is missing.
        Activity results = app.follow(questions);
        text(results, "40% (2)");
        text(results, "60% (3)");
        assertEquals("1", DB.getFirstObject("votingpolls", "id", "5921").get("isvotesubmitted"));
    }
}
