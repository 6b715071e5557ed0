/*
 * Lists the subgroups of one group, read from the local database, and lets the user tick leaf
 * groups across nested levels of this same screen. onActivityCreated reads the arguments and
 * preferences, then setupList builds the list. If any listed group has no subgroups, a checkbox
 * adapter is used, and ticked ids are kept as a comma-joined string under "selecteditems" in the
 * "multiplechoice" preferences. Tapping a group opens another instance one level down, carrying
 * eventid and callerClazz. The Done action navigates up to the caller's class.
 */
package com.melvovio.app.modules.groups;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCCheckboxAdapter;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListFragmentMultipleChoice extends BaseListFragment {

    /**
     * Menu item id for Done; onCreateOptionsMenu adds it and onOptionsItemSelected matches it.
     */
    private final int DONE = 64;

    @Nullable
    private String type;
    @Nullable
    private String typeid;
    @Nullable
    private String eventid;
    @Nullable
    private String callerClazz;
    /**
     * Set by setupList; onListItemClick reads it to decide whether groups without children should
     * open a deeper level.
     */
    private boolean multiSelect;

    private TCCheckboxAdapter checkboxAdapter;
    private SharedPreferences prefMultipleChoice;
    /**
     * Optional argument that the Done intent forwards only when it is present.
     */
    private String mapid;

    @Override
    public void onResume() {
        super.onResume();
        // Needs the fragment to have arguments; a missing launcherid is passed on as null.
        MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called, so neither the search bar nor
        // Done would appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter and the cached root view along with the view hierarchy they belong to.
        checkboxAdapter = null;
        v = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchBar SearchBar = new SearchBar(this);
        SearchBar.onCreateOptionsMenu(menu, inflater);
        // Done is always shown in the action bar, with its text.
        menu.add(Menu.NONE, DONE, Menu.NONE, "Done")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case DONE:
                try {
                    // Returns to BaseActivity set to show the caller's class, with the event id
                    // and doNotRemoveSelection set; if navigating up throws, the activity is
                    // finished instead.
                    Intent actIntent = new Intent(getActivity(), BaseActivity.class);
                    actIntent.putExtra("clazz", callerClazz);
                    actIntent.putExtra("eventid", eventid);
                    actIntent.putExtra("doNotRemoveSelection", true);
                    if (mapid != null) {
                        actIntent.putExtra("mapid", mapid);
                    }
                    NavUtils.navigateUpTo(getActivity(), actIntent);
                } catch (Exception e) {
                    getActivity().finish();
                    e.printStackTrace();
                }
                break;
        }

        // Every item, Done included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the earlier root view is reused, it is detached from its old parent first, because
        // a view that still has a parent cannot be added to a new container.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments given, type is "parentid" and typeid "0", so the list shows groups
        // whose parentid is '0'.
        type = arguments.getString("type", "parentid");
        typeid = arguments.getString("typeid", "0");
        eventid = arguments.getString("eventid");
        callerClazz = arguments.getString("callerClazz");
        // Must be set before setupList, since both the initial checkbox state and the click
        // listener read it.
        prefMultipleChoice = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
        mapid = arguments.getString("mapid", null);

        AdHelper.showAds(this, AdHelper.buildPath("2", "list", null));
        getListView().setFastScrollEnabled(false);
        setupList();
    }


    private void setupList() {
        final ArrayList<Object> listitems = TCDBHelper.getTCListFromDb(createGroupsQuery(), new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", "premium", "img", false, null, "childcount"), false);
        String type = "";
        multiSelect = false;
        // The list becomes selectable as soon as one of its groups has no subgroups
        for (Object object : listitems) {
            if (object instanceof TCListObject) {
                String id = ((TCListObject) object).getId();
                // Ids look like "group:12", as built by createGroupsQuery. After the loop, type
                // holds the prefix of the last list object and decides the non-checkbox branch
                // below.
                type = id.split(":")[0];
                String childId;
                if (type.equals("group")) {
                    childId = id.split(":")[1];

                    // Counts the groups whose parent is this one. A single zero turns checkboxes
                    // on for the whole page; e.g. children counts of 2 and 0 give multiSelect
                    // true.
                    int size = DB.getSize("groups", "parentid", childId);
                    if (size == 0)
                        multiSelect = true;
                }
            }
        }
        // If no leaf group was found and the list is empty, type stays "" and no adapter is set.
        if (multiSelect) {
            checkboxAdapter = new TCCheckboxAdapter(getActivity(), listitems,
                    new TCCheckboxAdapter.onCheckboxClickListener() {
                        @Override
                        public void onCheckboxClicked(@NonNull List<String> ids) {
                            // Reads the stored selection on each click. An empty stored value
                            // splits into one empty entry, which stays in the list and is written
                            // back.
                            ArrayList<String> selecteditems = new ArrayList<>(Arrays.asList(prefMultipleChoice.getString("selecteditems", "").split(",")));
                            for (Object object : listitems) {
                                if (object instanceof TCListObject) {
                                    String id = ((TCListObject) object).getId();
                                    if (id.split(":")[0].equals("group")) {
                                        // Only groups on this page are touched: stored but
                                        // unticked is removed, ticked but not stored is added, and
                                        // anything else is left alone. E.g. stored
                                        // "group:1,group:9", page group:1 and group:2, ids
                                        // [group:2] gives "group:9,group:2".
                                        if (!selecteditems.contains(id) || !ids.contains(id)) {
                                            if (selecteditems.contains(id))
                                                selecteditems.remove(id);
                                            else {
                                                if (ids.contains(id)) {
                                                    selecteditems.add(id);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // commit writes synchronously, so the value is on disk before the next
                            // click reads it.
                            prefMultipleChoice.edit().putString("selecteditems", TextUtils.join(",", selecteditems)).commit();
                        }
                    },
                    true);
            // Initial ticks come from the whole stored selection, including ids from other levels.
            ArrayList<String> selecteditems = new ArrayList<>(Arrays.asList(prefMultipleChoice.getString("selecteditems", "").split(",")));
            checkboxAdapter.setIds(selecteditems);
            setListAdapter(checkboxAdapter);

        } else if (type.equals("group")) {
            // Uses the default placeholder image only when hasImages finds at least one image URL.
            setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), listitems, hasImages() ? R.drawable.l_def_exhibitors : 0));
        }

    }

    private boolean hasImages() {
        List<TCObject> result;
        // For "parentid", adds up non-empty image URLs on the subgroups and on the catalog,
        // exhibitor and attendee items linked to typeid. Otherwise it counts groups linked to item
        // typeid through groupitems.
        if (type.equals("parentid")) {
            String query = "SELECT SUM(num) AS total FROM " +
                    "(SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION " +
                    "SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid "
                    + "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +

                    "UNION " +
                    "SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid "
                    + "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +

                    "UNION " +
                    "SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid "
                    + "WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != ''" + ")";

            result = DB.getQueryFromDb(String.format(query, typeid));
        } else {
            String query = "SELECT COUNT(groups.imageurl) AS total FROM groups " +
                    "INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' " +
                    "WHERE imageurl IS NOT NULL AND imageurl != ''";
            result = DB.getQueryFromDb(String.format(query, typeid));
        }
        // Relies on the query returning one row whose "total" is the string "0" when nothing was
        // found.
        return !result.get(0).get("total").equals("0");
    }

    @NonNull
    private String createGroupsQuery() {
        // The LEFT JOIN keeps groups without children, giving "childcount:0", which
        // onListItemClick looks for in the item's extra. Rows sort by order_value descending, then
        // by name ignoring case.
        String query = "SELECT 'group:' || groups.id AS id,"
                + " groups.name AS text,"
                + " '' AS sub1,"
                + " '' AS sub2,"
                + " groups.imageurl AS img,"
                + " groups.order_value AS order_value,"
                + " '' AS premium,"
                + " 'childcount:' || count(g2.id) as childcount"
                + " FROM groups LEFT JOIN groups g2 ON groups.id = g2.parentid"
                + " WHERE groups.parentid == '" + typeid + "'"
                + " GROUP BY groups.id"
                + " ORDER BY groups.order_value DESC, text COLLATE NOCASE";
        return query;
    }

    private String createQuery() {
        // Create One query
        String query = "";
        // Joins the linked items of four tables into one query for "parentid"; any other type
        // returns an empty string.
        if (type.equals("parentid")) {
            query += (createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", typeid));
            query += " UNION ";
            query += (createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid));
            query += " UNION ";
            query += (createGroupitemsQuery("speakers", "speaker", "name", "", "", "imageurl", typeid));
            query += " UNION ";
            query += (createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", typeid));
            query += " ORDER BY order_value DESC, text";
        }
        return query;
    }

    private String createGroupitemsQuery(String tablename, String tablevalue, @NonNull String text, @NonNull String sub1, @NonNull String sub2, @NonNull String img, String groupid) {
        return createGroupitemsQuery(tablename, tablevalue, text, sub1, sub2, img, groupid, false);
    }

    private String createGroupitemsQuery(String tablename, String tablevalue, String text, @NonNull String sub1, @NonNull String sub2, @NonNull String img, String groupid, boolean premium) {
        // Format slots: 1 table, 2 id prefix and itemtable value, 3 text, 4 sub1, 5 sub2, 6 img, 7
        // group id. Each empty column name becomes ''. Column names are prefixed with the table,
        // so the attendee text becomes "attendees.firstname || ' ' || attendees.name".
        String query = "SELECT '%2$s:' || %1$s.id AS id";
        if (!text.equals("")) {
            query += ", %1$s.%3$s AS text";
        } else
            query += ", '' AS text";
        if (!sub1.equals("")) {
            query += ", %1$s.%4$s AS sub1";
        } else
            query += ", '' AS sub1";
        if (!sub2.equals("")) {
            query += ", %1$s.%5$s AS sub2";
        } else
            query += ", '' AS sub2";
        if (!img.equals("")) {
            query += ", %1$s.%6$s AS img";
        } else
            query += ", '' AS img";
        query += ", order_value AS order_value"
                + ", CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium"
                + " FROM groupitems ";
        query += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";
        // With premium, only rows that have a premium entry are kept. Otherwise the outer join
        // keeps every item, and the CASE gives '' for items without a premium title.
        if (premium) {
            query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        } else {
            query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        }
        query += "WHERE groupitems.groupid == '%7$s'";
        return String.format(query, tablename, tablevalue, text, sub1, sub2, img, groupid);
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, View view, int position, long rowId) {
        super.onListItemClick(listView, view, position, rowId);
        Object obj = listView.getItemAtPosition(position);
        if (obj instanceof TCListObject) {
            TCListObject tlo = (TCListObject) obj;
            // Expects ids in "prefix:id" form; the prefix picks the kind of row.
            String[] temp = tlo.getId().split(":");
            final String type = temp[0];
            final String id = temp[1];

            if (type.equals("group")) {
                // Outside checkbox mode every group opens; in checkbox mode groups without
                // children do not navigate.
                if (!multiSelect || !tlo.extra.contains("childcount:0")) {
                    final Intent intent = new Intent();
                    intent.putExtra("type", "parentid");
                    intent.putExtra("typeid", id);
                    intent.putExtra("eventid", eventid);
                    intent.putExtra("callerClazz", callerClazz);
                    TCObject group = DB.getFirstObject("groups", "id", id);
                    // Forwards the group's logging path only when its row has one.
                    if (group.has("loggingpath"))
                        intent.putExtra("loggingpath", group.get("loggingpath"));

                    // Opens this same screen as a child activity for the tapped group, passing the
                    // group's text.
                    Navigation.open(getActivity(), intent,
                            Navigation.GROUP_LIST_MULTIPLE_CHOICE, tlo.getText(),
                            Navigation.OpenType.ActivityChild, false);
                }
            }
        }
    }

}
