/*
 * Reads the list once in onActivityCreated from the local exhibitors table, filtered by the
 * eventid argument. It maps each row to a TCListObject that keeps the row's id for the tap
 * handler. The adapter is given l_def_exhibitors as its default drawable and the rectangular cell
 * layout.
 */
package com.melvovio.app.modules.exhibitors;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The exhibitors of the event (argument "eventid"), by order value and name, with their booth; a
 * tap opens the exhibitor.
 */
public class ExhibitorListFragment extends BaseListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.listview, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AdHelper.showAds(this, AdHelper.buildPath("2", "list", null));

        List<Object> items = new ArrayList<>();
        // order_value + 0 sorts numerically, so 10 comes before 9 in descending order. Equal
        // values fall back to the name, ignoring case.
        for (TCObject exhibitor : DB.getListFromDb("exhibitors", "eventid", getArguments().getString("eventid"), "order_value +0 DESC, name COLLATE NOCASE")) {
            items.add(new TCListObject(exhibitor, "id", "name", "booth", null, "imageurl"));
        }
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), items, R.drawable.l_def_exhibitors);
        adapter.setLayout(R.layout.cell_tcobject_rectangle);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View view, int position, long id) {
        Intent intent = new Intent();
        // Only the id travels to the detail screen, which reads the row again itself.
        intent.putExtra("id", ((TCListObject) l.getItemAtPosition(position)).getId());
        Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL, Localization.getStringByName(getActivity(), "exhibitor_title_detail", R.string.detail));
    }
}
