/*
 * Shows the results of one poll: each question, and under it one row per option with the option's
 * name, a status line and a progress bar. The rows are read from the local database, so
 * onViewCreated draws them at once and then starts RefreshTask. RefreshTask runs
 * PollsController.perform off the main thread and redraws from the database when it gets a
 * non-null result and the fragment still exists. showResults clears the list before rebuilding it,
 * so a second call replaces the rows rather than adding to them.
 */
package com.melvovio.app.modules.voting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;

/**
 * The results of one poll (votingpollid): per question each option's share and vote count, as
 * refreshed from the server.
 */
public class PollsResultFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poll_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the stored values first, so the screen is filled while the refresh runs.
        showResults();
        new RefreshTask(this).execute();
    }

    private void showResults() {
        View view = getView();
        // The view is null once it has been destroyed, which RefreshTask can reach after the
        // fragment has gone.
        if (view == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout list = (LinearLayout) view.findViewById(R.id.ll_results);
        // Cleared first because this method runs again after the refresh.
        list.removeAllViews();
        for (TCObject question : DB.getListFromDb("votingpollquestions", "votingpollid", getArguments().getString("votingpollid"), "sortorder + 0")) {
            TextView name = (TextView) inflater.inflate(R.layout.cell_poll_question, list, false);
            name.setText(question.get("name"));
            name.setTextColor(LO.getLo("textcolor"));
            list.addView(name);
            for (TCObject option : DB.getListFromDb("votingpollquestionoptions", "votingpollquestionid", question.get("id"), "sortorder + 0")) {
                View row = inflater.inflate(R.layout.cell_poll_result, list, false);
                // A missing percentage counts as "0". The same string feeds both the status text
                // and the bar, which is rounded: "33.6" reads 33.6 in the text and fills the bar
                // to 34.
                String percentage = option.get("percentage", "0");
                ((TextView) row.findViewById(R.id.tv_name)).setText(option.get("name"));
                ((TextView) row.findViewById(R.id.tv_status)).setText(getString(R.string.feed_poll_result, percentage, option.get("answervotecount", "0")));
                ((ProgressBar) row.findViewById(R.id.pb_result)).setProgress((int) Math.round(Double.parseDouble(percentage)));
                list.addView(row);
            }
        }
    }

    /**
     * Static, holding the fragment only through a weak reference, so a running task does not keep
     * a closed fragment alive. The controller is created up front on the main thread.
     */
    private static class RefreshTask extends AsyncTask<Void, Void, Object> {
        private final WeakReference<PollsResultFragment> reference;
        private final PollsController controller;

        RefreshTask(PollsResultFragment fragment) {
            reference = new WeakReference<>(fragment);
            controller = new PollsController(fragment);
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The result serves only as a signal: null means there is nothing new to draw.
            return controller.perform(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the fragment still exists and the request returned something.
            if (reference.get() != null && result != null) {
                reference.get().showResults();
            }
        }
    }
}
