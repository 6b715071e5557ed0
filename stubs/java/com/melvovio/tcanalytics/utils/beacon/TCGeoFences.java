// Stand-in for the analytics library's geofencing (com.melvovio.tcanalytics.utils.beacon.TCGeoFences), which needs Play services.
package com.melvovio.tcanalytics.utils.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class TCGeoFences {
    private final Activity activity;

    public TCGeoFences(Activity activity) {
        this.activity = activity;
    }

    /** Geofences need Google Play services on the device. */
    public static boolean servicesConnected(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Geofences are registered with Play services, which this stand-in has not got: it only says so. */
    public void init() {
        Log.i("TCGeoFences", "no geofencing for " + activity.getPackageName());
    }
}
