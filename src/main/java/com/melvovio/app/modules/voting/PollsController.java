/*
 * The fragment picks the path. A fragment that implements LoaderCallbacks has loader 200001
 * restarted, and perform, the Operation entry, downloads when online and then returns the stored
 * polls. The activity feed gets a background download followed by a main-thread refresh. vote
 * sends one poll's answers through an asynchronous request.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.JSONAsyncLoader;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Loads the event's polls (with their questions and options) from the server into the voting
 * tables and sends votes. The poll overview gets the polls through loader 200001; the activity
 * feed gets its poll strip refreshed.
 */
public class PollsController implements JSONAsyncLoader.Operation {

    /**
     * Serves both as the loader id and as the id inside the request object handed to the loader.
     */
    private static final int LOADER_POLLS = 200001;

    private final Fragment fragment;
    private final Context context;

    public PollsController(Fragment fragment) {
        this.fragment = fragment;
        // The fragment must be attached when constructed, or getActivity() is null here. Only the
        // application context is kept.
        this.context = fragment.getActivity().getApplicationContext();
    }

    /**
     * The fragment is cast to LoaderCallbacks<Object>, which cannot be checked at run time.
     */
    @SuppressWarnings("unchecked")
    public void requestPolls() {
        // This check comes first, so a feed fragment that also implements LoaderCallbacks takes
        // the loader path.
        if (fragment instanceof LoaderManager.LoaderCallbacks) {
            Bundle args = new Bundle();
            args.putParcelable("votingRequestObject", new AsyncInputOperations(LOADER_POLLS, null));
            // restartLoader replaces any loader with this id and its data, and forceLoad starts
            // the load at once.
            fragment.getActivity().getSupportLoaderManager()
                    .restartLoader(LOADER_POLLS, args, (LoaderManager.LoaderCallbacks<Object>) fragment).forceLoad();
        } else if (fragment instanceof ActivityFeedFragment) {
            // A plain thread, because download blocks the thread it runs on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The feed is refreshed only when the server returned votingpolls. Otherwise
                    // it is left as it was.
                    if (download()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have left its activity during the download, so
                                // the refresh is skipped then.
                                if (fragment.isAdded()) {
                                    ((ActivityFeedFragment) fragment).updateVotingPoll();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Nullable
    @Override
    public Object perform(@Nullable AsyncInputOperations input) {
        // Offline, the stored polls are returned with the status "dbsuccess", even when none are
        // stored.
        if (!Check.isConnectedToInternet(context)) {
            return new VotingResponseObject("dbsuccess", null, readPolls());
        }
        // Online, a download without votingpolls gives null and no stored polls, while success
        // re-reads the tables.
        return download() ? new VotingResponseObject("200", null, readPolls()) : null;
    }

    /**
     * Stores the polls, questions and options the server gives; false when it gave none.
     */
    private boolean download() {
        // The response is parsed into the local database and no error dialog is shown.
        RequestBuilder request = new RequestBuilder(context, "voting/getpolls")
                .addParameter("eventid", Event.getInstance().getId())
                .addParameter("deviceid", User.getDeviceId(context))
                .parseResponseToLocalDB()
                .disableErrorDialog();
        // This blocks the calling thread, so it must not run on the main thread.
        request.executeOnCurrentThread();
        // Success is judged only by the presence of the votingpolls key.
        return request.getProcessedData().containsKey("votingpolls");
    }

    @NonNull
    private List<PollObject> readPolls() {
        // Only polls of the current event that are not deleted are read (isdeleted null or
        // anything but '1'). sortorder + 0 orders numerically, so "10" comes after "9".
        Cursor cursor = DB.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE eventid = ? AND (isdeleted IS NULL OR isdeleted != '1') ORDER BY sortorder + 0",
                new String[]{Event.getInstance().getId()});
        // The new PollObject serves only to call fromCursor.
        List<PollObject> polls = new PollObject().fromCursor(cursor);
        cursor.close();
        return polls;
    }

    /**
     * Sends the chosen option per question (question id to option id). The server answers with the
     * updated poll and counts, which are stored before the callback gets them.
     */
    public void vote(String pollId, Map<String, String> answers, RequestBuilder.RequestCallback callback) {
        // Each map entry becomes a key and value, for example {"12":"40"}, sent as a string.
        JSONObject chosen = new JSONObject(answers);
        // This uses execute rather than the executeOnCurrentThread that download uses.
        new RequestBuilder(context, "voting/vote")
                .addParameter("eventid", Event.getInstance().getId())
                .addParameter("votingpollid", pollId)
                .addParameter("answers", chosen.toString())
                .addParameter("deviceid", User.getDeviceId(context))
                .parseResponseToLocalDB()
                .disableErrorDialog()
                .setCallback(callback)
                .execute();
    }
}
