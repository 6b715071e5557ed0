/*
 * Shows the list of activity-feed topics and lets a logged-in user toggle a subscription on each
 * one by tapping it. onCreate starts a LoadTopicsTask, which fetches the topics on a background
 * thread and hands them to setData. setData switches between the loading, empty and list views,
 * adds a search box when there are more than ten topics, and builds or refreshes the TopicAdapter.
 * The fragment is retained across configuration changes, so topicsLoaded and loadedTopics let
 * onViewCreated rebuild the list on a new view without loading again. A tap runs the subscription
 * request on a new thread, and onResponse flips the topic's Subscribed flag; when notifyResult is
 * set, it also forwards the topic to the ActivityFeedBase fragment in contentbox1.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectTopicFragment extends BaseFragment {
    /**
     * Argument key. When true, the fragment sits inside the feed: it sets no action-bar title,
     * adds no Next menu item, and forwards subscription changes to ActivityFeedBase.
     */
    public static final String KEY_NOTIFY_RESULT = "KEY_NOTIFY_RESULT";
    /**
     * The same id is used when adding the menu item and when matching it in onOptionsItemSelected.
     */
    private final int MENU_NEXT = 1;

    private RecyclerView topicRecyclerView;
    private EditText searchEditText;
    private View searchSeparator;
    private TopicAdapter adapter;
    private String launcherId;
    private boolean notifyResult;
    /**
     * Check icon tinted with navbarColor, built by LoadTopicsTask on its background thread. It is
     * null until then, and in that case onBindViewHolder builds a tinted icon for each row.
     */
    @Nullable
    private Drawable checkDrawable;
    private int textColor;
    @Nullable
    private LoadTopicsTask topicsTask;
    /**
     * Set by setData once loading finishes, even when the result is null, so a view recreated on
     * the retained instance can show loadedTopics at once.
     */
    private boolean topicsLoaded;
    /**
     * Copy of the last loaded list, or null when loading produced nothing.
     */
    @Nullable
    private List<TCObject> loadedTopics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With a retained instance, topicsTask and the loaded data live on across configuration
        // changes instead of being loaded again.
        setRetainInstance(true);

        if (getArguments() != null) {
            this.notifyResult = getArguments().getBoolean(KEY_NOTIFY_RESULT, false);
        }

        // Cancels any earlier task before starting a new one, so only one load delivers its result
        // to setData.
        if (topicsTask != null) {
            topicsTask.cancel(true);
            topicsTask = null;
        }

        topicsTask = new LoadTopicsTask(this);
        topicsTask.execute();

        if (getArguments() != null) {
            this.launcherId = getArguments().getString("launcherid", null);
            // The page view is tracked only when arguments exist, tagged with the launcher id they
            // carry.
            MixpanelHandler.INSTANCE.trackPageView("launcher", this.launcherId, "followtopic");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_topic, container, false);
        this.topicRecyclerView = (RecyclerView) view.findViewById(R.id.rv_topics);
        this.searchEditText = (EditText) view.findViewById(R.id.et_search);
        this.searchSeparator = view.findViewById(R.id.view_search_separator);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only in the standalone flow and only when the host is a TCActivity.
        if (getActivity() instanceof TCActivity && !notifyResult) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Localization.getStringByName(getContext(), "activityfeed_title_selecttopics"));
        }
        TextView message = (TextView) view.findViewById(R.id.tv_message);
        message.setText(Localization.getStringByName(getContext(), "activityfeed_label_topics_instruction_text"));
        this.searchEditText.setHint(Localization.getStringByName(getContext(), "general_label_search"));
        this.searchEditText.setCompoundDrawablePadding(0);
        UI.setFont((ViewGroup) view);
        this.textColor = LO.getLo("textcolor");
        message.setTextColor(this.textColor);
        // On a view recreated for the retained fragment, the old adapter belongs to the discarded
        // RecyclerView. It is dropped so that setAdapter wires the new RecyclerView and shows
        // loadedTopics.
        if (this.topicsLoaded) {
            this.adapter = null;
            setData(this.loadedTopics);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The Next item appears only in the standalone flow, where it leads on to the activity
        // feed.
        if (notifyResult == false) {
            MenuItem shareItem = menu.add(0, MENU_NEXT, 0, Localization.getStringByName(getActivity(), "form_action_next"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEXT:
                showActivityFeedScreen();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showActivityFeedScreen() {
        // Reads the current event's launcherview setting from the events table. For "slidein" the
        // feed opens without an up button; for any other value, including the empty default, it
        // opens with one.
        String launchtype = DB.getFirstObject("events", "id", Event.getInstance().getId()).get("launcherview", "");
        boolean showHomeAsUp = true;
        if (launchtype.equals("slidein"))
            showHomeAsUp = false;
        Navigation.open(getActivity(), new Intent(), Navigation.NEW_ACTIVITY_FEED, Localization.getStringByName(getActivity(), "activityfeed_label_activity_feed"), Navigation.OpenType.ActivityChild, true, showHomeAsUp);
    }

    private void setData(@Nullable List<TCObject> data) {
        this.topicsLoaded = true;
        // Stores a copy of the list it is given; null stays null.
        this.loadedTopics = data == null ? null : new ArrayList<>(data);
        // Without a view, only the stored data is updated, and onViewCreated shows it once a view
        // exists.
        if (getView() != null) {
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            if (data != null && data.isEmpty() == false) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                // The search box appears only for more than ten topics: 11 topics show it, 10 hide
                // it.
                if (10 < data.size()) {
                    this.searchEditText.setVisibility(View.VISIBLE);
                    this.searchSeparator.setVisibility(View.VISIBLE);
                    this.searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (adapter != null) {
                                // The query is lowercased with the default locale, the same way
                                // searchTopic lowercases topic names.
                                String topic = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                                adapter.searchTopic(topic);
                            }
                        }
                    });
                } else {
                    this.searchEditText.setVisibility(View.GONE);
                    this.searchSeparator.setVisibility(View.GONE);
                }
                setAdapter(data);
            } else {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call wires a vertical LinearLayoutManager, a divider and a new TopicAdapter. Later
     * calls only swap the adapter's list and redraw every row, so dividers are added once and
     * never stack.
     */
    private void setAdapter(@NonNull List<TCObject> data) {
        if (this.adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            this.topicRecyclerView.setLayoutManager(layoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
            this.topicRecyclerView.addItemDecoration(dividerItemDecoration);

            this.adapter = new TopicAdapter(data, this, this.textColor);
            this.topicRecyclerView.setAdapter(this.adapter);
        } else {
            this.adapter.setData(data);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's name text and status image; font and text colour are applied once, when the
     * holder is created.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView topicName;
        private ImageView status;

        public TopicViewHolder(@NonNull View view, int textColor) {
            super(view);
            this.topicName = (TextView) view.findViewById(R.id.tv_topic);
            this.status = (ImageView) view.findViewById(R.id.cb_topic);
            UI.setFont((ViewGroup) view);
            this.topicName.setTextColor(textColor);
        }
    }

    private boolean isUserLogin() {
        return UserModule.isLoggedIn(getContext());
    }

    /**
     * Opens the login screen with the homebutton and restart extras, using request code 0.
     */
    private void doLogin() {
        Intent intent = Login.getLoginIntent(getActivity());
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);

        startActivityForResult(intent, 0);
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment in memory; if
     * the fragment has been collected, the result is dropped.
     */
    private static class LoadTopicsTask extends AsyncTask<Void, Void, List<TCObject>> {
        private WeakReference<SelectTopicFragment> reference;

        public LoadTopicsTask(SelectTopicFragment fragment) {
            this.reference = new WeakReference<>(fragment);
        }

        @Override
        @Nullable
        protected List<TCObject> doInBackground(Void... params) {
            SelectTopicFragment fragment = this.reference.get();
            Context context = fragment != null ? fragment.getContext() : null;
            // With no fragment or no attached context it returns null, which setData shows as the
            // no-content view.
            if (context == null) {
                return null;
            }
            // Builds the tinted check icon off the main thread and stores it on the fragment for
            // onBindViewHolder to reuse.
            fragment.checkDrawable = UI.getColorOverlay(context, R.drawable.ic_check, LO.getLo("navbarColor"));
            return new ActivityFeedController().getTopicList(context.getApplicationContext(), false);
        }

        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (this.reference.get() != null) {
                this.reference.get().setData(data);
            }
        }

        /**
         * A cancelled task still passes whatever doInBackground returned, possibly null, to
         * setData, which hides the loading indicator.
         */
        @Override
        protected void onCancelled(List<TCObject> data) {
            super.onCancelled(data);
            if (this.reference.get() != null) {
                this.reference.get().setData(data);
            }
        }
    }

    /**
     * Binds topics to rows, treats a row tap as a subscription toggle and receives the
     * controller's response. data is the list shown; searchList is a snapshot taken at
     * construction, and searchTopic filters from it.
     */
    private static class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener, ActivityFeedController.IResponseCallBack {
        private List<TCObject> data;
        private WeakReference<SelectTopicFragment> reference;
        private int textColor;
        private List<TCObject> searchList;

        public TopicAdapter(@NonNull List<TCObject> data, SelectTopicFragment fragment, int textColor) {
            this.data = data;
            this.searchList = new ArrayList<>(data);
            this.reference = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_topic_list_item, parent, false);
            return new TopicViewHolder(view, this.textColor);
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
            TCObject topic = this.data.get(position);
            holder.topicName.setText(topic.vars.get("name"));

            String following = topic.vars.get("Subscribed");
            // A topic counts as followed only when Subscribed is exactly "1". Any other value,
            // including a missing one, shows the unchecked icon.
            if (StringUtil.isNullOREmpty(following) == false && "1".equals(following)) {
                if ("1".equals(following)) {
                    if (this.reference.get() != null) {
                        if (this.reference.get().checkDrawable == null) {
                            holder.status.setImageDrawable(UI.getColorOverlay(this.reference.get().getContext(), R.drawable.ic_check, LO.getLo("navbarColor")));
                        } else {
                            holder.status.setImageDrawable(this.reference.get().checkDrawable);
                        }
                    }
                }
            } else {
                holder.status.setImageDrawable(AppCompatResources.getDrawable(this.reference.get().getContext(), R.drawable.ic_uncheck));
            }
            // The tag carries the topic to onClick, and one adapter-level listener serves every
            // row.
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return this.data == null ? 0 : this.data.size();
        }

        @Override
        public void onClick(@NonNull View v) {
            if (this.reference.get() != null) {
                if (v.getTag() instanceof TCObject) {
                    // A logged-in user gets the progress indicator and a background request.
                    // Anyone else is sent to the login screen, and nothing about the topic
                    // changes.
                    if (this.reference.get().isUserLogin()) {
                        showAndHideProgressOnClickChannel(true);
                        processTopicSubscription(this.reference.get().getContext().getApplicationContext(), (TCObject) v.getTag(), this);
                    } else {
                        this.reference.get().doLogin();
                    }
                }
            }
        }

        /**
         * Shows or hides the progress indicator of the ActivityFeedBase fragment in contentbox1;
         * when that container holds another fragment or nothing, it does nothing.
         */
        private void showAndHideProgressOnClickChannel(boolean isShowProgress) {
            if (reference.get() != null && this.reference.get().getActivity() != null) {
                Fragment fragment = this.reference.get().getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
                if (fragment instanceof ActivityFeedBase) {
                    ActivityFeedBase activityFeedBase = (ActivityFeedBase) fragment;
                    if (isShowProgress) {
                        activityFeedBase.showProgress();
                    } else {
                        activityFeedBase.hideProgress();
                    }
                }
            }
        }

        /**
         * The request runs on a new plain thread, and the controller reports back through
         * callBack.onResponse with the topic and the result.
         */
        private void processTopicSubscription(@NonNull final Context context, @NonNull final TCObject topic, @NonNull final ActivityFeedController.IResponseCallBack callBack) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedController().processTopicSubscription(context, topic, callBack);
                }
            }).start();
        }

        @Override
        public void onResponse(@Nullable Object input, @Nullable Object response) {
            // When either value is null, the progress indicator is only hidden and the row is left
            // unchanged.
            if (input != null && response != null) {
                TCObject topic = null;
                boolean result = false;
                if (input instanceof TCObject) {
                    topic = (TCObject) input;
                }
                if (response instanceof Boolean) {
                    result = (Boolean) response;
                }
                // On success the flag flips locally: "1" becomes "0", and any other value becomes
                // "1".
                if (result) {
                    String following = topic.vars.get("Subscribed");
                    boolean follow = false;

                    if (StringUtil.isNullOREmpty(following) == false && "1".equals(following)) {
                        if ("1".equals(following)) {
                            follow = false;
                        }
                    } else {
                        follow = true;
                    }
                    if (follow) {
                        topic.vars.put("Subscribed", "1");
                    } else {
                        topic.vars.put("Subscribed", "0");
                    }
                    notifyDataSetChanged();
                    // The changed topic goes to ActivityFeedBase only when the fragment is
                    // embedded in the feed, that is, when notifyResult is set.
                    if (this.reference.get() != null && this.reference.get().notifyResult && this.reference.get().getActivity() != null) {
                        Fragment fragment = this.reference.get().getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
                        if (fragment instanceof ActivityFeedBase) {
                            ActivityFeedBase activityFeedBase = (ActivityFeedBase) fragment;
                            activityFeedBase.processTopicSubscription(topic);
                        }
                    }
                }
                // The progress indicator is hidden whether or not the request succeeded.
                showAndHideProgressOnClickChannel(false);
            } else {
                showAndHideProgressOnClickChannel(false);
            }

        }

        /**
         * Replaces only the shown list. searchList keeps its constructor snapshot, so searches
         * still filter that snapshot.
         */
        public void setData(List<TCObject> data) {
            this.data = data;
        }

        /**
         * Rebuilds data in place from searchList. An empty query restores every topic; otherwise
         * it keeps the topics whose lowercased name contains the query. For example, "foo" keeps
         * "Food Trucks" and drops "Music".
         */
        public void searchTopic(String searchTopic) {
            if (StringUtil.isNullOREmpty(searchTopic)) {
                this.data.clear();
                this.data.addAll(this.searchList);
            } else {
                String s = searchTopic.toLowerCase(Locale.getDefault());
                if (s.length() == 0) {
                    this.data.clear();
                    this.data.addAll(this.searchList);
                } else {
                    this.data.clear();
                    for (TCObject topic : this.searchList) {
                        String topicName = topic.vars.get("name");
                        if (topicName.toLowerCase(Locale.getDefault()).contains(s))
                            this.data.add(topic);
                    }
                }
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here makes the task's onCancelled call setData, which only stores the result
        // if the fragment is still reachable.
        if (topicsTask != null) {
            topicsTask.cancel(true);
            topicsTask = null;
        }
    }
}
