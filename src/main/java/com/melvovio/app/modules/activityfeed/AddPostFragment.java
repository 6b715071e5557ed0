/*
 * Lets the user type a post and send it with the one post action in the options menu. The eventid,
 * sessionid and parentpostid arguments go unchanged to ActivityFeedRequest.addPost. On success the
 * activity finishes with RESULT_OK; on failure a generic error toast is shown and the text stays
 * in place so it can be sent again.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * Writes a post of the old feed: in the event feed, a session's feed (sessionid) or as a reply
 * (parentpostid).
 */
public class AddPostFragment extends BaseFragment {

    /**
     * Id of the post menu item, matched in onOptionsItemSelected.
     */
    private static final int MENU_POST = 1;
    private EditText text;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no post button appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_feed_post, container, false);
        text = (EditText) view.findViewById(R.id.et_post_text);
        text.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_on_your_mind"));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Always shown in the action bar rather than in the overflow menu.
        menu.add(0, MENU_POST, 0, Localization.getStringByName(getActivity(), "activityfeed_action_post")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_POST) {
            // Trimmed, so text of only spaces counts as empty, and the trimmed text is what gets
            // sent.
            String post = text.getText().toString().trim();
            // Empty text shows the generic error and sends nothing.
            if (post.isEmpty()) {
                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            } else {
                Bundle args = getArguments();
                ActivityFeedRequest.addPost(getActivity(), new ActivityFeedRequest.ActivityFeedListener() {
                    @Override
                    public void onSucces() {
                        // The reply can arrive after the fragment has left its activity;
                        // getActivity is then null and the result is dropped.
                        if (getActivity() != null) {
                            // RESULT_OK lets the opening screen know that a post was added.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFail() {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, args.getString("eventid"), args.getString("sessionid"), args.getString("parentpostid"), post);
            }
        }
        // Super is called for every item, including the post item, so its return value is what the
        // menu receives.
        return super.onOptionsItemSelected(item);
    }
}
