package com.melvovio.app.modules.notes;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.stubs.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.melvovio.app.testing.FeedTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes (module 35): the user's notes are fetched and listed, one is deleted by a swipe, and the
 * rest are mailed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void notesAreListedDeletedBySwipeAndMailed() {
        app.context.getSharedPreferences("melvovio7855", Context.MODE_PRIVATE).edit().putString("email", "anna@naseba.example").commit();
        BaseActivity notes = FeedTesting.openAsAnna(app, Navigation.NOTES_LIST, new Bundle());
        app.waitFor(() -> FeedTesting.findText(notes.getWindow().getDecorView(), "Ask about the slides") != null);
        text(notes, "Keynote");

        swipe((ListView) notes.findViewById(android.R.id.list), text(notes, "Ask about the slides"));
        app.waitFor(() -> app.server.store.where("_notes", "userid", "u9100").size() == 1);
        assertEquals(0, DB.getSize("note", "id", "5601"));

        shadowOf(notes).clickMenuItem(347);
        app.waitFor(() -> !app.server.store.rows("_notemails").isEmpty());
        String mail = Store.text(app.server.store.rows("_notemails").get(0), "body");
        assertTrue(mail, mail.contains("Keynote") && !mail.contains("Ask about the slides"));
        assertEquals("anna@naseba.example", Store.text(app.server.store.rows("_notemails").get(0), "email"));
    }

    /** Drags the row of the view to the right across more than half the list, as a finger does. */
    private void swipe(ListView list, View row) {
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + 10;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = {x, x + 40, x + list.getWidth() * 0.8f, x + list.getWidth() * 0.8f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, actions[i], xs[i], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
