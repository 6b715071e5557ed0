/*
 * Drives the activity feed's tabbed screen. onActivityCreated starts LoadTopicsTask, which fetches
 * the followed topics off the main thread; its onPostExecute stores them and calls buildTabs,
 * which fills the inherited fragments list and sets up the pager. The filter is copied into each
 * feed tab's arguments, so the filter dialog updates those arguments and reloads the feeds already
 * added. Following or unfollowing a topic replaces the whole screen with a new instance that
 * carries the filter and opens the topics tab.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.BaseTabbedFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The activity feed screen: a tab with the general feed, one tab per followed topic and, when the
 * event has topics, a tab to follow topics. It owns the source filter of its feeds and hands
 * activity and permission results to the tab that is showing.
 */
public class ActivityFeedBase extends BaseTabbedFragment {

    private static final int MENU_LEADERBOARD = 5;
    private static final String KEY_SHOW_TOPICS = "KEY_SHOW_TOPICS";
    private static final String KEY_FILTER = "KEY_FILTER";

    /**
     * The sources of the filter, in the order of its flags.
     */
    private static final String[] SOURCES = {"organizer", "speaker", "attendee", "twitter", "facebook", "instagram"};
    /**
     * The flags line up with SOURCES by index: organizer, speaker and attendee are on by default,
     * and the social sources are off.
     */
    private boolean[] filter = {true, true, true, false, false, false};
    /**
     * This stays null until LoadTopicsTask finishes; buildTabs is only called from the task, after
     * this is set.
     */
    private List<TCObject> followedTopics;
    private boolean hasTopics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only processTopicSubscription puts KEY_FILTER, so a rebuilt screen keeps the filter that
        // was chosen before.
        if (getArguments().containsKey(KEY_FILTER)) {
            filter = getArguments().getBooleanArray(KEY_FILTER);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The topic load, and with it the tab build, only runs when retained is false.
        if (!retained) {
            new LoadTopicsTask(this).execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The leaderboard entry is shown unless the event's settings row has disable_leaderboard
        // set to "1". A missing value counts as "0".
        if (!"1".equals(DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId()).get("disable_leaderboard", "0"))) {
            menu.add(0, MENU_LEADERBOARD, 9, getString(R.string.feed_leaderboard)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_LEADERBOARD) {
            Intent intent = new Intent();
            intent.putExtra("eventid", Event.getInstance().getId());
            Navigation.open(getActivity(), intent, Navigation.LEADER_BOARD, getString(R.string.feed_leaderboard));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the tabs and shows the one at the given position.
     */
    private void buildTabs(int current) {
        // The task can finish after the view is gone; the tabs are then not built.
        if (getView() == null) {
            return;
        }
        // The list is cleared first, so building again does not add the tabs twice.
        fragments.clear();
        fragments.add(new FragmentWithTitle(feed(null), Localization.getStringByName(getActivity(), "activityfeed_label_activity_feed")));
        for (TCObject topic : followedTopics) {
            fragments.add(new FragmentWithTitle(feed(topic.get("ChannelId")), topic.get("name")));
        }
        // The topics tab always comes after every feed tab, which is what the index in
        // LoadTopicsTask relies on.
        if (hasTopics) {
            SelectTopicFragment topics = new SelectTopicFragment();
            Bundle args = new Bundle();
            args.putBoolean(SelectTopicFragment.KEY_NOTIFY_RESULT, true);
            args.putString("launcherid", getArguments().getString("launcherid"));
            topics.setArguments(args);
            topics.setAsChildFragment();
            fragments.add(new FragmentWithTitle(topics, Localization.getStringByName(getActivity(), "activityfeed_title_selecttopics")));
        }
        setupAdapterAndViewpager();
        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        // Every feed stays loaded, as its fragment fills its views from background loads.
        pager.setOffscreenPageLimit(Math.max(1, fragments.size() - 1));
        // The index is clamped to the last tab. For example, with two followed topics and no
        // topics tab there are 3 tabs, so a request for 3 shows tab 2.
        pager.setCurrentItem(Math.min(current, fragments.size() - 1));
    }

    private BaseFragment feed(@Nullable String topicId) {
        ActivityFeedFragment feed = new ActivityFeedFragment();
        // Each feed gets a copy of the screen's arguments plus its own id; a null id means the
        // general feed.
        Bundle args = new Bundle(getArguments());
        args.putString("id", topicId);
        putFilter(args);
        feed.setArguments(args);
        // Marked before the pager makes its view, so the tab leaves the screen's title alone
        feed.setAsChildFragment();
        return feed;
    }

    private void putFilter(Bundle args) {
        for (int i = 0; i < SOURCES.length; i++) {
            // Each flag is stored under its source name, for example "twitter" → false, where the
            // feed reads it.
            args.putBoolean(SOURCES[i], filter[i]);
        }
    }

    /**
     * Asks which sources to show and reloads every feed tab with them.
     */
    public void processFilter() {
        // The dialog edits a copy, so closing it without OK leaves the filter as it was.
        final boolean[] chosen = filter.clone();
        String[] labels = getResources().getStringArray(R.array.feed_filter_sources);
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.getStringByName(getActivity(), "session_action_filter"))
                .setMultiChoiceItems(labels, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(Localization.getStringByName(getActivity(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyFilter(chosen);
                    }
                })
                .show();
    }

    private void applyFilter(boolean[] chosen) {
        // The chosen flags are copied into the existing array rather than replacing it.
        System.arraycopy(chosen, 0, filter, 0, filter.length);
        for (FragmentWithTitle tab : fragments) {
            if (tab.fr instanceof ActivityFeedFragment) {
                // Tabs the pager has not created yet only get their arguments updated and read the
                // new filter when they are made; tabs already added reload now.
                putFilter(tab.fr.getArguments());
                if (tab.fr.isAdded()) {
                    ((ActivityFeedFragment) tab.fr).loadUpdatedPost(filter[0], filter[2], filter[1], filter[3], filter[4], filter[5]);
                }
            }
        }
    }

    public void showProgress() {
        if (loading != null && !loading.isShowing()) {
            loading.show();
        }
    }

    public void hideProgress() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * A topic was followed or unfollowed in the topics tab: the screen is built anew, so the
     * topic's feed tab comes or goes, with the topics tab in view.
     */
    public void processTopicSubscription(TCObject topic) {
        hideProgress();
        // The new instance replaces this one in contentbox1. KEY_SHOW_TOPICS makes its task open
        // the topics tab, and KEY_FILTER keeps the chosen sources.
        ActivityFeedBase screen = new ActivityFeedBase();
        Bundle args = new Bundle(getArguments());
        args.putBoolean(KEY_SHOW_TOPICS, true);
        args.putBooleanArray(KEY_FILTER, filter);
        screen.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.contentbox1, screen).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the tab in view; the other tabs never receive them.
        Fragment current = currentTab();
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = currentTab();
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Nullable
    private Fragment currentTab() {
        if (getView() == null || fragments.isEmpty()) {
            return null;
        }
        // The pager's index maps straight into fragments because the adapter is built from that
        // list.
        return fragments.get(((ViewPager) getView().findViewById(R.id.pager)).getCurrentItem()).fr;
    }

    /**
     * Loads the followed topics (refreshed from the server) and then builds the tabs.
     */
    private static class LoadTopicsTask extends AsyncTask<Void, Void, List<TCObject>> {
        /**
         * The task holds the screen only weakly, so it does not keep a destroyed screen alive.
         */
        private final WeakReference<ActivityFeedBase> reference;
        /**
         * This is set in the background and copied to the screen on the main thread in
         * onPostExecute.
         */
        private boolean hasTopics;

        LoadTopicsTask(ActivityFeedBase base) {
            reference = new WeakReference<>(base);
        }

        @Override
        protected List<TCObject> doInBackground(Void... params) {
            ActivityFeedBase base = reference.get();
            if (base == null || base.getContext() == null) {
                return null;
            }
            ActivityFeedController controller = new ActivityFeedController();
            // Passing true returns only the followed topics. The call also refreshes the Topics
            // table, so getTopicSize counts the updated rows.
            List<TCObject> followed = controller.getTopicList(base.getContext().getApplicationContext(), true);
            hasTopics = controller.getTopicSize() > 0;
            return followed;
        }

        @Override
        protected void onPostExecute(List<TCObject> followed) {
            ActivityFeedBase base = reference.get();
            // A null result means the screen or its context was gone when the load began.
            if (base != null && followed != null) {
                base.followedTopics = followed;
                base.hasTopics = hasTopics;
                // The general feed is at 0 and the topic feeds are at 1 to n, so n + 1 is the
                // topics tab; with 2 followed topics, that is index 3.
                base.buildTabs(base.getArguments().getBoolean(KEY_SHOW_TOPICS) ? followed.size() + 1 : 0);
            }
        }
    }
}
