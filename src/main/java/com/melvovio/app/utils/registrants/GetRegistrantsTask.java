/*
 * Runs one registrant search as an AsyncTask. The callback hears loadingStarted on the main
 * thread, the request and storage run in the background, and the result string picks
 * loadingCompleted or loadingError.
 */
package com.melvovio.app.utils.registrants;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
 * Searches the event's registrants on the server (execute(query)). The result replaces the event's
 * rows of tmp_registrant, which the search screens list; registrantmetavalue, registrantcategory and
 * registranteseatingdata that come with it are stored too.
 */
public class GetRegistrantsTask extends AsyncTask<String, Void, String> {

    private final LoadingInterfaces.LoadingCallback callback;
    private final Activity activity;
    private final String endpoint;
    private final List<BasicNameValuePair> extraParams;

    public GetRegistrantsTask(LoadingInterfaces.LoadingCallback callback, Activity activity) {
        this(callback, activity, "registrant/search", new ArrayList<BasicNameValuePair>());
    }

    public GetRegistrantsTask(LoadingInterfaces.LoadingCallback callback, Activity activity, String endpoint,
                              @NonNull List<BasicNameValuePair> extraParams) {
        this.callback = callback;
        this.activity = activity;
        this.endpoint = endpoint;
        this.extraParams = extraParams;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the main thread before doInBackground starts.
        callback.loadingStarted();
    }

    /**
     * Gives null on success, else the error to show.
     */
    @Nullable
    @Override
    protected String doInBackground(String... query) {
        String eventid = Event.getInstance().getId();
        // Copying the list keeps eventid and query from being added to the caller's list.
        List<NameValuePair> params = new ArrayList<NameValuePair>(extraParams);
        params.add(new BasicNameValuePair("eventid", eventid));
        // execute must be given at least one string; only the first is used as the query.
        params.add(new BasicNameValuePair("query", query[0]));
        try {
            JSONObject rsp = new JSONObject(Internet.request(endpoint, params, activity, true));
            if (!"200".equals(rsp.optString("status"))) {
                // If the answer has no "error" field this returns "", which is not null, so
                // loadingError is still called, with an empty message.
                return rsp.optString("error");
            }
            JSONObject data = rsp.getJSONObject("data");
            // The stored rows are limited to the current event by the "eventid = ?" condition.
            Parser.parseAndStore("tmp_registrant", data.getJSONArray("registrant"), null, "eventid = ?", new String[]{eventid});
            for (String table : new String[]{"registrantmetavalue", "registrantcategory", "registranteseatingdata"}) {
                // The extra tables are optional; any that the answer leaves out are skipped.
                if (data.has(table)) {
                    Parser.parseAndStore(table, data.getJSONArray(table));
                }
            }
            return null;
        } catch (Exception e) {
            // Every failure, whether in the request, the JSON or a missing "data" or "registrant",
            // gives the same localized connection message.
            return Localization.getStringByName(activity, "general_alert_message_please_check_your_connection");
        }
    }

    @Override
    protected void onPostExecute(@Nullable String error) {
        if (error == null) {
            callback.loadingCompleted();
        } else {
            callback.loadingError(error);
        }
    }
}
