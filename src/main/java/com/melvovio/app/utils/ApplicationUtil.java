/*
 * Thin wrappers over LocalBroadcastManager: a receiver registered for an action gets every intent
 * later sent with that action, until it is unregistered.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts inside the app process only (LocalBroadcastManager).
 */
public class ApplicationUtil {

    /**
     * Each call adds one action for the receiver; the same receiver object must later be passed to
     * unregister.
     */
    public static void registerLocalBroadCastReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Drops the receiver from every action it was registered for.
     */
    public static void unregisterLocalBroadCastReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * The bundle's values arrive as the intent's extras, e.g. getStringExtra("MODULE_TYPE_ID").
     */
    public static void sendLocalBroadCast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Null extras send the bare action.
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
