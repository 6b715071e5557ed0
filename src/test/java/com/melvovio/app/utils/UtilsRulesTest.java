/*
 * Exercises several helpers in the utils package against Robolectric shadows: the list adapter's
 * filter and row views, the checkbox adapter's reporting of checked ids, the connectivity
 * receiver's rebroadcast and queue check, BackgroundTaskUtil's call order for finished and stopped
 * work, and how notifications replace one another. Each test builds its own inputs and reads
 * results back through shadows or the database, so the tests share no state beyond the TestApp
 * rule.
 */
package com.melvovio.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.CheckboxCell;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Runs a query through the adapter's asynchronous filter and returns the rows the adapter
     * shows once the filter has published its results.
     */
    private List<Object> filtered(TCListObject.TCListObjectAdapter adapter, String query) {
        boolean[] done = {false};
        // The filter reports completion through this listener on another thread; the one-element
        // array lets the lambda set a flag that waitFor can poll.
        adapter.getFilter().filter(query, count -> done[0] = true);
        app.waitFor(() -> done[0]);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        return shown;
    }

    /** The filter keeps matching rows (text, sub lines or search text) with their section headers only. */
    @Test
    public void listFilterKeepsMatchesAndTheirHeaders() {
        TCListObject ann = new TCListObject("1", "Ann", "Lee", "Acme", null);
        TCListObject bob = new TCListObject("2", "Bob", "Ames", null, null);
        // carl's name and sub lines contain no "keynote", so the second query can only match
        // through the search text set here.
        TCListObject carl = new TCListObject("3", "Carl", "Diaz", null, "").setSearch("keynote");
        List<Object> items = new ArrayList<>(Arrays.asList("A", ann, bob, "C", carl));
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(app.context, items, TCListObject.TCListObjectAdapter.ICON_INITIALS);

        // "AMES" finds bob through his sub line "Ames", with case ignored. The "C" header is
        // dropped because no row under it matches.
        assertEquals(Arrays.asList("A", bob), filtered(adapter, "AMES"));
        assertEquals(Arrays.asList("C", carl), filtered(adapter, "keynote"));
        // With no match, no header is kept either, so the list comes back empty.
        assertEquals(Arrays.asList(), filtered(adapter, "zzz"));
        // The removal happens while the "a" filter is active, and the empty query afterwards shows
        // that bob is gone from the full list, not only from the filtered view.
        filtered(adapter, "a");
        adapter.remove(bob);
        assertEquals(Arrays.asList("A", ann, "C", carl), filtered(adapter, ""));

        // A row without an image shows the initials of its name (first name + last name in sub1).
        View row = adapter.getView(1, null, new FrameLayout(app.context));
        // Position 1 is ann after the removal: "A" from the first name plus "L" from sub1 "Lee"
        // gives "AL".
        assertEquals("AL", ((TextView) row.findViewById(R.id.initial)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
        // ann has "Acme" as sub2, so that line is shown. Position 3 is carl, whose sub2 is null,
        // so it is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.sub2).getVisibility());
        assertEquals(View.GONE, adapter.getView(3, null, new FrameLayout(app.context)).findViewById(R.id.sub2).getVisibility());
    }

    /** With leavesOnly only childless rows are checkable, and each change reports all checked ids. */
    @Test
    public void checkboxAdapterReportsCheckedLeaves() {
        TCListObject leaf = new TCListObject("group:1", "Leaf", null, null, null);
        // The leaf and parent rows differ only in this childcount value in extra.
        leaf.extra = "childcount:0";
        TCListObject parent = new TCListObject("group:2", "Parent", null, null, null);
        parent.extra = "childcount:3";
        List<List<String>> reported = new ArrayList<>();
        // The listener gets the full list of checked ids after each change; the final true turns
        // on leavesOnly.
        TCCheckboxAdapter adapter = new TCCheckboxAdapter(app.context, new ArrayList<>(Arrays.asList(leaf, parent)), reported::add, true);
        // An id that matches no row can be preset. It stays in every report, before the ids
        // checked afterwards.
        adapter.setIds(Arrays.asList("group:9"));

        View leafRow = adapter.getView(0, null, new FrameLayout(app.context));
        assertTrue(leafRow instanceof CheckboxCell);
        assertFalse(adapter.getView(1, null, new FrameLayout(app.context)) instanceof CheckboxCell);
        leafRow.performClick();
        // The first click appends the leaf's id after the preset one.
        assertEquals(Arrays.asList("group:9", "group:1"), reported.get(0));
        leafRow.performClick();
        // The second click unchecks the leaf, so only the preset id is left.
        assertEquals(Arrays.asList("group:9"), reported.get(1));
    }

    /** The app's connectivity receiver passes the state on as <package>.NETWORK_(DIS)CONNECTED. */
    @Test
    public void connectivityChangesAreBroadcastToTheApp() {
        ConnectivityManager cm = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String pkg = app.context.getPackageName();

        // The shadow swaps the active network info before the system broadcast is sent, so the
        // receiver reads the new state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receiver and records the broadcast it sends.
        app.idle();
        assertFalse(NetworkChangeReceiver.isOnline(app.context));
        assertEquals(pkg + "." + NetworkChangeReceiver.NETWORK_DISCONNECTED, lastBroadcast());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
        assertEquals(pkg + "." + NetworkChangeReceiver.NETWORK_CONNECTED, lastBroadcast());
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app.context).getBroadcastIntents();
        // The shadow's list also holds the CONNECTIVITY_ACTION intent the test sent itself. The
        // receiver's broadcast comes after it, so it is the last entry. If nothing had been sent,
        // this would throw.
        return sent.get(sent.size() - 1).getAction();
    }

    /** Unsynced offline work (check-ins, favorites, ...) keeps the queue from being clear. */
    @Test
    public void queueIsClearOnlyWithoutUnsyncedRows() {
        // A fresh database has no pending rows, so the queue starts out clear.
        assertTrue(NetworkChangeReceiver.isQueueClear(app.context));
        ContentValues checkin = new ContentValues();
        checkin.put("id", "c1");
        checkin.put("synced", "0");
        DB.insert("checkins", checkin);
        assertFalse(NetworkChangeReceiver.isQueueClear(app.context));
        checkin.put("synced", "1");
        // Flipping synced to "1" on the same row clears the queue again.
        DB.update("checkins", checkin, "id = 'c1'");
        assertTrue(NetworkChangeReceiver.isQueueClear(app.context));
        ContentValues favorite = new ContentValues();
        favorite.put("tableid", "x");
        // favoritesv2 marks pending rows with a column named isSynced instead of synced.
        favorite.put("isSynced", "0");
        DB.insert("favoritesv2", favorite);
        assertFalse(NetworkChangeReceiver.isQueueClear(app.context));
    }

    /** An operation runs pre, perform, post in order; a stopped one ends in cancelTask, not postTask. */
    @Test
    public void backgroundOperationsFinishOrCancel() throws Exception {
        List<String> calls = new ArrayList<>();
        // The latch holds the "slow" perform step until stopOperation has been called, so the stop
        // always lands while the work is still running.
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTaskUtil.IBackgroundTask task = new BackgroundTaskUtil.IBackgroundTask() {
            public void preTask(String id) {
                calls.add("pre " + id);
            }

            public Object performTask(String id, Object input) {
                try {
                    if (id.equals("slow")) {
                        release.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the work with a null result instead of
                    // throwing.
                    return null;
                }
                return input + "!";
            }

            public void postTask(String id, Object output) {
                calls.add("post " + output);
            }

            public void cancelTask(String id, Object input) {
                calls.add("cancel " + input);
            }

            public Context getContext() {
                return app.context;
            }
        };

        BackgroundTaskUtil.performOperation(task, "quick", "a");
        // Idling lets the background result reach postTask, which gets the output "a!" rather than
        // the input.
        app.idle();
        assertEquals(Arrays.asList("pre quick", "post a!"), calls);

        calls.clear();
        BackgroundTaskUtil.performOperation(task, "slow", "b");
        // While the slow task is blocked on the latch, it is reported as going on.
        assertTrue(BackgroundTaskUtil.isOperationGoingOn("slow"));
        BackgroundTaskUtil.stopOperation("slow");
        // The task is released only after the stop, so performTask returns normally. The finish is
        // still routed to cancelTask with the original input "b", and postTask is never called.
        release.countDown();
        app.idle();
        assertFalse(BackgroundTaskUtil.isOperationGoingOn("slow"));
        assertEquals(Arrays.asList("pre slow", "cancel b"), calls);
    }

    /** Chat notifications are one per conversation; other notifications each stand alone; a tap opens the intent. */
    @Test
    public void notificationsReplacePerConversation() {
        NotificationManager nm = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(app.context, SplashPicker.class);
        // Both calls use id 12, so the second notification replaces the first. The replacement
        // shows the later text.
        Notifications.showNotification(app.context, 12, "Anna", "Hi", open, R.drawable.icon);
        Notifications.showNotification(app.context, 12, "Anna", "Are you there?", open, R.drawable.icon);
        // These two calls pass different ids, "1" and "2", so each one adds a notification. With
        // the single chat notification, that makes three in all.
        Notifications.createNotification(app.context, open, "1", "App", "News", R.drawable.icon, 0L);
        Notifications.createNotification(app.context, open, "2", "App", "More news", R.drawable.icon, 0L);

        assertEquals(3, shadowOf(nm).getAllNotifications().size());
        // A null tag with id 12 looks up the chat notification.
        Notification chat = shadowOf(nm).getNotification(null, 12);
        assertEquals("Are you there?", shadowOf(chat).getContentText().toString());
        // The shadow of the PendingIntent gives back the intent that a tap would launch.
        Intent tapped = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(SplashPicker.class.getName(), tapped.getComponent().getClassName());
    }
}
