package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.RequestBuilders.AppGetRequestBuilder;
import com.melvovio.app.utils.RequestBuilders.GetEventRequestBuilder;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;

/**
 * Loads the app (getApp) and, when the app has exactly one event, that event (getEvent, and its
 * texts as LoadEventFragment does) into the local database, then tells the splash screen by the
 * broadcast "<package>.update": with "startnext" to go on, without it when the server asks for a
 * login first.
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                update();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void update() {
        DB.openDataBase(this);
        AppParser parser = new AppParser(this);
        AppParser.Action action = parser.parseGetApp(Internet.requestInputstream("getApp",
                new AppGetRequestBuilder(this, App.id).getParametersAsNameValueList(), this, true), true);
        if (action == AppParser.Action.Continue && DB.getSize("events") == 1) {
            String eventid = DB.getFirstObject("events").get("id");
            action = parser.parseGetEvent(Internet.requestInputstream("getEvent",
                    new GetEventRequestBuilder(this, eventid).getParametersAsNameValueList(), this, true), eventid);
            LocalizationRequest.update(this, eventid);
        }
        Intent done = new Intent(getPackageName() + ".update");
        if (action == AppParser.Action.LoginText || action == AppParser.Action.NoAccess) {
            done.putExtra("loginintent", true);
        } else {
            done.putExtra("startnext", true);
        }
        sendBroadcast(done);
    }
}
