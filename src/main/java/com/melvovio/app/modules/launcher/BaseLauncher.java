/*
 * A launcher activity base that works out whether it was started for a venue, an event or the
 * whole app, then does its start-up work: an optional event-switching toolbar spinner, a
 * notification alert, a channel fetch, a one-time analytics log, geofence setup and deep-link
 * handling. On every resume it reapplies language and shared event state, then may open a
 * full-screen ad picked in rotation, with the last ad id and time kept in SharedPreferences. The
 * options menu offers settings, login or logout and, when the loopdapp flag is set, a way back to
 * the access-code screen. Logout and restart both start another activity and finish this one.
 * Child activities that return the LOGOUT or RESTART result code are sent down those same paths.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixEventTimelineActivity;
import com.melvovio.app.loopdcontainer.TelratixSplashActivity;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TelratixContainerApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.TelratixSpinner;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.tcanalytics.utils.beacon.TCGeoFences;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses read type and typeid once onCreate has run; type is always one of "venueid",
 * "eventid" or "appid", and typeid holds the matching id.
 */
public class BaseLauncher extends BaseActivity {
    /**
     * SETTINGS and LOGIN are only menu item ids. LOGOUT is both a menu item id and an activity
     * result code, and RESTART is only a result code.
     */
    private final int SETTINGS = 415;
    private final int LOGIN = 4215;
    public static final int LOGOUT = 245;
    public static final int RESTART = 415;
    public static final int LOOPDCONTAINER = 675;
    protected String type, typeid;
    /**
     * Set only by the unsynced-content dialog; after that, later logout presses on this instance
     * skip the sync-queue check.
     */
    private boolean continueLogout;
    /**
     * A Spinner calls onItemSelected once when its adapter is attached, and this flag makes that
     * first call a no-op so the launcher does not switch events right away.
     */
    private boolean spinnerOnItemSelectedByLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A venue id wins over an event id when both extras are present; with neither, the
        // launcher works at app level.
        if (getIntent().hasExtra("venueid")) {
            type = "venueid";
            typeid = getIntent().getStringExtra("venueid");
        } else if (getIntent().hasExtra("eventid")) {
            type = "eventid";
            typeid = getIntent().getStringExtra("eventid");

            // Check for event and language
            Event.getInstance().setId(this, typeid);
            User.getLanguage(this, typeid);
            TCApplication.updatelanguage(BaseLauncher.this, typeid);
        } else {
            type = "appid";
            typeid = App.id;
        }

