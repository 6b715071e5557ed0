/*
 * Can run as an AsyncTask for screens, with an optional LoadingCallback told of start, success or
 * failure. It can also run synchronously through refresh, for code already on a worker thread, as
 * CheckinRequest does after sending rows. Both paths share load and announce, so the broadcast
 * goes out only when load reports the counters stored.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.localization.Localization;

/**
 * Fetches the check-in counters of the current event (checkin/count: one row for the event, without
 * sessionid, and one per session) into the checkincount table, then sends the broadcast
 * &lt;package&gt;.checkin_count_updated that the check-in screens listen to.
 */
public class GetCheckinCountTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    @Nullable
    private final LoadingInterfaces.LoadingCallback callback;

    public GetCheckinCountTask(Context context) {
        this(context, null);
    }

    public GetCheckinCountTask(Context context, @Nullable LoadingInterfaces.LoadingCallback callback) {
        // Only the application context is kept, so a running task does not hold on to the screen
        // that started it.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.loadingStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return load(context);
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            announce(context);
        }
        if (callback != null) {
            if (loaded) {
                callback.loadingCompleted();
            } else {
                // Every failure reports the same connection message, whatever made load return
                // false.
                callback.loadingError(Localization.getStringByName(context, "general_alert_message_please_check_your_connection"));
            }
        }
    }

    /**
     * Loads the counters and tells the screens, on the calling thread.
     */
    @WorkerThread
    static void refresh(Context context) {
        if (load(context)) {
            announce(context);
        }
    }

    @WorkerThread
    private static boolean load(Context context) {
        String eventid = Event.getInstance().getId();
        RequestBuilder request = new RequestBuilder(context, "checkin/count")
                .addParameter("eventid", eventid)
                .updateClauseForTable("checkincount", "eventid = ?", new String[]{eventid})
                .parseResponseToLocalDB();
        // Runs the request on this thread. Success is judged by whether the processed data holds a
        // checkincount entry, so a reply without that table counts as a failure.
        request.executeOnCurrentThread();
        return request.getProcessedData().containsKey("checkincount");
    }

    private static void announce(Context context) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".checkin_count_updated"));
    }
}
