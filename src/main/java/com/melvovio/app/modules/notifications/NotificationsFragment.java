/*
 * Lists the current user's messages and the current event's push notifications from the local
 * tables "messages" and "push", and refreshes them from the server each time the screen resumes.
 * onResume shows the stored rows at once, runs sync on a new thread, and then redraws on the main
 * thread if the fragment is still attached. sync asks the server only for rows above the highest
 * stored ids, which lastId reads. show fills the shared adapter, marks what it loaded as read and
 * broadcasts a launcher update for module type 65.
 */
package com.melvovio.app.modules.notifications;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.receiver.NewMessageActivity;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

/**
 * The notifications module (65): the user's messages and the event's push notifications, newest
 * first. Showing them marks them read, which clears the launcher badge.
 */
public class NotificationsFragment extends BaseFragment {

    /**
     * Created in onCreateView and used by both show and the click listener, so show must not run
     * before the view exists.
     */
    private ArrayAdapter<TCObject> adapter;

    /**
     * Fetches the push notifications of the current event and the user's messages that are newer
     * than the stored ones into the tables "push" and "messages". Off the main thread it returns
     * when they are stored, and a new message is shown in a dialog while the app is on screen.
     */
    public static void sync(@Nullable Context context) {
        // A null context or a null or empty event id returns before any request is built.
        String eventid = Event.getInstance().getId();
        if (context == null || StringUtil.isNullOREmpty(eventid)) {
            return;
        }
        // Read before the request, so that after a blocking request a higher maximum means a
        // message arrived during this sync.
        String lastMessage = lastId("messages");
        RequestBuilder request = new RequestBuilder(context, "notifications/get")
                .addParameter("eventid", eventid)
                .addParameter("userid", UserModule.getUserId(context))
                .addParameter("lastpushid", lastId("push"))
                .addParameter("lastmessageid", lastMessage)
                .parseResponseToLocalDB()
                .disableErrorDialog();
        // Only the worker-thread path waits for the request and compares ids. A main-thread call
        // starts the request and returns without the new-message check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            request.execute();
        } else {
            request.executeOnCurrentThread();
            String newest = lastId("messages");
            // The ids are compared as strings. For example, "41" before and "43" after opens the
            // new-message screen for "43", but only while an activity of the app is visible.
            if (!newest.equals(lastMessage) && TCApplication.isActivityVisible()) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity;
                // onResume passes the application context.
                context.startActivity(new Intent(context, NewMessageActivity.class).putExtra("id", newest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Adding 0 makes SQLite compare ids as numbers, so "10" ranks above "9". The "0" passed to get
     * is the fallback for a row without an id value. The table name is concatenated, and only the
     * literals "messages" and "push" are passed in.
     */
    private static String lastId(String table) {
        return DB.getQueryFromDb("SELECT MAX(id + 0) AS id FROM " + table).get(0).get("id", "0");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_with_empty, container, false);
        ((TextView) v.findViewById(R.id.noitems)).setText(R.string.no_notifications);
        // getView is overridden so each row shows chosen fields rather than the TCObject's
        // toString.
        adapter = new ArrayAdapter<TCObject>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TCObject item = getItem(position);
                // Push rows have only a message, user messages a title and a description
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.has("title") ? item.get("title") : item.get("message"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.get("description"));
                return row;
            }
        };
        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setEmptyView(v.findViewById(R.id.noitems));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A user message opens its detail; push rows have no more to show
                TCObject item = adapter.getItem(position);
                // Only rows with a title open a detail; their id goes to the NOTI_DETAIL screen.
                if (item.has("title")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", item.get("id"));
                    Navigation.open(getActivity(), intent, Navigation.NOTI_DETAIL, getString(R.string.detail));
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored rows show before the network round trip, and are shown again once sync returns.
        show();
        // Taken on the main thread before the worker starts, because getContext returns null once
        // the fragment is detached.
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sync(context);
                // getActivity is null if the fragment was detached during sync. isAdded is checked
                // again on the UI thread because detaching can happen between the post and the
                // run.
                Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void show() {
        Context c = getContext();
        String eventid = Event.getInstance().getId();
        String userid = UserModule.getUserId(c);
        // Cleared first because show runs twice per resume, and rows would otherwise be listed
        // twice.
        adapter.clear();
        ContentValues read = new ContentValues();
        read.put("read", "1");
        // Without a user id only the event's push rows are listed.
        if (userid != null) {
            // Messages are ordered by creation time as a number, newest first, and all of them
            // come before all push rows rather than being merged by time.
            adapter.addAll(DB.getListFromDb("messages", "deleted = '0' AND userid", userid, "timestampcreated + 0 DESC"));
            DB.update("messages", read, "userid = ?", new String[]{userid});
        }
        adapter.addAll(DB.getListFromDb("push", "eventid", eventid, "id + 0 DESC"));
        // Marks every push row of the event as read, including ones the screen has not drawn yet.
        DB.update("push", read, "eventid = ?", new String[]{eventid});

        Bundle extra = new Bundle();
        extra.putString("MODULE_TYPE_ID", "65");
        // The action string is prefixed with the package name; MODULE_TYPE_ID "65" names this
        // module in the launcher update.
        ApplicationUtil.sendLocalBroadCast(c, c.getPackageName() + "ACTION_UPDATE_LAUNCHER", extra);
    }
}