        if (getResources().getBoolean(R.bool.loopdapp)) {
            final TelratixSpinner spinner = getToolbarSpinner();
            final EventsAdapter adapter = new EventsAdapter();
            // The spinner only shows when the brand has at least one event; adapter position 0 is
            // a hidden placeholder, so the real events start at position 1.
            if (adapter.events.size() > 0) {
                spinner.setVisibility(View.VISIBLE);
                spinner.getSpinner().setAdapter(adapter);

                spinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (spinnerOnItemSelectedByLaunch) {
                            spinnerOnItemSelectedByLaunch = false;
                        } else {
                            // getItem returns null for the placeholder at position 0, so picking
                            // it matches neither branch and does nothing.
                            Object o = adapter.getItem(position);
                            if (o instanceof TCObject) {
                                TCObject event = (TCObject) o;
                                // Switching events goes through the splash screen with FROM_NAVBAR
                                // set, and this launcher finishes so it does not stay on the back
                                // stack under the new event.
                                Intent intent = new Intent(BaseLauncher.this, TelratixSplashActivity.class);
                                intent.putExtra("eventid", event.get("id"));
                                intent.putExtra(TelratixSplashActivity.FROM_NAVBAR, true);
                                startActivity(intent);
                                finish();
                            } else if (o instanceof String) {
                                String s = (String) o;
                                // "MORE" is the marker the adapter adds when it cuts the list
                                // short; it opens the full event timeline instead of one event.
                                if (s != null && s.equals("MORE")) {
                                    Intent intent = new Intent(BaseLauncher.this, TelratixEventTimelineActivity.class);
                                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
        }

        // A push notification text passed as an extra is shown once in a plain OK dialog on top of
        // the launcher.
        if (getIntent().hasExtra("notification")) {
            String message = getIntent().getStringExtra("notification");
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        new PubnubUtil.GetChannelsTask(this, null).execute();

        firstRun();

        // Geofencing is only started when the services check passes.
        if (TCGeoFences.servicesConnected(this)) {
            new TCGeoFences(this).init();
        }

        // Deep links are handled on both cold start and onNewIntent, so a link works whether or
        // not the launcher was already running.
        checkForLink(getIntent());
    }

    /**
     * Writes the "updateDialogShown" preference before the dialog is built. Any exception from the
     * checks or the dialog is caught and dropped, so the caller just gets no dialog.
     */
    public static void showUpdateAppDialog(final Activity context) {
        try {
            if (!AppUpdateUtil.isUpdateDialogShown(context) && AppUpdateUtil.isNotifyUser(context)) {
                SharedPreferences pref = UserModule.getAppUpdatePreferences(context);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("updateDialogShown", true);
                    editor.commit();
                }
                new AlertDialog.Builder(context).setTitle(
                        Localization.getStringByName(context, "update_app_title_update_available")).setMessage(
                        Localization.getStringByName(context, "update_app_alert_update_available_android")).setPositiveButton(
                        Localization.getStringByName(context, "update_app_action_update_now"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = context.getPackageName();
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                .setNegativeButton(Localization.getStringByName(context, "general_alert_button_cancel"), null).show();
            }
        }
        catch(Exception e){}

    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Settings is always added; it falls back to R.string.settings when no localized string
        // exists.
        MenuItem item = menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "general_alert_button_settings", R.string.settings));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Login and logout entries only appear when the permissions string is exactly
        // "loginenabled", and only one of them, depending on the current login state.
        if (UserModule.getPermissions(this).equals("loginenabled")) {
            if (UserModule.isLoggedIn(this)) {
                item = menu.add(0, LOGOUT, 0, Localization.getStringByName(this, "settings_action_logout"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                item = menu.add(0, LOGIN, 0, Localization.getStringByName(this, "settings_action_login", R.string.Log_in));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        if (getResources().getBoolean(R.bool.loopdapp)) {
            item = menu.add(0, LOOPDCONTAINER, 0, Localization.getStringByName(this,"launcher_action_back_to_access_code"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Stays true for items handled here; only the final branch hands the item to the
        // superclass.
        boolean toReturn = true;
        if (item.getItemId() == SETTINGS) {
            Navigation.open(this, new Intent(), Navigation.SETTINGS, getString(R.string.settings));
        } else if (item.getItemId() == LOGIN) {
            final Intent loginIntent = Login.getLoginIntent(this);
            loginIntent.putExtra("homebutton", true);
            loginIntent.putExtra("restart", true);
            // The login screen is started for a result with "restart" set, so its LOGOUT or
            // RESTART result code comes back through onActivityResult.
            startActivityForResult(loginIntent, 0);
        } else {
            // After the logout flow, LOGOUT does not match LOOPDCONTAINER, so it also reaches
            // super.onOptionsItemSelected, and that call's value is returned.
            if (item.getItemId() == LOGOUT) {
                logoutOptionMenuItemPressed(this);
            }

            if (item.getItemId() == LOOPDCONTAINER) {
                Intent intent = new Intent(this, TelratixAccessCodeActivity.class);
                startActivity(intent);
                finish();
            } else {
                toReturn = super.onOptionsItemSelected(item);
            }
        }
        return toReturn;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        checkForLink(intent);
    }

    protected void showFullScreenAd() {
        // Ad rotation state is kept per event id, so each event rotates its own ads on its own
        // timer.
        SharedPreferences pref = getSharedPreferences("fullscreenads_" + Event.getInstance().getId(),
                Activity.MODE_PRIVATE);
        String previousadid = pref.getString("previousadid", "");
        long previousadtimestamp = pref.getLong("previousadtimestamp", 0L);
        long now = System.currentTimeMillis();

        // With no stored timestamp the clock starts now and the id stays empty, so the first ad
        // waits a full interval instead of showing at once.
        if (previousadtimestamp == 0l) {
            previousadid = "";
            previousadtimestamp = now;
            SharedPreferences.Editor e = pref.edit();
            e.putString("previousadid", previousadid);
            e.putLong("previousadtimestamp", previousadtimestamp);
            e.commit();
        }

        // Ads come sorted by order_value from highest to lowest, and rotation follows that order.
        List<TCObject> ads = DB.getListFromDb("ad", "type = 'fullscreen' AND eventid",
                Event.getInstance().getId(), "order_value DESC");

        if ( ads.size() > 0 ) {
            TCObject nextAd = null;
            // Rotation example with ids [a, b, c]: previous b matches at i=1, giving c; previous c
            // is last, giving a; an empty or unknown previous id also gives a.
            if ( ads.size() == 1 || previousadid.equals("") ) {
                nextAd = ads.get(0);
            } else {
                if ( ads.get(ads.size()-1).get("id").equals(previousadid) ) {
                    nextAd = ads.get(0);
                } else {
                    if ( ads.size() > 0 ) {
                        nextAd = ads.get(0);
                    }
                    for ( int i = 0 ; i < ads.size()-1 ; i++ ) {
                        if ( ads.get(i).get("id").equals(previousadid) ) {
                            nextAd = ads.get(i+1);
                        }
                    }
                }
            }

            if ( nextAd != null && nextAd.has("id") ) {
                // The interval column is in seconds. For example, 300 means the ad is only shown
                // once more than 300000 ms have passed since the last stored timestamp.
                long interval = Long.parseLong(nextAd.get("interval"));

                long difference = now - previousadtimestamp;

                if ( difference > interval*1000 ) {
                    // The new id and time are saved before navigating, so a quick second resume
                    // cannot show the same ad twice.
                    SharedPreferences.Editor e = pref.edit();
                    e.putString("previousadid", nextAd.get("id"));
                    e.putLong("previousadtimestamp", now);
                    e.commit();

                    Intent intent = new Intent();
                    intent.putExtra("adid", nextAd.get("id"));
                    Navigation.open(this, intent, Navigation.FULL_SCREEN_AD, "");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Language and event state are applied again on every resume, because the Event singleton
        // is shared and other screens may have changed it while this one was paused.
        User.getLanguage(this, null);
        TCApplication.updatelanguage(BaseLauncher.this, typeid);

        if (type.equals("eventid")) {
            Event.getInstance().setId(this, typeid);
        } else  {
            // Non-event launchers clear the singleton so that per-event lookups, such as the ad
            // query below, do not use an event left over from before.
            Event.getInstance().clear();
        }

        // Runs after the event id is restored, because the ad preferences and the ad query are
        // both keyed on it.
        showFullScreenAd();
    }

    public void firstRun() {
        SharedPreferences pref = getSharedPreferences("first", Context.MODE_PRIVATE);
        // A missing key defaults to true, so the analytics call runs on the first launch after
        // install and never again once the flag is saved as false.
        if (pref.getBoolean("first", true)) {
            TCAnalytics.log(this, "/" + getString(com.telratix.loopdmodules.R.string.app_name) + "/pushenabled", "", null);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("first", false);
            edit.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the result code, not the request code, so any child activity can trigger
        // logout or restart by returning LOGOUT or RESTART.
        if (resultCode == LOGOUT) {
            logout();
        } else if (resultCode == RESTART) {
            restart(data);
        } else if (requestCode == 1) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {
        // Clears the user session first, then opens the login screen and finishes, so the launcher
        // cannot be reached with Back.
        UserModule.logout(this);
        Intent intent = Login.getLoginIntent(this);
        startActivity(intent);
        finish();
    }

    private void logoutOptionMenuItemPressed(@Nullable final Activity activity) {
        if (activity != null) {
            // Logout goes ahead only when the offline sync queue is empty or the user has already
            // confirmed losing unsynced content.
            if (continueLogout || NetworkChangeReceiver.isQueueClear(activity)) {
                // With "loginenabled" the app stays usable after logout, so it restarts to the
                // splash screen; otherwise it goes to the login screen. A non-launcher activity
                // sends the matching result code so that its launcher parent does the work.
                if (UserModule.getPermissions(activity).equals("loginenabled")) {
                    UserModule.logout(activity);
                    if (activity instanceof BaseLauncher) {
                        ((BaseLauncher) activity).restart(null);
                    } else {
                        activity.setResult(RESTART);
                        activity.finish();
                    }
                } else {
                    if (activity instanceof BaseLauncher) {
                        ((BaseLauncher) activity).logout();
                    } else {
                        activity.setResult(LOGOUT);
                        activity.finish();
                    }
                }
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(Localization.getStringByName(activity, "settings_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
                        .setPositiveButton(Localization.getStringByName(activity, "settings_action_logout", R.string.logout),
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  // The repeat call runs with continueLogout set, so
                                                  // it skips the queue check and goes straight to
                                                  // logout.
                                                  continueLogout = true;
                                                  logoutOptionMenuItemPressed(activity);
                                              }
                                          })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    }

    public void restart(@Nullable Intent data) {
        // Restarting always goes back through SplashPicker, and any extras from the child result
        // are copied over so it can act on them.
        final Intent intent = new Intent(this, SplashPicker.class);
        if (data != null && data.getExtras() != null) {
            intent.putExtras(data.getExtras());
        }

        if (getResources().getBoolean(R.bool.loopdapp)) {
            String eventId = Event.getInstance().getId();
            // In the Telratix build, the splash reopens the current event when one is set.
            if (eventId != null) {
                intent.putExtra("openEventId", eventId);
            }
        }

        // Finishing after startActivity means the restarted flow replaces this launcher instead of
        // stacking on it.
        startActivity(intent);
        finish();
    }

    /**
     * Backs the toolbar spinner: the closed spinner and position 0 render as zero-size hidden
     * views, and the dropdown lists the real entries offset by one.
     */
    private class EventsAdapter implements SpinnerAdapter {
        List<Object> events = new ArrayList<>();

        public EventsAdapter() {
            // Starts from the events for the current brand, passing the current event id.
            events.addAll(TelratixContainerApp.getEventsForCurrentBrand(Event.getInstance().getId(), false));
            // Example: with five events the list is cut to the first three and "MORE" is added,
            // giving four entries and a count of five with the placeholder. Adding to the subList
            // view also inserts into the backing list, and events keeps the view.
            if (events.size() > 3) {
                events = events.subList(0, 3);
                events.add("MORE");
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The placeholder row is hidden, so the dropdown shows only events and the "MORE"
            // entry.
            if (position == 0) {
                return getEmptyView();
            } else {
                Object o = getItem(position);
                if (o instanceof TCObject) {
                    TCObject tco = (TCObject) o;
                    Context context = BaseLauncher.this;
                    convertView = LayoutInflater.from(context).inflate(R.layout.cell_recent_event, parent, false);
                    TextView tvName = ((TextView)convertView.findViewById(R.id.event_name));
                    TextView tvDate = ((TextView)convertView.findViewById(R.id.event_date));
                    // An event with an image URL shows that image; otherwise the icon is hidden
                    // and initials built from the name are shown.
                    if (tco.has("imageurl")) {
                        ImageUtil.showImage(context, (ImageView)convertView.findViewById(android.support.v4.R.id.icon), tco.get("imageurl"));
                    } else {
                        convertView.findViewById(android.support.v4.R.id.icon).setVisibility(View.GONE);
                        StringUtil.setInitials(convertView, R.id.initial, tco.get("name"));
                    }
                    tvName.setText(tco.get("name"));
                    tvDate.setText(StringUtil.datesToStringGlobalApp(BaseLauncher.this, tco.get("datefrom"), tco.get("dateto")));
                } else if (o instanceof String) {
                    String s = (String) o;
                    // The "MORE" row reuses the event cell with the date and icon hidden and a
                    // grey background, and shows the localized all-events label.
                    if (s != null && s.equals("MORE")) {
                        Context context = BaseLauncher.this;
                        convertView = LayoutInflater.from(context).inflate(R.layout.cell_recent_event, parent, false);
                        TextView tvName = ((TextView)convertView.findViewById(R.id.event_name));
                        convertView.findViewById(R.id.event_date).setVisibility(View.GONE);
                        convertView.findViewById(android.support.v4.R.id.icon).setVisibility(View.GONE);
                        convertView.setBackgroundResource(R.drawable.nav_arrow);
                        convertView.setBackgroundResource(R.color.light_grey);
                        tvName.setText(Localization.getStringByName(context, "launcher_label_all_events"));
                    }
                }
            }
            return convertView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) { }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { }

        @Override
        public int getCount() {
            // One extra slot for the placeholder at position 0.
            return events.size() + 1;
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return null;
            }
            // Shifts by one to skip the placeholder; positions past the list end throw from
            // List.get.
            return events.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner always shows an empty view, whatever is selected.
            return getEmptyView();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty; the launcher only attaches this adapter after checking
            // that events holds at least one entry.
            return false;
        }

        @NonNull
        private View getEmptyView() {
            // Width and height are both 0 and the view is GONE, so it takes no space in either the
            // closed spinner or the dropdown.
            View v = new View(BaseLauncher.this);
            v.setVisibility(View.GONE);
            v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return v;
        }
    }

    private void checkForLink(Intent intent) {
        if (intent.hasExtra("linktomodule")) {
            String linktomodule = intent.getStringExtra("linktomodule");
            // The "linktomodule" path is turned into a target screen, intent and title. When no
            // object comes back the link is ignored and the launcher stays as it is.
            Navigation.NavigationObject navObj = PathHelper.getNavigationObject(this, linktomodule);
            if (navObj != null) {
                Navigation.open(this, navObj.intent, navObj.clazz, navObj.title);
            }
        }
    }
}
