/*
 * Lists the maps that hold at least one placed exhibitor of the group given in the arguments, and
 * opens the tapped map through Navigation.MAP. onActivityCreated runs one subquery over groupitems
 * and exhibitors and wraps each map row in a TCListObject, with id as key and title as text.
 * onListItemClick reads that wrapper back to fill the intent extras.
 */
package com.melvovio.app.modules.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The maps on which the exhibitors of a group (argument "groupid") are placed; a tap
 * opens that map with the group's exhibitors on it.
 */
public class MapListFragment extends BaseListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is stored in the inherited field v as well as returned.
        v = inflater.inflate(R.layout.listview, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Placed as GroupListFragment counts them: on a map with both coordinates set.
        List<TCObject> maps = DB.getListFromDb("map", "id IN (SELECT exhibitors.mapid FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' "
                + "WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == ?)", new String[]{getArguments().getString("groupid")});
        List<Object> items = new ArrayList<>();
        for (TCObject map : maps) {
            // Only the id and title columns are used; the other three TCListObject arguments are
            // null.
            items.add(new TCListObject(map, "id", "title", null, null, null));
        }
        setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View view, int position, long id) {
        TCListObject map = (TCListObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("mapid", map.getId());
        intent.putExtra("eventid", getArguments().getString("eventid"));
        // The group arrives here as one string but goes out as a one-element string list; the
        // ArrayList copy is needed because putStringArrayListExtra takes an ArrayList and
        // Collections.singletonList is not one.
        intent.putStringArrayListExtra("groupid", new ArrayList<>(Collections.singletonList(getArguments().getString("groupid"))));
        // The map's title, the text given to TCListObject above, is passed as the last argument of
        // Navigation.open.
        Navigation.open(getActivity(), intent, Navigation.MAP, map.getText());
    }
}
