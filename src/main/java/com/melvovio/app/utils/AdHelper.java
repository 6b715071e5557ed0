package com.melvovio.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * Banner ads: tells the ad strip of a screen which path the screen has (ads list the paths they
 * show on), and whether a drawer launcher shows the ads in its drawer.
 */
public class AdHelper {

    /** The launcher's rows (column, value), set by a drawer launcher. */
    @Nullable
    private static String type, typeid;

    /**
     * The path of a module screen, e.g. "40/list" or "14/detail/123".
     */
    @NonNull
    public static String buildPath(String moduletypeid, String kind, @Nullable String id) {
        return moduletypeid + "/" + kind + (id == null ? "" : "/" + id);
    }

    public static void showAds(@NonNull Fragment fragment, @Nullable String path) {
        if (fragment.getActivity() != null) {
            showAds(fragment.getActivity(), path);
        }
    }

    /**
     * Hands the path to the activity's ad strip (R.id.ads, or R.id.adsDrawer of the drawer). Posted, so
     * an ad strip that the activity is adding right now is there.
     */
    public static void showAds(@NonNull final FragmentActivity activity, @Nullable final String path) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int id : new int[]{R.id.ads, R.id.adsDrawer}) {
                    if (!activity.isFinishing() && activity.getSupportFragmentManager().findFragmentById(id) instanceof AdFragment) {
                        ((AdFragment) activity.getSupportFragmentManager().findFragmentById(id)).showAds(path);
                    }
                }
            }
        });
    }

    public static void setType(String type, String typeid) {
        AdHelper.type = type;
        AdHelper.typeid = typeid;
    }

    /**
     * True when the drawer launcher's rows have no banner ads.
     */
    public static boolean hideAdsInDrawer() {
        return type == null || typeid == null
                || DB.getSize("ad", "IFNULL(type, '') != 'fullscreen' AND " + type, typeid) == 0;
    }

    /**
     * True while a drawer launcher shows the banner ads in its drawer, so screens add no strip of their own.
     */
    public static boolean showAdsInDrawerOnly() {
        return !hideAdsInDrawer();
    }
}
