/*
 * Checks that the leaderboard lists people in the order of the served Position values, and that
 * tapping a row opens that person's standing with the served points. The test loads the app,
 * enters the event, rewrites three ranking rows in the stub server store, and then opens the
 * screen through Navigation.
 */
package com.melvovio.app.modules.leaderboard;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The leaderboard lists the served ranking in order and opens a person's standing.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void listsTheServedRankingAndOpensAStanding() {
        app.loadApp();
        app.enterEvent();
        // Positions are assigned out of id order (5993 first, 5992 last), so a list that followed
        // id order would fail the checks.
        app.server.store.find("LeaderBoard", "id", "5993").addProperty("Points", "130");
        app.server.store.find("LeaderBoard", "id", "5993").addProperty("Position", "1");
        app.server.store.find("LeaderBoard", "id", "5991").addProperty("Position", "2");
        app.server.store.find("LeaderBoard", "id", "5992").addProperty("Position", "3");
        BaseActivity board = app.openScreen(Navigation.LEADER_BOARD, null);
        ListView list = (ListView) board.findViewById(R.id.lv_leaderboard);
        // Child 0 holds the row with Position 1, and child 2 holds the row with Position 3.
        assertEquals("Sam Okafor", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Anna Peeters", ((TextView) list.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());

        shadowOf(list).performItemClick(0);
        Activity standing = app.follow(board);
        text(standing, "Sam Okafor");
        // The standing shows the Points value set above, followed by the word points.
        text(standing, "130 points");
    }
}
