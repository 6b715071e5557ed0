// Stand-in for the analytics library's push handler (com.melvovio.tcanalytics.TcaGCMIntentService): keeps the push token.
package com.melvovio.tcanalytics;

import android.content.Context;
import android.content.Intent;

public class TcaGCMIntentService {

    /** Keeps the device's push token and the push environment it belongs to. */
    public static void onRegistered(Context context, String token, String environment) {
        context.getSharedPreferences(DB.PREFS, Context.MODE_PRIVATE).edit()
                .putString("pushtoken", token).putString("pushenvironment", environment).apply();
    }

    /**
     * The library's own pushes (analytics commands, marked with a "tcanalytics" extra) are handled here and
     * return true; any other message is left to the app.
     */
    public static boolean onMessage(Context context, Intent intent, String appName, int iconRes) {
        return intent.hasExtra("tcanalytics");
    }
}
