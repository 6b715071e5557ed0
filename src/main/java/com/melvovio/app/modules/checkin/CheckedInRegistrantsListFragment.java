/*
 * Picks its data source once, when the activity is created. If the current event is in offline
 * mode, or there is no connection, it reads the local checkins table at once. Otherwise LoadTask
 * downloads the counter's rows into tmp_checkins on a background thread and then reads that table.
 * Both paths end in show, which groups the rows by scancode, so a registrant appears once however
 * often they were scanned. The mode, parenttype and parentid fields are set from the arguments
 * before either path starts; show, LoadTask and the tap handler all read them.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The registrants behind a check-in counter of an event or session: mode 0 everyone who checked
 * in, 1 those currently in (latest action a check-in), 2 those who checked out. Online the list
 * comes from the server (checkin/list, kept in tmp_checkins); in offline mode from the local
 * check-ins. A tap opens the registrant's check-in detail.
 */
public class CheckedInRegistrantsListFragment extends BaseListFragment {

    private String parenttype, parentid;
    private int mode;

    /**
     * Puts the three extras under the same keys that onActivityCreated later reads back from its
     * arguments.
     */
    @NonNull
    public static Intent makeIntent(int mode, String parenttype, String parentid) {
        Intent intent = new Intent();
        intent.putExtra("mode", mode);
        intent.putExtra("parenttype", parenttype);
        intent.putExtra("parentid", parentid);
        return intent;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.listview, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mode = getArguments().getInt("mode");
        parenttype = getArguments().getString("parenttype");
        parentid = getArguments().getString("parentid");
        // Offline mode is looked up by event id, so it can be on for one event and off for
        // another. When it is off but there is no connection, the local rows are shown instead of
        // trying the server.
        if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(getContext(), Event.getInstance().getId())
                || !Check.isConnectedToInternet(getContext())) {
            show("checkins");
        } else {
            new LoadTask().execute();
        }
    }

    private void show(String table) {
        // Mode 0 keeps only check-in rows and mode 2 only check-out rows. Mode 1 adds nothing here
        // and instead filters the grouped rows below; any other value keeps all actions. Rows
        // flagged deleted are skipped, and a null deleted counts as not deleted.
        String where = "c.eventid = ? AND c.parenttype = ? AND c.parentid = ? AND IFNULL(c.deleted, '0') != '1'"
                + (mode == 0 ? " AND c.action = 'checkin'" : mode == 2 ? " AND c.action = 'checkout'" : "");
        // The columns of a grouped row come from its latest check-in row (MAX), so mode 1 keeps the
        // registrants whose latest action is a check-in.
        Cursor c = DB.getDatabase().rawQuery("SELECT r.id, r.firstname, r.name, r.company, r.imageurl, c.scancode, c.action, MAX(c.time + 0) AS at"
                + " FROM " + table + " c LEFT JOIN registrant r ON r.id = c.registrantid OR r.scancode = c.scancode"
                + " WHERE " + where + " GROUP BY c.scancode" + (mode == 1 ? " HAVING c.action = 'checkin'" : "")
                + " ORDER BY r.name COLLATE NOCASE, r.firstname COLLATE NOCASE",
                new String[]{Event.getInstance().getId(), parenttype, parentid});
        List<Object> items = new ArrayList<>();
        while (c.moveToNext()) {
            // A scan with no matching registrant row (r.id null) is shown under its scancode.
            // Otherwise the first name and name are joined with a space and trimmed.
            String name = c.isNull(0) ? c.getString(5) : (c.getString(1) + " " + c.getString(2)).trim();
            // Unmatched scans get an empty id. The time is column 7, the group's latest time as a
            // number, given to Date as milliseconds; a registrant scanned in at two times shows
            // only the later one.
            items.add(new TCListObject(c.isNull(0) ? "" : c.getString(0), name, c.getString(3),
                    Dateparser.toDateTime(getContext(), new Date(c.getLong(7))), c.getString(4)));
        }
        c.close();
        setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items, TCListObject.TCListObjectAdapter.ICON_INITIALS));
        v.findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) v.findViewById(R.id.empty)).setText(Localization.getStringByName(getContext(), "empty_label_nothing_found", R.string.no_registrants));
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        TCListObject item = (TCListObject) l.getItemAtPosition(position);
        // An empty id marks a scan with no registrant behind it, so there is nothing to open and
        // the tap is ignored.
        if (item.getId().isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("id", item.getId());
        intent.putExtra("parenttype", parenttype);
        intent.putExtra("parentid", parentid);
        Navigation.open(getActivity(), intent, Navigation.CHECKIN_REGISTRANT_DETAIL, Localization.getStringByName(getActivity(), "checkin_title_detail"));
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String eventid = Event.getInstance().getId();
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", eventid));
            params.add(new BasicNameValuePair("parenttype", parenttype));
            params.add(new BasicNameValuePair("parentid", parentid));
            // Any failure, network or JSON, is only logged. onPostExecute still calls show on
            // tmp_checkins, so the list then holds whatever that table already had for this event,
            // parenttype and parentid.
            try {
                JSONObject rsp = new JSONObject(Internet.request("checkin/list", params, getContext(), true));
                if (rsp.optString("status").equals("200")) {
                    Parser.parseAndStore("tmp_checkins", rsp.getJSONObject("data").getJSONArray("checkins"), null,
                            "eventid = ? AND parenttype = ? AND parentid = ?", new String[]{eventid, parenttype, parentid});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The request can outlast the screen, and once the fragment is detached there is no
            // view or context to fill.
            if (isAdded()) {
                show("tmp_checkins");
            }
        }
    }
}
