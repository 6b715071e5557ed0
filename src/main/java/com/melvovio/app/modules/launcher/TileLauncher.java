package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * Hosts TileLauncherFragment in the first content box, with the ad fragment in the ads box.
 */
public class TileLauncher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        b.putString("type", type);
        b.putString("typeid", typeid);

        // Without a title the event's name is shown.
        if (StringUtil.isNullOREmpty(b.getString("title")) && type.equals("eventid")) {
            b.putString("title", DB.getFirstObject("events", "id", typeid).get("name"));
        }

        BaseFragment fr = new TileLauncherFragment();
        fr.setArguments(b);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentbox1, fr)
                .replace(R.id.ads, getAdFragment())
                .commit();
    }
}
