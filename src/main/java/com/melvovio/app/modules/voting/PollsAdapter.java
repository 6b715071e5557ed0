/*
 * Every card refreshes once a second: a daemon timer posts to the main thread, which rebinds all
 * items so each countdown is recomputed from the clock. The timer ends when the list has left its
 * window or the adapter is detached. Status and tap target come from the vote flag and the poll's
 * UTC schedule.
 */
package com.melvovio.app.modules.voting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Poll cards, in the activity feed strip (module type "103") or the poll overview ("105"). A card
 * shows whether the poll is live or closed, counts down to its start or end, and opens the
 * questions or, once voted, the results.
 */
public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.ViewHolder> {

    /**
     * Replaced as a whole by resetList and never copied, so it must not be null when the list
     * counts items.
     */
    private List<PollObject> polls;
    private final FragmentActivity activity;
    /**
     * Bound to the main looper so the timer's work touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A daemon Timer runs its tasks on its own background thread.
     */
    private final Timer timer = new Timer(true);
    /**
     * Null until attached. Until then, ticks refresh without the window check.
     */
    @Nullable
    private RecyclerView list;
    /**
     * Schedule strings are read as UTC once the constructor sets the zone, with English digits
     * regardless of the device locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public PollsAdapter(List<PollObject> polls, Context context, Activity activity, String moduleTypeId) {
        this.polls = polls;
        // The activity must be a FragmentActivity, or this cast throws ClassCastException.
        this.activity = (FragmentActivity) activity;
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first tick comes after one second, then one every second.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread must not touch views, so each tick hops to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown ends with the screen that shows it.
                        if (list != null && !ViewCompat.isAttachedToWindow(list)) {
                            cancelTimer();
                        } else {
                            // Rebinding every row recomputes each countdown, for example from
                            // 0:01:30 to 0:01:29.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Remembered only for the timer's attachment check.
        list = recyclerView;
    }

    /** A list that shows another adapter (the feed makes a new one on each load) ends this countdown. */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        cancelTimer();
    }

    /**
     * Takes the new list as given and rebinds every row.
     */
    public void resetList(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    /**
     * This removes pending posts but leaves the timer running, so later ticks post again.
     */
    public void stopHandler() {
        handler.removeCallbacksAndMessages(null);
    }

    public void cancelTimer() {
        // A cancelled Timer takes no new tasks, and the only schedule call is in the constructor,
        // so the countdown stays stopped for this adapter's life.
        timer.cancel();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_poll, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind reads the poll at that position from the current list.
        final PollObject poll = polls.get(position);
        holder.name.setText(poll.getName());
        // The text colour is looked up on every bind.
        holder.name.setTextColor(LO.getLo("textcolor"));
        holder.status.setText(status(poll));
        // The listener is replaced on each bind, so a recycled row opens the poll it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(poll);
            }
        });
    }

    /**
     * The checks run in order: voted, not yet started, running until an end, ended, otherwise
     * live.
     */
    private String status(PollObject poll) {
        // A submitted vote takes priority over any schedule.
        if ("1".equals(poll.getIsvotesubmitted())) {
            return activity.getString(R.string.feed_poll_voted);
        }
        long now = System.currentTimeMillis();
        long start = time(poll.getScheduledfromtimestamp());
        long end = time(poll.getScheduledtotimestamp());
        // For a start 90 seconds ahead, this gives "starts in" with 0:01:30.
        if (start > now) {
            return activity.getString(R.string.feed_poll_starts_in, duration(start - now));
        }
        // Reached once the start has passed or is unset. A future end counts down.
        if (end > now) {
            return activity.getString(R.string.feed_poll_ends_in, duration(end - now));
        }
        // A real end that has already passed means the poll is closed.
        if (end > 0) {
            return activity.getString(R.string.feed_poll_closed);
        }
        // With no end (0) and no future start, for example both NO_TIME, the poll shows as live
        // for as long as it is listed.
        return activity.getString(R.string.feed_poll_live);
    }

    /**
     * Null, NO_TIME and unparsable text all give 0, which is never later than now, so each reads
     * as no bound.
     */
    private long time(String timestamp) {
        if (timestamp == null || PollObject.NO_TIME.equals(timestamp)) {
            return 0;
        }
        try {
            return format.parse(timestamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Milliseconds are truncated and hours are not capped at 24. For example, 90061000 ms is 90061
     * s, shown as 25:01:01.
     */
    private static String duration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * A poll already voted on shows its results when they are public, or its questions again when
     * voting more than once is allowed.
     */
    private void open(PollObject poll) {
        // A poll counts as voted only when the flag is exactly "1".
        boolean voted = "1".equals(poll.getIsvotesubmitted());
        Intent intent = new Intent();
        // Whichever screen opens receives the poll id under this key.
        intent.putExtra("votingpollid", poll.getId());
        // Public results win even when more votes are allowed.
        if (voted && "1".equals(poll.getShowresultsinapp())) {
            Navigation.open(activity, intent, Navigation.VOTING_POLL_ANSWER, poll.getName());
        } else if (!voted || "1".equals(poll.getAllowmultiplesubmission())) {
            Navigation.open(activity, intent, Navigation.VOTING_POLL_QUESTION, poll.getName());
        } else {
            // Voted, with results hidden and a single submission: nothing opens.
            Toast.makeText(activity, R.string.feed_poll_already_voted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name, status;

        ViewHolder(@NonNull View view) {
            super(view);
            // The views come from the cell_poll layout inflated in onCreateViewHolder.
            name = (TextView) view.findViewById(R.id.tv_name);
            status = (TextView) view.findViewById(R.id.tv_status);
        }
    }
}
