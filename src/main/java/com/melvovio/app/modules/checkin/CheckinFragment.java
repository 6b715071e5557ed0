/*
 * Lists the attendees of one parent record whose most recent check-in record has the "checkin"
 * action, or "checkout" when ischeckin is false. The list is rebuilt from the local database on
 * every resume, and tapping an entry opens that attendee's detail screen.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinFragment extends ListFragment {
	private String parenttype;
	private String parentid;
	private boolean ischeckin;
	private View v;

	/**
	 * Stores the parameters in fields, which setupList reads on each resume.
	 */
	@NonNull
	public static CheckinFragment newInstance(String parenttype, String parentid, boolean ischeckin) {
		CheckinFragment mfr = new CheckinFragment();
		mfr.parenttype = parenttype;
		mfr.parentid = parentid;
		mfr.ischeckin = ischeckin;
		return mfr;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates a new list view when none is cached or it has no parent; otherwise it detaches
		// the cached view from its old parent for reuse.
		if (v == null || v.getClass() == ViewGroup.class || v.getParent() == null) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		setupList();
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void setupList() {
		// Groups the non-deleted checkins by attendee with MAX(time); SQLite then takes the bare
		// action column from that latest row, and HAVING filters on it. Example: a checkin at 100
		// and a checkout at 200 leave the attendee only in the checkout list.
		String query = String.format("SELECT attendees.id, attendees.firstname || ' ' || attendees.name AS name, attendees.imageurl, MAX(time) AS time, checkins.action " +
			"FROM attendees INNER JOIN checkins ON checkins.attendeeid == attendees.id WHERE " +
			"checkins.parenttype == '%1$s' AND checkins.parentid == '%2$s' AND checkins.deleted != '1' GROUP BY attendees.id HAVING checkins.action == '%3$s' " +
			"ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED", escape(parenttype), escape(parentid), ischeckin ? "checkin" : "checkout");
		List<TCObject> attendees = DB.getQueryFromDb(query);
		List<Object> listitems = new ArrayList<>();
		for (TCObject attendee : attendees) {
			// "time" holds epoch milliseconds as text, parsed with Long.valueOf and shown in the
			// "checked in at" or "checked out at" string.
			String sub1 = getString(ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at, Dateparser.toDateTime(getActivity(), new Date(Long.valueOf(attendee.get("time")))));
			listitems.add(new TCListObject(attendee.get("id"), attendee.get("name"), sub1, null, attendee.get("imageurl", "")));
		}
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, 1);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		// Opens the attendee's detail screen, passing its id as "attendeeid" and titled with the
		// attendee's name.
		intent.putExtra("attendeeid", tlo.getId());
		Navigation.open(getActivity(), intent, Navigation.CHECKIN_ATTENDEEDETAIL, tlo.getText());
	}

}
