/*
 * Hosts the events launcher: reads an optional "eventid" from the starting intent, then places
 * EventLauncherListFragment and the ad fragment in their containers. The event id, "linktomodule",
 * the launcher's type values and the app name from the database are handed to the fragment as
 * arguments.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class EventsLauncher extends BaseLauncher {

    private String eventid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("eventid")) {
            eventid = getIntent().getStringExtra("eventid");
            // The extra is removed from the activity's own intent, so a recreated activity, which
            // gets the same intent back, does not open the event a second time.
            getIntent().removeExtra("eventid");
        }

        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putString("typeid", typeid);
        if (eventid != null) {
            arguments.putString("eventid", eventid);
        }
        if (getIntent().hasExtra("linktomodule")) {
            arguments.putString("linktomodule", getIntent().getStringExtra("linktomodule"));
        }
        // The list is the launcher's root screen, so no up arrow is requested.
        arguments.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

        BaseFragment fr = new EventLauncherListFragment();
        arguments.putString("title", DB.getFirstObject("app", "id", App.id).get("name"));
        fr.setArguments(arguments);

        // replace, rather than add, ensures each container holds only the new fragment.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.contentbox1, fr)
                                   .replace(R.id.ads, getAdFragment())
                                   .commit();
    }
}
