/*
 * A news tab listing the posts of a Facebook page, fetched from the social/facebook service with
 * the page id kept in the owner's social row. NewsTabFragment calls load off the main thread and
 * shows each post with authorName as title and content as text. A tap passes the whole post as
 * JSON to the news detail screen.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of the owner's Facebook page (social.facebookid), fetched through the event API. A post
 * opens in the news detail screen.
 */
public class FacebookFragment extends NewsTabFragment<JSONObject> {

    @NonNull
    public static FacebookFragment newInstance(String type, String typeid) {
        return forOwner(new FacebookFragment(), type, typeid);
    }

    @Override
    List<JSONObject> load(Context context) throws JSONException {
        List<NameValuePair> params = new ArrayList<>();
        // type and typeid select the owner's social row; they come from forOwner or from the
        // arguments restored in onActivityCreated.
        params.add(new BasicNameValuePair("facebookid", DB.getFirstObject("social", type, typeid).get("facebookid")));
        // The reply must hold a data array. Otherwise JSONException is thrown, and the load task
        // turns it into an empty list.
        return dataRows(Internet.request("social/facebook", params, context));
    }

    @Override
    String title(JSONObject post) {
        // optString gives "" when authorName is missing, so a row never shows null.
        return post.optString("authorName");
    }

    @Override
    String text(JSONObject post) {
        return post.optString("content");
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        JSONObject post = (JSONObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", post.optString("id"));
        intent.putExtra("newsType", NewsDetailFragment.NewsType.FACEBOOK);
        // The post is sent as its JSON string, along with its id and the type FACEBOOK.
        intent.putExtra("feedObject", post.toString());
        Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL, Localization.getStringByName(getActivity(), "news_label_facebook", R.string.Facebook));
    }
}
