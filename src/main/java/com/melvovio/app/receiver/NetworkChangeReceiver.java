package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.database.DB;

/**
 * Registered for CONNECTIVITY_ACTION by TCApplication. Each change is passed on to the app as
 * the broadcast "<package>.NETWORK_CONNECTED" or "<package>.NETWORK_DISCONNECTED".
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String NETWORK_CONNECTED = "NETWORK_CONNECTED";
    public static final String NETWORK_DISCONNECTED = "NETWORK_DISCONNECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        Intent state = new Intent(packageName + "." + (isOnline(context) ? NETWORK_CONNECTED : NETWORK_DISCONNECTED));
        state.setPackage(packageName);
        context.sendBroadcast(state);
    }

    public static boolean isOnline(Context context) {
        return Check.isConnectedToInternet(context);
    }

    /**
     * True when nothing made offline is still waiting to be sent: no unsynced check-ins, leads,
     * personal items or favorites, and no queued scavenger hunt finds.
     */
    public static boolean isQueueClear(Context context) {
        return DB.getSize("checkins", "synced", "0") == 0
                && DB.getSize("leads", "synced", "0") == 0
                && DB.getSize("personal", "synced", "0") == 0
                && DB.getSize("favoritesv2", "isSynced", "0") == 0
                && DB.getSize("scavengerhunt_queue") == 0;
    }
}
