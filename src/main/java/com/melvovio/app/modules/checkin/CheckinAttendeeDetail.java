/*
 * Shows one attendee's header (photo or initial, name, function and company) above a list of that
 * attendee's check-in and check-out records that are not marked deleted, newest first.
 * onCreateView inflates or reuses the root view. onActivityCreated reads the "attendeeid"
 * argument, queries the database and fills the list adapter. Swiping a row away reaches onDismiss,
 * which deletes that record through CheckinUtil and drops it from the adapter.
 */
package com.melvovio.app.modules.checkin;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.SwipeDismissListViewTouchListener;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinAttendeeDetail extends BaseListFragment implements SwipeDismissListViewTouchListener.DismissCallbacks {

    @Nullable
    private String attendeeid;
    private TCListObject.TCListObjectAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier creation is reused: it is marked as retained and detached
        // from its old parent, since a view can belong to only one parent at a time.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with an "attendeeid" argument; it selects both the header
        // row and the check-ins listed below it.
        attendeeid = getArguments().getString("attendeeid");

        TCObject tco = DB.getFirstObject("attendees", "id", attendeeid);
        RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView sub = (TextView) v.findViewById(R.id.sub);

        if (tco.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
        } else {
            iv.setVisibility(View.GONE);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(Converter.getInitial(tco.get("firstname") + " " + tco.get("name")));
        }

        name.setText(tco.get("firstname") + " " + tco.get("name"));
        String subTxt = tco.get("function", "");
        if (tco.has("company")) {
            // The separator depends on whether a function was given: function "CEO" with company
            // "Acme" gives "CEO, Acme", while a missing function gives " Acme".
            subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
        }
        sub.setText(subTxt);

        // The id is quoted and escaped by sqlEscapeString before it goes into the SQL text;
        // ordering by time descending puts the latest action first.
        List<TCObject> checkins = DB.getQueryFromDb(String.format("SELECT * FROM checkins WHERE attendeeid == %1$s AND deleted != '1' ORDER BY time DESC", DatabaseUtils.sqlEscapeString(String.valueOf(attendeeid))));

        List<Object> listitems = new ArrayList<>();

        for (TCObject checkin : checkins) {
            // The parent table name is the parent type plus "s", so a parenttype of "session"
            // looks the row up in "sessions".
            TCObject item = DB.getFirstObject(checkin.get("parenttype") + "s", "id", checkin.get("parentid"));
            // The stored time is read as milliseconds, as Date expects; a non-numeric value makes
            // Long.valueOf throw.
            long time = Long.valueOf(checkin.get("time"));
            // Any action other than "checkin", including a missing one, is labelled as a
            // check-out.
            boolean ischeckin = checkin.get("action", "").equals("checkin");
            String s = String.format(ischeckin ? Localization.getStringByName(getActivity(), "checkin_label_checked_in_at_android", R.string.Checked_in_at) : Localization.getStringByName(getActivity(), "checkin_label_checked_out_at_android", R.string.Checked_out_at), Dateparser.toDateTime(getActivity(), new Date(time)));
            // The row id is the check-in's own id, which onDismiss later uses to delete the
            // record.
            listitems.add(new TCListObject(checkin.get("id"), item.get("name"), s, null, null));
        }

        adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems);
        setListAdapter(adapter);

        // The same listener object handles both the touch events and the scroll events of the
        // list.
        SwipeDismissListViewTouchListener sdlvtl = new SwipeDismissListViewTouchListener(getListView(), this);
        getListView().setOnTouchListener(sdlvtl);
        getListView().setOnScrollListener(sdlvtl.makeScrollListener());
    }

    @Override
    public boolean canDismiss(int position) {
        return true;
    }

    @Override
    public void onDismiss(@NonNull ListView listView, @NonNull int[] reverseSortedPositions) {
        // Positions arrive sorted from highest to lowest, so removing each item leaves the
        // positions still to be handled unchanged.
        for (int position : reverseSortedPositions) {
            TCListObject tlo = (TCListObject) listView.getItemAtPosition(position);
            CheckinUtil.delete(getActivity(), tlo.getId());
            adapter.remove(tlo);
        }
    }
}
