/*
 * Shows the result of scanning another attendee's badge and lets the user add that attendee to a
 * per-event list kept in the local "personal" table. onActivityCreated reads the attendee id and
 * scan status from the arguments, loads the attendee row and fills the description, photo, info
 * text and button. Tapping the button checks SharedPreferences for a stored email: without one,
 * ConfDialog collects and saves it, then calls addToConferenceBag; with one, addToConferenceBag
 * runs directly. Both paths use the same preferences file, "melvovio" plus App.id, so the email
 * the dialog writes is the one the insert reads.
 */
package com.melvovio.app.modules.match;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class HaveMatchFragment extends BaseFragment implements View.OnClickListener {
	@Nullable
	private String attendeeid;
	@Nullable
	private MatchUtil.ScanStatus status;
	private TCObject attendee;

	@Override
	public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The view v and the retained flag come from BaseFragment; reusing v keeps its bound
		// content, and retained tells onActivityCreated to skip rebinding.
		if(v == null){
			v = inflater.inflate(R.layout.fragment_have_match, container, false);
		} else {
			// A reused view may still be attached to its old parent, and the container would throw
			// IllegalStateException when adding a view that already has one.
			if(v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle arguments = getArguments();
		// The arguments are reread before the retained check, so attendeeid and status are set on
		// every call, even when the view is reused.
		attendeeid = arguments.getString("attendeeid");
		status = (MatchUtil.ScanStatus) arguments.getSerializable("status");
		if(retained) return;
		final TextView description = (TextView) v.findViewById(R.id.description);
		final ImageView image = (ImageView) v.findViewById(R.id.image);
		final TextView info = (TextView) v.findViewById(R.id.info);
		final TextView button = (TextView) v.findViewById(R.id.button);
		attendee = DB.getFirstObject("attendees", "id", attendeeid);
		// Each of the three statuses picks its own localized text; a null status throws
		// NullPointerException here, because a switch on an enum dereferences it.
		switch(status){
		case Match:
			description.setText(Localization.getStringByName(getActivity(), "match_label_you_match"));
			break;
		case ExistingMatch:
			description.setText(Localization.getStringByName(getActivity(), "match_label_already_scanned"));
			break;
		case NoMatch:
			description.setText(Localization.getStringByName(getActivity(), "match_label_no_match"));
			break;
		}
		if(attendee.has("imageurl")) new FastImageLoader(getActivity()).DisplayImage(attendee.get("imageurl"), image);
		info.setText(attendee.get("name") + "\n" + attendee.get("function") + "\n" + attendee.get("company"));
		button.setTextColor(LO.getLo("textcolorButtons"));
		button.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		button.setOnClickListener(this);

		// The event filter is folded into the column argument, so this matches the launcher whose
		// eventid equals the attendee's and whose moduletypeid is 42; its title fills the
		// placeholder in the button text.
		final TCObject personalprog = DB.getFirstObject("launchers", "eventid == '" + escapeSql(attendee.get("eventid")) + "' AND moduletypeid", "42");
		String modulename = personalprog.get("title");
		button.setText(String.format(Localization.getStringByName(getActivity(), "gamification_label_add_to_android", R.string.addtopersprog), modulename));
	}

	@Override
	public void onClick(final View v) {
		// Mode 0 is MODE_PRIVATE, and the null default lets a missing email be told apart from a
		// stored one.
		SharedPreferences pref = getActivity().getSharedPreferences("melvovio" + App.id, 0);
		String email = pref.getString("email", null);
		if (email == null) {
			// The email passed is always null on this branch, so the dialog's field starts empty.
			new ConfDialog(getActivity(), email).show();
		} else {
			addToConferenceBag();
		}
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; String.valueOf
	 * turns a null into the text "null" instead of throwing.
	 */
	private static String escapeSql(final String value) {
		return String.valueOf(value).replace("'", "''");
	}

	private void addToConferenceBag() {
		final TCObject personalprog = DB.getFirstObject("launchers", "eventid == '" + escapeSql(attendee.get("eventid")) + "' AND moduletypeid", "42");
		String modulename = personalprog.get("title");

		SharedPreferences pref = getActivity().getSharedPreferences("melvovio" + App.id, 0);
		String email = pref.getString("email", "");

		String query = "INSERT INTO personal" + "(id, appid, eventid, "
				+ "venueid, email, table_value, tableid, extra, type, "
				+ "deleted, synced) " + "VALUES('" + Utils.generateId()
				+ "', '" + App.id + "', '" + escapeSql(attendee.get("eventid"))
				+ "', '', '" + escapeSql(email) + "', " + "'attendees', '"
				+ escapeSql(attendee.get("id")) + "', '', 'confbag', '0', '0')";
		// The insert runs only when no non-deleted confbag row for this attendee exists, so
		// repeated taps add one row at most; the confirmation dialog is shown either way.
		if (DB.getQueryFromDb("SELECT * FROM personal WHERE type == 'confbag' AND tableid == '" + escapeSql(attendee.get("id")) + "' AND table_value == 'attendees' AND deleted == '0'").size() == 0)
			DB.getQueryFromDb(query);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		// The resource string's "**replace**" marker is swapped for the list title found above.
		alertbox.setMessage(getString(R.string.addedtoconferencebag).replace("**replace**", modulename));
		alertbox.setPositiveButton(android.R.string.ok, null);
		alertbox.show();

	}

	/**
	 * Asks for an email address; its cancel button is hidden and it only dismisses itself after a
	 * valid address is entered.
	 */
	private class ConfDialog extends Dialog implements android.view.View.OnClickListener {

		TextView title;
		EditText email;
		Button ok;
		Context context;
		String emailStr;

		public ConfDialog(@NonNull Context context, String email) {
			super(context, R.style.transparentDialogTheme);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.context = context;
			emailStr = email;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			View v = getLayoutInflater().inflate(R.layout.confbag_dialog, null);

			title = (TextView) v.findViewById(R.id.title);
			ok = (Button) v.findViewById(R.id.ok);
			email = (EditText) v.findViewById(R.id.email);

			v.findViewById(R.id.cancel).setVisibility(View.GONE);
			Localization.setText(v, R.id.title, "general_dialog_title_enter_email", R.string.conf_des);
			Localization.setHint(v, R.id.email, "general_label_email", R.string.your_email);

			if (emailStr != null)
				email.setText(emailStr);

			v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

			// Unlike the fragment's lookups, this takes the first launcher with moduletypeid 42
			// without filtering by event.
			TCObject t = DB.getFirstObject("launchers", "moduletypeid", "42");

			title.setText(t.get("title").toUpperCase());
			title.setTextColor(LO.getLo("titleFontColor"));
			title.setBackgroundColor(LO.getLo("titleBackgroundColor"));

			ok.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
			ok.setTextColor(LO.getLo("topTabTextColor"));
			ok.setOnClickListener(this);

			final int screenwidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			// Integer division comes first: a 1080-pixel-wide screen gives 216, so the dialog is
			// 864 pixels wide on a phone and 648 on a tablet.
			int width = (screenwidth / 5) * (App.tablet ? 3 : 4);

			this.setContentView(v, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

		}

		@Override
		public void onClick(View v) {
			// A valid address is committed before addToConferenceBag runs, because that method
			// reads the email back from the same preferences.
			if (Utils.isValidEmail(email.getText().toString())) {
				SharedPreferences pref = context.getSharedPreferences("melvovio" + App.id, 0);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("email", email.getText().toString());
				editor.commit();

				TCAnalytics.log(context, "/email/" + email.getText().toString(), "", Event.getInstance().getId());

				// Every personal row is reset to unsynced before the sync call, not only the one
				// about to be added.
				DB.getQueryFromDb("UPDATE personal SET synced = 0");
				Internet.synchConferencebag(getActivity(), null);
				addToConferenceBag();
				dismiss();
			} else {
				Toast.makeText(context, Localization.getStringByName(getActivity(), "match_alert_message_provide_valid_email", R.string.invalidemail), Toast.LENGTH_LONG).show();

			}

		}

	}
}
