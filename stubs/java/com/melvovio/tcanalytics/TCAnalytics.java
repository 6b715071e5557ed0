// Stand-in for the maker's analytics service (com.melvovio.tcanalytics.TCAnalytics): writes sessions and page views to the log.
package com.melvovio.tcanalytics;

import android.content.Context;
import android.util.Log;

/** Nothing is sent anywhere: each entry goes to the log as "appid|bundle|session" or "appid|path|action|eventid". */
public class TCAnalytics {
    private static final String TAG = "TCAnalytics";

    public static void startSession(Context context, String bundle) {
        Log.i(TAG, DB.getTapcreatorAppid(context) + "|" + bundle + "|session");
    }

    public static void log(Context context, String path, String action, String eventId) {
        Log.i(TAG, DB.getTapcreatorAppid(context) + "|" + path + "|" + action + "|" + eventId);
    }
}
