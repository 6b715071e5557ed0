/*
 * Sets up the whole app when the process starts and tracks which activity is on screen. At start
 * it applies the saved language, initialises Realm, fonts, the error-to-message mapping and the
 * instant-message subscription, marks ads as unlogged for the session, registers a connectivity
 * receiver, and then observes the process lifecycle. Activities report resume and pause through
 * static methods, so that incoming instant messages appear over the visible activity or its
 * dialog. Background and foreground events log out user modules set not to stay logged in. A
 * single PubNub client is cached per event id and rebuilt when the id changes.
 */
package com.melvovio.app;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.telratix.loopdmodules.error2message.Error2Message;
import com.telratix.loopdmodules.error2message.ErrorConfig;
import com.telratix.loopdmodules.model.InstantMessage;
import com.telratix.loopdmodules.util.GeneralUtil;
import com.telratix.loopdmodules.util.TelratixErrorAdapter;
import com.telratix.loopdmodules.util.PubnubHandler;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.telratix.base.view.BaseDialogView;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.pubnub.TCSubscribeCallback;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TCApplication extends Application implements LifecycleObserver {
    /**
     * Set in onCreate and null before it runs; initializePubNUB calls getInstance, so it must not
     * run before the application is created.
     */
    private static TCApplication mApplication;

    public static synchronized TCApplication getInstance() {
        return mApplication;
    }

    private static NetworkChangeReceiver networkChangeReceiver;

    /**
     * Holds the last activity passed to activityResumed and is not cleared on pause, so it can
     * point at a paused activity; the message handler checks sIsActivityVisible as well.
     */
    private static BaseActivity sCurrentActivity = null;
    private static boolean sIsActivityVisible = false;

    @Override
    public void onCreate() {
        // Only the first instance is kept if onCreate ever runs again.
        if (mApplication == null) {
            mApplication = this;
        }
        super.onCreate();
        updatelanguage(this, null);
        initTelratixModules();

        // Writes "0" to the logged_this_session column of the ad table through DB.update, so ad
        // views count afresh in each process.
        resetAdViews();

        registerNetworkReceiver();

        // Registers the annotated onAppBackgrounded and onAppForegrounded methods for process-wide
        // events, which fire for the app as a whole rather than for each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void registerNetworkReceiver() {
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installing MultiDex here, before onCreate, makes classes in secondary dex files loadable
        // by the time onCreate initialises the libraries.
        MultiDex.install(this);
    }

    private void resetAdViews() {
        ContentValues cv = new ContentValues();
        cv.put("logged_this_session", "0");
        Context c = getApplicationContext();

        if (c != null) {
            DB.openDataBase(c);
            DB.update("ad", cv);
        }
    }

    /**
     * Reads "language" from the preferences file named "melvovio" plus App.id; an empty value
     * means no override and leaves the locale untouched.
     */
    public static void updatelanguage(Context context, String eventid) {
        SharedPreferences pref = context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE);
        Configuration config = context.getResources().getConfiguration();
        String lang = pref.getString("language", "");
        Log.v("FRD_LNG_TCA", "Lang: " + lang);

        // Change language parameter
        if (!lang.equals("")) {
            String conflang;
            String cl1 = Locale.getDefault().toString();

            // Builds the device code to compare against: if the default locale, such as "pt_BR",
            // is in User.langcodes with either separator, the hyphenated "pt-BR" is used,
            // otherwise only the language "pt".
            if (User.langcodes.containsKey(cl1)
                    || User.langcodes.containsKey(cl1.replace("_", "-"))) {
                conflang = cl1.replace("_", "-");
            } else {
                conflang = Locale.getDefault().getLanguage().split("_")[0];
            }

            Log.v("FRD_LNG_TCA", "Locale Default: " + Locale.getDefault().toString());
            Log.v("FRD_LNG_TCA", "Conflang: " + conflang);

            // The locale changes only when the stored code differs; for example, stored "fr" on a
            // device reporting "fr_FR" that is not in langcodes gives conflang "fr", so nothing is
            // updated.
            if (!lang.equals(conflang)) {
                Locale locale;
                // Chinese variants use the locale constants because new Locale("zh_CN") would take
                // the whole string as a language with no country.
                if (lang.equals("zh_CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if (lang.equals("zh_TW")) {
                    locale = Locale.TRADITIONAL_CHINESE;
                } else {
                    locale = new Locale(lang);
                }

                Log.v("FRD_LNG_TCA", "Locale set by updateLanguae: " + locale.toString());

                // Updates the app resources, the JVM default and the system resources, so that
                // later Locale.getDefault calls also report the chosen locale.
                config.locale = locale;
                Locale.setDefault(locale);
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

                Configuration systemConf = Resources.getSystem().getConfiguration();
                systemConf.locale = locale;
                Resources.getSystem().updateConfiguration(systemConf, Resources.getSystem().getDisplayMetrics());
            }
        }
    }

    private void initTelratixModules() {
        initRealm();
        initTimber();
        initCalligraphy();
        initErrorMessageConverter();
        subscribeInstantMessage();
    }

    private void initRealm() {
        Realm.init(this);
    }

    private void initTimber() {
    }

    private void initCalligraphy() {
        // Calligraphy will take the font for each view from the fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private void initErrorMessageConverter() {

        // Pairs server error texts or numeric codes with string resources, plus a default string,
        // and installs the result in the Error2Message singleton.
        ErrorConfig config = new ErrorConfig.Builder(this, new TelratixErrorAdapter())
                .defaultError(com.telratix.loopdmodules.R.string.message_unknown_error)
                .handleError("No address associated with hostname", com.telratix.loopdmodules.R.string.message_no_internet_connection)
                .handleError("username or email is required", com.telratix.loopdmodules.R.string.message_email_is_required)
                .handleError(101, com.telratix.loopdmodules.R.string.message_account_not_exist)
                .handleError(102, com.telratix.loopdmodules.R.string.message_wrong_password)
                .handleError("Badge not found.", com.telratix.loopdmodules.R.string.message_no_data_found)
                .handleError(702, com.telratix.loopdmodules.R.string.message_email_has_already_been_registrered)
                .handleError(703, com.telratix.loopdmodules.R.string.message_email_is_not_in_the_attendee_list)
                .handleError(801, com.telratix.loopdmodules.R.string.message_this_badge_is_already_synced_to_other_attendee)
                .handleError(802, com.telratix.loopdmodules.R.string.message_attendee_is_already_synced_to_other_badge)
                .handleError(803, com.telratix.loopdmodules.R.string.message_this_badge_has_been_already_synced_to_this_attendee)
                .handleError(804, com.telratix.loopdmodules.R.string.message_badge_has_not_been_synced)
                .handleError(805, com.telratix.loopdmodules.R.string.message_badge_has_not_been_synced_to_specified_attendee)
                .handleError(806, com.telratix.loopdmodules.R.string.message_cannot_release_this_badge)
                .handleError(901, com.telratix.loopdmodules.R.string.message_badge_is_not_active_for_this_event)
                .handleError(903, com.telratix.loopdmodules.R.string.message_link_to_badge_is_not_active_for_this_event)
                .handleError(904, com.telratix.loopdmodules.R.string.message_you_have_no_active_badge)
                .handleError(1002, com.telratix.loopdmodules.R.string.message_relationship_already_exists)
                .build();

        Error2Message.INSTANCE.init(config);
    }

    public static boolean isActivityVisible() {
        return sIsActivityVisible;
    }

    /**
     * Activities report here on resume and through activityPaused on pause; pausing only clears
     * the flag and keeps the activity reference.
     */
    public static void activityResumed(BaseActivity activity) {
        sIsActivityVisible = true;
        sCurrentActivity = activity;
    }

    public static void activityPaused() {
        sIsActivityVisible = false;
    }

    private static void subscribeInstantMessage() {
        // The subject is observed on the main thread, so the crouton and dialog work below runs on
        // the UI thread; messages that arrive while no activity is visible are dropped.
        PubnubHandler.INSTANCE.getNetworkingMessageSubject().asObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<InstantMessage>() {
                    @Override
                    public void call(@NonNull InstantMessage instantMessage) {
                        if (sIsActivityVisible && sCurrentActivity != null) {
                            // An open dialog gets the message on top of itself; otherwise the
                            // activity shows a crouton and vibrates for 200 ms.
                            DialogFragment dialogFragment = getShowingDialogFragment();
                            if (dialogFragment != null) {
                                showCroutonOnDialogFragment(dialogFragment, instantMessage.getText());
                            } else {
                                GeneralUtil.INSTANCE.showCrouton(sCurrentActivity, instantMessage.getText(), null, null);
                                GeneralUtil.INSTANCE.vibrate(sCurrentActivity, 200L);
                            }
                        }
                    }
                });
    }

    @Nullable
    private static DialogFragment getShowingDialogFragment() {
        DialogFragment dialogFragment = null;
        // The loop keeps the last DialogFragment in the list; the result is null if there is none
        // or the list is null.
        List<android.support.v4.app.Fragment> fragments = sCurrentActivity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (android.support.v4.app.Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) dialogFragment = (DialogFragment) fragment;
            }
        }
        return dialogFragment;
    }

    private static void showCroutonOnDialogFragment(DialogFragment dialogFragment, String text) {
        // Dialogs that are not BaseDialogView show nothing.
        if (dialogFragment instanceof BaseDialogView) {
            ((BaseDialogView) dialogFragment).showCroutonWithVibrate(text, null);
        }
    }

    /**
     * Finds user-module settings whose stay-logged-in value is "0" and, unless the fingerprint
     * flag asks to skip this logout, removes the stored user preferences for each setting's appid;
     * settings without an appid are skipped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppBackgrounded() {
        //this part is for auto logout for modules which have stay logged in NO.
        List<TCObject> usermoduleSettings = DB.getListFromDb(
                "usermodulesettings",
                Constants.UsermoduleSettings.STAY_LOGGED_IN, "0");

        if (usermoduleSettings.size() > 0 && !(SharedPreferenceHelper.FingerprintLogin.shouldSkipNextLogout(getApplicationContext()))) {
            for (TCObject usermoduleSetting : usermoduleSettings) {
                if (usermoduleSetting.has("appid")) {
                    UserModule.removeUserPreferences(getApplicationContext(), usermoduleSetting.get("appid"));
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        List<TCObject> usermoduleSettings = DB.getListFromDb(
                "usermodulesettings",
                Constants.UsermoduleSettings.STAY_LOGGED_IN, "0");

        // Repeats the background query so that the same modules force re-entry when the app
        // returns.
        if (usermoduleSettings.size() > 0) {
            if (!(SharedPreferenceHelper.FingerprintLogin.shouldSkipNextLogout(getApplicationContext()))) {
                // A launcher restarts itself; any other activity finishes, and its caller receives
                // result code 415.
                if (sCurrentActivity != null) {
                    if (sCurrentActivity instanceof BaseLauncher) {
                        ((BaseLauncher) sCurrentActivity).restart(null);
                    } else {
                        sCurrentActivity.setResult(415);
                        sCurrentActivity.finish();
                    }
                }
            } else {
                // The skip flag is cleared only here, so it spares a single background-and-return
                // cycle: both the pause-side logout and this restart are skipped once.
                SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getApplicationContext(), false);
            }
        }
    }

    /**
     * Cached client and the event id it was built for; the id starts empty, so the first non-empty
     * id always builds a client.
     */
    private static PubNub pubNub = null;
    private static String pubNubEventId = "";

    public static void initializePubNUB(String eventid) {
        // A different id drops the cached client; for example, a client built for "12" is
        // discarded by a call with "34" and then rebuilt. A null id also clears it, and no new
        // client is built.
        if (!pubNubEventId.equals(eventid)) {
            pubNub = null;
        }
        // A null or empty id leaves the client null.
        if (pubNub == null && !StringUtil.isNullOREmpty(eventid)) {
            TCObject messagingSettings = DB.getFirstObject("messagingsettings", "eventid", eventid);
            PNConfiguration pnConfiguration = new PNConfiguration();
            // Keys are set only when both are stored for the event; otherwise the client is built
            // without them.
            if (messagingSettings.has("pubnubsubscribekey") && messagingSettings.has("pubnubpublishkey")) {
                pnConfiguration.setSubscribeKey(messagingSettings.get("pubnubsubscribekey"));
                pnConfiguration.setPublishKey(messagingSettings.get("pubnubpublishkey"));
            }
            pnConfiguration.setSecure(getInstance().getResources().getBoolean(R.bool.pubnub_secure));
            pnConfiguration.setOrigin(getInstance().getString(R.string.pubnub_origin));

			Context c = getInstance().getApplicationContext();
			if (c != null) {
				// The device id serves as the PubNub uuid, and its MD5 hash as the auth key.
				String uuid = User.getDeviceId(getInstance().getApplicationContext());
				pnConfiguration.setUuid(uuid);
				pnConfiguration.setAuthKey(Converter.md5(uuid));
            }

            pubNub = new PubNub(pnConfiguration);
            pubNub.addListener(new TCSubscribeCallback(getInstance().getApplicationContext()));
            // The id is recorded only after the client and its listener exist, so a later call
            // with the same id reuses this client.
            pubNubEventId = eventid;
        }
    }

    /**
     * Null until initializePubNUB has run with a non-empty event id, or after a call with a null
     * id.
     */
    @Nullable
    public static PubNub getPubNub() {
        return pubNub;
    }
}
