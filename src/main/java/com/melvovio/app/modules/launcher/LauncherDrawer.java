/*
 * Shows a launcher whose module list sits in a side drawer, with each chosen module opened into
 * the content area beside it. onCreate builds the ads, the header, the drawer and the list, then
 * opens the first real entry through onItemClick. setupDrawer decides from device and orientation
 * whether the drawer is pinned open or slides, and runs again on configuration changes. The
 * adapter's list mixes launcher TCObjects with marker strings ("EVENTS", "SETTINGS", and "" for
 * separators); onItemClick and ListAdapter.getView both branch on the runtime class and text of
 * each item. A banner offers an app update, and the back button opens the drawer before leaving.
 */
package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TCDrawer;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherDrawer extends BaseLauncher implements AdapterView.OnItemClickListener {

	/**
	 * Custom DrawerLayout subclass; lock mode, scrim and listeners are set on it in setupDrawer.
	 */
	private TCDrawer drawerLayout;

	private ListView listview;
	/**
	 * The sliding panel that holds the list; openDrawer, closeDrawer and isDrawerOpen are all
	 * given this view.
	 */
	private View drawer;

	/**
	 * Menu item id compared in onOptionsItemSelected; it must not clash with ids that other code
	 * adds to the same menu.
	 */
	private final int SETTINGS = 415;

	/**
	 * Created anew on each unlocked setupDrawer run; while locked, the previous one is only
	 * disabled and detached.
	 */
	private ActionBarDrawerToggle toggle;
	/**
	 * True only on a tablet in landscape, where the drawer is pinned open; checked in onItemClick
	 * to skip closing it.
	 */
	private boolean lockDrawer = true;

	private TextView mTextViewUpdate;
	private LinearLayout mLinearUpdate;
	private Button mUpdateAppButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Notification sync runs on a background thread so it does not delay building the layout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationsFragment.sync(getApplication());
            }
        }).start();
		setContentView(R.layout.launcher_drawer);

        Log.v("FRD_ADS", "newInstance from LauncherDrawer");
        adFragment = AdFragment.newInstance();
        // The type and id are passed to AdHelper before hideAdsInDrawer is asked, so that check
        // can depend on them.
        AdHelper.setType(type, typeid);
        if (!AdHelper.hideAdsInDrawer()) {
            getSupportFragmentManager().beginTransaction().add(R.id.adsDrawer, adFragment).commit();
            AdHelper.showAds(this, "drawer");
        }

		listview = (ListView) findViewById(android.R.id.list);
		listview.setOnItemClickListener(this);
		drawerLayout = (TCDrawer) findViewById(R.id.drawer_layout);
		drawer = findViewById(R.id.drawer);

		// Colours come from the LO lookups, so the drawer and its header follow the configured
		// layout colours.
		drawer.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		findViewById(R.id.drawer_top).setBackgroundColor(LO.getLo("navbarColor"));

		Drawable navbarLogo = LO.getLoDrawable(getApplicationContext(), "navbarTitleImage");
		// A configured navbar image replaces the title text; without one, the header shows the
		// event name.
		if(navbarLogo != null) {
			ImageView drawerLogo = (ImageView)findViewById(R.id.drawer_top_image);
			drawerLogo.setImageDrawable(navbarLogo);

			findViewById(R.id.drawer_top_text).setVisibility(View.GONE);

			drawerLogo.setVisibility(View.VISIBLE);
		} else {
			// Looks up the event whose id equals typeid; if name is missing, the header text is
			// empty.
			TCObject event = DB.getFirstObject("events", "id", typeid);

			TextView eventName = (TextView)findViewById(R.id.drawer_top_text);
			eventName.setText(event.get("name",""));
			eventName.setTextColor(LO.getLo("navigationColor"));
		}

        setupDrawer();
        setupList();

        int itemToClick = 0;
		// with several events the list starts with the back entry and a separator
		if (DB.getSize("events") > 1) {
			itemToClick = 2;
		}
        Handler h = new Handler();
        final int finalItemToClick = itemToClick;
        // Opens the first launcher as soon as the activity starts; parent and view are null
        // because onItemClick reads only the position and the listview field.
        onItemClick(null, null, finalItemToClick, -1);

		mTextViewUpdate = (TextView)findViewById(R.id.text_view_update_text);
		UI.setFont(mTextViewUpdate);
		mTextViewUpdate.setTextColor(LO.getLo("textcolor"));
		mTextViewUpdate.setText(Localization.getStringByName(this,
				"update_app_label_update_available_android"));

		mUpdateAppButton = (Button)findViewById(R.id.button_update_text);
		mUpdateAppButton.setText(Localization.getStringByName(this,
				"update_app_action_update"));
		mUpdateAppButton.setTextColor(LO.getLo("textcolorButtons"));
		mUpdateAppButton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));

		mLinearUpdate = (LinearLayout)findViewById(R.id.linear_update_box);

		// The update box is always set to either visible or gone here, so its visibility never
		// depends on the layout file.
		boolean showBannerUpdate = AppUpdateUtil.showBannerUpdateApp(this);
		if(showBannerUpdate) {
			mLinearUpdate.setVisibility(View.VISIBLE);
		} else {
			mLinearUpdate.setVisibility(View.GONE);
		}

		mUpdateAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String appPackageName = v.getContext().getPackageName();

				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skipped while finishing so the drawer is not reconfigured for an activity that is going
		// away.
		if(!this.isFinishing())
			setupDrawer();
	}

	private void setupDrawer() {
        boolean landscape = getResources().getBoolean(R.bool.landscape);
		// Example: a tablet in portrait gives false, so the drawer slides; a tablet in landscape
		// gives true, so it stays pinned.
		lockDrawer = App.tablet && landscape;

		if(App.tablet){
			ViewGroup.LayoutParams lp = drawer.getLayoutParams();
			// On tablets the drawer is fixed at 400 pixels, matching the left padding given to the
			// content when the drawer is locked.
			lp.width = 400;
			drawer.setLayoutParams(lp);
		}

		if (lockDrawer) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			drawerLayout.setScrimColor(Color.TRANSPARENT);
			// Shifts the content right by the drawer width so the pinned drawer sits beside it
			// instead of covering it.
			findViewById(R.id.drawer_content).setPadding(400, 0, 0, 0);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// The semi-transparent black scrim dims the content only while the drawer slides over
			// it.
			drawerLayout.setScrimColor(0x99000000);
			findViewById(R.id.drawer_content).setPadding(0, 0, 0, 0);
		}

        // In portrait the drawer starts closed after every setup, including after a rotation.
        if (!landscape) closeDrawer();

		if (lockDrawer) {
			// A toggle exists only if an earlier unlocked setup made one; it is switched off and
			// detached so the pinned drawer shows no hamburger icon.
			if(toggle != null){
				toggle.setDrawerIndicatorEnabled(false);
				drawerLayout.removeDrawerListener(toggle);
				toggle.syncState();
			}
		} else {
			toggle = new ActionBarDrawerToggle(this,
					drawerLayout, getToolbar(), com.telratix.loopdmodules.R.string.app_name,
					com.telratix.loopdmodules.R.string.app_name) {
				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					invalidateOptionsMenu();
					syncState();
				}
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu();
					// Redraws the list each time the drawer opens, so the badge counts in getView
					// are read fresh.
					syncState();
					((ListAdapter)listview.getAdapter()).notifyDataSetChanged();
				}
			};
			// Set the drawer toggle as the DrawerListener
			toggle.setDrawerIndicatorEnabled(true);
			drawerLayout.setDrawerListener(toggle);
			toggle.syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		// SelfCheckinUtil fills the menu for this event before the base class adds its own items.
		SelfCheckinUtil.onCreateOptionsMenu(menu, null, typeid, null, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		boolean result = false;
		// The SETTINGS id is handled here; every other item goes to SelfCheckinUtil and then to
		// the base class.
		if (item.getItemId() == SETTINGS) {
			Navigation.open(this, new Intent(), Navigation.SETTINGS,
					Localization.getStringByName(this, "settings_title_page", R.string.settings));
			result = true;
		} else {
			SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, this);
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void setupList() {
		// Launchers for this type and id, ordered numerically by order_value (the +0 turns text
		// into a number), highest first, with ties broken by id.
		List<TCObject> list = DB.getListFromDb("launchers", type, typeid,
                "order_value +0 DESC, id");


		// Entries are removed in a second loop, because removing them inside the first loop over
		// the same list would throw a ConcurrentModificationException.
		List<TCObject> toRemove = new ArrayList<TCObject>();
		List<Object> result = new ArrayList<Object>();

		// Example: with two events and three launchers, one with no fragment, the result is
		// ["EVENTS", "", L1, L2, "", "SETTINGS"].
		if (DB.getSize("events") > 1) {
            result.add("EVENTS");
            result.add("");
		}

		for (TCObject item : list) {
			if (!LauncherUtil.hasFragment(item)) {
				toRemove.add(item);
			}
		}

		for (TCObject remove : toRemove) {
			list.remove(remove);
		}

		for (TCObject item : list) {
			result.add(item);
		}

		// The empty string is drawn as a separator by ListAdapter and does nothing when clicked.
		result.add("");
		result.add("SETTINGS");
		listview.setAdapter(new ListAdapter(this, result));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A full-screen ad is requested on every click, including the automatic first click from
        // onCreate.
        showFullScreenAd();
		// Compares exact classes, so only items that are TCObject itself, and not a subclass, open
		// a launcher.
		if(listview.getItemAtPosition(position).getClass() == TCObject.class){
			LauncherUtil.open(LauncherDrawer.this,
					((TCObject)listview.getItemAtPosition(position)).get("id"),
					Navigation.OpenType.ContextBox, true);
			if (!lockDrawer) {
				// The close is posted to the drawer's queue so it runs after the click and the
				// module transaction have been handled.
				drawerLayout.post(new Runnable() {
					@Override
					public void run() {
						closeDrawer();
					}
				});
			}
		}else if(listview.getItemAtPosition(position).getClass() == String.class){
			String s = (String)listview.getItemAtPosition(position);
			if(s.equals("SETTINGS")){
				Navigation.open(this, new Intent(), Navigation.SETTINGS,
						Localization.getStringByName(this, "settings_title_page", R.string.settings));
			}
			else if(s.equals("EVENTS")){
				// The "EVENTS" entry acts like the back button.
				onBackPressed();
			}
		}
	}

	public void openDrawer(){
		drawerLayout.openDrawer(drawer);
	}

	public void closeDrawer(){
		drawerLayout.closeDrawer(drawer);
	}

	@Override
	public void onBackPressed() {
		// Order of handling: the fragment in contentbox1 may consume back first; otherwise a
		// closed drawer is opened, and only an open drawer lets the activity go back.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if(f == null) {
			super.onBackPressed();
			return;
		}

		if(f instanceof BaseFragment) {
			BaseFragment bf = (BaseFragment) f;
			if(bf.onBackPressed()) return;
		}

		if(drawerLayout.isDrawerOpen(drawer)){
			super.onBackPressed();
		} else {
			openDrawer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUpdateAppDialog(this);
	}

	/**
	 * Adapter over the mixed list built in setupList; each call to getView inflates a fresh view
	 * and ignores convertView.
	 */
	private class ListAdapter extends ArrayAdapter<Object> {

		private LayoutInflater li;
		private FastImageLoader fil;

		public ListAdapter(@NonNull Context contxt, @NonNull List<Object> list) {
			super(contxt, 0, list);
			li = LayoutInflater.from(contxt);
			fil = new FastImageLoader(contxt);
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object o = getItem(position);

			if(o.getClass() == String.class){
				if(o.equals("SETTINGS")){
					view = li.inflate(R.layout.cell_launcher_drawer, parent, false);
					ImageView icon = (ImageView)view.findViewById(android.support.v4.R.id.icon);
					icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.more, LO.getLo("launcherTextColor")));
					icon.setPadding(15,15,15,15);
					TextView text = (TextView)view.findViewById(android.support.v4.R.id.text);
					text.setText(Localization.getStringByName(LauncherDrawer.this, "general_alert_button_settings", R.string.settings));
					text.setTextColor(LO.getLo("launcherTextColor"));
					((TextView)view.findViewById(R.id.number)).setVisibility(View.GONE);
				}
				else if(o.equals("EVENTS")){
					view = li.inflate(R.layout.cell_launcher_drawer, parent, false);
					ImageView icon = (ImageView)view.findViewById(android.support.v4.R.id.icon);
					icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.arrow_back, LO.getLo("launcherTextColor")));
					icon.setPadding(15,15,15,15);
					TextView text = (TextView)view.findViewById(android.support.v4.R.id.text);
					text.setText(Localization.getStringByName(LauncherDrawer.this, "general_label_back", R.string.settings));
					text.setTextColor(LO.getLo("launcherTextColor"));
					((TextView)view.findViewById(R.id.number)).setVisibility(View.GONE);
				}
				else{
					// Any string other than the two markers, in practice "", becomes a blank
					// Separator.
					view = new Separator(getContext(), "");
				}
			}else{
				TCObject current = (TCObject)o;
				view = li.inflate(R.layout.cell_launcher_drawer, parent, false);

				ImageView icon = (ImageView)view.findViewById(android.support.v4.R.id.icon);
				TextView text = (TextView)view.findViewById(android.support.v4.R.id.text);
				TextView number = (TextView)view.findViewById(R.id.number);

				String url = current.get("icon");

				// The image loader is given the icon's current height and width as size limits.
				if(icon != null){
					int maxheight = icon.getHeight();
					int maxwidth = icon.getWidth();
					fil.DisplayImage(url , icon, maxheight, maxwidth);
				}
				text.setText(current.get("title"));
				text.setTextColor(LO.getLo("launcherTextColor"));

				number.setVisibility(View.GONE);

				// The badge source is chosen by moduletypeid; other types keep the number hidden.
				if (current.get("moduletypeid").equals("65")) {
					// Count of push rows with read = 0, plus, when a user id exists, that user's
					// undeleted messages with read = 0.
					int noticount = DB.getSize("push", "read", "0");
					String userid = UserModule.getUserId(getContext());
					if (userid != null) {
						// Single quotes in the user id are doubled so it stays one SQL string
						// literal inside the where clause.
						noticount += DB.getSize("messages", "deleted == '0' AND userid == '" + userid.replace("'", "''") + "' AND read", "0");
					}

					if (noticount > 0) {
						number.setVisibility(View.VISIBLE);
						number.setText(String.valueOf(noticount));
					}
				} else if (current.get("moduletypeid").equals("91")){
					// The badge shows the number of leads rows whose synced value is 0.
					int Lnotificount = DB.getSize("leads", "synced", "0");
					if (Lnotificount > 0) {
						number.setVisibility(View.VISIBLE);
						number.setText(String.valueOf(Lnotificount));
					}
				} else if (current.get("moduletypeid").equals("101")) {
					// Any other badge text comes from LauncherUtil and is shown only if it is
					// neither null nor empty.
					String notificationCount = LauncherUtil.getLauncherBadge(getContext(), current.get("moduletypeid"));
					if (!StringUtil.isNullOREmpty(notificationCount)) {
						number.setVisibility(View.VISIBLE);
						number.setText(notificationCount);
					}
				}
			}
			return view;
		}
	}

}
