/*
 * Lists the people who liked a post. onViewCreated starts LoadLikesTask with the post id from the
 * arguments; the task fetches the list through ActivityFeedController.getLikes off the main thread
 * and passes it to setData. setData hides the spinner, shows the empty message when nobody liked
 * the post, and binds one two-line row per person.
 */
package com.melvovio.app.modules.activityFeed1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The people who liked a post (KEY_EXTRA_DATA is the post id).
 */
public class ShareLikeDetailFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_share_like_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new LoadLikesTask(this).execute(getArguments().getString("KEY_EXTRA_DATA"));
    }

    /**
     * Binds the list; it does nothing once the view is gone.
     */
    private void setData(List<TCObject> people) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        TextView message = (TextView) view.findViewById(R.id.tv_message);
        // The message is always set but is visible only when the list is empty.
        message.setText(Localization.getStringByName(getActivity(), "activityfeed_label_no_content_yet"));
        message.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) view.findViewById(R.id.lv_likes)).setAdapter(new ArrayAdapter<TCObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, people) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The base adapter writes each item's toString into text1 first; both lines are
                // then overwritten with first name plus name, and function plus company.
                View row = super.getView(position, convertView, parent);
                TCObject person = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(StringUtil.concatenate(person.get("FirstName"), person.get("name")));
                ((TextView) row.findViewById(android.R.id.text2)).setText(StringUtil.concatenate(person.get("Function"), person.get("Company")));
                return row;
            }
        });
    }

    private static class LoadLikesTask extends AsyncTask<String, Void, List<TCObject>> {
        /**
         * Weak, so the task does not keep a closed screen alive.
         */
        private final WeakReference<ShareLikeDetailFragment> reference;

        LoadLikesTask(ShareLikeDetailFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        protected List<TCObject> doInBackground(String... postIds) {
            ShareLikeDetailFragment fragment = reference.get();
            // Returns null when the fragment is gone or detached, and onPostExecute then skips the
            // update.
            if (fragment == null || fragment.getContext() == null) {
                return null;
            }
            return new ActivityFeedController().getLikes(fragment.getContext().getApplicationContext(), postIds[0]);
        }

        @Override
        protected void onPostExecute(List<TCObject> people) {
            // A null list leaves the spinner running; an empty list shows the empty message.
            if (reference.get() != null && people != null) {
                reference.get().setData(people);
            }
        }
    }
}
