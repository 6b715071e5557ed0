/*
 * Drives the ask-a-question flow under Robolectric against the test app's stub server, then reads
 * the resulting rows back from the server store and the local DB. The first two tests go the same
 * way: pick a session in the session list, follow it to that session's question list, and add a
 * question through FeedTesting.resultOf on the screen the list opens. The second test also reads
 * the new question's id from the store and opens the answer screen with it, so its answering half
 * depends on its asking half. The third test opens the answer screen directly on a seeded
 * question.
 */
package com.melvovio.app.modules.askaquestion;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovio.app.testing.FeedTesting.inRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ask a question (module 102): a question is sent from a session, listed, liked, and answered by
 * the session's speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AskAQuestionTest {

    /**
     * JUnit makes a new instance of this field for each test method, so every test gets its own
     * TestApp.
     */
    @Rule
    public final TestApp app = new TestApp();

    /**
     * Both asking tests type this text and then use it twice: to look the question up in the
     * server store, and as the text they wait for in the refreshed list.
     */
    private static final String QUESTION = "How do we register for next year?";

    /** A guest's question carries the name and company the guest typed; the list it opens empty refreshes again. */
    @Test
    public void guestQuestionCarriesTheTypedNameAndCompany() {
        // No login step runs in this test, unlike the other two, which is what makes the question
        // a guest's and the name and company fields available to type in.
        app.loadApp();
        app.enterEvent();
        // Deleting the session's questions from the server makes the list open empty, which sets
        // up the closing check that the swipe-refresh control is still enabled after the first
        // question arrives.
        app.server.store.delete("question", "question_sessionid", "5901");
        Bundle extras = new Bundle();
        extras.putString("eventid", TestApp.EVENT_ID);
        BaseActivity entry = app.openScreen(Navigation.ASK_A_QUESTION, extras);
        // The session list's first row is clicked; the second test asserts the question saved from
        // this row carries session 5901.
        shadowOf((ListView) entry.findViewById(R.id.lv_sessions)).performItemClick(0);
        Activity list = app.follow(entry);
        list.findViewById(R.id.rel_type_question).performClick();
        // The lambda runs against the add screen that the list opens, so the fields typed and the
        // menu click happen there, and the list sees the result afterwards.
        FeedTesting.resultOf(app, list, add -> {
            ((EditText) add.findViewById(R.id.tv_question)).setText(QUESTION);
            ((EditText) add.findViewById(R.id.et_name_attendee)).setText("Lee Park");
            ((EditText) add.findViewById(R.id.et_company_attendee)).setText("Acme");
            // Waiting until the add screen is finishing, not just idling, ensures the send has
            // finished before the store is searched.
            shadowOf(add).clickMenuItem(9000);
            app.waitFor(add::isFinishing);
        });
        JsonObject asked = app.server.store.find("question", "question_description", QUESTION);
        assertEquals("Lee Park", Store.text(asked, "question_askedbyname"));
        assertEquals("Acme", Store.text(asked, "question_askedbycompany"));
        // After the list receives the result it must show the new question; only then is the
        // refresh control checked.
        FeedTesting.waitForText(app, list, QUESTION);
        assertTrue(((SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh_layout)).isEnabled());
    }

    @Test
    public void questionIsSentListedLikedAndAnswered() {
        // The extras are empty here, so no eventid is passed by hand as in the guest test; the
        // registrant id asserted later (9100) is that of the user this helper opens the screen as.
        BaseActivity entry = FeedTesting.openAsAnna(app, Navigation.ASK_A_QUESTION, new Bundle());
        shadowOf((ListView) entry.findViewById(R.id.lv_sessions)).performItemClick(0);
        Activity list = app.follow(entry);
        // Waiting for a seeded question first makes sure the list has loaded before the add screen
        // is opened.
        FeedTesting.waitForText(app, list, "Will the slides be shared afterwards?");

        list.findViewById(R.id.rel_type_question).performClick();
        FeedTesting.resultOf(app, list, add -> {
            // Submitting with an empty question must show the localized prompt and store nothing
            // for registrant 9100; the assertNull proves no row was sent.
            shadowOf(add).clickMenuItem(9000);
            app.idle();
            text(add, Localization.getStringByName(add, Constants.AskAQuestionLabel.LABEL_PLEASE_TYPE_QUESTION));
            assertNull(app.server.store.find("question", "question_registrantid", "9100"));
            ((EditText) add.findViewById(R.id.tv_question)).setText(QUESTION);
            shadowOf(add).clickMenuItem(9000);
            app.waitFor(add::isFinishing);
        });
        FeedTesting.waitForText(app, list, QUESTION);
        JsonObject asked = app.server.store.find("question", "question_description", QUESTION);
        // The stored row links back to the session clicked on the first row (5901) and to the
        // asking user (9100).
        assertEquals("5901", Store.text(asked, "question_sessionid"));
        assertEquals("9100", Store.text(asked, "question_registrantid"));

        // The like icon is looked up inside the question's own row, so a like on another row would
        // not count.
        inRow(text(list, QUESTION), R.id.iv_like).performClick();
        // The row's counter is polled until it reads "1", then the server row's like_count must
        // match.
        app.waitFor(() -> "1".equals(((TextView) inRow(text(list, QUESTION), R.id.tv_like)).getText().toString()));
        assertEquals("1", Store.text(asked, "like_count"));

        // Switches to a second registrant (9101) so the answer comes from someone other than the
        // asker.
        FeedTesting.login(app, "sam@naseba.example", "sam2024", "u9101", "9101");
        Bundle question = new Bundle();
        question.putString("questionid", Store.text(asked, "id"));
        question.putString("eventid", TestApp.EVENT_ID);
        // The speaker role is passed as an extra; the last test passes the same role for a user
        // who is not the speaker and expects the answer to be refused.
        question.putString("registrant_role", "speaker");
        BaseActivity answer = app.openScreen(Navigation.ANSWER_QUESTION, question);
        // Menu item 9012 with an empty answer must show the prompt instead of sending.
        shadowOf(answer).clickMenuItem(9012);
        app.idle();
        text(answer, "Please type an answer.");
        ((EditText) answer.findViewById(R.id.edit_text_answer)).setText("Online, from March.");
        shadowOf(answer).clickMenuItem(9012);
        app.waitFor(answer::isFinishing);
        // The answer is checked in both places: the server flag turns to "1" and the local DB row
        // holds the answer text.
        assertEquals("1", Store.text(asked, "question_isanswered"));
        assertEquals("Online, from March.", DB.getFirstObject("question", "id", Store.text(asked, "id")).get("question_answer"));
    }

    @Test
    public void onlyTheSpeakerMayAnswer() {
        Bundle question = new Bundle();
        // Question 5971 is a seeded row that starts unanswered.
        question.putString("questionid", "5971");
        question.putString("registrant_role", "speaker");
        // Opened as the first test user, who claims the speaker role through the extra but is not
        // that question's speaker.
        BaseActivity answer = FeedTesting.openAsAnna(app, Navigation.ANSWER_QUESTION, question);
        ((EditText) answer.findViewById(R.id.edit_text_answer)).setText("I am not the speaker.");
        shadowOf(answer).clickMenuItem(9012);
        // A refused answer leaves the screen open, so isFinishing cannot be awaited; instead the
        // wait lasts until loader 100014 exists and no loader is still running.
        app.waitFor(() -> answer.getSupportLoaderManager().getLoader(100014) != null && !answer.getSupportLoaderManager().hasRunningLoaders());
        // The server flag and the local copy must both stay "0".
        assertEquals("0", Store.text(app.server.store.find("question", "id", "5971"), "question_isanswered"));
        assertEquals("0", DB.getFirstObject("question", "id", "5971").get("question_isanswered"));
    }
}
