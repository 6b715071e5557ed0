/*
 * Shows tweets for one type/typeid pair as a list. A background task downloads JSON from the
 * social object's twittersearchurl, turns each entry of its results array into a list cell holding
 * the id, profile image, text, sender name and a relative time, and appends each cell on the UI
 * thread as soon as it is parsed. Tapping a row opens that tweet's status page, in the Twitter app
 * when it is installed and otherwise in any app that can view the URL. A load starts only on first
 * creation of the view and only while the loading bar is hidden.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterListFragment  extends ListFragment {
    private View v;
    /**
     * Set when onCreateView reuses the held view; stops onActivityCreated from loading again.
     */
    private boolean retained;
    private String type,typeid;



    @Override
    public void onResume() {
        super.onResume();
        // Tracks the view with the typeid of this feed.
        MixpanelHandler.INSTANCE.trackAction("twitter","twitter",typeid);
    }

    @NonNull
    public static TwitterListFragment newInstance(String type, String typeid) {
        TwitterListFragment f = new TwitterListFragment();
        // type and typeid are only set through this factory, are kept in the arguments so they
        // survive recreation, and are needed to look up the search URL.
        f.type = type;
        f.typeid = typeid;
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("typeid", typeid);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After the fragment is recreated, the fields set in newInstance are gone, so they are
        // read back from the arguments.
        if (getArguments() != null) {
            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
        }
        // A new layout is inflated only when Check.inflateView says one is needed; otherwise the
        // held view is detached and reused.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {
            // The bar is shown in onPreExecute and hidden in onPostExecute, so a visible bar means
            // a load is already running.
            if (v.findViewById(R.id.loading_bar).getVisibility() == View.GONE)
                new parseTwitterTask().execute();
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        TCListObject2 tlo = (TCListObject2) l.getAdapter().getItem(position);

        String id2 = tlo.id;
        // The sender name was stored under this key in doInBackground.
        String name = tlo.params.get(android.support.v4.R.id.text);
        // Both branches set the skip-next-logout flag before leaving the app; when the Twitter app
        // is present the intent is restricted to that package.
        if (isPackageInstalled("com.twitter.android", getActivity())) {
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(),true);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.twitter.android");
            // The sender name fills %1$s and the tweet id fills %2$s; for example name foo and id
            // 123 give a status path of foo/status/123.
            i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", name, id2)));
            startActivity(i);
        }else{
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(),true);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", name, id2)));
            startActivity(i);
        }
        // The extra label joins name and id with a semicolon, for example foo;123.
        MixpanelHandler.INSTANCE.trackAction("twitter", "twitter", id2,name+";"+id2);

    }

    private boolean isPackageInstalled(String packagename, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // becomes false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    private class parseTwitterTask extends AsyncTask<Void, TCListObject2, List<TCListObject2>> {
        boolean newAdapter;
        List<TCListObject2> list;
        TCListObject2.TCListObjectAdapter2 adapter;

        @Override
        protected void onPreExecute() {
            // newAdapter ends up false only when this task creates the adapter over its own list
            // and installs it; onProgressUpdate calls notifyDataSetChanged only in that case.
            newAdapter = true;
            list = new ArrayList<>();
            if (getListAdapter() == null) {
                newAdapter = false;
                adapter = new TCListObject2.TCListObjectAdapter2(getActivity(), list);
                setListAdapter(adapter);
            }
            v.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected List<TCListObject2> doInBackground(Void... params) {
            try {
                // Any failure here, such as a missing URL, a failed request or invalid JSON, lands
                // in the outer catch and leaves the list empty.
                TCObject social = DB.getFirstObject("social", type, typeid);
                String twitterjs = social.get("twittersearchurl");
                String twitterString = Internet.request(twitterjs, null,getActivity());

                JSONObject json = new JSONObject(twitterString);
                // A response without a results key publishes nothing.
                if (json.has("results")) {
                    JSONArray tweets = json.getJSONArray("results");
                    for (int i = 0; i < tweets.length(); i++) {
                        // Each tweet has its own try, so a tweet missing a field is skipped
                        // silently and the rest are still parsed.
                        try {
                            TCListObject2 tlo = new TCListObject2();

                            JSONObject tweet = (JSONObject) tweets.get(i);
                            tlo.id = tweet.getString("id");
                            tlo.img = tweet.getString("profile_image_url");

                            String text = tweet.getString("text");
                            // Html.fromHtml turns HTML entities and markup into plain text for
                            // display.
                            text = Html.fromHtml(text).toString();
                            tlo.params.put(R.id.sub2, text);

                            String name = tweet.getString("from_user");
                            name = Html.fromHtml(name).toString();
                            tlo.params.put(android.support.v4.R.id.text, name);

                            String time = tweet.getString("created_at");
                            // The relative label goes into the cell, while the raw string is
                            // parsed again into a Date below; if that parse fails, time stays
                            // unset but the cell is still published.
                            time = Converter.timeToTimeAgo(time);

                            tlo.params.put(R.id.sub1, time);
                            try{
                                tlo.time = new Date(tweet.getString("created_at"));
                            }catch(Exception e){
                                e.printStackTrace();
                            }


                            tlo.celLayout = R.layout.cell_twitobject;
                            // Items are handed to the UI thread one by one; list is only changed
                            // there, in onProgressUpdate.
                            publishProgress(tlo);

                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the same list object that onProgressUpdate fills on the UI thread.
            return list;
        }

        @Override
        protected void onProgressUpdate(TCListObject2... values) {
            // publishProgress is always called with a single item, so only index 0 is read.
            list.add(values[0]);

            if (!newAdapter)
                adapter.notifyDataSetChanged();

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<TCListObject2> result) {
            // Hiding the bar lets a later onActivityCreated start a new load.
            v.findViewById(R.id.loading_bar).setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }
}
