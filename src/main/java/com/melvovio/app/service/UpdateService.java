package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the app (getApp) and, when the app has exactly one event, that event (getEvent, and its
 * texts as LoadEventFragment does) into the local database, then tells the splash screen by the broadcast "<package>.update": with "startnext"
 * to go on, without it when the server asks for a login first.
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
        AppParser.Action action = parser.parseGetApp(Internet.requestInputstream("getApp", params(null), this, true), true);
        if (action == AppParser.Action.Continue && DB.getSize("events") == 1) {
            String eventid = DB.getFirstObject("events").get("id");
            action = parser.parseGetEvent(Internet.requestInputstream("getEvent", params(eventid), this, true), eventid);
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

    /**
     * The parameters TCActivity sends with getApp, and for getEvent the event and its timestamp.
     */
    private List<NameValuePair> params(String eventid) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        params.add(new BasicNameValuePair("bundleid", getPackageName()));
        params.add(new BasicNameValuePair("lang", User.getLanguage(this, eventid)));
        params.add(new BasicNameValuePair("deviceid", User.getDeviceId(this)));
        if (eventid == null) {
            params.add(new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp")));
        } else {
            params.add(new BasicNameValuePair("eventid", eventid));
            params.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));
        }
        return params;
    }
}
