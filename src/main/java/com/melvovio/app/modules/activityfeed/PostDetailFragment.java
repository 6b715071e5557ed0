/*
 * Shows a post from the posts table as a two-line header above its replies. The replies are listed
 * by an ActivityFeedView for the event and the parentpostid argument, and onResume is forwarded so
 * they reload each time the screen returns.
 */
package com.melvovio.app.modules.activityfeed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/**
 * A post of the old feed (parentpostid) with its replies, refreshed on every return.
 */
public class PostDetailFragment extends BaseFragment {

    @Nullable
    private ActivityFeedView replies;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String parent = getArguments().getString("parentpostid");
        // The parent post is read from the posts table by the parentpostid argument.
        TCObject post = DB.getFirstObject("posts", "id", parent);
        // The header's first line is the author's firstname plus name, and the second is the post
        // text.
        View header = inflater.inflate(android.R.layout.simple_list_item_2, container, false);
        ((TextView) header.findViewById(android.R.id.text1)).setText(StringUtil.concatenate(post.get("firstname"), post.get("name")));
        ((TextView) header.findViewById(android.R.id.text2)).setText(post.get("text"));
        // The header is handed to the feed view, which shows it above the replies.
        replies = new ActivityFeedView(getActivity(), getArguments().getString("eventid"), null, parent, header);
        return replies;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the replies on every return to the screen.
        if (replies != null) {
            replies.onResume();
        }
    }
}
