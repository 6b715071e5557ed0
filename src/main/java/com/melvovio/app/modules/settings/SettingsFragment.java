/*
 * Shows the settings screen: language, distance unit, push permission, privacy link, app version
 * and logout, all built once from the local database, user preferences and localized strings. Taps
 * on the language and unit rows open a context menu on demand; onCreateContextMenu fills it and
 * onContextItemSelected maps the chosen title back to a stored value. The push switch runs
 * "MyProfileTask" through BackgroundTaskUtil, which calls back into performTask with the switch
 * state. A language change is saved by LangRunnable, which then closes the screen with result 415.
 * Logout first warns when the sync queue is not empty.
 */
package com.melvovio.app.modules.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.IBackgroundTask {

    /**
     * Event whose language settings are read and written; taken from the arguments, falling back
     * to the current event.
     */
    private String eventid;
    /**
     * Languages last shown in the language menu, kept so a selected title can be mapped back to
     * its language code.
     */
    private List<TCObject> langs;
    private boolean fromMyProfile;
    /**
     * Set once the user confirms logout despite unsynced content; after that every logout call
     * skips the queue check.
     */
    private boolean continueLogout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused across onCreateView calls; a reused view is detached from
        // its old parent so it can be attached again, and retained tells onActivityCreated to skip
        // the one-time setup.
        if (v == null) {
            v = inflater.inflate(R.layout.layout_settings, container, false);
        } else {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AdHelper.showAds(this, null);
        super.onActivityCreated(savedInstanceState);
        // Setup runs only for a freshly inflated view, so a reused view keeps its texts, listeners
        // and privacy cell without adding them twice.
        if (!retained) {
            ((TextView) v.findViewById(R.id.langtitle)).setTextColor(LO.getLo("textcolor"));
            ((TextView) v.findViewById(R.id.logouttxt)).setTextColor(LO.getLo("textcolor"));
            ((TextView) v.findViewById(R.id.metrictitle)).setTextColor(LO.getLo("textcolor"));

            Localization.setText(v, R.id.langtitle, "settings_action_language", R.string.language);
            Localization.setText(v, R.id.logouttxt, "settings_action_logout", R.string.logout);
            Localization.setText(v, R.id.metrictitle, "settings_action_metric");

            // Arguments must be set; without "eventid" the current event is meant. A missing
            // from_my_profile reads as false.
            eventid = getArguments().getString("eventid", Event.getInstance().getId());
            fromMyProfile = getArguments().getBoolean("from_my_profile");
            setupView();
            setClicks();
        }
    }

    /**
     * Fills every row from stored state; needs eventid to be set first, since the language label
     * is read for that event.
     */
    public void setupView() {
        TextView version = (TextView) v.findViewById(R.id.version);
        version.setTextColor(LO.getLo("textcolor"));
        try {

            // The localized version pattern receives the package versionName; if the package
            // lookup fails the label is left without text.
            version.setText(String.format(Localization.getStringByName(getActivity(), "settings_label_version_android", R.string.version), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView lang = (TextView) v.findViewById(R.id.language);
        lang.setTextColor(LO.getLo("textcolor"));
        // The stored language code is turned into its localized display name through getLang.
        String temp_lang = User.getLanguage(getActivity(), eventid);
        String temp_lang2 = getLang(temp_lang);
        lang.setText(temp_lang2);

        // Counts launchers of module type '90' for the current event (not eventid); any such
        // launcher, or no logged-in user, hides the logout row.
        int myProfileCount = DB.getSize("launchers", "moduletypeid = '90' AND eventid", Event.getInstance().getId());

        TextView metricunit = (TextView) v.findViewById(R.id.metricunit);
        metricunit.setTextColor(LO.getLo("textcolor"));
        DistanceUnit distanceUnit = User.getDistanceUnit(getActivity());
        metricunit.setText(distanceUnit.getUnit(getContext()));
        if (!UserModule.isLoggedIn(getActivity()) || myProfileCount > 0) {
            v.findViewById(R.id.logout_container).setVisibility(View.GONE);
        }

        TCObject app = DB.getFirstObject("app", "id", App.id);
        // The privacy cell is added only when the app row has a privacyurl; clicking it opens that
        // URL in the web view and records a "privacy" action.
        if (app.has("privacyurl")) {
            final Context context = getContext();
            if (context != null) {
                LinearLayout container = (LinearLayout) v.findViewById(R.id.privacy_container);
                Cell cell = new Cell(context, Localization.getStringByName(context, "profile_action_privacy"),
                        UI.getColorOverlay(getActivity(), R.drawable.icon_privacy, LO.getLo("actionImageOverlayColor")));
                cell.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = app.get("privacyurl");
                        Intent intent = new Intent();
                        intent.putExtra("url", url);
                        Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);
                        MixpanelHandler.INSTANCE.trackAction("privacy", "app", App.id, url);
                    }
                });
                container.addView(cell);
            }
        }

        // The push row only makes sense with a current event, since the enabled state is stored
        // per event id; without one the whole container is hidden.
        if (Event.getInstance().getId() != null) {
            boolean pushesEnabled = PushUtil.isPushEnabled(Event.getInstance().getId());
            SwitchCompat switchview = (SwitchCompat) v.findViewById(R.id.switchview);
            // The checked state is set before the listener is attached, so loading the stored
            // value does not trigger a push request.
            switchview.setChecked(pushesEnabled);

            TextView push = (TextView) v.findViewById(R.id.push);
            push.setTextColor(LO.getLo("textcolor"));
            push.setText(Localization.getStringByName(getContext(), "profile_action_allow_push"));
            switchview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    performAllowPush(isChecked);
                }
            });
        } else {
            v.findViewById(R.id.container_4).setVisibility(View.GONE);
        }
    }

    /**
     * Records the new state, then hands the boolean to BackgroundTaskUtil as task input;
     * performTask receives it under the id "MyProfileTask".
     */
    private void performAllowPush(boolean isChecked) {
        MixpanelHandler.INSTANCE.trackAction("pushpermission", "app", App.id,
                (isChecked ? "enabled" : "disabled"));
        BackgroundTaskUtil.performOperationWithProgressDialog(this,
                "MyProfileTask", isChecked);
    }

    /**
     * The language, logout and unit rows all use this fragment as listener; onClick tells them
     * apart by view id.
     */
    public void setClicks() {

        v.findViewById(R.id.lang).setOnClickListener(this);
        v.findViewById(R.id.lang).setBackgroundDrawable(
                UI.getBackground());
        v.findViewById(R.id.logout).setOnClickListener(this);
        v.findViewById(R.id.logout).setBackgroundDrawable(
                UI.getBackground());
        v.findViewById(R.id.metric).setOnClickListener(this);
        v.findViewById(R.id.metric).setBackgroundDrawable(
                UI.getBackground());
    }

    /**
     * Turns a language code into the key of its display name, e.g. "zh-Hant" becomes "zh_Hant",
     * then "zh_TW", giving "lang_zh_TW"; "en-US" gives "lang_en_US". Hyphens are replaced first so
     * the Chinese script suffixes match.
     */
    private String getLang(String shortLang) {
        String s = shortLang.replace("-", "_")
                .replace("zh_Hans", "zh")
                .replace("zh_Hant", "zh_TW");
        return Localization.getStringByName(getContext(), "lang_" + s);
    }

    @Override
    public void onClick(@NonNull View v) {

        switch (v.getId()) {
            case R.id.lang:
                lang(v);
                break;
            case R.id.logout:
                logout();
                break;
            case R.id.metric:
                metric(v);
                break;
        }
    }

    /**
     * The menu opens only when there is a choice: the count adds all rows of "languages" to the
     * event's own languages, so one app language and no event languages (1 + 0) leaves the tap
     * with no effect.
     */
    public void lang(@NonNull View v) {

        if (DB.getSize("languages")
                + DB.getSize("eventlanguages", "eventid", eventid) > 1) {
            // The view is registered only while the menu opens, so a plain tap shows it and a
            // later long press on the row does not.
            registerForContextMenu(v);
            getActivity().openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    public void metric(@NonNull View v) {
        registerForContextMenu(v);
        getActivity().openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void logout() {
        // With items still queued and no earlier confirmation, a dialog asks first; its logout
        // button sets continueLogout and calls logout again, which then takes the else branch.
        if (!continueLogout && !NetworkChangeReceiver.isQueueClear(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "settings_alert_message_not_all_content_synced",
                            R.string.not_all_content_has_been_synced))
                    .setPositiveButton(Localization.getStringByName(getActivity(), "settings_action_logout", R.string.logout),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    continueLogout = true;
                                    logout();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            // With mandatory login the app restarts, otherwise the launcher handles the logout
            if (UserModule.getPermissions(getActivity()).equals("loginenabled")) {
                UserModule.logout(getActivity());

                if (getActivity() instanceof BaseLauncher) {
                    BaseLauncher baseLauncher = (BaseLauncher) getActivity();
                    baseLauncher.restart(null);
                } else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }
            } else {
                if (getActivity() instanceof BaseLauncher) {
                    BaseLauncher baseLauncher = (BaseLauncher) getActivity();
                    baseLauncher.logout();
                } else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lang) {
            // Event languages take precedence; the app's languages are used only when the event
            // defines none.
            langs = DB.getListFromDb("eventlanguages", "eventid", eventid);
            if (langs.size() == 0) {
                langs = DB.getListFromDb("languages", "appid", App.id);
            }
            for (TCObject object : langs) {
                // Every item has id 0, so a selection is recognised only by its group and its
                // title.
                menu.add(R.id.lang, 0, 0, getLang(object.get("language")));
            }

        } else if(v.getId() == R.id.metric) {
            ArrayList<DistanceUnit> list = DistanceUnit.getAvailableUnits();
            Context c = getContext();
            if(c != null) {
                for (DistanceUnit du : list) {
                    menu.add(R.id.metric, 0, 0, du.getUnit(c));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (item.getGroupId() == R.id.lang) {
            // Starts from the current language so that a title matching no code leaves clicked
            // unchanged and nothing is saved; if two codes share a display name, the last one
            // wins.
            String lang = User.getLanguage(getActivity(), eventid);
            String clicked = lang;
            for (TCObject l : langs) {
                if (getLang(l.get("language")).equals(item.getTitle())) {
                    clicked = l.get("language");
                }
            }
            if (!lang.equals(clicked)) {
                // Posted to the view's message queue, so the language switch and the closing of
                // the screen run after this menu callback has returned.
                getView().post(new LangRunnable(clicked));
            }
        } else if(item.getGroupId() == R.id.metric) {
            Context c = getContext();
            if(c != null) {
                // Units are matched by display string and stored by their toString value;
                // User.getDistanceUnit then reads the stored choice back for the label.
                for (DistanceUnit du : DistanceUnit.getAvailableUnits()) {
                    if (du.getUnit(c).equals(item.getTitle().toString())) {
                        User.setDistanceUnit(getContext(), du.toString());
                    }
                }
            }
            // Updates the unit label so it shows the new choice.
            if (c != null) {
                ((TextView) v.findViewById(R.id.metricunit)).setText(User.getDistanceUnit(c).getUnit(c));
            }
        }
        // The superclass result is returned, so this method never reports the item as handled
        // itself.
        return super.onContextItemSelected(item);
    }

    @Override
    public void preTask(String id) {
    }

    @Nullable
    @Override
    public Object performTask(String id, Object input) {
        // Only a Boolean input is acted on; true enables push using the application context, false
        // disables it and reports back through listener.
        if (input instanceof Boolean) {
            boolean isChecked = (Boolean) input;
            if (isChecked) {
                ProfileRequest.enablePush(getContext().getApplicationContext());
            } else {
                ProfileRequest.disablePush(listener, getActivity());
            }
        }
        return null;
    }

    @Override
    public void postTask(String id, Object output) {
    }

    @Override
    public void cancelTask(String id, Object output) {
    }

    /**
     * On completion the loading dialog is dismissed if it is still showing; an error leaves it
     * untouched.
     */
    private ProfileRequest.ProfileRequestListener listener = new ProfileRequest.ProfileRequestListener() {
        @Override
        public void onComplete() {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        }

        @Override
        public void onError() {

        }
    };

    /**
     * Reloads one event from the server, then closes the screen: a progress dialog titled with the
     * app name is shown in onPreExecute and dismissed in onPostExecute before result 415 is set.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        String eventid;
        private ProgressDialog dialog;

        public LoadDataTask(String eventid) {
            this.eventid = eventid;
        }

        @Override
        protected void onPreExecute() {

            String name = DB.getFirstObject("app", "id",
                    App.id).get("name");
            String text = Localization.getStringByName(getActivity(),
                    "general_alert_message_loading", com.paging.listview.R.string.loading);
            dialog = ProgressDialog.show(getActivity(), name, text, false,
                    false);

        }

        @NonNull
        @Override
        protected Boolean doInBackground(Void... args) {
            // Seconds since the epoch as text, e.g. 1234567890123 ms gives "1234567890"; the same
            // value is sent as currenttimestamp and goes into the hash.
            String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
            List<NameValuePair> postparams = new ArrayList<>();

            postparams.add(new BasicNameValuePair("appid", App.id));
            postparams.add(new BasicNameValuePair("eventid", eventid));
            postparams.add(new BasicNameValuePair("bundleid", getActivity()
                    .getPackageName()));
            postparams.add(new BasicNameValuePair("lang", User.getLanguage(
                    getActivity(), eventid)));
            postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
            // The event's stored timestamp is sent alongside, and the event row must exist locally
            // or this lookup has nothing to read.
            postparams.add(new BasicNameValuePair("timestamp", DB
                    .getFirstObject("events", "id", eventid).get("timestamp")));

            String salt = "YOUR_HASH_SALT";
            String login = UserModule.getUserName(getContext());
            String passhash = UserModule.getPasswordHash(getContext());
            // The MD5 hash is taken over login, time, password hash and salt concatenated in
            // exactly this order.
            String hash = Converter.md5(login + curtime + passhash + salt);
            postparams.add(new BasicNameValuePair("login", login));
            postparams.add(new BasicNameValuePair("hash", hash));

            AppParser parser = new AppParser(getActivity());
            // The event response is parsed into the database before localization is refreshed and
            // before the map rows are read, since those steps depend on freshly stored data.
            parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, getActivity(),
                    true), eventid);
            LocalizationRequest.update(getActivity(), eventid);

            List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
            FastImageLoader fil = new FastImageLoader(getActivity());
            for (TCObject object : maps) {
                // Each map image is fetched only when it is not yet stored locally.
                fil.downloadIfNotExists(object.get("imageurl"));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            getActivity().setResult(415);
            getActivity().onBackPressed();


        }
    }

    /**
     * Applies a chosen language code: saves it as the "language" preference, updates the app
     * language for eventid and clears the stored timestamp, then leaves with result 415.
     */
    public class LangRunnable implements Runnable {
        String lang;

        public LangRunnable(String lang) {
            this.lang = lang;
        }

        @Override
        public void run() {
            User.setPref(getActivity(), "language", lang);
            TCApplication.updatelanguage(getActivity(), eventid);
            DB.clearTimestamp();
            getActivity().setResult(415);
            getActivity().onBackPressed();
        }
    }
}
