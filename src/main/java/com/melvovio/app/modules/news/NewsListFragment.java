/*
 * A news tab whose rows come from the local news table, where the owner column type equals typeid,
 * newest datum first. Each row shows the title above the raw datum value, and a tap opens the news
 * detail screen for that item's id.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.List;

/**
 * The news items of the tab's owner, newest first.
 */
public class NewsListFragment extends NewsTabFragment<TCObject> {

    @NonNull
    public static NewsListFragment newInstance(String type, String typeid) {
        return forOwner(new NewsListFragment(), type, typeid);
    }

    @Override
    List<TCObject> load(Context context) {
        // This reads only the local database, so it declares no JSONException, yet it still runs
        // on the load task's background thread.
        return DB.getListFromDb("news", type, typeid, "datum DESC");
    }

    @Override
    String title(TCObject news) {
        return news.get("title", "");
    }

    @Override
    String text(TCObject news) {
        // The stored datum value is shown as it is, unformatted, as the second line.
        return news.get("datum", "");
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        TCObject news = (TCObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", news.get("id"));
        intent.putExtra("newsType", NewsDetailFragment.NewsType.NEWS);
        // loggingpath is passed on together with the id and the type NEWS.
        intent.putExtra("loggingpath", news.get("loggingpath"));
        Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL, Localization.getStringByName(getActivity(), "news_label_news", R.string.cell_news));
    }
}
