/*
 * Small stateless checks on the device and the app: network state, whether a view still needs
 * inflating, permissions the manifest requests, and the tablet flag from resources.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.melvovio.naseba7855.R;

public class Check {

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the view has to be inflated (nothing kept from before).
     */
    public static boolean inflateView(View view) {
        return view == null;
    }

    /**
     * Whether the manifest asks for android.permission.NAME, e.g. "CAMERA".
     */
    public static boolean hasPermissionInManifest(Context context, String name) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // The prefix is added here, so the caller passes only the short name; a full
                    // name such as android.permission.CAMERA would never match.
                    if (permission.equals("android.permission." + name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is logged and treated as not requested.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean useTabletSplash(Context context) {
        return context.getResources().getBoolean(R.bool.tablet);
    }
}
