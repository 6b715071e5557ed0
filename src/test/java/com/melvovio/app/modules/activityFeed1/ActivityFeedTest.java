/*
 * Runs the activity feed screens under Robolectric as the logged-in test user. Screens are opened
 * through open or a launcher, then driven through their rows, menus and the screens they open for
 * a result. Posting and commenting run inside FeedTesting.resultOf: the action fills the add
 * screen and waits until it is finishing, so the feed receives its result afterwards. Each change
 * is checked both in the server store and in the rows on screen.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.ModulesTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.melvovio.app.testing.FeedTesting.inRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The activity feed (module 103) against the stand-in server: posting, liking, commenting and
 * following a topic; and the old feed (module 94).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Opens the given screen with no extras, as the logged-in test user.
     */
    private BaseActivity open(String screen) {
        return FeedTesting.openAsAnna(app, screen, new Bundle());
    }

    @Test
    public void newPostIsListedOnTopAndLikeRaisesItsCount() {
        BaseActivity feed = open(Navigation.NEW_ACTIVITY_FEED);
        text(feed, "Welcome to the Naseba Summit");
        text(feed, Localization.getStringByName(feed, "activityfeed_label_on_your_mind")).performClick();
        FeedTesting.resultOf(app, feed, add -> {
            // Sending with an empty text only shows the error toast; the add screen stays open for
            // the real post that follows.
            shadowOf(add).clickMenuItem(0);
            assertEquals(Localization.getStringByName(add, "general_alert_message_something_wrong"), ShadowToast.getTextOfLatestToast());
            ((EditText) add.findViewById(R.id.et_post_text)).setText("Hello from the test");
            shadowOf(add).clickMenuItem(0);
            app.waitFor(add::isFinishing);
        });
        // The newest stored post by the user is the one just sent, and its source type is
        // attendee.
        List<JsonObject> posted = app.server.store.where("ActivityFeed", "RegistrantId", "9100");
        assertEquals("attendee", Store.text(posted.get(posted.size() - 1), "SourceType"));
        // The new post is the first child of the list, which puts it on top.
        TextView first = (TextView) ((android.support.v7.widget.RecyclerView) feed.findViewById(R.id.rv_posts)).getChildAt(0).findViewById(R.id.tv_post_text);
        assertEquals("Hello from the test", first.getText().toString());

        inRow(first, R.id.iv_like).performClick();
        // The like count changes only after the server answers, hence the wait. The row is looked
        // up again each time, in case the list has rebound it.
        app.waitFor(() -> "1".equals(((TextView) inRow(text(feed, "Hello from the test"), R.id.tv_like)).getText().toString()));
        assertEquals(1, app.server.store.where("_postlikes", "registrantid", "9100").size());
    }

    @Test
    public void commentRaisesTheReplyCount() {
        // A liked post without a source type is listed too.
        JsonObject lunch = app.server.store.find("ActivityFeed", "id", "5811").deepCopy();
        lunch.addProperty("id", "5819");
        lunch.addProperty("PostId", "5819");
        lunch.addProperty("PostText", "Lunch+is+ready");
        lunch.addProperty("TimeStampCreated", "2024-11-12 09:00:00");
        lunch.remove("SourceType");
        app.server.store.insert("ActivityFeed", lunch);
        BaseActivity feed = open(Navigation.NEW_ACTIVITY_FEED);
        text(feed, "Lunch is ready");
        inRow(text(feed, "Welcome to the Naseba Summit"), R.id.iv_reply).performClick();
        FeedTesting.resultOf(app, feed, add -> {
            ((EditText) add.findViewById(R.id.et_post_text)).setText("Where is room B?");
            shadowOf(add).clickMenuItem(0);
            app.waitFor(add::isFinishing);
        });
        // The reply count is 2 both on screen and in the store, and the new comment points to its
        // parent through ParentPostId.
        assertEquals("2", ((TextView) inRow(text(feed, "Welcome to the Naseba Summit"), R.id.tv_reply)).getText().toString());
        assertEquals("2", Store.text(app.server.store.find("ActivityFeed", "id", "5811"), "ReplyCount"));
        assertNotNull(app.server.store.find("ActivityFeed", "ParentPostId", "5811"));
    }

    @Test
    public void filterLeavesOutTheUncheckedSources() {
        BaseActivity feed = open(Navigation.NEW_ACTIVITY_FEED);
        text(feed, "Welcome to the Naseba Summit");
        // The menu item opens the source filter. The short idle lets the dialog's list lay out its
        // rows before the first one is clicked, and OK then applies the filter.
        shadowOf(feed).clickMenuItem(2);
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        filter.getListView().performItemClick(filter.getListView().getChildAt(0), 0, 0);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        // findText returns null instead of failing, so it can show that the welcome post is gone
        // while another post stays listed.
        assertNull(FeedTesting.findText(feed.getWindow().getDecorView(), "Welcome to the Naseba Summit"));
        text(feed, "See you at the keynote");
    }

    @Test
    public void followedTopicIsStoredAndGetsItsOwnTab() {
        BaseActivity feed = open(Navigation.NEW_ACTIVITY_FEED);
        FeedTesting.clickRow(text(feed, "Artificial intelligence"));
        // Following a topic is stored locally as Subscribed '1' for its channel, and on the server
        // against the user.
        app.waitFor(() -> DB.getSize("Topics", "Subscribed = '1' AND ChannelId", "ch-ai") == 1);
        app.idle();
        assertEquals("9100", Store.text(app.server.store.find("_topicsubs", "channelid", "ch-ai"), "registrantid"));
        ActivityFeedBase base = (ActivityFeedBase) feed.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // The followed topic's fragment is second in the list, and the pager ends up at index 2.
        assertEquals("ch-ai", base.fragments.get(1).fr.getArguments().getString("id"));
        assertEquals(2, ((android.support.v4.view.ViewPager) base.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void postDetailShowsCommentsAndLikeGoesBackToTheFeed() {
        BaseActivity feed = open(Navigation.NEW_ACTIVITY_FEED);
        text(feed, "Welcome to the Naseba Summit").performClick();
        FeedTesting.resultOf(app, feed, detail -> {
            FeedTesting.waitForText(app, detail, "Great to be here!");
            detail.findViewById(R.id.iv_like).performClick();
            // The like is made on the post detail. Once the detail closes, the feed row shows the
            // same count.
            app.waitFor(() -> "4".equals(((TextView) detail.findViewById(R.id.tv_like)).getText().toString()));
        });
        assertEquals("4", ((TextView) inRow(text(feed, "Welcome to the Naseba Summit"), R.id.tv_like)).getText().toString());
    }

    @Test
    public void wallStartsWithTheSpeakerFollowForANewUserAndKeepsItsTitle() {
        FeedTesting.loginAnna(app);
        ModulesTesting.loadEvent(app);
        BaseActivity wall = ModulesTesting.openLauncher(app, "5132");
        // For a new user the wall first shows speakers to follow. The row's status text changes to
        // the unfollow label after the follow is stored on the server.
        TextView follow = inRow(text(wall, "Sam Okafor"), R.id.tv_status);
        follow.performClick();
        app.waitFor(() -> Localization.getStringByName(wall, "activityfeed_action_unfollow").equals(follow.getText().toString()));
        assertEquals("9100", Store.text(app.server.store.find("_speakerfollows", "speakerid", "5951"), "registrantid"));

        // Next leads on to the topics, and their Next to the wall, whose topics tab leaves its title
        shadowOf(wall).clickMenuItem(111);
        app.idle();
        shadowOf(wall).clickMenuItem(1);
        app.idle();
        text(wall, "Welcome to the Naseba Summit");
        assertEquals("Activity feed", wall.getSupportActionBar().getTitle());
        // A user who follows a speaker enters the wall itself
        assertEquals(Navigation.NEW_ACTIVITY_FEED, LauncherUtil.getNavigationObject(wall, DB.getFirstObject("launchers", "id", "5132")).clazz);
    }

    @Test
    public void oldFeedLikeIsCountedAndNewPostListed() {
        BaseActivity feed = open(Navigation.ACTIVITY_FEED);
        TextView post = text(feed, "Coffee is served in the foyer.");
        // The old feed keeps its posts in the posts table. A like raises numberoflikes there and
        // in the row's count.
        inRow(post, R.id.likes).performClick();
        app.idle();
        assertEquals("2", Store.text(app.server.store.find("posts", "id", "5821"), "numberoflikes"));
        assertEquals("2", ((TextView) inRow(text(feed, "Coffee is served in the foyer."), R.id.likesTxt)).getText().toString());

        // A new post is listed (the feed is opened again, as it refreshes when it comes back)
        FeedTesting.clickRow(text(feed, "Comment"));
        FeedTesting.resultOf(app, feed, add -> {
            ((EditText) add.findViewById(R.id.et_post_text)).setText("Who joins the city walk?");
            // On this add screen the post is sent with menu item 1, not 0 as on the new feed.
            shadowOf(add).clickMenuItem(1);
            app.waitFor(add::isFinishing);
        });
        // Opening the feed again with the same extras lists the new post.
        text(app.openScreen(Navigation.ACTIVITY_FEED, feed.getIntent().getExtras()), "Who joins the city walk?");
    }
}
