package com.melvovio.app.modules.news;

import android.content.Intent;
import android.net.Uri;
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
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pictures from the owner's Instagram search (social.instagramsearchurl, whose answer lists them
 * under data). A picture opens its Instagram page.
 */
public class InstagramFragment extends ListFragment {

    private String type, typeid;

    @NonNull
    public static InstagramFragment newInstance(String type, String typeid) {
        InstagramFragment fragment = new InstagramFragment();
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
        new LoadTask(this).execute(DB.getFirstObject("social", type, typeid).get("instagramsearchurl"));
    }

    private void show(List<JSONObject> pictures) {
        getView().findViewById(R.id.loading_bar).setVisibility(View.GONE);
        setListAdapter(new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, pictures) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject picture = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(picture.optJSONObject("user") == null ? "" : picture.optJSONObject("user").optString("username"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(picture.optJSONObject("caption") == null ? "" : picture.optJSONObject("caption").optString("text"));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((JSONObject) l.getItemAtPosition(position)).optString("link"))));
    }

    private static class LoadTask extends AsyncTask<String, Void, List<JSONObject>> {
        private final WeakReference<InstagramFragment> reference;

        LoadTask(InstagramFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        protected List<JSONObject> doInBackground(String... url) {
            List<JSONObject> pictures = new ArrayList<>();
            InstagramFragment fragment = reference.get();
            if (fragment == null || fragment.getContext() == null) {
                return pictures;
            }
            try {
                JSONArray data = new JSONObject(Internet.request(url[0], null, fragment.getContext().getApplicationContext())).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    pictures.add(data.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pictures;
        }

        @Override
        protected void onPostExecute(List<JSONObject> pictures) {
            if (reference.get() != null && reference.get().getView() != null) {
                reference.get().show(pictures);
            }
        }
    }
}
