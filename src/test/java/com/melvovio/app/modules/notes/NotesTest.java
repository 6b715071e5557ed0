/*
 * Drives the notes list, detail and add screens against the stub server. Listed notes come from
 * the server, a swipe deletes one note both locally and on the server, a menu action mails the
 * remaining notes, and a note saved from the add screen is stored locally with the event id and
 * sent with the user id. The swipe helper builds raw touch events, so the list's own gesture
 * handling runs. The second test keeps the list activity under an ActivityController, so it can be
 * paused while the add screen is in front and resumed before the new note is looked for.
 */
package com.melvovio.app.modules.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.text;
import static com.melvovio.app.testing.ModulesTesting.loadEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes (module 35): the user's notes are fetched and listed, one is deleted by a swipe, and the
 * rest are mailed; a note is written, sent, listed and opened, an empty one is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void notesAreListedDeletedBySwipeAndMailed() {
        // The mail check below expects this stored address as the recipient.
        app.context.getSharedPreferences("melvovio7855", Context.MODE_PRIVATE).edit().putString("email", "anna@naseba.example").commit();
        BaseActivity notes = FeedTesting.openAsAnna(app, Navigation.NOTES_LIST, new Bundle());
        app.waitFor(() -> FeedTesting.findText(notes.getWindow().getDecorView(), "Ask about the slides") != null);
        text(notes, "Keynote");
        // In the content box (tablets, the slide-in launcher) a note opens over the list, and back
        // shows the list again.
        Navigation.open(notes, new Intent().putExtra("id", "5602"), Navigation.NOTES_DETAIL, "Keynote", Navigation.OpenType.ContextBox, false);
        notes.getSupportFragmentManager().executePendingTransactions();
        notes.getSupportFragmentManager().popBackStackImmediate();
        app.waitFor(() -> FeedTesting.findText(notes.getWindow().getDecorView(), "Ask about the slides") != null);

        // Swiping this row deletes note 5601. Afterwards one note for the user remains on the
        // server and none remains locally under that id.
        swipe((ListView) notes.findViewById(android.R.id.list), text(notes, "Ask about the slides"));
        app.waitFor(() -> app.server.store.where("_notes", "userid", "u9100").size() == 1);
        assertEquals(0, DB.getSize("note", "id", "5601"));

        // The mail must hold only the notes left after the delete.
        shadowOf(notes).clickMenuItem(347);
        app.waitFor(() -> !app.server.store.rows("_notemails").isEmpty());
        String mail = Store.text(app.server.store.rows("_notemails").get(0), "body");
        assertTrue(mail, mail.contains("Keynote") && !mail.contains("Ask about the slides"));
        assertEquals("anna@naseba.example", Store.text(app.server.store.rows("_notemails").get(0), "email"));
    }

    @Test
    public void noteWrittenInMyNotesIsStoredSentListedAndOpened() {
        FeedTesting.loginAnna(app);
        loadEvent(app);
        Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(app.context, DB.getFirstObject("launchers", "id", "5108"));
        // The list activity is built from the launcher row's navigation object, with the target
        // class in the clazz extra. The controller is kept so the activity can be paused and
        // resumed below.
        ActivityController<BaseActivity> list = app.build(BaseActivity.class, new Intent(app.context, BaseActivity.class).putExtras(nav.intent).putExtra("clazz", nav.clazz));
        BaseActivity notes = list.get();
        FeedTesting.waitForText(app, notes, "Ask about the slides");

        notes.findViewById(R.id.add_button).performClick();
        // The list is paused while the add screen is in front.
        list.pause();
        Activity add = app.follow(notes);
        ((EditText) add.findViewById(R.id.title)).setText("Greenway booth");
        ((EditText) add.findViewById(R.id.text)).setText("Ask for the price list.");
        // Saving finishes the add screen and writes the note locally at once. The server copy
        // arrives later, hence the waitFor.
        shadowOf(add).clickMenuItem(350);
        assertTrue(add.isFinishing());
        TCObject note = DB.getFirstObject("note", "title", "Greenway booth");
        assertEquals("Ask for the price list.", note.get("text"));
        assertEquals(TestApp.EVENT_ID, note.get("eventid"));
        app.waitFor(() -> app.server.store.find("_notes", "title", "Greenway booth") != null);
        assertEquals("u9100", Store.text(app.server.store.find("_notes", "title", "Greenway booth"), "userid"));

        // Resuming the list and idling lets it show the new note before its row is clicked.
        list.resume();
        app.idle();
        clickRow(text(notes, "Greenway booth"));
        text(app.follow(notes), "Ask for the price list.");
    }

    @Test
    public void emptyNoteIsNotStored() {
        Bundle extras = new Bundle();
        extras.putString("type", "note");
        BaseActivity add = FeedTesting.openAsAnna(app, Navigation.NOTES_ADD, extras);
        ((EditText) add.findViewById(R.id.text)).setText("  ");
        // A note whose text is only spaces, with no title set, is dropped on save, which leaves
        // the note table empty.
        shadowOf(add).clickMenuItem(350);
        assertTrue(add.isFinishing());
        assertEquals(0, DB.getSize("note"));
    }

    /** Drags the row of the view to the right across more than half the list, as a finger does. */
    private void swipe(ListView list, View row) {
        // The text view passed in may be nested. Climbing to the list's direct child gives the row
        // view that the list hit-tests.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The touch starts 10 px inside the row's left edge, at its vertical middle.
        float x = at[0] + 10;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The x positions are: down, a 40 px move to start the drag, a move to 80% of the list
        // width, and up at that same point. For example, on a 480 px list the finger ends 384 px
        // right of where it began.
        float[] xs = {x, x + 40, x + list.getWidth() * 0.8f, x + list.getWidth() * 0.8f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Event times step 100 ms apart from a single down time, so the four events form one
            // gesture.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, actions[i], xs[i], y, 0));
        }
        // Idling the main looper for 2 s lets any work that the swipe posted or delayed run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
