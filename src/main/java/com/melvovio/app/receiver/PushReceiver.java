package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.PushUtil;

/**
 * Receives what the push service delivers to the app: a new registration token
 * ("registration_id") is registered with the server for every event, any other delivery is a
 * push whose extras PushUtil turns into a notification.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            new PushUtil().sendRegistrationToServer(intent.getStringExtra("registration_id"));
        } else {
            PushUtil.processMessage(context, intent);
        }
    }
}
