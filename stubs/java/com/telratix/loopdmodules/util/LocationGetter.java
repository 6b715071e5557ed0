// Stand-in for the Telratix modules library's LocationGetter: one location fix from the platform's LocationManager.
package com.telratix.loopdmodules.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationGetter {

    public interface LocationResult {
        /** The location, or null when none can be had (no provider on, or no permission). */
        void gotLocation(Location location);
    }

    /** Answers with the newest location a provider already knows, or else with the next fix of one that is on. */
    public void getLocation(Context context, final LocationResult callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = manager.getProviders(true);
            Location newest = null;
            for (String provider : providers) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
            if (newest != null || providers.isEmpty()) {
                callback.gotLocation(newest);
                return;
            }
            manager.requestSingleUpdate(providers.get(0), new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.gotLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            callback.gotLocation(null);
        }
    }
}
