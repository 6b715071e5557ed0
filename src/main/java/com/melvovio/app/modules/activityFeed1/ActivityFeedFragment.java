/*
 * Shows a feed of posts for a topic or a hashtag, with the signed-in registrant's avatar, a prompt
 * that opens the post composer, and, for the general feed, a horizontal strip of polls that are
 * running now. onCreate turns the fragment arguments into filter flags and starts two background
 * tasks: one for the registrant's details and one for the first page of posts.
 * LoadActivityFeedTask fetches posts off the main thread and hands them to setPostData, which
 * merges them into postList and refreshes ActivityFeedAdapter. Further pages load when the outer
 * NestedScrollView reaches its bottom, using postCountWithoutSocialPost as the next offset. Taps
 * on a row go through the adapter's single click listener to the like, reply, share, image or
 * detail handlers. commentData, postDetailData and sharePost hold the tapped post until the
 * matching result callback updates it in place.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.modules.voting.PollsController;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity feed screen
 */
public class ActivityFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument type value to show posts for a hashtag
     */
    public static final String KEY_SOURCE_HASHTAG = "KEY_SOURCE_HASHTAG";
    /**
     * Request code passed to requestPermissions in processShare and matched in
     * onRequestPermissionsResult to resume the share that was waiting for storage access.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 77;
    /**
     * Prompt row whose tap opens the new-post screen for a logged-in user, or the login screen
     * otherwise; its click listener is set in onViewCreated.
     */
    private TextView postTextView;

    /**
     * Profile Pic of Registrant
     */
    private RoundedImageView profilePic;

    /**
     * Initial of Registrant name
     */
    @Nullable
    private TextView initial;

    /**
     * to load Registrant Detail
     */
    @Nullable
    private LoadRegistrantDetailsTask registrantDetailsTask;

    /**
     * Recycler view to show post
     */
    private RecyclerView postRecyclerView;

    /**
     * list of posts
     */
    @Nullable
    private List<TCObject> postList;

    /**
     * number of post to skip
     */
    private int postCountWithoutSocialPost;

    private boolean scroll;

    /**
     * it comments data
     */
    @Nullable
    private TCObject commentData;

    /**
     * swipe refresh layout
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Divider shown together with post or poll content and hidden by setPostData when there is
     * nothing to show; it is cleared in onDestroyView.
     */
    @Nullable
    private View mSideLine;
    /**
     * Poll icon tinted in onCreateView; its visibility follows whether posts or polls are on
     * screen.
     */
    @Nullable
    private ImageView mPostTypeImageVoting;
    /**
     * Horizontal list of running polls, filled by setPollData after each post load on the general
     * feed.
     */
    @Nullable
    private RecyclerView pollRecyclerView;

    /**
     * adapter to show data in postRecyclerView
     */
    private ActivityFeedAdapter adapter;

    /**
     * Container of the poll icon. It becomes visible only when the event has a voting launcher,
     * and onResume hides it again for any topic other than the general one.
     */
    @Nullable
    private RelativeLayout mRelativePostTypeImageVoting;
    /**
     * Polls currently on screen, reloaded from the local database by setPollData and
     * updateVotingPoll.
     */
    private List<PollObject> mPollObjectList;

    /**
     * Created by setPollData only when at least one poll passes the time filter; updateVotingPoll
     * does nothing while this is null.
     */
    @Nullable
    private PollsAdapter mPollsAdapter;
    /////////// Menu ///////////
    private final int MENU_SORT = 1, MENU_FILTER = 2, MENU_MOST_RECENT = 3, MENU_MOST_POPULAR = 4;

    /////////// Params ///////////
    /**
     * Topic ID For Sub Topic
     */
    @Nullable
    private String topicId;
    /**
     * Number of posts the next request skips. It is reset to 0 by refresh, by a sort change and by
     * a filter change, and set from postCountWithoutSocialPost when the next page is loaded.
     */
    private int offset = 0;
    /**
     * Sort key sent with each request, either "mostrecent" or "mostpopular", switched from the
     * context menu. It also decides whether a newly created post goes to the top or the bottom of
     * postList.
     */
    private String sort = "mostrecent";
    /**
     * Author-role filters, all true by default; they are overwritten from the arguments in
     * onCreate and by loadUpdatedPost.
     */
    private boolean filterOrganizerSelected = true, filterSpeakerSelected = true, filterAttendeeSelected = true;
    /**
     * Social-source filters. A hashtag feed forces all three off, and a topic feed defaults them
     * to false when the arguments omit them.
     */
    private boolean filterTwitterSelected = true, filterFacebookSelected = true, filterInstagramSelected = true;
    /**
     * Written by LoadActivityFeedTask from the event's feed settings before the posts are
     * delivered, so the adapter already sees them when it binds rows and hides the like or reply
     * controls.
     */
    private boolean disableLike = false, disableComment = false;
    /**
     * True when the argument "type" equals KEY_SOURCE_HASHTAG. It selects the hashtag overload of
     * loadPosts, suppresses the menu items, hides the add-post row and disables pull-to-refresh.
     */
    private boolean showingHashtag = false;
    private String hashtag;
    /**
     * Set in onCreate when the event has at least one launcher row with module type "105". It
     * gates the poll icon, the poll request in onResume and setPollData.
     */
    private boolean isVotingLauncherOn;
    /**
     * Read in onCreateView for module "103". It is fixed into the adapter when the adapter is
     * built and is passed on to the composer and post-detail screens.
     */
    private boolean shareEnabled = false;
    /**
     * Parses TimeStampCreated as a UTC wall-clock time so that the time-ago label is computed from
     * the real instant rather than from the device zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * to load posts for a topic
     */
    @Nullable
    private LoadActivityFeedTask activityFeedTask;

    /////////// Drawable for post ///////////
    @Nullable
    private Drawable attendeeDrawable, speakerDrawable, organizerDrawable, messageDrawable;
    /**
     * Source icons tinted in LoadActivityFeedTask.doInBackground; until that task has run they are
     * null, and rows bound with them show no icon.
     */
    @Nullable
    private Drawable twitterDrawable, facebookDrawable, instagramDrawable;
    /**
     * Layout text color read in onCreateView. The adapter and its view holders keep the value they
     * were built with.
     */
    private int textColor;

    /**
     * Post whose share is waiting for the storage permission answer; it is cleared in
     * onRequestPermissionsResult whether or not the permission was granted.
     */
    @Nullable
    private TCObject sharePost;
    /**
     * View to be shared with the pending sharePost, held and cleared in the same way.
     */
    @Nullable
    private View sharePostView;

    /**
     * The latest share task; processSharePost cancels it before starting a new one, so at most one
     * share task is kept.
     */
    @Nullable
    private ShareUtil.ShareTask shareTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the sort and filter items appear.
        setHasOptionsMenu(true);

        // Keeps this instance, with postList and any running tasks, across configuration changes,
        // so onCreate and its loads run once and onViewCreated only rebinds the existing list to
        // the new views.
        setRetainInstance(true);
        if (getArguments() != null) {
            // A missing "type" argument reads as "", so any other caller gets topic mode.
            showingHashtag = getArguments().getString("type", "").equals(KEY_SOURCE_HASHTAG);
            if (showingHashtag) {
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");

                // A hashtag feed shows posts from all three roles and no social-network posts.
                filterOrganizerSelected = filterSpeakerSelected = filterAttendeeSelected = true;

                filterFacebookSelected = filterTwitterSelected = filterInstagramSelected = false;
            } else {
                topicId = getArguments().getString("id");

                // A topic feed takes each filter from the arguments: roles default to included and
                // social sources to excluded.
                filterOrganizerSelected = getArguments().getBoolean("organizer", true);
                filterSpeakerSelected = getArguments().getBoolean("speaker", true);
                filterAttendeeSelected = getArguments().getBoolean("attendee", true);

                filterFacebookSelected = getArguments().getBoolean("facebook", false);
                filterTwitterSelected = getArguments().getBoolean("twitter", false);
                filterInstagramSelected = getArguments().getBoolean("instagram", false);
            }
            // Records the page view under the launcher id from the arguments, or null when none
            // was passed.
            MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments()
                    .getString("launcherid", null), "feed");
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Only warns the user; both loads below still start, so cached data from the controller
        // can still appear.
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }

        // to fetch user details
        if (registrantDetailsTask != null) {
            // Cancels an earlier registrant task before it is replaced, so its result can no
            // longer reach the UI.
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        // Runs off the main thread; the result arrives in setRegistrantData through onPostExecute.
        registrantDetailsTask = new LoadRegistrantDetailsTask(this);
        registrantDetailsTask.execute();

        //loading posts
        if (showingHashtag) {
            // First hashtag page: forceLoad replaces any existing list, and the hashtag loadPosts
            // overload never shows a progress dialog.
            loadPosts(true, offset
                    , sort
                    , hashtag
                    , true);
        } else {

            // First topic page without a dialog, so the pb_loading spinner is the only indicator;
            // the last argument false requests all post kinds, while later pages request true.
            loadPosts(true, offset, sort
                    , filterOrganizerSelected
                    , filterAttendeeSelected
                    , filterSpeakerSelected
                    , filterFacebookSelected
                    , filterTwitterSelected
                    , false,false);
        }
        // Counts launcher rows of the current event whose module type is "105"; at least one turns
        // the voting UI on.
        String mEventId = Event.getInstance().getId();
        int count = DB.getSize("launchers", "eventid == '" + mEventId + "' AND moduletypeid", "105");
        if (count > 0) {
            isVotingLauncherOn = true;
        }
    }

    /**
     * Replaces all six filter flags and reloads from the first page with a progress dialog. The
     * parameters take twitter before facebook, the reverse of loadPosts; the call passes each flag
     * by name, so it lands in the matching slot.
     */
    public void loadUpdatedPost(boolean filterOrganizerSelected
            , boolean filterAttendeeSelected
            , boolean filterSpeakerSelected
            , boolean filterTwitterSelected
            , boolean filterFacebookSelected
            , boolean filterInstagramSelected) {

        this.filterOrganizerSelected = filterOrganizerSelected;
        this.filterAttendeeSelected = filterAttendeeSelected;
        this.filterSpeakerSelected = filterSpeakerSelected;
        this.filterTwitterSelected = filterTwitterSelected;
        this.filterFacebookSelected = filterFacebookSelected;
        this.filterInstagramSelected = filterInstagramSelected;
        // Resets paging, because the forced load below replaces the list instead of appending to
        // it.
        offset = 0;
        loadPosts(true, offset
                , sort
                , filterOrganizerSelected
                , filterAttendeeSelected
                , filterSpeakerSelected
                , filterFacebookSelected
                , filterTwitterSelected
                , true,false);

    }

    /**
     * load a post for a topic
     *
     * @param forceLoad               flag to overwrite existing data
     * @param offset                  the number of post to skip
     * @param sort                    the sorting criteria
     * @param includeOrganiserPost    to include organiser post
     * @param includeAttendee         include attendee post
     * @param includeSpeaker          to include speaker post
     * @param includeFacebook         to include facebook post
     * @param inCludeTwitter          to include twiter post
     * @param showLoadingDialog       to show a progress dialog while loading
     * @param isOnlyActivityFeedPost flag to show only activity feed post on Wall Post
     */
    private void loadPosts(boolean forceLoad
            , int offset
            , String sort
            , boolean includeOrganiserPost
            , boolean includeAttendee
            , boolean includeSpeaker
            , boolean includeFacebook
            , boolean inCludeTwitter
            , boolean showLoadingDialog,boolean isOnlyActivityFeedPost) {

        // A running task is cancelled when this load is forced or asks for another offset. A
        // non-forced request for the offset already being loaded is dropped, so repeated
        // bottom-of-scroll events do not start duplicate page loads. Example: a task loading
        // offset 20 makes a second scroll request for 20 return here, while a pull-to-refresh for
        // 0 cancels it.
        if (activityFeedTask != null) {
            if (forceLoad || offset != activityFeedTask.getOffset()) {
                activityFeedTask.cancel(true);
                activityFeedTask = null;
            } else {
                Log.i("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }

        // The task constructor takes speaker before attendee; the values are passed by name, so
        // each flag lands in the matching slot.
        activityFeedTask = new LoadActivityFeedTask(this, offset, sort, includeOrganiserPost, includeSpeaker, includeAttendee, includeFacebook, inCludeTwitter, forceLoad, showLoadingDialog,isOnlyActivityFeedPost);
        // topicId becomes params[0] in doInBackground and may be null for the general feed.
        activityFeedTask.execute(topicId);
    }

    /**
     * load a post for a hashtag
     *
     * @param forceLoad               flag to overwrite existing data
     * @param offset                  the number of post to skip
     * @param sort                    the sorting criteria
     * @param hashtag                 the hashtag to load posts for
     * @param isOnlyActivityFeedPost flag to show only activity feed post on Wall Post
     */
    private void loadPosts(boolean forceLoad
            , int offset
            , String sort
            , String hashtag,boolean isOnlyActivityFeedPost) {

        // Same duplicate rule as the topic overload: forced or different-offset requests cancel
        // the running task, and a repeat for the same offset is skipped.
        if (activityFeedTask != null) {
            if (forceLoad || offset != activityFeedTask.getOffset()) {
                activityFeedTask.cancel(true);
                activityFeedTask = null;
            } else {
                App.Dev.log("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }

        // The hashtag constructor leaves showLoadingDialog false, so these loads never show a
        // progress dialog.
        activityFeedTask = new LoadActivityFeedTask(this, offset, sort, hashtag, forceLoad,isOnlyActivityFeedPost);
        // No parameter is passed, because the hashtag branch of doInBackground does not read
        // params.
        activityFeedTask.execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profilePic = (RoundedImageView) root.findViewById(R.id.iv_profile_picture);
        initial = (TextView) root.findViewById(R.id.tv_initial);
        postRecyclerView = (RecyclerView) root.findViewById(R.id.rv_posts);
        postTextView = (TextView) root.findViewById(R.id.tv_post);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.view_swipe_refresh);
        pollRecyclerView = (RecyclerView) root.findViewById(R.id.recycle_view_poll);
        // The posts list does not scroll on its own; the outer NestedScrollView scrolls the whole
        // page. Together with a layout manager that refuses vertical scrolling, this makes paging
        // depend on the outer view's listener below.
        postRecyclerView.setNestedScrollingEnabled(false);
        mPostTypeImageVoting = (ImageView) root.findViewById(R.id.iv_post_type);
        mRelativePostTypeImageVoting = (RelativeLayout) root.findViewById(R.id.rel_poll_vote);

        // Icon tint is the navbar color, unless the overlay setting reads -1, in which case that
        // value is used. The same rule is repeated when post icons are tinted.
        int iconColor = LO.getLo("navbarColor");
        int overLay = LO.getLo("actionImageOverlayColor");

        if (overLay == -1) {
            iconColor = overLay;
        }
        // isVotingLauncherOn has already been set, because onCreate runs before onCreateView.
        if (isVotingLauncherOn) {
            mRelativePostTypeImageVoting.setVisibility(View.VISIBLE);
            mPostTypeImageVoting.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.poll_icon_live, iconColor));
        }

        UI.setFont((ViewGroup) root);
        // Read here, before setPostAdapter creates the adapter that copies it.
        textColor = LO.getLo("textcolor");
        initial.setTextColor(textColor);
        mSideLine = root.findViewById(R.id.side_line);
        // Share availability is checked for module "103" of the current event.
        shareEnabled = ModuleUtil.hasSocialShareForModule("103"
                , Event.getInstance().getId());

        NestedScrollView nestedScrollView = (NestedScrollView) root.findViewById(R.id.scroller);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Fires once the scroll position reaches the end of the content. Example: 3000 px
                // of content in a 1200 px viewport triggers at scrollY >= 1800, and only downward
                // movement asks for the next page.
                if (scrollY >= ( v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight() ) )
                {
                    if(scrollY > oldScrollY) {
                        checkNeedToUpdatePosts();
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // A hashtag feed has no sort or filter items.
        if (showingHashtag) {
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            // Opens the sort context menu. Both items use the same localized title and differ only
            // by icon and id.
            MenuItem m = menu.add(0, MENU_SORT, 0, Localization.getStringByName(getActivity(), "session_action_filter"));
            m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            m.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sessionfilter, LO.getLo("navigationColor")));

            // Opens the filter dialog of the hosting ActivityFeedBase fragment.
            m = menu.add(0, MENU_FILTER, 1, Localization.getStringByName(getActivity(), "session_action_filter"));
            m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            m.setIcon(UI.getColorOverlay(getActivity(), R.drawable.ic_filter, LO.getLo("navigationColor")));

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {

        super.onViewCreated(root, savedInstanceState);
        // Only topic feeds let the user add posts and pull to refresh.
        if (!showingHashtag) {
            root.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
            swipeRefreshLayout.setOnRefreshListener(this);


        }
        else
        {
            // Disables pull-to-refresh for a hashtag feed and makes sure no refresh spinner is
            // left showing.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);

        }
        root.setBackgroundColor(Color.parseColor("#eeeeee"));
        postTextView.setText(Localization.getStringByName(getActivity()
                , "activityfeed_label_on_your_mind"));
        // A guest is sent to login instead of the composer; screen type 2 opens the composer for
        // topicId.
        postTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserLogin()) {
                    showScreen(2
                            , Localization.getStringByName(getActivity(), "activityfeed_action_post")
                            , topicId);
                } else {
                    doLogin();
                }
            }
        });
        // With a retained instance, posts survive view recreation. Passing null without
        // replacement rebinds them to the new views without a fetch, and setPostAdapter builds a
        // new adapter because onDestroyView cleared the old one.
        if (postList != null) {
            setPostData(null, false);
        }
    }

    /**
     * Opens the post screen. screenType selects its mode (1 for a comment, 2 for a new post, as
     * used in this class), and extra carries the topic id or post id.
     */
    private void showScreen(int screenType, String title, String extra) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("shareEnabled", shareEnabled);
        intent.putExtra("KEY_EXTRA_DATA", extra);
        Navigation.open(getActivity(), intent, Navigation.AAD_POST, title, Navigation.OpenType.Activity, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // Results with request code 0 carry a "type" extra that selects which remembered post
            // to update.
            case 0:
                if (Activity.RESULT_OK == resultCode) {
                    if (data == null) {
                        break;
                    }
                    String screenType = data.getStringExtra("type");
                    if (StringUtil.isNullOREmpty(screenType)) {
                        break;
                    }
                    if ("KEY_COMMENT_SUCCESS".equals(screenType)) {
                        processCommentResult();
                    } else if ("KEY_POST_SUCCESS".equals(screenType)) {
                        processPostResult(data.getStringExtra("KEY_EXTRA_DATA"));

                    } else if ("KEY_UPDATE_POST".equals(screenType)) {
                        processUpdatePost(data.getStringExtra("KEY_LIKE_COUNT")
                                , data.getStringExtra("KEY_COMMENT_COUNT")
                                , data.getStringExtra("KEY_POST_LIKED_BY_USER"));
                    }
                }
                // Cleared after every request-code-0 result, cancelled ones included, so a later
                // result cannot update a post from an earlier action.
                commentData = null;
                postDetailData = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polls are refreshed only when a voting launcher exists, the device is online and this is
        // the general feed (null, empty or "TOPIC_ID_GENERAL_" topic).
        if (isVotingLauncherOn && Check.isConnectedToInternet(getActivity())) {
            if (StringUtil.isNullOREmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
                // Requests the event's polls through PollsController, which receives this
                // fragment.
                PollsController pollsController = new PollsController(this);
                pollsController.requestPolls();

                mRelativePostTypeImageVoting.setVisibility(View.VISIBLE);
            } else {
                mRelativePostTypeImageVoting.setVisibility(View.GONE);
            }
        }

    }

    /**
     * @param likeCount       update like count if not null
     * @param commentCount    update comment count if not null
     * @param likedByUserFlag update like by user if not null
     */
    private void processUpdatePost(String likeCount, String commentCount, String likedByUserFlag) {

        // Updates only the post opened through showPostDetails. Each non-empty value overwrites
        // its field and empty ones leave it untouched; e.g. likeCount "5" with a null commentCount
        // sets LikeCount to "5" and keeps ReplyCount. The object is the same one held in postList,
        // so a redraw shows the change.
        if (postDetailData != null) {
            if (!StringUtil.isNullOREmpty(likeCount) || !StringUtil.isNullOREmpty(commentCount) || !StringUtil.isNullOREmpty(likedByUserFlag)) {

                if (!StringUtil.isNullOREmpty(likeCount)) {
                    postDetailData.vars.put("LikeCount", likeCount);
                }
                if (!StringUtil.isNullOREmpty(commentCount)) {
                    postDetailData.vars.put("ReplyCount", commentCount);
                }
                if (!StringUtil.isNullOREmpty(likedByUserFlag)) {
                    postDetailData.vars.put("Like", likedByUserFlag);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * load post detail for given post id and insert in datalist and update UI
     *
     * @param postId post id
     */
    private void processPostResult(@NonNull String postId) {

        // Reads the newly created post from the local database by its id rather than requesting it
        // again.
        ActivityFeedController controller = new ActivityFeedController();
        TCObject data = controller.getPostDetailsFromDB(postId);

        if (postList == null) {
            postList = new ArrayList<>();
        }
        // In most-recent order the new post goes first; in any other order it is appended at the
        // end.
        if ("mostrecent" == sort) {
            postList.add(0, data);    //insert at top
        } else {
            postList.add(postList.size(), data);    //insert at last
        }

        // The list is updated even without a view, so the post appears when the views are rebound;
        // the view updates happen only while the view exists.
        if (getView() != null) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            mSideLine.setVisibility(View.VISIBLE);
            mPostTypeImageVoting.setVisibility(View.VISIBLE);
            setPostAdapter(false);
        }
    }


    /**
     * update comment count
     */
    private void processCommentResult() {

        // Increments the reply count of the post whose comment screen was opened by processReply,
        // e.g. "3" becomes "4". A non-numeric or empty count is left unchanged.
        if (commentData != null) {
            String replyCount = commentData.vars.get("ReplyCount");
            if (!StringUtil.isNullOREmpty(replyCount)) {
                try {
                    int comment = Integer.parseInt(replyCount);
                    comment += 1;
                    commentData.vars.put("ReplyCount", String.valueOf(comment));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (NumberFormatException ignored) {

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The call to super runs for every item, including the two handled here.
        switch (item.getItemId()) {
            case MENU_SORT:
                processSort();
                break;
            case MENU_FILTER:
                processFilter();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * open filter dialog
     */
    private void processFilter() {

        // Delegates to the fragment in contentbox1 when that fragment is an ActivityFeedBase;
        // otherwise nothing happens.
        Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (frag instanceof ActivityFeedBase) {
            ((ActivityFeedBase) frag).processFilter();
        }
    }

    /**
     * to show context menu
     */
    private void processSort() {

        // Registers the root view for a context menu and opens it; onContextItemSelected
        // unregisters it, so a long press on the root does not reopen the menu.
        if (getView() != null) {
            if (getActivity() != null) {
                registerForContextMenu(getView());
                getActivity().openContextMenu(getView());
            }
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (getView() != null) {
            // The sort items are added only for the menu opened on this fragment's root view.
            if (v.equals(getView())) {
                menu.add(0, MENU_MOST_RECENT, 0, Localization.getStringByName(getActivity(), "activityfeed_action_most_recent"));
                menu.add(0, MENU_MOST_POPULAR, 0, Localization.getStringByName(getActivity(), "activityfeed_action_most_popular"));
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        if (getView() != null) {
            // Undoes the registration made in processSort.
            unregisterForContextMenu(getView());
        }
        switch (item.getItemId()) {

            // Most recent reloads from the first page with a progress dialog and has no
            // connectivity check.
            case MENU_MOST_RECENT:
                sort = "mostrecent";
                offset = 0;
                loadPosts(true, offset
                        , sort
                        , filterOrganizerSelected
                        , filterAttendeeSelected
                        , filterSpeakerSelected
                        , filterFacebookSelected
                        , filterTwitterSelected
                        , true,false);
                break;
            case MENU_MOST_POPULAR:
                // Most popular needs a connection; when offline, the current sort and list stay as
                // they are.
                if (!Check.isConnectedToInternet(getContext())) {
                    Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return super.onContextItemSelected(item);
                }
                sort = "mostpopular";
                offset = 0;
                loadPosts(true, offset
                        , sort
                        , filterOrganizerSelected
                        , filterAttendeeSelected
                        , filterSpeakerSelected
                        , filterFacebookSelected
                        , filterTwitterSelected
                        , true,false);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // Reloads the first page and replaces the list without a progress dialog.
        offset = 0;
        loadPosts(true, offset
                , sort
                , filterOrganizerSelected
                , filterAttendeeSelected
                , filterSpeakerSelected
                , filterFacebookSelected
                , filterTwitterSelected
                , false,false);
        // The refresh spinner is turned off at once; the load itself continues in the background.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Set post data to data list and update ui
     *
     * @param data         list of post
     * @param removeOldPos if true remove old post
     */
    private void setPostData(@Nullable List<TCObject> data, boolean removeOldPos) {

        // When the view is gone, the delivered data is not applied and postList stays as it was.
        if (getView() != null) {

            // Hides the first-load spinner whatever the result.
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            // The content branch runs when new posts arrived, or when existing posts are being
            // kept. Example: a next page that returns empty while 20 posts are shown keeps them
            // visible, whereas a refresh that returns empty falls to the else branch, clears the
            // list and shows the empty state.
            if ((!removeOldPos && postList != null && !postList.isEmpty()) || (data != null && !data.isEmpty())) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                mSideLine.setVisibility(View.VISIBLE);
                mPostTypeImageVoting.setVisibility(View.VISIBLE);
                if (postList == null) {
                    postList = new ArrayList<>();
                }
                // The first element may be a marker carrying KEY_POST_COUNT, the number of
                // non-social posts in this page. It is removed before merging so it never becomes
                // a row. Example: a first page with count 20 followed by a page with count 15
                // gives 35, the offset for the next request.
                if (data != null && !data.isEmpty() && data.get(0).has("KEY_POST_COUNT")) {
                    int mSize = Integer.valueOf(data.get(0).get("KEY_POST_COUNT", "0"));
                    if (offset == 0) {
                        postCountWithoutSocialPost = mSize;
                    } else {
                        postCountWithoutSocialPost += mSize;
                    }

                    data.remove(0);
                }

                // The list object is swapped instead of copied; the adapter always reads postList
                // through the fragment, so it sees the new list.
                if (removeOldPos) {
                    // * replace old posts with new posts

                    postList = data;

                } else if (data != null) {
                    // * add post at last
                    postList.addAll(data);
                }


                setPostAdapter(removeOldPos);

            } else {
                // A null postList means nothing was ever loaded, so only the empty state is shown.
                if (postList != null) {
                    if (removeOldPos) {
                        // * remove old posts
                        if (data == null) {
                            // A refresh with null data clears the existing list in place.
                            postList.clear();
                        } else {
                            // An empty result replaces the list, so the adapter reports zero rows.
                            postList = data;
                        }
                    } else if (data != null) {
                        // * add post at last
                        postList.addAll(data);
                    }
                    // Notifies the adapter, or creates it on the first load, so the removed rows
                    // disappear.
                    setPostAdapter(removeOldPos);
                }
                // The empty-state view and the data container are both made visible here, while
                // the divider and the poll icon are hidden.
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                mSideLine.setVisibility(View.GONE);
                mPostTypeImageVoting.setVisibility(View.GONE);
            }

            // The poll strip is rebuilt after every post load on the general feed, reading running
            // polls from the database each time.
            if (isVotingLauncherOn
                    && (StringUtil.isNullOREmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId))) {
                setPollData();
            }

        }
    }

    /**
     * set adapter to recycler view
     *
     * @param removeOldPos if true remove old post
     */
    private void setPostAdapter(boolean removeOldPos) {

        // On first use this creates a layout manager that refuses vertical scrolling, leaving
        // scrolling to the outer NestedScrollView, and an adapter that copies the current
        // textColor and shareEnabled; later calls only notify it.
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            adapter = new ActivityFeedAdapter(this, textColor, shareEnabled);
            postRecyclerView.setLayoutManager(layoutManager);
            postRecyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            // After a replacing load the list jumps back to the first post.
            if (removeOldPos && adapter.getItemCount() > 0) {
                postRecyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * view holder for a post
     */
    private static class ActivityFeedPostViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView profilePic;
        private TextView initialText;
        private TextView name;
        private MelvovioTextView postText;
        private ImageView postImage;
        private View likeView;
        private ImageView likeImage;
        private TextView likeText;
        private View replyView;
        private ImageView replyImage;
        private TextView replyText;
        private ImageView shareImage;
        private ImageView postTypeImage;
        private TextView postTimeText;
        private ImageView profilePostType;
        private TextView locationText;
        private View postImageText;
        private View shareView;
        private LinearLayout postDetail;

        /**
         * Caches every child view and applies the font and text color once, so binding only sets
         * content and visibility.
         */
        private ActivityFeedPostViewHolder(@NonNull View view, int textColor) {
            super(view);

            postDetail = (LinearLayout) view.findViewById(R.id.view_post_detail);
            profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            initialText = (TextView) view.findViewById(R.id.tv_initial);
            name = (TextView) view.findViewById(R.id.tv_name);
            postText = (MelvovioTextView) view.findViewById(R.id.tv_post_text);
            postImage = (ImageView) view.findViewById(R.id.iv_post_image);
            likeView = view.findViewById(R.id.view_like);
            likeImage = (ImageView) view.findViewById(R.id.iv_like);
            likeText = (TextView) view.findViewById(R.id.tv_like);
            replyView = view.findViewById(R.id.view_reply);
            replyImage = (ImageView) view.findViewById(R.id.iv_reply);
            replyText = (TextView) view.findViewById(R.id.tv_reply);
            shareImage = (ImageView) view.findViewById(R.id.iv_share);
            postTypeImage = (ImageView) view.findViewById(R.id.iv_post_type);
            postTimeText = (TextView) view.findViewById(R.id.tv_post_time);
            profilePostType = (ImageView) view.findViewById(R.id.iv_profile_post_type);
            locationText = (TextView) view.findViewById(R.id.tv_location);
            postImageText = view.findViewById(R.id.view_post_image_text);
            shareView = view.findViewById(R.id.ll_share);
            UI.setFont((ViewGroup) view);

            initialText.setTextColor(textColor);
            name.setTextColor(textColor);
            postText.setTextColor(textColor);
            likeText.setTextColor(textColor);
            replyText.setTextColor(textColor);
            postTimeText.setTextColor(textColor);
            locationText.setTextColor(textColor);
        }
    }

    /**
     * post adapter to show post data in Recycler View
     */
    private static class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedPostViewHolder> implements View.OnClickListener {
        /**
         * A weak reference, so the adapter does not keep the fragment alive; rows and clicks read
         * postList, flags and icons from the fragment through it.
         */
        private WeakReference<ActivityFeedFragment> fragmentReference;
        /**
         * Copied from the fragment when the adapter is built and given to each new view holder.
         */
        private int textColor;
        /**
         * Fixed when the adapter is built; a later change to the fragment's flag does not reach
         * existing rows.
         */
        private boolean shareEnabled;

        private ActivityFeedAdapter(ActivityFeedFragment currentFragment, int textColor, boolean shareEnabled) {
            fragmentReference = new WeakReference<>(currentFragment);
            this.textColor = textColor;
            this.shareEnabled = shareEnabled;
        }

        @NonNull
        @Override
        public ActivityFeedPostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row inflates the single post layout; viewType is not used.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
            return new ActivityFeedPostViewHolder(root, textColor);
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityFeedPostViewHolder holder, int position) {


            // Each position maps directly to the same index in the fragment's postList.
            if (fragmentReference.get() != null) {
                // set post data in ui
                TCObject data = fragmentReference.get().postList.get(position);

                holder.postText.setModeType(2);
                holder.postText.setModeType(0);

                // Mentions is a JSON array of objects with FirstName and name. Each entry becomes
                // an "@" token with spaces turned into underscores, e.g. FirstName "Sam" and name
                // "Van Dam" give "@Sam_Van_Dam".
                String mentions = data.vars.get("Mentions");
                if (!StringUtil.isNullOREmpty(mentions)) {
                    try {
                        JSONArray mentionArray = new JSONArray(mentions);
                        int length = mentionArray.length();

                        if (length > 0) {

                            ArrayList<String> mentionNameList = new ArrayList<>(length);


                            for (int i = 0; i < length; i++) {
                                JSONObject mentionDetail = mentionArray.getJSONObject(i);
                                StringBuilder mentionName = new StringBuilder();

                                String firstName = mentionDetail.optString("FirstName");
                                if (!StringUtil.isNullOREmpty(firstName)) {
                                    mentionName.append("@");
                                    mentionName.append(firstName);
                                }
                                // With only a last name the token starts with "@", e.g.
                                // "@Van_Dam"; with both names they are joined by "_". An entry
                                // with neither name adds an empty string.
                                String lastName = mentionDetail.optString("name");
                                if (!StringUtil.isNullOREmpty(lastName)) {
                                    if (StringUtil.isNullOREmpty(mentionName.toString())) {
                                        mentionName.append("@");
                                    } else {
                                        mentionName.append("_");
                                    }
                                    mentionName.append(lastName);
                                }
                                mentionNameList.add(mentionName.toString().replaceAll(" ", "_"));
                            }

                            if (!mentionNameList.isEmpty()) {

                                // The collected tokens are handed to the text view as a custom
                                // pattern.
                                holder.postText.setModeType(5);
                                holder.postText.setCustomPattern(mentionNameList);
                            }

                        }
                    } catch (JSONException ignored) {

                    }

                }

                String firstName = data.vars.get("FirstName");
                String lastName = data.vars.get("name");
                String imageUrl = data.vars.get("imageurl");
                // Without a picture URL the avatar shows initials from the first letters of
                // FirstName and name, upper-cased, e.g. "sam" and "van dam" give "SV".
                if (StringUtil.isNullOREmpty(imageUrl)) {
                    holder.profilePic.setVisibility(View.GONE);
                    holder.initialText.setVisibility(View.VISIBLE);
                    StringBuilder initial = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initial.append(Character.toUpperCase(firstName.charAt(0)));
                    }
                    if (!StringUtil.isNullOREmpty(lastName)) {
                        initial.append(Character.toUpperCase(lastName.charAt(0)));
                    }
                    holder.initialText.setText(initial);
                } else {
                    holder.profilePic.setVisibility(View.VISIBLE);
                    holder.initialText.setVisibility(View.GONE);
                    if (fragmentReference.get() != null) {
                        ImageUtil.showImage(fragmentReference.get().getContext(), holder.profilePic, imageUrl, R.drawable.icon_exhibitors);
                    }
                }
                // The display name is "First Last", trimmed to what exists, and falls back to
                // UserName when both parts are empty.
                StringBuilder fullName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    fullName.append(firstName);
                    fullName.append(" ");
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    fullName.append(lastName);
                }
                if (StringUtil.isNullOREmpty(fullName.toString())) {
                    String userName = data.get("UserName", "");
                    if (!StringUtil.isNullOREmpty(userName)) {
                        fullName.append(userName);
                    }
                }
                holder.name.setText(fullName);

                // PostText arrives URL-encoded and is decoded as UTF-8, e.g. "Hi%20all" becomes
                // "Hi all" and "+" becomes a space. If decoding fails, the raw text is shown.
                String postText = data.vars.get("PostText");
                if (StringUtil.isNullOREmpty(postText)) {
                    holder.postText.setVisibility(View.GONE);
                } else {
                    holder.postText.setVisibility(View.VISIBLE);
                    try {
                        postText = URLDecoder.decode(postText, "UTF-8");
                    } catch (Exception ignored) {

                    }
                    holder.postText.setText(postText);
                    // The post rides on the view's tag, so the shared onClick knows which post was
                    // tapped.
                    holder.postText.setTag(data);
                    holder.postText.setOnClickListener(this);
                }

                String postImageUrl = "";

                String postType = data.vars.get("Type");

                // An image is shown only for posts of Type "picture"; any other type hides the
                // image view even if PostImage is set.
                if (!StringUtil.isNullOREmpty(postType) && "picture".equals(postType)) {
                    postImageUrl = data.vars.get("PostImage");
                }

                if (StringUtil.isNullOREmpty(postImageUrl)) {
                    holder.postImage.setVisibility(View.GONE);
                } else {
                    if (fragmentReference.get() != null) {
                        holder.postImage.setVisibility(View.VISIBLE);
                        ImageUtil.showImage(fragmentReference.get().getContext(), holder.postImage, postImageUrl);
                    }
                    holder.postImage.setTag(data);
                    holder.postImage.setOnClickListener(this);
                }

                String location = data.get("Location", "");
                if (StringUtil.isNullOREmpty(location)) {
                    holder.locationText.setVisibility(View.GONE);
                } else {
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.locationText.setText(location);
                }

                // SourceType decides both whether like and reply can be tapped and which source
                // icon the row shows.
                String source = data.vars.get("SourceType");

                // show like if like feature enable from admin
                if (fragmentReference.get().disableLike) {
                    // Like is turned off for the whole event by its feed settings.
                    holder.likeView.setVisibility(View.GONE);
                }
                else {
                    // An empty LikeCount hides the count area. Facebook, Twitter and Instagram
                    // posts show their count but have the control disabled and no click listener;
                    // every other source routes taps to onClick.
                    String likeCount = data.vars.get("LikeCount");
                    if (StringUtil.isNullOREmpty(likeCount)) {
                        holder.likeView.setVisibility(View.GONE);
                    } else {
                        holder.likeView.setVisibility(View.VISIBLE);
                        switch (source != null ? source : "") {
                            case "facebook":
                            case "twitter":
                            case "instagram":
                                holder.likeView.setEnabled(false);
                                holder.likeImage.setOnClickListener(null);
                                break;
                            default:
                                holder.likeView.setEnabled(true);
                                holder.likeImage.setOnClickListener(this);
                                break;
                        }
                        holder.likeImage.setTag(data);
                        holder.likeText.setText(likeCount);
                    }

                    String flag = data.vars.get("Like");
                    // The like row is then made visible in every case, even when the count was
                    // empty, and the icon's opacity marks the state.
                    holder.likeView.setVisibility(View.VISIBLE);

                    // Opacity is 0.2 when the post is not liked or has no count and 1.0 when the
                    // flag is "1"; any other flag keeps the opacity the recycled view already had.
                    if (StringUtil.isNullOREmpty(likeCount) || "0".equals(flag)) {
                        holder.likeImage.setAlpha(0.2f);
                    } else if ("1".equals(flag)) {
                        holder.likeImage.setAlpha(1.0f);
                    }
                }

                // show comment/reply if comment feature enable from admin
                if (fragmentReference.get().disableComment) {
                    // Comments are turned off for the whole event by its feed settings.
                    holder.replyView.setVisibility(View.GONE);
                }
                else {
                    // Same source rule as likes: social-network posts show the reply count with
                    // the control disabled, other posts open the comment screen.
                    String replyCount = data.vars.get("ReplyCount");
                    if (StringUtil.isNullOREmpty(replyCount)) {
                        holder.replyView.setVisibility(View.GONE);
                    } else {
                        holder.replyView.setVisibility(View.VISIBLE);
                        switch (source != null ? source : "") {
                            case "facebook":
                            case "twitter":
                            case "instagram":
                                holder.replyView.setEnabled(false);
                                holder.replyImage.setOnClickListener(null);
                                break;
                            default:
                                holder.replyView.setEnabled(true);
                                holder.replyImage.setOnClickListener(this);
                                break;
                        }
                        holder.replyImage.setTag(data);
                        try {
                            Integer.valueOf(replyCount);
                        } catch (NumberFormatException ignored) {

                        }
                        // The reply icon is always drawn at 0.2 opacity, whatever the count.
                        holder.replyImage.setAlpha(0.2f);

                        holder.replyText.setText(replyCount);
                    }
                }


                // show share if share feature enable from admin
                if (shareEnabled) {
                    holder.shareView.setVisibility(View.VISIBLE);
                    holder.shareImage.setTag(data);
                    holder.shareImage.setTag(R.id.view_post_image_text, holder.postImageText);
                    holder.shareImage.setOnClickListener(this);
                } else {
                    holder.shareView.setVisibility(View.GONE);
                }

                // The time label is hidden when the timestamp is missing or cannot be parsed;
                // otherwise it shows the time elapsed since the parsed UTC instant.
                String postDate = data.vars.get("TimeStampCreated");
                if (StringUtil.isNullOREmpty(postDate) || fragmentReference.get().dateFormat == null) {

                    holder.postTimeText.setVisibility(View.GONE);
                } else {
                    try {
                        String timeAgo = Dateparser.getTimeAgo(fragmentReference.get().dateFormat.parse(postDate).getTime());

                        holder.postTimeText.setVisibility(View.VISIBLE);
                        holder.postTimeText.setText(timeAgo);
                    } catch (ParseException ignored) {
                        holder.postTimeText.setVisibility(View.GONE);
                    }
                }
                // Holders are recycled, so the border is reset to a 2 px white stroke on every
                // bind before a speaker post can recolor it. This only happens when the row
                // background is a GradientDrawable.
                GradientDrawable background=null;
                if(holder.postDetail.getBackground() instanceof GradientDrawable)
                {
                   background = (GradientDrawable) holder.postDetail.getBackground();
                   background.setStroke(2,Color.WHITE);
                }

                // The profile badge is hidden by default; only speaker posts show it, with the
                // speaker icon.
                holder.profilePostType.setVisibility(View.GONE);
                // Posts without a source, and any unrecognised source, get the message icon.
                if (StringUtil.isNullOREmpty(source)) {
                    holder.postTypeImage.setImageDrawable(fragmentReference.get().messageDrawable);
                } else {
                    switch (source) {
                        case "attendee":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().attendeeDrawable);
                            break;
                        case "speaker":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().speakerDrawable);
                            holder.profilePostType.setVisibility(View.VISIBLE);
                            holder.profilePostType.setImageDrawable(fragmentReference.get().speakerDrawable);
                            if(background!=null)
                            {
                                // Speaker posts get a border in the same tint as the icons,
                                // following the same -1 overlay rule.
                                int iconColor = LO.getLo("navbarColor");
                                int overLay = LO.getLo("actionImageOverlayColor");

                                if (overLay == -1) {
                                    iconColor = overLay;
                                }
                                background.setStroke(2,iconColor);
                            }

                            break;
                        case "instagram":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().instagramDrawable);
                            break;
                        case "organizer":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().organizerDrawable);
                            break;
                        case "twitter":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().twitterDrawable);
                            break;
                        case "facebook":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().facebookDrawable);
                            break;
                        default:
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().messageDrawable);
                            break;
                    }
                }

                // A tap anywhere else on the row opens the post details.
                holder.itemView.setTag(data);
                holder.itemView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero once the fragment is gone or before the first load has created
            // postList.
            return (fragmentReference.get() != null && fragmentReference.get().postList != null) ? fragmentReference.get().postList.size() : 0;
        }

        @Override
        public void onClick(@NonNull View v) {

            // One listener serves every control: the view id picks the action and the tag carries
            // the post. Views without a post tag are ignored.
            if(fragmentReference.get() != null && v.getTag() instanceof TCObject)
            {
                TCObject data = (TCObject) v.getTag();
                switch (v.getId()) {

                    // Sharing requires login; guests are sent to the login screen.
                    case R.id.iv_share: // process share
                        if (fragmentReference.get().isUserLogin()) {
                            fragmentReference.get().processShare(data, (View) v.getTag(R.id.view_post_image_text));
                        } else {
                            fragmentReference.get().doLogin();
                        }
                        break;
                    case R.id.iv_post_image: // show full screen image
                        fragmentReference.get()
                                .showFullScreenImage(data);
                        break;
                    // Offline taps only show a toast. A logged-in user's like runs through
                    // processLike, and the callback copies Like and LikeCount from the server
                    // response into the same post object, then redraws.
                    case R.id.iv_like: // process like/unlike
                        if (!Check.isConnectedToInternet(fragmentReference.get().getContext())) {
                            Toast.makeText(fragmentReference.get().getContext(), Localization.getStringByName(fragmentReference.get().getContext(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        } else if (fragmentReference.get().isUserLogin()) {
                            fragmentReference.get().processLike(v.getContext().getApplicationContext(), data, new ActivityFeedController.IResponseCallBack() {
                                @Override
                                public void onResponse(@Nullable Object input, @Nullable Object response) {

                                    if (input != null && response != null) {
                                        TCObject data = null;

                                        if (input instanceof TCObject) {
                                            data = (TCObject) input;
                                        }

                                        TCObject responseData = null;

                                        if (response instanceof TCObject) {
                                            responseData = (TCObject) response;
                                        }
                                        if (data != null && responseData != null) {
                                            data.vars.put("Like", responseData.vars.get("Like"));
                                            data.vars.put("LikeCount", responseData.vars.get("LikeCount"));

                                            notifyDataSetChanged();
                                        }

                                    }
                                }
                            });
                        } else {
                            fragmentReference.get().doLogin();
                        }
                        break;
                    // Commenting requires login; guests are sent to the login screen.
                    case R.id.iv_reply: // process comment
                        if (fragmentReference.get().isUserLogin()) {
                            fragmentReference.get()
                                    .processReply(data);
                        } else {
                            fragmentReference.get().doLogin();
                        }
                        break;
                    // The post text and the row itself, along with any other tagged view, open the
                    // post details.
                    case R.id.tv_post_text:
                    default:
                        // show post detail
                        fragmentReference.get()
                                .showPostDetails(data, shareEnabled);
                        break;
                }
            }
        }
    }

    /**
     * load login
     */
    private void doLogin() {

        // Started from the host activity with request code 0, so the activity receives the login
        // result.
        Intent i = Login.getLoginIntent(getActivity());
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        getActivity().startActivityForResult(i, 0);
    }

    /**
     * to process comment
     *
     * @param data post object
     */
    private void processReply(TCObject data) {

        // Remembered so that processCommentResult can raise this post's reply count when the
        // comment screen reports success.
        commentData = data;
        showScreen(1, Localization.getStringByName(getActivity(), "activityfeed_action_comment"), data.vars.get("PostId"));
    }

    /**
     * post opened in the detail screen, updated with like/comment changes made there
     */
    @Nullable
    private TCObject postDetailData;

    /**
     * Show post details screen
     *
     * @param data         post object
     * @param shareEnabled to check share is enable
     */
    private void showPostDetails(TCObject data, boolean shareEnabled) {

        // Remembered so that processUpdatePost can copy the like and comment changes reported by
        // the detail screen.
        postDetailData = data;

        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", data.vars.get("PostId"));
        intent.putExtra("shareEnabled", shareEnabled);
        Navigation.open(getActivity(), intent, Navigation.DETAIL_POST, Localization.getStringByName(getActivity(), "attendee_title_detail"), Navigation.OpenType.Activity, true);

    }

    /**
     * @param data      post object
     * @param sharePost view to share
     */
    private void processShare(@NonNull TCObject data, View sharePost) {

        // Only the post's image-and-text container can be shared; any other view shows a generic
        // error toast.
        switch (sharePost.getId()) {
            case R.id.view_post_image_text:

                // From API 23, storage access needs runtime permission for both reading and
                // writing. If either is missing, the post and view are parked and the share
                // resumes in onRequestPermissionsResult; earlier versions share at once.
                if (23 <= Build.VERSION.SDK_INT) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        processSharePost(data, sharePost);
                    } else {
                        this.sharePost = data;
                        this.sharePostView = sharePost;
                        ActivityCompat.requestPermissions(getActivity()
                                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                                , REQUEST_CODE_PERMISSION_STORAGE);
                    }
                } else {
                    processSharePost(data, sharePost);
                }
                break;
            default:
                Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE: {
                // Only the first result is checked, which is the write permission as requested.
                // The parked post is cleared either way, so a denial drops the share.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    processSharePost(sharePost, sharePostView);
                }
                sharePost = null;
                sharePostView = null;
                break;
            }
        }
    }

    /**
     * @param data         post object
     * @param sharePost view to share
     */
    private void processSharePost(TCObject data, View sharePost) {

        // Records the share action with the post id.
        String postId = data.vars.get("PostId");
        MixpanelHandler.INSTANCE.trackAction("sharepost", "post", postId);
        String url = "";
        // An image URL is passed only for picture posts; other posts give the task an empty URL.
        String type = data.vars.get("Type");
        if (!StringUtil.isNullOREmpty(type) && "picture".equals(type)) {
            url = data.vars.get("PostImage");
        }

        // Cancels a running share so its result cannot follow this one.
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        // The web-app link template takes the event id and post id, e.g. event "12" and post "345"
        // fill it as "activityfeed2/event/12/post/345".
        String text = UrlUtil.webappUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");

        String formattedUrl = String.format(text, Event.getInstance().getId(), data.get("PostId"), "");
        // The task receives the fragment, the link, the view to share and the post, and is given
        // the image URL to work with.
        shareTask = new ShareUtil.ShareTask(this, formattedUrl, sharePost, data);
        shareTask.execute(url);
    }

    /**
     * to process like
     *
     * @param ctx      Application Context
     * @param data     post object
     * @param callBack ResponseBack
     */
    private void processLike(Context ctx, TCObject data, ActivityFeedController.IResponseCallBack callBack) {

        // Checks connectivity again, because this can be reached without the click handler's
        // check.
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            // The like request runs on a plain background thread, keeping network work off the UI
            // thread; the callback is handed on unchanged to the controller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityFeedController controller = new ActivityFeedController();
                    controller.likePost(ctx, data, callBack);
                }
            }).start();
        }
    }

    /**
     * to show full screen image
     *
     * @param data post object
     */
    private void showFullScreenImage(TCObject data) {

        MixpanelHandler.INSTANCE.trackAction("showpicture", "post", data.vars.get("PostId"));
        // When both name parts are empty, UserName is sent as the first name with an empty last
        // name.
        String firstName = data.vars.get("FirstName");
        String lastName = data.vars.get("name");
        if (StringUtil.isNullOREmpty(firstName) && StringUtil.isNullOREmpty(lastName)) {
            firstName = data.get("UserName", "");
        }
        String postImageUrl = "";

        String postType = data.vars.get("Type");

        // The image URL is sent only for picture posts, so other posts open the viewer with just
        // the profile data.
        if (!StringUtil.isNullOREmpty(postType) && "picture".equals(postType)) {
            postImageUrl = data.vars.get("PostImage");
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", data.vars.get("imageurl"));

        if (!StringUtil.isNullOREmpty(postImageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", postImageUrl);
        }

        // The viewer opens with a single space as its title.
        Navigation.open(getActivity(), intent, Navigation.FULL_SCREEN_IMAGE, " ", Navigation.OpenType.Activity, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel all task
        if (registrantDetailsTask != null) {
            // Cancelled tasks do not deliver their results through onPostExecute, so neither load
            // can touch this fragment after it is destroyed.
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        if (activityFeedTask != null) {
            activityFeedTask.cancel(true);
            activityFeedTask = null;
        }
    }

    /**
     * set registrant details in ui
     *
     * @param registrant registrant detail in TCObject
     */
    private void setRegistrantData(@Nullable TCObject registrant) {
        // Uses the same avatar rule as post rows: initials from the first name and name when there
        // is no picture URL, the picture otherwise. A null registrant is only logged.
        if (registrant != null) {
            String firstName = registrant.get("firstname");
            String lastName = registrant.get("name");
            String profileUrl = registrant.get("imageurl", "");
            if (StringUtil.isNullOREmpty(profileUrl)) {
                profilePic.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                StringBuilder i = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    i.append(Character.toUpperCase(firstName.charAt(0)));
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    i.append(Character.toUpperCase(lastName.charAt(0)));
                }
                initial.setText(i);
            } else {
                initial.setVisibility(View.GONE);
                profilePic.setVisibility(View.VISIBLE);
                ImageUtil.showImage(getContext(), profilePic, profileUrl, R.drawable.icon_exhibitors);
            }
        } else {
            App.Dev.log("ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
        }
    }

    /**
     * class to fetch registrant details in background
     */
    private class LoadRegistrantDetailsTask extends AsyncTask<Void, Void, TCObject> {

        /**
         * Held weakly so that the background work does not keep the fragment alive.
         */
        private WeakReference<ActivityFeedFragment> fragmentReference;

        public LoadRegistrantDetailsTask(ActivityFeedFragment mFragment) {
            fragmentReference = new WeakReference<>(mFragment);
        }

        @Nullable
        @Override
        protected TCObject doInBackground(Void... params) {

            // Returns null when the fragment is already gone; onPostExecute then skips the UI
            // update.
            if (fragmentReference.get() == null) {
                return null;
            }
            ActivityFeedController controller = new ActivityFeedController();
            return controller.getRegistrantDetails(fragmentReference.get().getContext().getApplicationContext());
        }

        @Override
        protected void onCancelled(TCObject tcObject) {
            super.onCancelled(tcObject);

        }

        @Override
        protected void onPostExecute(TCObject tcObject) {
            super.onPostExecute(tcObject);
            // Runs on the main thread and updates the avatar only if the fragment still exists.
            if (fragmentReference.get() != null) {
                fragmentReference.get().setRegistrantData(tcObject);
            }
        }
    }

    /**
     * class to load post in background
     */
    private static class LoadActivityFeedTask extends AsyncTask<String, Void, List<TCObject>> {
        /**
         * Held weakly; every callback checks that the fragment still exists before touching it.
         */
        private WeakReference<ActivityFeedFragment> fragmentReference;
        private String sort;
        private boolean includeOrganiser;
        private boolean includeSpeaker;
        private boolean includeAttendee;
        private boolean includeFacebook;
        private boolean includeTwitter;
        private boolean forceLoad;
        private boolean showLoadingDialog;
        @Nullable
        private ProgressDialog progressDialog;
        /**
         * Offset this task loads; loadPosts compares it through getOffset to skip duplicate page
         * requests.
         */
        private int offset = 0;
        private String hashtag;
        private boolean isOnlyActivityFeedPost;

        private LoadActivityFeedTask(ActivityFeedFragment mFragment
                , int offset
                , String sort
                , boolean includeOrganiser
                , boolean includeSpeaker
                , boolean includeAttendee
                , boolean includeFacebook
                , boolean includeTwitter
                , boolean forceLoad
                , boolean showLoadingDialog,boolean isOnlyActivityFeedPost) {
            fragmentReference = new WeakReference<>(mFragment);
            this.offset = offset;
            this.sort = sort;
            this.includeOrganiser = includeOrganiser;
            this.includeSpeaker = includeSpeaker;
            this.includeAttendee = includeAttendee;
            this.includeFacebook = includeFacebook;
            this.includeTwitter = includeTwitter;
            this.forceLoad = forceLoad;
            this.showLoadingDialog = showLoadingDialog;
            this.isOnlyActivityFeedPost=isOnlyActivityFeedPost;
        }

        /**
         * The hashtag constructor leaves every include flag and showLoadingDialog false.
         */
        public LoadActivityFeedTask(ActivityFeedFragment currentFragment
                , int offset
                , String sort
                , String hashtag
                , boolean forceLoad,boolean isOnlyActivityFeedPost) {
            fragmentReference = new WeakReference<>(currentFragment);
            this.offset = offset;
            this.sort = sort;
            this.forceLoad = forceLoad;
            this.hashtag = hashtag;
            this.isOnlyActivityFeedPost=isOnlyActivityFeedPost;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created and shown on the main thread, before doInBackground starts.
            if (showLoadingDialog) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(fragmentReference.get().getContext());
                    progressDialog.setMessage(Localization.getStringByName(fragmentReference.get().getContext(), "general_alert_message_loading"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Nullable
        @Override
        protected List<TCObject> doInBackground(String... params) {

            if (fragmentReference.get() == null) {
                return null;
            }

            // Reads the event's feed settings, where "1" in disable_likes or disable_comments
            // hides those controls. The flags are written to the fragment here, before the posts
            // are delivered.
            TCObject data = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
            String flag = data.get("disable_likes", "0");
            fragmentReference.get().disableLike = "1".equals(flag);
            flag = data.get("disable_comments", "0");
            fragmentReference.get().disableComment = "1".equals(flag);

            // Tints every source icon with the same navbar-or-overlay rule as onCreateView and
            // stores it on the fragment for the adapter to use.
            int iconColor = LO.getLo("navbarColor");
            int overLay = LO.getLo("actionImageOverlayColor");

            if (overLay == -1) {
                iconColor = overLay;
            }

            fragmentReference.get().messageDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.icon_activity_message, iconColor);
            fragmentReference.get().twitterDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.icon_activity_twitter, iconColor);
            fragmentReference.get().facebookDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.icon_activity_facebook, iconColor);
            fragmentReference.get().instagramDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.icon_activity_instagram, iconColor);
            fragmentReference.get().speakerDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.ic_post_speaker, iconColor);
            fragmentReference.get().attendeeDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.ic_post_attendee, iconColor);
            fragmentReference.get().organizerDrawable = UI.getColorOverlay(fragmentReference.get().getContext(), R.drawable.icon_activity_news, iconColor);

            // With no hashtag, the topic query uses params[0] as the topic id and the offset as a
            // string. Note that this controller call takes twitter before facebook.
            if (StringUtil.isNullOREmpty(hashtag)) {
                ActivityFeedController controller = new ActivityFeedController();
                return controller.getPost(fragmentReference.get().getContext(), params[0]
                        , sort
                        , String.valueOf(offset)
                        , includeOrganiser
                        , includeSpeaker
                        , includeAttendee
                        , includeTwitter
                        , includeFacebook
                        ,isOnlyActivityFeedPost);
            } else {
                ActivityFeedController controller = new ActivityFeedController();
                // The hashtag query takes no topic id and no role or source filters.
                return controller.getPost(fragmentReference.get().getContext()
                        , sort
                        , String.valueOf(offset)
                        , hashtag,isOnlyActivityFeedPost);
            }
        }

        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (fragmentReference.get() != null) {
                // The dialog is closed before the posts are applied.
                if (showLoadingDialog) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    }
                }
                // Forced loads replace the list and non-forced page loads append to it.
                fragmentReference.get().setPostData(data, forceLoad);
            }
        }

        @Override
        protected void onCancelled(List<TCObject> data) {
            super.onCancelled(data);
            // A cancelled load only closes its dialog; its data is never applied.
            if (showLoadingDialog) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        }

        /**
         * Lets loadPosts tell whether a new request repeats the page this task is already loading.
         */
        public int getOffset() {
            return offset;
        }
    }

    /**
     * Re-reads running polls into the existing adapter; an empty result leaves the previous polls
     * on screen.
     */
    public void updateVotingPoll() {
        if (mPollsAdapter != null) {
            mPollObjectList = getPollDataFromDb();
            if (mPollObjectList.size() > 0) {

                mPollsAdapter.resetList(mPollObjectList);

            }

        }
    }

    @NonNull
    private List<PollObject> getPollDataFromDb() {
        // Selects active polls of the current event that are flagged to appear in the feed.
        String RAW_QUERY = "SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + Event.getInstance().getId();
        Cursor cursor = DB.getDatabase().rawQuery(RAW_QUERY, null);
        final PollObject pollObject = new PollObject();
        // Converts the rows into poll objects, after which the cursor is closed.
        List<PollObject> pollObjectList = pollObject.fromCursor(cursor);
        cursor.close();

        // The loop walks a copy, so removing expired polls from pollObjectList does not disturb
        // the iteration.
        ArrayList<PollObject> pollObjectArrayList = new ArrayList<>();
        pollObjectArrayList.addAll(pollObjectList);
        for (PollObject pollObject1 : pollObjectArrayList) {

            String startTime = pollObject1.getScheduledfromtimestamp();
            String finishTime = pollObject1.getScheduledtotimestamp();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            TCObject eventObject = DB.getFirstObject("events", "id", Event.getInstance().getId());
            // The parser uses UTC only when the event row has a timezone value; otherwise it uses
            // the device default zone.
            if (!StringUtil.isNullOREmpty(eventObject.get("timezone")))
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date sDate = null;
            Date fDate = null;
            // A poll with the all-zero date on either bound is kept without a time check.
            if (!startTime.equalsIgnoreCase("0000-00-00 00:00:00") && !finishTime.equalsIgnoreCase("0000-00-00 00:00:00")) {
                try {
                    sDate = sdf.parse(startTime);
                    fDate = sdf.parse(finishTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long beginTime = sDate.getTime();
                long endTime = fDate.getTime();
                long currentTime = System.currentTimeMillis();
                // keep only polls that are currently running
                if (((currentTime - beginTime) > 0) && ((endTime - currentTime) > 0)) {
                    continue;
                } else {
                    if (pollObjectList.contains(pollObject1)) {
                        pollObjectList.remove(pollObject1);
                    }
                }
            }

        }

        return pollObjectList;
    }

    private void setPollData() {
        // Rebuilt on every call, because setPostData calls this after each post load.
        mPollObjectList = new ArrayList<>();
        pollRecyclerView.setHasFixedSize(true);
        // * set linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // A horizontal, auto-measured layout lets the strip size itself to its cards.
        layoutManager.setAutoMeasureEnabled(true);
        pollRecyclerView.setLayoutManager(layoutManager);
        pollRecyclerView.setPadding(0, 0, 0, 5);

        mPollObjectList = getPollDataFromDb();
        // With no running polls the strip is hidden and no poll adapter is created.
        if (mPollObjectList.size() > 0) {

            // The adapter receives the polls, the activity and module "103".
            mPollsAdapter = new PollsAdapter(mPollObjectList, getActivity(), getActivity(), "103");

            // * create helper for recycler so each item snap to center
            SnapHelper mSnapHelper = new PagerSnapHelper();
            // SnapHelper.attachToRecyclerView throws when a fling listener is already set; this
            // method runs after every post load, so the old fling listener and scroll listeners
            // are removed first.
            pollRecyclerView.setOnFlingListener(null);
            pollRecyclerView.clearOnScrollListeners();

            // * attach snap helper to recyclerView
            mSnapHelper.attachToRecyclerView(pollRecyclerView);

            pollRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {

                        case RecyclerView.SCROLL_STATE_IDLE:
                            // * get current position
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            break;

                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Every scroll step redraws all poll cards.
                    mPollsAdapter.notifyDataSetChanged();

                }
            });

            // Polls count as content, so the empty state is hidden even when no posts loaded.
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            mSideLine.setVisibility(View.VISIBLE);
            mPostTypeImageVoting.setVisibility(View.VISIBLE);
            pollRecyclerView.setAdapter(mPollsAdapter);

        } else {
            pollRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops references to the old views. Clearing adapter makes setPostAdapter build a fresh
        // one bound to the new RecyclerView.
        mPollsAdapter = null;
        adapter = null;
        loading = null;
        initial = null;
        mPostTypeImageVoting = null;
        mRelativePostTypeImageVoting = null;
        mSideLine = null;
        pollRecyclerView = null;
    }

    /**
     * load the next page of posts
     */
    private void checkNeedToUpdatePosts() {
        // Only runs after the first load has created postList. The next offset is the running
        // count of non-social posts, and the request is not forced, so it appends and a repeat for
        // the same offset is skipped.
        if (postList != null) {
                offset =  postCountWithoutSocialPost;
                if (showingHashtag) {
                    loadPosts(false, offset
                            , sort
                            , hashtag
                            , true);
                } else {

                    // Later topic pages request true for the last argument, while the first page
                    // requested false, and show no dialog.
                    loadPosts(false, offset
                            , sort
                            , filterOrganizerSelected
                            , filterAttendeeSelected
                            , filterSpeakerSelected
                            , filterFacebookSelected
                            , filterTwitterSelected
                            , false,true);
                }
            }

    }

    /**
     * @return true if the user is logged in
     */
    private boolean isUserLogin() {
        // Login state is read from UserModule for this fragment's context.
        return UserModule.isLoggedIn(getContext());
    }

}
