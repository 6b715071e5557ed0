/*
 * Hosts an ActivityFeedView as the whole screen for the event given by the eventid argument, and
 * forwards onResume so the feed reloads each time the screen returns.
 */
package com.melvovio.app.modules.activityfeed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.Event;

/**
 * The old activity feed of the event (module 94): the feed widget, refreshed on every return.
 */
public class ActivityFeedFragment extends BaseFragment {

    @Nullable
    private ActivityFeedView feed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The eventid argument defaults to the current event's id when it is missing.
        feed = new ActivityFeedView(getActivity(), getArguments().getString("eventid", Event.getInstance().getId()), null, null);
        return feed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The feed is null only before onCreateView has run.
        if (feed != null) {
            feed.onResume();
        }
    }
}
