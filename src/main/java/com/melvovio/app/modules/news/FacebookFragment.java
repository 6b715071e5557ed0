package com.melvovio.app.modules.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts of the owner's Facebook page (social.facebookid), fetched through the event API. A post
 * opens in the news detail screen.
 */
public class FacebookFragment extends ListFragment {

    private String type, typeid;

    @NonNull
    public static FacebookFragment newInstance(String type, String typeid) {
        FacebookFragment fragment = new FacebookFragment();
        fragment.type = type;
        fragment.typeid = typeid;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        new LoadTask(this).execute(DB.getFirstObject("social", type, typeid).get("facebookid"));
    }

    private void show(List<JSONObject> posts) {
        getView().findViewById(R.id.loading_bar).setVisibility(View.GONE);
        setListAdapter(new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, posts) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).optString("authorName"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).optString("content"));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        JSONObject post = (JSONObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", post.optString("id"));
        intent.putExtra("newsType", NewsDetailFragment.NewsType.FACEBOOK);
        intent.putExtra("feedObject", post.toString());
        Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL, Localization.getStringByName(getActivity(), "news_label_facebook", R.string.Facebook));
    }

    private static class LoadTask extends AsyncTask<String, Void, List<JSONObject>> {
        private final WeakReference<FacebookFragment> reference;

        LoadTask(FacebookFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        protected List<JSONObject> doInBackground(String... pageId) {
            List<JSONObject> posts = new ArrayList<>();
            FacebookFragment fragment = reference.get();
            if (fragment == null || fragment.getContext() == null) {
                return posts;
            }
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("facebookid", pageId[0]));
                JSONArray data = new JSONObject(Internet.request("social/facebook", params, fragment.getContext().getApplicationContext()))
                        .getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    posts.add(data.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return posts;
        }

        @Override
        protected void onPostExecute(List<JSONObject> posts) {
            if (reference.get() != null && reference.get().getView() != null) {
                reference.get().show(posts);
            }
        }
    }
}
