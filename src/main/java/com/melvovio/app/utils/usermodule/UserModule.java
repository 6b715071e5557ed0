package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user: login and password hash in the user-module preferences of the app (or of the
 * event, for event logins), the user's ids as the login answer gave them, and the server's
 * user-module settings (table usermodulesettings).
 */
public class UserModule {

    /** Salt of the password hash, as the login screens make it. */
    private static final String PASSWORD_SALT = "SALT_PLACEHOLDER";
    /** Salt of the request signature md5(login + timestamp + password hash + salt). */
    private static final String HASH_SALT = "YOUR_HASH_SALT";

    @Nullable
    public static SharedPreferences getAppUserModulePreferences(@Nullable Context context) {
        return context == null ? null : context.getSharedPreferences("usermodule_" + App.id, Context.MODE_PRIVATE);
    }

    @Nullable
    public static SharedPreferences getEventUserModulePreferences(@Nullable Context context, @Nullable String eventid) {
        return context == null || eventid == null ? null
                : context.getSharedPreferences("usermodule_" + App.id + "_" + eventid, Context.MODE_PRIVATE);
    }

    /**
     * One file for the installed app (not per App.id), since updates are of the app itself.
     */
    @Nullable
    public static SharedPreferences getAppUpdatePreferences(@Nullable Context context) {
        return context == null ? null : context.getSharedPreferences("usermodule_appupdate", Context.MODE_PRIVATE);
    }

    /**
     * The current event's user-module preferences when the user logged in to the event, else the app's.
     */
    @Nullable
    private static SharedPreferences userPreferences(@Nullable Context context) {
        SharedPreferences event = getEventUserModulePreferences(context, Event.getInstance().getId());
        if (event != null && event.contains("login")) {
            return event;
        }
        return getAppUserModulePreferences(context);
    }

    @Nullable
    private static String userValue(@Nullable Context context, String key) {
        SharedPreferences pref = userPreferences(context);
        String value = pref == null ? null : pref.getString(key, null);
        return StringUtil.isNullOREmpty(value) ? null : value;
    }

    /**
     * Keeps the user that the login answer gave (fields id, registrantid, leadformid) with the credentials.
     */
    public static void storeUser(@NonNull Context context, String login, String password, @NonNull JSONObject user) {
        getAppUserModulePreferences(context).edit()
                .putString("login", login)
                .putString("passwordhash", hashPassword(password))
                .putString("userid", user.optString("id", null))
                .putString("registrantid", user.optString("registrantid", null))
                .putString("leadformid", user.optString("leadformid", null))
                .commit();
    }

    @Nullable
    public static String getUserName(@Nullable Context context) {
        return userValue(context, "login");
    }

    @Nullable
    public static String getPasswordHash(@Nullable Context context) {
        return userValue(context, "passwordhash");
    }

    public static boolean isLoggedIn(@Nullable Context context) {
        return getUserName(context) != null && getPasswordHash(context) != null;
    }

    @Nullable
    public static String getUserId(@Nullable Context context) {
        return userValue(context, "userid");
    }

    @Nullable
    public static String getUserRegistrantId(@Nullable Context context) {
        return userValue(context, "registrantid");
    }

    @Nullable
    public static String getLeadFormId(@Nullable Context context) {
        return userValue(context, "leadformid");
    }

    /**
     * The user's registrant row (an empty object when not logged in).
     */
    @NonNull
    public static TCObject getRegistrant(@Nullable Context context) {
        return DB.getFirstObject("registrant", "id", getUserRegistrantId(context));
    }

    /**
     * The attendee row of the user's registrant.
     */
    @NonNull
    private static TCObject getAttendee(@Nullable Context context) {
        return DB.getFirstObject("attendees", "registrantid", getUserRegistrantId(context));
    }

    @Nullable
    public static String getAttendeeId(@Nullable Context context) {
        return getAttendee(context).get("id");
    }

    @Nullable
    public static String getAttendeeProperty(@Nullable Context context, String key) {
        return getAttendee(context).get(key);
    }

    /**
     * The request signature for the given time (seconds) with the stored credentials.
     */
    public static String getHash(@Nullable Context context, long seconds) {
        return Converter.md5(getUserName(context) + seconds + getPasswordHash(context) + HASH_SALT);
    }

    /**
     * The parameters that identify the user to the server (none when not logged in).
     */
    @NonNull
    public static List<BasicNameValuePair> getUserCredentials(@Nullable Context context) {
        if (!isLoggedIn(context)) {
            return new ArrayList<>();
        }
        return getUserCredentialsByLoginAndHash(context, getUserName(context), getPasswordHash(context));
    }

    @NonNull
    public static List<BasicNameValuePair> getUserCredentialsByLoginAndHash(@Nullable Context context, String login, String passhash) {
        String seconds = String.valueOf(System.currentTimeMillis() / 1000);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("hash", Converter.md5(login + seconds + passhash + HASH_SALT)));
        params.add(new BasicNameValuePair("currenttimestamp", seconds));
        return params;
    }

    @NonNull
    public static List<BasicNameValuePair> getUserCredentialsByLoginAndPassword(@Nullable Context context, String login, String password) {
        return getUserCredentialsByLoginAndHash(context, login, hashPassword(password));
    }

    private static String hashPassword(String password) {
        return Converter.md5(password + PASSWORD_SALT);
    }

    @NonNull
    private static TCObject getSettings() {
        return DB.getFirstObject("usermodulesettings", "appid", App.id);
    }

    /**
     * "loginenabled" when the app offers login ("" without user-module settings).
     */
    @NonNull
    public static String getPermissions(@Nullable Context context) {
        return getSettings().get(Constants.UsermoduleSettings.PERMISSIONS, "");
    }

    public static boolean stayLoggedIn(@Nullable Context context) {
        return !"0".equals(getSettings().get(Constants.UsermoduleSettings.STAY_LOGGED_IN));
    }

    /**
     * True when the launcher's module is private and the user has not logged in yet.
     */
    public static boolean doLogin(Activity activity, String launcherId) {
        return !isLoggedIn(activity)
                && "private".equalsIgnoreCase(DB.getFirstObject("launchers", "id", launcherId).get("permissions"));
    }

    /**
     * Opens the login screen, which opens the launcher's module once the user has logged in.
     */
    public static void login(Activity activity, @NonNull Fragment fragment, String launcherId, String title) {
        Intent intent = Login.getLoginIntent(activity);
        intent.putExtra("homebutton", true);
        intent.putExtra("launcherid", launcherId);
        intent.putExtra("title", title);
        fragment.startActivityForResult(intent, 0);
    }

    /**
     * Forgets the user of the app and of its events.
     */
    public static void removeUserPreferences(@NonNull Context context, String appid) {
        context.getSharedPreferences("usermodule_" + appid, Context.MODE_PRIVATE).edit().clear().commit();
        for (TCObject event : DB.getListFromDb("events", "appid", appid)) {
            context.getSharedPreferences("usermodule_" + appid + "_" + event.get("id"), Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Forgets the user and the data that came with the login; the next update loads the rest anew.
     */
    public static void logout(@NonNull Context context) {
        removeUserPreferences(context, App.id);
        VersionHelper.logout(DB.getDatabase());
    }
}
