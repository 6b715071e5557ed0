package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.usermodule.UserModule;

/**
 * Whether a newer version of the app is out, as UpdateAppApi last heard from the server.
 */
public class AppUpdateUtil {

    @NonNull
    static String getInstalledVersion(@NonNull Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9").
     */
    private static boolean isNewer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static boolean showBannerUpdateApp(Context context) {
        String latest = UserModule.getAppUpdatePreferences(context).getString("latestversion", "");
        return !latest.isEmpty() && isNewer(latest, getInstalledVersion(context));
    }

    public static boolean showBannerUpdateContainerApp(Context context) {
        return showBannerUpdateApp(context);
    }

    /**
     * True when the server asks to tell the user of the newer version (with a dialog).
     */
    public static boolean isNotifyUser(Context context) {
        SharedPreferences pref = UserModule.getAppUpdatePreferences(context);
        return showBannerUpdateApp(context) && pref.getBoolean("notifyuser", false);
    }

    public static boolean isUpdateDialogShown(Context context) {
        return UserModule.getAppUpdatePreferences(context).getBoolean("updateDialogShown", false);
    }
}
