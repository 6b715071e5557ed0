/*
 * Shows the home-screen web page of an event or venue in a WebViewFragment, with the fragment from
 * getAdFragment in the ads container, and offers a settings menu item. setup runs from onCreate
 * and uses the type and typeid inherited from BaseLauncher to pick the database row.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.webview.WebViewFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

public class WebLauncher extends BaseLauncher {

    /**
     * Menu item id for the settings entry, matched in onOptionsItemSelected.
     */
    private final int SETTINGS = 415;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // Settings is offered when there are several languages or a module-49 launcher, and only
        // if the LAUNCHER_MY_PROFILE module is absent.
        if ((DB.getSize("languages") > 1 || (DB.getSize("launchers", "moduletypeid", "49") > 0)) && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == SETTINGS) {
            Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setup() {
        WebViewFragment webFragment = new WebViewFragment();
        Bundle args = new Bundle();

        // type "eventid" selects the events table; any other type selects venues.
        String url = DB.getFirstObject(type.equals("eventid") ? "events" : "venues", "id", typeid).get("homescreenurl");
        // The separator depends on whether a query string exists: page?a=1 becomes
        // page?a=1&showads=0, and page becomes page?showads=0.
        url += url.contains("?") ? "&" : "?";
        url += "showads=0";
        args.putString("url", url);

        args.putString("adpath", "");

        if (getIntent().hasExtra("title"))
            args.putString("title", getIntent().getStringExtra("title"));

        args.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, getIntent().getBooleanExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false));
        webFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, webFragment).commit();
        // This transaction also places the ad fragment in the ads container.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, webFragment).replace(R.id.ads, getAdFragment()).commit();
    }
}
