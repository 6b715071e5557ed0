/*
 * Sends one app/version request with the app id, package name, "android" and the installed
 * version, without user credentials or an error dialog. On a JSON reply it stores the latest
 * version and the notifyuser flag in the app update preferences, then broadcasts "appUpdate".
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.usermodule.UserModule;

import org.json.JSONObject;

/**
 * Asks the server (app/version) for the newest version of this app; keeps it for AppUpdateUtil and
 * then sends the broadcast "appUpdate".
 */
public class UpdateAppApi {

    @NonNull
    private final Activity activity;

    public UpdateAppApi(@NonNull Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        new RequestBuilder(activity, "app/version")
                .addParameter("appid", App.id)
                .addParameter("bundleid", activity.getPackageName())
                .addParameter("os", "android")
                .addParameter("version", AppUpdateUtil.getInstalledVersion(activity))
                .doNotAddUserCredentials()
                .disableErrorDialog()
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        SharedPreferences pref = UserModule.getAppUpdatePreferences(activity);
                        // A reply without "version" stores "", which differs from any stored
                        // version.
                        String latest = data.optString("version", "");
                        SharedPreferences.Editor editor = pref.edit();
                        // A newer version than the one last offered is offered again.
                        if (!latest.equals(pref.getString("latestversion", ""))) {
                            // Clearing the flag lets the update dialog be shown once more for the
                            // new version.
                            editor.remove("updateDialogShown");
                        }
                        // notifyuser is true only for the exact text "1": "0", "true" or a missing
                        // value give false. commit writes synchronously, so receivers of the
                        // broadcast below read the new values.
                        editor.putString("latestversion", latest)
                                .putBoolean("notifyuser", data.optString("notifyuser", "0").equals("1"))
                                .commit();
                        activity.sendBroadcast(new Intent("appUpdate"));
                    }
                })
                .execute();
    }
}
