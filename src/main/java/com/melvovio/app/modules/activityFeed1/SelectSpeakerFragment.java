/*
 * Lists the event's speakers in a two-column grid, lets the user follow or unfollow each one, and
 * moves on through the Next menu item. LoadSpeakerTask fetches the list and the follow/unfollow
 * labels off the main thread and hands the list to setData, which swaps the loading, empty and
 * data views and installs a SpeakerAdapter. Each follow tap sends a request on its own thread
 * through ActivityFeedController, and the adapter's onResponse flips the speaker's local Following
 * flag and redraws. The task and the adapter reach the fragment only through weak references.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.GridSpaceItemDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectSpeakerFragment extends BaseFragment {

    /**
     * Localized button labels written by LoadSpeakerTask on its background thread; they stay null
     * until the task has run, and until then the adapter looks the strings up itself.
     */
    private String follow;
    private String unfollow;
    private int textColor;
    /**
     * Item id of the Next action, matched in onOptionsItemSelected.
     */
    private final int MENU_NEXT = 111;
    /**
     * Launcher id from the arguments, used here only for the page-view tracking call.
     */
    private String launcherId;

    @Nullable
    private RecyclerView speakerRecyclerView;
    @Nullable
    private LoadSpeakerTask loadSpeakerTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Because the fragment is retained, onCreate runs once per instance and a rotation does
        // not restart the load task while it is still running.
        setRetainInstance(true);
        // Any earlier task is cancelled before a new one is stored, so the field only ever tracks
        // one running load.
        if (loadSpeakerTask != null) {
            loadSpeakerTask.cancel(true);
            loadSpeakerTask = null;
        }
        loadSpeakerTask = new LoadSpeakerTask(this);
        loadSpeakerTask.execute();

        if (getArguments() != null) {
            launcherId = getArguments().getString("launcherid", null);
            MixpanelHandler.INSTANCE.trackPageView("launcher", launcherId, "followspeaker");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_NEXT, 0, Localization.getStringByName(getActivity(), "form_action_next")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Next opens the following screen, and the item is still passed on to super
            // afterwards.
            case MENU_NEXT:
                showTopicScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the next screen: topic selection when the controller reports at least one topic,
     * otherwise the activity feed. Up navigation is turned off when the current event's
     * launcherview setting is "slidein"; the lookup defaults to an empty string, which keeps up
     * navigation on.
     */
    private void showTopicScreen() {
        ActivityFeedController controller = new ActivityFeedController();
        String screenName;
        String title;
        if (controller.getTopicSize() > 0) {
            screenName = Navigation.SELECT_TOPICS;
            title = "activityfeed_title_selecttopics";
        } else {
            screenName = Navigation.NEW_ACTIVITY_FEED;
            title = "activityfeed_label_activity_feed";
        }

        String launchtype = DB.getFirstObject("events", "id", Event.getInstance().getId()).get("launcherview", "");
        boolean upNav = true;
        if (launchtype.equals("slidein")){
            upNav=false;
        }

        Navigation.open(getActivity(), new Intent(), screenName, Localization.getStringByName(getActivity(), title), Navigation.OpenType.ActivityChild, true, upNav);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_select_speaker, container, false);
        speakerRecyclerView = (RecyclerView) root.findViewById(R.id.rv_speaker);
        // A new load starts only when none exists or the last one has finished, e.g. when a
        // retained fragment rebuilds its view after its data already arrived; a task still running
        // fills the new view through getView when it completes.
        if (loadSpeakerTask == null || loadSpeakerTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadSpeakerTask = new LoadSpeakerTask(this);
            loadSpeakerTask.execute();
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof TCActivity) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Localization.getStringByName(getContext(), "activityfeed_title_selectspeakers"));
        }
        final TextView msg = (TextView) view.findViewById(R.id.tv_message);
        msg.setText(Localization.getStringByName(getContext(), "activityfeed_label_speakers_instruction_text"));
        UI.setFont((ViewGroup) view);
        textColor = LO.getLo("textcolor");
        msg.setTextColor(textColor);
    }

    /**
     * Runs on the main thread from the load task's onPostExecute or onCancelled and does nothing
     * once the view is gone. A null or empty list hides the spinner and shows the no-content view;
     * otherwise the data view is shown and a fresh adapter is attached with a two-column
     * GridLayoutManager and a GridSpaceItemDecoration built with 2 and 24.
     */
    private void setData(@Nullable List<TCObject> speakerlist) {
        if (getView() != null) {
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            if (speakerlist == null || speakerlist.isEmpty()) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                speakerRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                final SpeakerAdapter adapter = new SpeakerAdapter(this, speakerlist, textColor);
                speakerRecyclerView.addItemDecoration(new GridSpaceItemDecoration(2, 24));
                speakerRecyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadSpeakerTask != null) {
            loadSpeakerTask.cancel(true);
            loadSpeakerTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the list reference lets the old view tree be collected while the retained
        // fragment lives on; onCreateView sets it again.
        speakerRecyclerView = null;
    }

    /**
     * Holds the fragment weakly so a slow load does not keep a destroyed fragment alive; each step
     * checks the reference and skips its work once it is cleared.
     */
    private static class LoadSpeakerTask extends AsyncTask<Void, Void, List<TCObject>> {
        private WeakReference<SelectSpeakerFragment> speakerRef;

        public LoadSpeakerTask(SelectSpeakerFragment selectSpeakerFragment) {
            speakerRef = new WeakReference<>(selectSpeakerFragment);
        }

        @Nullable
        @Override
        protected List<TCObject> doInBackground(Void... params) {
            SelectSpeakerFragment fragment = speakerRef.get();
            Context context = fragment != null ? fragment.getContext() : null;
            // Returning null when the fragment or its context is gone makes setData show the empty
            // state if a view still exists.
            if (context == null) {
                return null;
            }
            // The labels are cached on the fragment so that binding each row need not look them up
            // again.
            fragment.unfollow = Localization.getStringByName(context, "activityfeed_action_unfollow");
            fragment.follow = Localization.getStringByName(context, "activityfeed_action_follow");
            return new ActivityFeedController().getSpeakerList(context);
        }

        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (speakerRef.get() != null) {
                speakerRef.get().setData(data);
            }
        }

        @Override
        protected void onCancelled(List<TCObject> data) {
            super.onCancelled(data);
            if (speakerRef.get() != null) {
                speakerRef.get().setData(data);
            }
        }
    }


    /**
     * Binds each speaker TCObject to a grid cell and serves as both the click listener for every
     * follow button and the callback for the follow request. The speaker object is stored as the
     * button's tag so a click knows which row it came from.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedController.IResponseCallBack {

        private List<TCObject> data;
        private WeakReference<SelectSpeakerFragment> speakerRef;
        private int textColor;

        public SpeakerAdapter(SelectSpeakerFragment selectSpeakerFragment, List<TCObject> data, int textColor) {
            this.data = data;
            this.speakerRef = new WeakReference<>(selectSpeakerFragment);
            this.textColor = textColor;
        }

        @NonNull
        @Override
        public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_speaker_list_item, parent, false);
            return new SpeakerViewHolder(root, textColor);
        }

        @Override
        public void onBindViewHolder(@NonNull SpeakerViewHolder holder, int position) {
            final TCObject speaker = data.get(position);
            // The initial is the first character of the combined name, uppercased; an empty name
            // leaves the initials blank.
            String name = StringUtil.concatenate(speaker.get("firstname"), speaker.get("name"));
            String imageUrl = speaker.vars.get("imageurl");
            if (StringUtil.isNullOREmpty(imageUrl)) {
                holder.profilePic.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                StringBuilder initialName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(name)) {
                    initialName.append(Character.toUpperCase(name.charAt(0)));
                }
                holder.initialText.setText(initialName);
            } else {
                holder.profilePic.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (speakerRef.get() != null)
                    ImageUtil.showImage(speakerRef.get().getContext(), holder.profilePic, imageUrl, R.drawable.icon_exhibitors);
            }
            StringBuilder fullName = new StringBuilder();
            if (!StringUtil.isNullOREmpty(name)) {
                fullName.append(name);
            }
            // The flag form of fromHtml is used only above Marshmallow, and older versions get the
            // one-argument call; either way, markup in the name is rendered rather than shown
            // literally.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                holder.name.setText(Html.fromHtml(fullName.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.name.setText(Html.fromHtml(fullName.toString()));
            }
            // The subtitle joins Function and Company with a comma, e.g. "CEO" and "Acme" give
            // "CEO, Acme"; either one alone is shown as is, and with neither the line is hidden.
            StringBuilder compName = new StringBuilder();
            String function = speaker.vars.get("Function");
            if (!StringUtil.isNullOREmpty(function)) {
                compName.append(function);
            }
            String company = speaker.vars.get("Company");
            if (!StringUtil.isNullOREmpty(company)) {
                if (!StringUtil.isNullOREmpty(compName.toString())) {
                    compName.append(", ");
                }
                compName.append(company);
            }
            if (StringUtil.isNullOREmpty(compName.toString())) {
                holder.position.setVisibility(View.GONE);
            } else {
                holder.position.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    holder.position.setText(Html.fromHtml(compName.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.position.setText(Html.fromHtml(compName.toString()));
                }
            }

            // The button is restyled only when its background is a GradientDrawable; otherwise its
            // text and colours stay as the view holder set them.
            Drawable drawable = holder.status.getBackground();
            if (drawable instanceof GradientDrawable) {
                final String following = speaker.vars.get("Following");
                boolean select = false;
                // Only the exact value "1" counts as following; any other value, including a
                // missing one, gets the follow style.
                if (!StringUtil.isNullOREmpty(following) && "1".equals(following)) {
                    select = "1".equals(following);
                }
                // Following shows the unfollow label on a button filled with the button colour;
                // not following shows the follow label on a white button with a 2-pixel stroke in
                // that colour. The cached label is used when the load task has set it; otherwise
                // it is looked up now.
                if (select) {
                    if (speakerRef.get() != null) {
                        if (speakerRef.get().unfollow != null) {
                            holder.status.setText(speakerRef.get().unfollow);
                        } else {
                            holder.status.setText(Localization.getStringByName(speakerRef.get().getContext(), "activityfeed_action_unfollow"));
                        }
                    }
                    final GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(LO.getLo("buttonBackgroundColor"));
                    gradientDrawable.setStroke(2, LO.getLo("buttonBackgroundColor"));
                    holder.status.setTextColor(LO.getLo("textcolorButtons"));
                } else {
                    if (speakerRef.get() != null) {
                        if (speakerRef.get().follow != null) {
                            holder.status.setText(speakerRef.get().follow);
                        } else {
                            holder.status.setText(Localization.getStringByName(speakerRef.get().getContext(), "activityfeed_action_follow"));
                        }
                    }
                    final GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setStroke(2, LO.getLo("buttonBackgroundColor"));
                    holder.status.setTextColor(LO.getLo("buttonBackgroundColor"));
                }
            }
            // The listener and tag are set on every bind because recycled holders move between
            // speakers.
            holder.status.setOnClickListener(this);
            holder.status.setTag(speaker);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return data == null ? 0 : data.size();
        }

        @Override
        public void onClick(@NonNull View v) {
            // Only clicks on the status button are handled; the application context is passed so
            // the background request does not hold the activity.
            switch (v.getId()) {
                case R.id.tv_status:
                    if (speakerRef.get() != null && v.getTag() instanceof TCObject) {
                        processFollow(speakerRef.get().getContext().getApplicationContext(), (TCObject) v.getTag(), this);
                    }
                    break;
            }
        }

        /**
         * Each tap starts its own plain thread for the request, with this adapter as the callback.
         */
        private void processFollow(@NonNull final Context context, @NonNull final TCObject speaker, final @NonNull ActivityFeedController.IResponseCallBack callBack) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedController().processSpeakerFollow(context, speaker, callBack);
                }
            }).start();
        }

        @Override
        public void onResponse(@Nullable Object input, @Nullable Object response) {
            // Only a Boolean true response changes anything. The flag then flips, "1" to "0" and
            // any other value to "1", and the whole list is redrawn so the button restyles.
            if (input != null && response != null) {
                TCObject speaker = null;
                boolean follow = false;
                if (input instanceof TCObject) {
                    speaker = (TCObject) input;
                }
                if (response instanceof Boolean) {
                    follow = (Boolean) response;
                }
                if (follow) {
                    // Toggle the local follow state after a successful request
                    final String localFollow = speaker.vars.get("Following");
                    boolean select = true;
                    if (!StringUtil.isNullOREmpty(localFollow) && "1".equals(localFollow)) {
                        select = false;
                    }
                    if (select) {
                        speaker.vars.put("Following", "1");
                    } else {
                        speaker.vars.put("Following", "0");
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the cell's views and gives every text the theme colour; onBindViewHolder later
     * overrides the status button's colour when its background is a GradientDrawable.
     */
    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profilePic;
        private TextView initialText;
        private TextView name;
        private TextView position;
        private TextView status;

        public SpeakerViewHolder(@NonNull View root, int textColor) {
            super(root);
            profilePic = (RoundedImageView) root.findViewById(R.id.iv_profile_picture);
            initialText = (TextView) root.findViewById(R.id.tv_initial);
            name = (TextView) root.findViewById(R.id.tv_name);
            position = (TextView) root.findViewById(R.id.tv_position);
            status = (TextView) root.findViewById(R.id.tv_status);
            UI.setFont((ViewGroup) root);
            initialText.setTextColor(textColor);
            name.setTextColor(textColor);
            position.setTextColor(textColor);
            status.setTextColor(textColor);
        }
    }
}
