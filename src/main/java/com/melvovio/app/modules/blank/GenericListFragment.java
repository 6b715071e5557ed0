/*
 * Lists every row of one module type for the current event and returns the picked row's path to
 * the caller. onViewCreated reads the launcher id from the arguments, looks up that launcher's
 * moduletypeid and runs the matching query over places, attendees, sponsors, speakers, sessions or
 * exhibitors. Each query is filtered by the current event id, and sessions are grouped under date
 * headers. The resulting list backs a TCListObjectAdapter, and onListItemClick turns a tapped row
 * into a "path" extra built from launcherid and the row id, sets it as an OK result and finishes.
 */
package com.melvovio.app.modules.blank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class GenericListFragment extends BaseListFragment {

    /**
     * Set in onViewCreated and read in onListItemClick; stays null until the view has been
     * created.
     */
    @Nullable
    private String launcherid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is reused; it is detached from its old parent first because a view can have
        // only one parent.
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            retained = true;
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds a search bar to the options menu of this list.
        SearchBar searchBar = new SearchBar(this);
        searchBar.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context c = getContext();

        // Without a context no adapter is set.
        if (c != null) {
            launcherid = getArguments().getString("launcherid");
            TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);

            List<Object> list = new ArrayList<>();
            int layout = R.layout.cell_tcobject;

            // Defaults to "", so a launcher whose type matches no branch leaves the list empty.
            String moduleTypeId = launcher.get("moduletypeid", "");

            if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES))) {
                // The event id is placed inside quotes through the %1$s slot; each other branch
                // does the same.
                String query = String.format("SELECT * FROM places WHERE eventid = '%1$s' ORDER BY title ASC",
                        Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("title", "addr",
                        "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_ATTENDEES))) {
                // Joins first name and name into full_name so attendees sort and show by their
                // whole name.
                String query = String.format(
                        "SELECT firstname || ' ' || name as full_name, attendees.* FROM attendees WHERE eventid = '%1$s' ORDER BY full_name ASC",
                        Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query,
                        new TCDBHelper.TCListHelperObject("full_name", "company", "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPONSORS))) {
                String query = String.format("SELECT * FROM sponsors WHERE eventid = '%1$s' ORDER BY name ASC",
                        Event.getInstance().getId());
                // Sponsors pass null as the second text, so they show no second line.
                list = TCDBHelper.getTCListFromDb(query,
                        new TCDBHelper.TCListHelperObject("name", null, "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPEAKERS))) {
                String query = String.format("SELECT * FROM speakers WHERE eventid = '%1$s' ORDER BY name ASC",
                        Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query,
                        new TCDBHelper.TCListHelperObject("name", "company", "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS))) {
                // Only rows with meeting = '0' are listed, and line2 holds "starttime - endtime",
                // sorted by date, then start time, then name.
                String query = String.format(
                        "SELECT starttime || ' - ' || endtime as line2, sessions.* FROM sessions WHERE meeting = '0' AND eventid = '%1$s' ORDER BY date, starttime, name ASC",
                        Event.getInstance().getId());

                List<TCObject> tcObjectList = DB.getQueryFromDb(query);

                list = new ArrayList<>();

                // Starting from "" means a header goes before the first session with a non-empty
                // date. Dates A, A, B give header A, two rows, header B, one row.
                String prevdate = "";

                // Insert a date header before each new day
                for (TCObject o : tcObjectList) {
                    String date = o.get("date", "");

                    if (!date.equals(prevdate)) {
                        // Headers are not TCListObject items, so onListItemClick ignores taps on
                        // them.
                        list.add(Dateparser.toDate(c, date, "dd/MM/yyyy"));
                        prevdate = date;
                    }

                    list.add(new TCListObject(o, "id", "name", "line2", null, "imageurl"));
                }
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_EXHIBITORS))) {
                String query = String.format("SELECT * FROM exhibitors WHERE eventid = '%1$s' ORDER BY name ASC",
                        Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query,
                        new TCDBHelper.TCListHelperObject("name", "booth", "imageurl"), false);
            }

            // Every module type uses the same cell_tcobject row layout.
            TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(c, list);

            adapter.setLayout(layout);

            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object o = l.getItemAtPosition(position);

        // Only list rows react; date headers and any other object are skipped.
        if (o != null && o instanceof TCListObject) {
            TCListObject tclo = (TCListObject) o;

            Intent intent = new Intent();

            // With launcherid "12" and row id "7" the extra is "path:launcherId:12/detailId:7".
            intent.putExtra("path", "path:launcherId:" + launcherid + "/detailId:" + tclo.getId());

            setResult(Activity.RESULT_OK, intent);
            // The result is set before Navigation.finish, so the path is already in place when
            // this screen closes.
            Navigation.finish(this);
        }
    }
}
