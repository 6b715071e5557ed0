/*
 * Activity that chooses the first screen. With more than one event and a type other than
 * "eventid", it shows EventLauncherListFragment titled with the app name. Otherwise it shows
 * GridLauncherFragment, titled with the event's name when an "eventid" extra names one. That
 * fragment and the ad fragment are placed in their containers in a single transaction.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class Launcher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle arggs;
        // Without extras, a fresh bundle also turns off the home-as-up arrow. With extras, the
        // intent's own bundle is reused and given the inherited type and typeid.
        if (getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) {
            arggs = new Bundle();
            arggs.putString("type", type);
            arggs.putString("typeid", typeid);
            arggs.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
        } else {
            arggs = getIntent().getExtras();
            arggs.putString("type", type);
            arggs.putString("typeid", typeid);
        }

        BaseFragment mainfrgmt;
        if ((DB.getSize("events") > 1) && !type.equals("eventid")) {
            mainfrgmt = new EventLauncherListFragment();
            arggs.putString("title", DB.getFirstObject("app", "id", App.id).get("name"));
        } else {
            String eventName;
            mainfrgmt = new GridLauncherFragment();
            String eventid = getIntent().getStringExtra("eventid");
            if (!StringUtil.isNullOREmpty(eventid)) {
                eventName = DB.getFirstObject("events", "id", eventid).get("name");
                if (!StringUtil.isNullOREmpty(eventName)) {
                    arggs.putString("title", eventName);
                }
            }
        }
        mainfrgmt.setArguments(arggs);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentbox1,mainfrgmt)
                .replace(R.id.ads, getAdFragment())
                .commit();
    }

}
