/*
 * Drives a badge-matching game: the first barcode scan registers the user's own badge through
 * MatchUtil, and each later scan adds another attendee and opens the match detail screen.
 * setupView reads the user id and the remaining-match count from the shared MatchUtil instance and
 * picks the prompt text and image from them. Scans start from the scan button via IntentIntegrator
 * and come back through onActivityResult, which branches on whether the own badge is set yet. A
 * delete menu item clears MatchUtil after confirmation and redraws the view.
 */
package com.melvovio.app.modules.match;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.utils.IntentIntegrator;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

public class MatchFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Item id of the delete menu entry, checked again in onOptionsItemSelected.
	 */
	private static final int MENU_RESTART = 15;

	private MatchUtil util;
	private TextView description;
	private ImageView image;
	@Nullable
	private String eventid;
	private String me;

	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_match, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, final MenuInflater inflater) {
		final MenuItem item = menu.add(0, MENU_RESTART, 0, Localization.getStringByName(getActivity(), "match_action_delete", R.string.delete));
		item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_delete, LO.getLo("navigationColor")));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		if (item.getItemId() == MENU_RESTART) {
			new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "match_alert_message_are_you_sure_restart"))
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// setupView rereads the user id and the count from util, so the screen
						// reflects whatever clear left behind.
						util.clear();
						setupView();
					}
				}).show();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs before the retained check, so the scan label is set on every creation, including
		// reused views.
		Localization.setText(getView(), R.id.scan, "match_action_scan", R.string.scan_now);

		if (retained)
			return;
		// the arguments
		eventid = getArguments().getString("eventid");
		// the views
		description = (TextView) getView().findViewById(R.id.description);
		image = (ImageView) getView().findViewById(R.id.image);

		// util is only assigned when the view is new; on a retained view the earlier instance
		// stays in the field.
		util = MatchUtil.getInstance(getActivity());

		// set view
		setupView();
	}

	private void setupView() {
		me = util.getMe();
		// Three states: no own badge shows the scan-your-badge prompt; a count of, say, 3 fills
		// "3" into the lets-talk text with image 2; a count of exactly 0 clears the text and shows
		// image 4. Any nonzero count, negative too, takes the middle branch.
		final int count = util.getMatchesLeft();

		// since description and image are related, set both in one go
		if (me == null) {
			description.setText(Localization.getStringByName(getActivity(), "match_label_scan_your_badge"));
			image.setImageResource(R.drawable.do_we_match_1);
		} else {
			if (count != 0) {
				description.setText(String.format(Localization.getStringByName(getActivity(), "match_label_lets_talk_android"), String.valueOf(count)));
				image.setImageResource(R.drawable.do_we_match_2);
			} else {
				description.setText("");
				image.setImageResource(R.drawable.do_we_match_4);
			}
		}

		final TextView scan = (TextView) getView().findViewById(R.id.scan);
		scan.setTextColor(LO.getLo("textcolorButtons"));
		scan.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		scan.setOnClickListener(this);
	}

	@Override
	public void onClick(@NonNull final View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.scan:
			IntentIntegrator.initiateScan(this, getActivity());
			break;

		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
		// Runs for every result, before the request code is checked.
		TCApplication.updatelanguage(getActivity(), eventid);

		// Only request code 1612 with non-null data is handled; anything else goes straight to
		// super.
		if (requestCode == 1612 && data != null) {
			final String result = data.getStringExtra("SCAN_RESULT");
			// A null me means the own badge is not registered yet, so this scan is taken as the
			// user's badge.
			if (me == null) {
				if (util.setMe(result)) {
					me = util.getMe();

					setupView();

					final TCObject attendee = DB.getFirstObject("attendees", "id", me);

					// The greeting is filled with the name from the attendee row whose id equals
					// the newly stored user id.
					showDialog(String.format(Localization.getStringByName(getActivity(), "match_label_hi_android", R.string.hi__), attendee.get("name")),
							Localization.getStringByName(getActivity(), "match_alert_message_your_badge_scanned"));
				} else {
					Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "match_alert_message_scan_valid_badge"), Toast.LENGTH_SHORT).show();
				}
			} else {
				// get the Add result for scan
				// invalid scan
				// valid new scan --> match or no match
				// existing match
				final MatchUtil.AddResult addResult = util.addAttendee(result);
				// A null id marks a scan MatchUtil rejected; otherwise the id and its status are
				// passed on.
				if (addResult.id == null) {
					Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "match_alert_message_scan_valid_badge"), Toast.LENGTH_SHORT).show();
				} else {
					// go to [ do we match details ] fragment
					// with appropriate arguments
					final Intent intent = new Intent();
					// These keys are the ones HaveMatchFragment reads from its arguments.
					intent.putExtra("attendeeid", addResult.id);
					intent.putExtra("status", addResult.status);
					Navigation.open(getActivity(), intent, Navigation.MATCH_HAVE, getTitle());
					// Redraws afterwards so the remaining-match count is reread.
					setupView();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showDialog(final String title, final String text) {
		new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}
}
