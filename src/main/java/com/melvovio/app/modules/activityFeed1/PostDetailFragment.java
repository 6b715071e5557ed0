/*
 * Shows one feed post and its comments, drawing the stored copy at once and again after
 * LoadPostTask refreshes from the server. onCreate reads the post id and the event's like and
 * comment switches, and onCreateView hides the disabled actions. showPost is the only drawing path
 * and sets the post field, which onClick needs before it acts on any tap. After a like, or a
 * redraw by a task started while a post was shown, reportChange leaves the new counts as the
 * activity result.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.List;

/**
 * One post with its comments. The post can be liked and commented on here; the changed counts go
 * back to the feed as a KEY_UPDATE_POST result.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Post id from the KEY_EXTRA_DATA argument; it keys every DB lookup and is passed on to the
     * likes and comment screens.
     */
    private String postId;
    /**
     * Stays null until showPost accepts data that has an id; onClick ignores taps while it is null
     * and reportChange then does nothing.
     */
    @Nullable
    private TCObject post;
    /**
     * Each is true only when the event's setting is exactly "1"; a missing key defaults to "0",
     * which leaves the action enabled.
     */
    private boolean disableLike, disableComment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getArguments().getString("KEY_EXTRA_DATA");
        // The feed settings row of the current event, read once per fragment creation.
        TCObject settings = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
        disableLike = "1".equals(settings.get("disable_likes", "0"));
        disableComment = "1".equals(settings.get("disable_comments", "0"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_post_detail, container, false);
        view.findViewById(R.id.iv_like).setOnClickListener(this);
        view.findViewById(R.id.iv_reply).setOnClickListener(this);
        view.findViewById(R.id.tv_likes_detail).setOnClickListener(this);
        // The like and reply containers are hidden, while their listeners stay attached.
        view.findViewById(R.id.view_like).setVisibility(disableLike ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.view_reply).setVisibility(disableComment ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored post and its stored comments are drawn at once, so the screen is filled while
        // the network refresh runs; comments are ActivityFeed rows whose ParentPostId is this
        // post, oldest first by TimeStampCreated.
        showPost(new ActivityFeedController().getPostDetailsFromDB(postId),
                DB.getListFromDb("ActivityFeed", "ParentPostId", postId, "TimeStampCreated"));
        // This task fetches from the server and redraws from the DB when it finishes.
        new LoadPostTask(this).execute(postId);
    }

    private void showPost(TCObject data, List<TCObject> comments) {
        View view = getView();
        // Data without an id, such as a post not yet stored, leaves the current display and the
        // post field unchanged; a detached view also stops the draw.
        if (view == null || !data.has("id")) {
            return;
        }
        // Replaced on every accepted draw, so likePost and reportChange always work on the latest
        // counts.
        post = data;
        int textColor = LO.getLo("textcolor");
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        name.setText(authorName(data));
        name.setTextColor(textColor);
        TextView text = (TextView) view.findViewById(R.id.tv_post_text);
        text.setText(decode(data.get("PostText", "")));
        text.setTextColor(textColor);
        ImageView image = (ImageView) view.findViewById(R.id.iv_post_image);
        // The image is shown only when Type is "picture" and a PostImage is present; otherwise it
        // is hidden.
        if ("picture".equals(data.get("Type")) && data.has("PostImage")) {
            image.setVisibility(View.VISIBLE);
            ImageUtil.showImage(getContext(), image, data.get("PostImage"));
        } else {
            image.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.tv_location)).setText(data.get("Location", ""));
        ((TextView) view.findViewById(R.id.tv_like)).setText(data.get("LikeCount", "0"));
        ((TextView) view.findViewById(R.id.tv_reply)).setText(data.get("ReplyCount", "0"));
        // The like icon is fully opaque when Like is "1" and dimmed to 0.2 for any other value,
        // including a missing one.
        view.findViewById(R.id.iv_like).setAlpha("1".equals(data.get("Like")) ? 1.0f : 0.2f);
        ((TextView) view.findViewById(R.id.tv_likes_detail)).setText(getString(R.string.feed_likes_detail, data.get("LikeCount", "0")));

        LinearLayout list = (LinearLayout) view.findViewById(R.id.ll_comments);
        // Old rows are removed first, because showPost runs several times and would otherwise add
        // the same comments again.
        list.removeAllViews();
        for (TCObject comment : comments) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_comment_item, list, false);
            ((TextView) row.findViewById(R.id.tv_name)).setText(authorName(comment));
            ((TextView) row.findViewById(R.id.tv_text)).setText(decode(comment.get("PostText", "")));
            list.addView(row);
        }
    }

    /**
     * Joins FirstName and name; when that gives an empty result the UserName is used, and "" when
     * that is missing too.
     */
    private static String authorName(TCObject data) {
        String name = StringUtil.concatenate(data.get("FirstName"), data.get("name"));
        return StringUtil.isNullOREmpty(name) ? data.get("UserName", "") : name;
    }

    /**
     * URL-decodes as UTF-8, so "a%20b" and "a+b" both become "a b"; a malformed escape such as a
     * trailing "%" throws, and the raw text is then returned unchanged.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // No action works before a post has been drawn.
        if (post == null) {
            return;
        }
        // The likes list opens without a login check; every other action below needs the user to
        // be logged in.
        if (v.getId() == R.id.tv_likes_detail) {
            Intent intent = new Intent();
            intent.putExtra("KEY_EXTRA_DATA", postId);
            Navigation.open(getActivity(), intent, Navigation.DETAIL_SHARE_LIKE, Localization.getStringByName(getActivity(), "attendee_title_detail"));
        } else if (!UserModule.isLoggedIn(getContext())) {
            // Not logged in: the login screen is started for a result on the activity, not on this
            // fragment.
            Intent login = Login.getLoginIntent(getActivity());
            login.putExtra("homebutton", true);
            login.putExtra("restart", true);
            getActivity().startActivityForResult(login, 0);
        } else if (v.getId() == R.id.iv_reply) {
            Intent intent = new Intent();
            intent.putExtra(AddPostFragment.KEY_SCREEN_TYPE, AddPostFragment.TYPE_ADD_COMMENT_SCREEN);
            intent.putExtra("KEY_EXTRA_DATA", postId);
            Navigation.open(getActivity(), intent, Navigation.AAD_POST, Localization.getStringByName(getActivity(), "activityfeed_action_comment"),
                    Navigation.OpenType.Activity, true);
        } else if (v.getId() == R.id.iv_like) {
            // Liking needs a connection; without one a toast is shown and nothing is sent.
            if (!Check.isConnectedToInternet(getContext())) {
                Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                return;
            }
            // The callback redraws only when the response is a TCObject, using it as the new post;
            // any other response leaves the screen as it was.
            new ActivityFeedController().likePost(getContext().getApplicationContext(), post, new ActivityFeedController.IResponseCallBack() {
                @Override
                public void onResponse(@Nullable Object input, @Nullable Object response) {
                    if (response instanceof TCObject) {
                        // Comments are reread from the DB, so the redraw keeps the stored list.
                        showPost((TCObject) response, DB.getListFromDb("ActivityFeed", "ParentPostId", postId, "TimeStampCreated"));
                        reportChange();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful comment screen, reporting type KEY_COMMENT_SUCCESS, triggers a
        // refresh; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && data != null && "KEY_COMMENT_SUCCESS".equals(data.getStringExtra("type"))) {
            new LoadPostTask(this).execute(postId);
        }
    }

    /**
     * Leaves the current counts as the result for the feed.
     */
    private void reportChange() {
        // Needs a shown post and an attached activity; otherwise nothing is set.
        if (post != null && getActivity() != null) {
            Intent result = new Intent();
            result.putExtra("type", "KEY_UPDATE_POST");
            result.putExtra("KEY_LIKE_COUNT", post.get("LikeCount"));
            result.putExtra("KEY_COMMENT_COUNT", post.get("ReplyCount"));
            result.putExtra("KEY_POST_LIKED_BY_USER", post.get("Like"));
            // setResult replaces any earlier result, so the feed receives only the counts from the
            // last call.
            getActivity().setResult(Activity.RESULT_OK, result);
        }
    }

    /**
     * Refreshes the post and its comments from the server, then shows what is stored.
     */
    private static class LoadPostTask extends AsyncTask<String, Void, List<TCObject>> {
        /**
         * A weak reference, so a running task does not keep a closed screen in memory.
         */
        private final WeakReference<PostDetailFragment> reference;
        private final boolean afterComment;

        LoadPostTask(PostDetailFragment fragment) {
            reference = new WeakReference<>(fragment);
            // Captured when the task is created: true whenever a post was already shown, which
            // includes the first task from onViewCreated when the stored copy had an id.
            afterComment = fragment.post != null;
        }

        @Override
        protected List<TCObject> doInBackground(String... ids) {
            // The server fetch runs only while the fragment is still attached; the stored comments
            // are read in either case.
            PostDetailFragment fragment = reference.get();
            if (fragment != null && fragment.getContext() != null) {
                // Its return value is not used; onPostExecute reads the post back from the DB.
                new ActivityFeedController().getPostDetail(fragment.getContext().getApplicationContext(), ids[0]);
            }
            return DB.getListFromDb("ActivityFeed", "ParentPostId", ids[0], "TimeStampCreated");
        }

        @Override
        protected void onPostExecute(List<TCObject> comments) {
            PostDetailFragment fragment = reference.get();
            if (fragment != null) {
                // The post is reread on the main thread; showPost returns early if the view is
                // gone.
                fragment.showPost(new ActivityFeedController().getPostDetailsFromDB(fragment.postId), comments);
                if (afterComment) {
                    fragment.reportChange();
                }
            }
        }
    }
}
