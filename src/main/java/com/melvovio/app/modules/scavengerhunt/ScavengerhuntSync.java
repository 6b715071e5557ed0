package com.melvovio.app.modules.scavengerhunt;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reports found scavenger-hunt items to the server (scavengerhunt/add). Each find is queued in
 * scavengerhunt_queue first and leaves the queue once the server has it, so finds made offline are
 * sent with the next one.
 */
public class ScavengerhuntSync {

    public static void add(Context context, String eventid, String catalogid) {
        final Context app = context.getApplicationContext();
        ContentValues cv = new ContentValues();
        cv.put("id", UUID.randomUUID().toString());
        cv.put("appid", App.id);
        cv.put("eventid", eventid);
        cv.put("userid", UserModule.getUserId(app));
        cv.put("email", EmailDialog.getEmail(app));
        cv.put("catalogid", catalogid);
        DB.insert("scavengerhunt_queue", cv);
        new Thread(new Runnable() {
            public void run() {
                sync(app);
            }
        }).start();
    }

    private static synchronized void sync(Context context) {
        for (TCObject find : DB.getListFromDb("scavengerhunt_queue")) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appid", App.id));
            params.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
            for (String key : new String[]{"eventid", "userid", "email", "catalogid"}) {
                params.add(new BasicNameValuePair(key, find.get(key)));
            }
            String response = Internet.request("scavengerhunt/add", params, context, true);
            if (response.isEmpty()) {
                return;
            }
            // A find the server refuses (an item it doesn't know) is dropped too.
            DB.remove("scavengerhunt_queue", "id", find.get("id"));
        }
    }
}
