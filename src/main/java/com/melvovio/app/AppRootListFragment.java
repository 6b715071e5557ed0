package com.melvovio.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A first screen that is a list (the app's events). Like a ListFragment, it shows its adapter in
 * the layout's android.R.id.list and hands row taps to onListItemClick.
 */
public abstract class AppRootListFragment extends BaseFragment {

    @Nullable
    private ListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    onListItemClick((ListView) parent, row, position, id);
                }
            });
            list.setAdapter(adapter);
        }
    }

    public void setListAdapter(@Nullable ListAdapter adapter) {
        this.adapter = adapter;
        View view = getView();
        if (view != null && view.findViewById(android.R.id.list) != null) {
            ((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
        }
    }

    /**
     * Rows do nothing unless the screen handles taps.
     */
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
    }
}
