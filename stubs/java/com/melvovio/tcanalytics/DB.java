// Stand-in for the analytics library's own store (com.melvovio.tcanalytics.DB): keeps the app id analytics reports for.
package com.melvovio.tcanalytics;

import android.content.Context;

public class DB {
    static final String PREFS = "tcanalytics";

    public static void setTapcreatorAppid(Context context, String appId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("appid", appId).apply();
    }

    static String getTapcreatorAppid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("appid", null);
    }
}
