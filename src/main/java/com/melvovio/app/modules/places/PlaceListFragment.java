/*
 * A list tab of places under one parentid, optionally narrowed to places in the groups whose names
 * are checked. It reads rows from the local database, sorts them by title without regard to case,
 * and wraps them in TCListObject rows with the places icon. parentid and the filter live both in
 * fields and in the fragment arguments, so a recreated fragment restores them in onCreate. A tap
 * opens the place detail.
 */
package com.melvovio.app.modules.places;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List tab for places: every place under parentid, or only the places in the checked groups (by
 * group name), by title. A tap opens the place.
 */
public class PlaceListFragment extends ListFragment {

    /**
     * Mirrored in the arguments Bundle; onCreate reloads both fields from there.
     */
    private String parentid;
    /**
     * Null shows every place under parentid. An empty list is not null, so it takes the
     * group-filter branch.
     */
    @Nullable
    private ArrayList<String> checkeditems;

    @NonNull
    public static PlaceListFragment newInstance(String parentid, @Nullable ArrayList<String> checkeditems) {
        PlaceListFragment f = new PlaceListFragment();
        Bundle args = new Bundle();
        args.putString("parentid", parentid);
        args.putStringArrayList("checkeditems", checkeditems);
        f.setArguments(args);
        // The fields are also set directly, so the new instance holds the values before onCreate
        // runs.
        f.parentid = parentid;
        f.checkeditems = checkeditems;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            parentid = args.getString("parentid");
            checkeditems = args.getStringArrayList("checkeditems");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because show needs getActivity for the adapter and the empty text.
        show();
    }

    /**
     * Null shows every place again.
     */
    public void update(@Nullable ArrayList<String> checkedGroupNames) {
        checkeditems = checkedGroupNames;
        // The arguments are updated too, so the filter survives recreation of the fragment.
        if (getArguments() != null) {
            getArguments().putStringArrayList("checkeditems", checkedGroupNames);
        }
        // Without an activity the filter is only stored, and onActivityCreated shows it later.
        if (getActivity() != null) {
            show();
        }
    }

    private void show() {
        List<TCObject> places;
        if (checkeditems == null) {
            places = DB.getListFromDb("places", "parentId", parentid);
        } else {
            StringBuilder names = new StringBuilder();
            // One placeholder per name; for example, three names build "?,?,?".
            for (int i = 0; i < checkeditems.size(); i++) {
                names.append(i == 0 ? "?" : ",?");
            }
            // Group names resolve to group ids, then to item ids in groupitems, then to places,
            // with the names bound as arguments. This branch does not filter by parentid.
            places = DB.getListFromDb("places", "id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE name IN ("
                    + names + ")))", checkeditems.toArray(new String[0]));
        }
        // A missing title compares as "", so such places sort first.
        Collections.sort(places, new Comparator<TCObject>() {
            @Override
            public int compare(TCObject a, TCObject b) {
                return a.get("title", "").compareToIgnoreCase(b.get("title", ""));
            }
        });
        List<Object> items = new ArrayList<>();
        for (TCObject place : places) {
            // Each place becomes a row with id, title, address, a null fourth value and the image
            // url.
            items.add(new TCListObject(place.get("id"), place.get("title"), place.get("addr"), null, place.get("imageurl")));
        }
        setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items, R.drawable.icon_places));
        setEmptyText(Localization.getStringByName(getActivity(), "empty_label_nothing_found", R.string.no_places));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // The row is cast back to TCListObject to get the place id for the detail screen.
        intent.putExtra("id", ((TCListObject) l.getItemAtPosition(position)).getId());
        Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL,
                Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));
    }
}
