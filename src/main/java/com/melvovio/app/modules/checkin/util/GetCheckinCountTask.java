package com.melvovio.app.modules.checkin.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.localization.Localization;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventid));
        try {
            JSONObject rsp = new JSONObject(Internet.request("checkin/count", params, context, true));
            if (!rsp.optString("status").equals("200")) {
                return false;
            }
            Parser.parseAndStore("checkincount", rsp.getJSONObject("data").getJSONArray("checkincount"), null,
                    "eventid = ?", new String[]{eventid});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void announce(Context context) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".checkin_count_updated"));
    }
}
