/*
 * Lists the contents of a group: its subgroups plus the exhibitors, catalog entries, speakers and
 * attendees linked to it through groupitems, with premium entries first under a header. When type
 * is not "parentid", it instead lists the groups that contain one item. The arguments read in
 * onActivityCreated fill type, typeid and eventid, and the SQL builders, menu code and click
 * handling all depend on them. Each row id carries a "table:" prefix, which the adapter setup and
 * onListItemClick split off to pick a layout and a target screen.
 */
package com.melvovio.app.modules.groups;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseListFragment {

    /**
     * Set from the "showExhiMenu" argument; when true, the options menu gets a shortcut to the
     * exhibitor list launcher.
     */
    private boolean showExhiMenu;
    /**
     * Menu item ids for the exhibitor shortcut and the floorplan button, matched again in
     * onOptionsItemSelected, so they must stay distinct.
     */
    private final int EXHI = 3231;
    private final int MAP = 49843;

    /**
     * "parentid" means typeid is a group whose children are listed; any other value is matched
     * against groupitems.itemtable, and typeid is then an item id whose containing groups are
     * listed.
     */
    @Nullable
    private String type;
    @Nullable
    private String typeid;
    @Nullable
    private String eventid;

    @Override
    public void onResume() {
        super.onResume();
        // Page views are reported per group for a subgroup and per launcher in every other mode.
        if (type.equals("parentid") && getArguments().getString("launcherid") == null)
            MixpanelHandler.INSTANCE.trackPageView("group", typeid);
        else
            MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SearchBar searchBar = new SearchBar(this);
        // Search item is added before the others
        searchBar.onCreateOptionsMenu(menu, inflater);

        if (showExhiMenu) {
            // The label is the title of the first launcher with moduletypeid 2, or an empty string
            // if it has none; onOptionsItemSelected opens that same launcher.
            MenuItem item = menu.add(Menu.NONE, EXHI, Menu.NONE, DB.getFirstObject("launchers", "moduletypeid", "2").get("title", ""));
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_exhibitors, LO.getLo("navigationColor")));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (type.equals("parentid")) {
            // Counts this group's exhibitors that have nonzero x1 and y1, i.e. a position on a
            // map; only then is the floorplan button shown.
            List<TCObject> result = DB.getQueryFromDb(String.format("SELECT COUNT(*) AS count FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == '%1$s' ", typeid));


            // COUNT(*) always yields exactly one row, so get(0) exists even for an empty group.
            if (!result.get(0).get("count").equals("0")) {
                // The button names the launcher with moduletypeid 72, falling back to moduletypeid
                // 5 when the first has no title.
                TCObject mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "72");
                if (!mapLauncher.has("title")) {
                    mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "5");
                }
                MenuItem item = menu.add(Menu.NONE, MAP, Menu.NONE, Localization.getStringByName(getActivity(), "group_action_show_on", R.string.showfloorplan) + " " + mapLauncher.get("title"));
                item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_floorplan, LO.getLo("navigationColor")));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == EXHI) {
            TCObject launcher = DB.getFirstObject("launchers", "moduletypeid", "2");
            Intent intent = new Intent();
            intent.putExtra("eventid", launcher.get("eventid"));
            Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_LIST, launcher.get("title"));
        }

        if (item.getItemId() == MAP) {
            // Uses the same exhibitor filter as the menu count, so the button is only present when
            // this returns at least one map; with several maps a map list is opened, with one map
            // that map is opened directly.
            List<TCObject> result = DB.getQueryFromDb(String.format("SELECT DISTINCT(mapid) FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == '%1$s'", typeid));
            if (result.size() > 1) {
                Intent intent = new Intent();
                intent.putExtra("groupid",typeid);
                intent.putExtra("eventid",eventid);
                Navigation.open(getActivity(), intent, Navigation.MAP_LIST, getTitle());
            } else if (result.size() == 1) {
                Intent intent = new Intent();
                // The single-map screen receives the group id as a one-element list, while the map
                // list above receives it as a plain string.
                intent.putExtra("groupid", new ArrayList<String>() {{
                    add(typeid);
                }});
                intent.putExtra("mapid", result.get(0).get("mapid"));
                intent.putExtra("eventid",eventid);
                Navigation.open(getActivity(), intent, Navigation.MAP, getTitle());
            }
        }

        // Always defers to super, even after handling one of the two ids above, and returns its
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v and retained come from the base class; a reused view is detached from its old parent
        // before being returned, because a view can have only one parent.
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Remove the view from its current parent
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
            retained = true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments the fragment lists children of group "0".
        type = arguments.getString("type", "parentid");
        typeid = arguments.getString("typeid", "0");
        eventid = arguments.getString("eventid");
        showExhiMenu = arguments.getBoolean("showExhiMenu", false);

        AdHelper.showAds(this, AdHelper.buildPath("2", "list", null));

        setupList();
    }

    private void setupList() {

        // The premium query is empty unless type is "parentid"; the column names map the query's
        // text, sub1, sub2, premium and img aliases onto list objects.
        ArrayList<Object> premiumitems = TCDBHelper.getTCListFromDb(createPremiumQuery(), new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", "premium", "img", false, null), false);

        String groupsQuery = createGroupsQueryForMerge();
        String itemsQuery = createQuery();
        // Group rows and item rows are merged in one UNION; in "parentid" mode the item query ends
        // with ORDER BY, which then sorts the whole merged result and gets the NOCASE collation on
        // text.
        String query = StringUtil.concatenateWithGlue(" UNION ", groupsQuery, itemsQuery) + " COLLATE NOCASE";

        ArrayList<Object> groupsAndItems = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", null, "img", false, null), true);

        ArrayList<Object> listitems = new ArrayList<>();

        // The premium title of the first premium row is inserted before all premium rows, acting
        // as a section header.
        if (premiumitems.size() > 0) {
            Object first = premiumitems.get(0);
            if (first.getClass() == TCObject.class){
                TCObject tcoFirst = (TCObject)first;
                listitems.add(tcoFirst.get("premium"));
            }
            listitems.addAll(premiumitems);
        }

        listitems.addAll(groupsAndItems);

        // Get list type.
        String type = "";
        // The list type is the id prefix of the first list object, e.g. "exhibitor:17" gives
        // "exhibitor"; since groups and items are sorted together, a group row may come first and
        // give "group".
        for (Object item : listitems) {
            if (item instanceof TCListObject) {
                type = ((TCListObject) item).getId().split(":")[0];
                break;
            }
        }

        // The default exhibitor image is used as a placeholder only when hasImages finds at least
        // one image; otherwise 0 is passed.
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, hasImages() ? R.drawable.l_def_exhibitors : 0);

        if (type.equalsIgnoreCase("exhibitor")) {
            adapter.setLayout(R.layout.cell_tcobject_rectangle);
        }

        if (type.equalsIgnoreCase("catalog")) {
            adapter.setLayout(R.layout.cell_tcobject_square);
        }

        // Attendee rows carry the prefix "attendees", so this replaces the adapter built above
        // with one using the attendee icon and the default layout.
        if (type.equals("attendees"))
            adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, R.drawable.icon_attendee);

        setListAdapter(adapter);
    }

    private boolean hasImages() {

        List<TCObject> result;

        // Sums image counts over the subgroups and the group's catalog, exhibitor and attendee
        // items; only zero versus nonzero matters, so UNION collapsing equal counts cannot change
        // the outcome.
        if (type.equals("parentid"))
            result = DB.getQueryFromDb(String.format("SELECT SUM(num) AS total FROM (SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '')", typeid));
        else
            result = DB.getQueryFromDb(String.format("SELECT COUNT(groups.imageurl) AS total FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' WHERE imageurl IS NOT NULL AND imageurl != ''", typeid));

        // Values come back as strings, so a nonzero total is detected by comparing with "0".
        return !result.get(0).get("total").equals("0");
    }

    private String createPremiumQuery() {

        String query = "";

        // Premium rows are built only for exhibitors, catalog and attendees; speakers have none,
        // and outside "parentid" mode the query stays empty.
        if (type.equals("parentid")) {
            query += createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", typeid,true);
            query += " UNION ";
            query += createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid,true);
            query += " UNION ";
            query += createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", typeid,true);
        }
        return query;
    }

    @NonNull
    private String createGroupsQuery() {

        String query = "";

        if (type.equals("parentid")) {
            query += "SELECT 'group:' || id AS id, name AS text, '' AS sub1, '' AS sub2, imageurl AS img, order_value AS order_value, '' AS premium FROM groups WHERE parentid == '"+typeid+"' ";
            query += "ORDER BY order_value +0 DESC, text COLLATE NOCASE";
        }
        else
        {
            query = "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, order_value AS order_value, '' AS premium FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemtable == '"+type+"' AND groupitems.itemid == '"+typeid+"' ORDER BY order_value +0 DESC, text COLLATE NOCASE";
        }

        return query;
    }

    @NonNull
    private String createGroupsQueryForMerge() {

        String query = "";

        if (type.equals("parentid")) {
            query += "SELECT 'group:' || id AS id, name AS text, '' AS sub1, '' AS sub2, imageurl AS img, order_value +0 AS order_value, '' AS premium FROM groups WHERE parentid == '"+typeid+"' ";
        }
        else
        {
            query = "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, order_value +0 AS order_value, '' AS premium FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemtable == '"+type+"' AND groupitems.itemid == '"+typeid+"' ";
        }
        return query;
    }

    /**
     * Builds the item half of the merged query in "parentid" mode only; elsewhere it returns an
     * empty string. Rows are sorted by numeric order_value descending, then by text.
     */
    private String createQuery() {

        String query = "";

        if (type.equals("parentid")) {
            query += createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", typeid);
            query += " UNION ";
            query += createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid);
            query += " UNION ";
            query += createGroupitemsQuery("speakers", "speaker", "name", "", "", "imageurl", typeid);
            query += " UNION ";
            query += createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", typeid);
            query += " ORDER BY order_value +0 DESC, text";
        }
        return query;
    }

    /**
     * Non-premium variant, used for the main list, where every item of the group is kept.
     */
    private String createGroupitemsQuery(String tablename, String tablevalue, @NonNull String text, @NonNull String sub1, @NonNull String sub2, @NonNull String img, String groupid) {
        return createGroupitemsQuery(tablename, tablevalue, text, sub1, sub2, img, groupid, false);
    }

    /**
     * Builds the SQL query selecting the items of one table that belong to a group,
     * together with their premium title.
     */
    private String createGroupitemsQuery(String tablename, String tablevalue, String text, @NonNull String sub1, @NonNull String sub2, @NonNull String img, String groupid, boolean premium) {
        // Placeholders: %1$s table, %2$s id prefix and itemtable value, %3$s to %6$s columns, %7$s
        // group id. For example ("catalog", "catalog", "name", "", "", "imageurl", "12") selects
        // 'catalog:' || catalog.id, catalog.name AS text, '' AS sub1, '' AS sub2 and
        // catalog.imageurl AS img.
        String query = "SELECT '%2$s:' || %1$s.id AS id";


        // Each non-empty column is prefixed with the table, so the attendees expression becomes
        // attendees.firstname || ' ' || attendees.name; an empty column name yields a literal ''.
        if (!text.equals("")) query += ", %1$s.%3$s AS text";
        else query += ", '' AS text";
        if (!sub1.equals("")) query += ", %1$s.%4$s AS sub1";
        else query += ", '' AS sub1";
        if (!sub2.equals("")) query += ", %1$s.%5$s AS sub2";
        else query += ", '' AS sub2";
        if (!img.equals("")) query += ", %1$s.%6$s AS img";
        else query += ", '' AS img";

        // premium holds the matching premium title, or '' when no premium row joined.
        query += ", order_value +0 AS order_value, CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium FROM groupitems ";
        // LOWER makes the itemtable match case-insensitive, so "Exhibitor" rows in groupitems
        // still match the lowercase value.
        query += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";

        // The premium variant uses an inner join and keeps only items that have a premium row; the
        // other variant uses a left join and keeps every item. In "parentid" mode premium rows
        // must belong to this group, group '0', or no group.
        if(premium)
        {
            if (type.equals("parentid"))
                query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + typeid + "' OR premium.groupid == '0' OR premium.groupid IS NULL) ";
            else
                query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        }
        else
        {
            if (type.equals("parentid"))
                query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + typeid + "' OR premium.groupid == '0' OR premium.groupid IS NULL)";
            else
                query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
        }

        // %7$s is the groupid argument, which callers pass as typeid.
        query += "WHERE groupitems.groupid == '%7$s'";

        return String.format(query, tablename, tablevalue, text, sub1, sub2, img, groupid);
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, View v, int position, long rowId) {
        super.onListItemClick(listView, v, position, rowId);

        // The premium header inserted in setupList is not a TCListObject, so clicking it does
        // nothing here.
        Object obj = listView.getItemAtPosition(position);

        if (obj instanceof TCListObject) {
            TCListObject tlo = (TCListObject) obj;
            // "exhibitor:17" splits into "exhibitor" and "17"; every id built by the queries has
            // this prefix form.
            String[] temp = tlo.getId().split(":");
            String type;
            String id;

            type = temp[0];
            id = temp[1];

            // A group row opens another group list in "parentid" mode for that group, forwarding
            // eventid and the group's loggingpath when it has one.
            if (type.equals("group")) {
                Intent intent = new Intent();
                intent.putExtra("type", "parentid");
                intent.putExtra("typeid", id);
                intent.putExtra("eventid", eventid);
                TCObject group = DB.getFirstObject("groups", "id", id);
                if (group.has("loggingpath")) {
                    intent.putExtra("loggingpath", group.get("loggingpath"));
                }

                Navigation.open(getActivity(), intent, Navigation.GROUP_LIST, tlo.getText());
            }

            // Item rows open the matching detail screen by prefix with the bare id, titled by a
            // localized string that falls back to the detail resource.
            if (type.equals("exhibitor")) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL, Localization.getStringByName(getActivity(), "exhibitor_title_detail", R.string.detail));
            } else if (type.equals("catalog")) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL, Localization.getStringByName(getActivity(), "catalog_title_detail", R.string.detail));
            } else if (type.equals("speaker")) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.SPEAKER_DETAIL, Localization.getStringByName(getActivity(), "speaker_title_detail", R.string.detail));
            } else if (type.equals("places")) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL, Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));
            } else if (type.equals("attendees")) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
            }
        }
    }
}
