/*
 * Builds a multiple-choice list from the names argument in onActivityCreated and ticks those also
 * found in checkeditems. The Done menu item reads the ticked positions back, returns them with
 * RESULT_OK and closes the screen through Navigation. The list's checked positions are the only
 * state passed between the two steps.
 */
package com.melvovio.app.modules.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;

/**
 * Lets the user tick the names to filter on (argument "null"; ticked first: "checkeditems"). Done
 * returns the ticked names under RESULTS, or none at all (no filter) when nothing is ticked.
 */
public class FilterFragment extends BaseListFragment {

    /**
     * Key of the result extra; callers read the ticked names under it.
     */
    public static String RESULTS = "results";
    private static final int DONE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the Done item is never added to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> names = getArguments().getStringArrayList("null");
        ArrayList<String> checked = getArguments().getStringArrayList("checkeditems");
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Ticks by equal text, so every duplicate of a checked name is ticked, and a missing
        // checkeditems ticks nothing. The names argument must be present, since its size is read.
        for (int i = 0; i < names.size(); i++) {
            list.setItemChecked(i, checked != null && checked.contains(names.get(i)));
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(0, DONE, 0, Localization.getStringByName(getActivity(), "general_action_done", R.string.done))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == DONE) {
            ArrayList<String> results = new ArrayList<>();
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            // Walks the adapter positions in order, so the results keep the list order rather than
            // the order of ticking. Positions never touched read as false.
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                if (checked.get(i)) {
                    results.add((String) getListAdapter().getItem(i));
                }
            }
            Intent data = new Intent();
            if (!results.isEmpty()) {
                data.putStringArrayListExtra(RESULTS, results);
            }
            setResult(Activity.RESULT_OK, data);
            Navigation.finish(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
