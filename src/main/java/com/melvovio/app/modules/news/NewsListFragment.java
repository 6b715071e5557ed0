package com.melvovio.app.modules.news;

import android.content.Intent;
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

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.List;

/**
 * The news items of the tab's owner (type is a column of news, typeid its value), newest first.
 */
public class NewsListFragment extends ListFragment {

    private String type, typeid;

    @NonNull
    public static NewsListFragment newInstance(String type, String typeid) {
        NewsListFragment fragment = new NewsListFragment();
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
        List<TCObject> news = DB.getListFromDb("news", type, typeid, "datum DESC");
        setListAdapter(new ArrayAdapter<TCObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, news) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).get("title", ""));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).get("datum", ""));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        TCObject news = (TCObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", news.get("id"));
        intent.putExtra("newsType", NewsDetailFragment.NewsType.NEWS);
        intent.putExtra("loggingpath", news.get("loggingpath"));
        Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL, Localization.getStringByName(getActivity(), "news_label_news", R.string.cell_news));
    }
}
