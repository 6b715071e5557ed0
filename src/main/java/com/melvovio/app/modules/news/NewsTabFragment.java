/*
 * Base of the news tabs: a subclass supplies load, title and text, and this class runs load on an
 * AsyncTask and fills a two-line list with the result. forOwner stores type and typeid both in
 * fields and in the arguments. onActivityCreated reads them back from the arguments, so a
 * recreated fragment still has them. The loading_bar view is visible while loading, and show hides
 * it before setting an adapter whose rows call title and text.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvovio.naseba7855.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the news screen: the rows of the tab's owner (type is a column, typeid its value), read
 * off the main thread and listed with a title and a text each.
 */
abstract class NewsTabFragment<T> extends ListFragment {

    /**
     * Set by forOwner, then set again from the arguments in onActivityCreated before load runs.
     */
    String type, typeid;

    @NonNull
    static <F extends NewsTabFragment<?>> F forOwner(F fragment, String type, String typeid) {
        fragment.type = type;
        fragment.typeid = typeid;
        // Existing arguments are kept and only the two keys are added.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putString("type", type);
        args.putString("typeid", typeid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called on the background thread with the application context. Any exception it throws ends
     * as an empty list.
     */
    abstract List<T> load(Context context) throws JSONException;

    abstract String title(T row);

    abstract String text(T row);

    /**
     * The rows of an API answer (its data array).
     */
    static List<JSONObject> dataRows(String reply) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        // getJSONArray throws when data is missing or not an array; an empty array gives an empty
        // list.
        JSONArray data = new JSONObject(reply).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            rows.add(data.getJSONObject(i));
        }
        return rows;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // The field value is used only as the default when the key is absent.
            type = getArguments().getString("type", type);
            typeid = getArguments().getString("typeid", typeid);
        }
        // The layout must contain a loading_bar view; show hides it again once rows arrive.
        getView().findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        // The task holds only a weak reference, so a fragment that is gone before loading ends is
        // neither kept alive nor updated.
        new LoadTask<>(this).execute();
    }

    private void show(List<T> rows) {
        getView().findViewById(R.id.loading_bar).setVisibility(View.GONE);
        // With text1 as the field id, super.getView fills text1 with the row's toString, which the
        // override below then replaces with title.
        setListAdapter(new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(title(getItem(position)));
                ((TextView) row.findViewById(android.R.id.text2)).setText(text(getItem(position)));
                return row;
            }
        });
    }

    /**
     * Static, so the task holds no implicit reference to the fragment.
     */
    private static class LoadTask<T> extends AsyncTask<Void, Void, List<T>> {
        private final WeakReference<NewsTabFragment<T>> reference;

        LoadTask(NewsTabFragment<T> fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            NewsTabFragment<T> fragment = reference.get();
            // A collected or detached fragment (no context) yields an empty list instead of a
            // load.
            if (fragment != null && fragment.getContext() != null) {
                try {
                    // load receives the application context, which outlives the activity.
                    return fragment.load(fragment.getContext().getApplicationContext());
                } catch (Exception e) {
                    // Errors are only printed. The empty list below then stands for them, and the
                    // tab shows no rows.
                    e.printStackTrace();
                }
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<T> rows) {
            // Rows are shown only while the fragment exists and still has its view; otherwise the
            // result is dropped.
            if (reference.get() != null && reference.get().getView() != null) {
                reference.get().show(rows);
            }
        }
    }
}
