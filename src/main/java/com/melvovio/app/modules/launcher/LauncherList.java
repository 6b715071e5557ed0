/*
 * Hosts one ListLauncherFragment in contentbox1, with the ad fragment in the ads container. Its
 * arguments carry the launcher type and id, plus a title taken from the intent or, if there is
 * none, from the event named by eventid.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class LauncherList extends BaseLauncher {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup();
	}

	private void setup() {
		int launcherbox = R.id.contentbox1;

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		Bundle b = new Bundle();

		// With no extras, the fragment gets only type and id and hides the up arrow; otherwise it
		// gets the intent's extras, so they reach the fragment too, with type and id set over
		// them.
		if(extras.isEmpty()) {
			b.putString("type", type);
			b.putString("typeid", typeid);

            b.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
		} else {
			b = this.getIntent().getExtras();
			b.putString("type", type);
			b.putString("typeid", typeid);
		}

		// An explicit title wins; otherwise the name of the event with that id is used, and if
		// neither gives a value no title is set.
		if (extras.getString("title", "").equals("")) {
			String eventId = extras.getString("eventid", "");

			if (!StringUtil.isNullOREmpty(eventId)) {
				String eventTitle = DB.getFirstObject("events", "id", eventId).get("name");

				if (!StringUtil.isNullOREmpty(eventTitle)) {
					b.putString("title", eventTitle);
				}
			}
		} else {
			b.putString("title", extras.getString("title", ""));
		}

		BaseFragment fr = new ListLauncherFragment();
		fr.setArguments(b);

		// Both replacements are in one transaction, so the list and the ads are committed
		// together.
		this.getSupportFragmentManager().beginTransaction()
		.replace(launcherbox, fr)
        .replace(R.id.ads, getAdFragment())
		.commit();
	}


}
