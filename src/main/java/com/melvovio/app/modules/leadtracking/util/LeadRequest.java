/*
 * Saves scanned leads locally and pushes the user's unsynced ones to the server. addLead inserts a
 * row marked unsynced and then runs sync on the same worker thread. sync sends each of this user's
 * unsynced rows to lead/add and marks a row synced only when the status is "200", storing the
 * registrant the server returns. Rows left unsynced are tried again on the next addLead.
 */
package com.melvovio.app.modules.leadtracking.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.TimezoneHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Keeps a scanned lead in the leads table (unsynced) and sends every unsynced lead of the user to
 * the server (lead/add); a sent lead gets the registrant the server found for its code.
 */
public class LeadRequest {

    /**
     * Told the scanned code once the lead is stored and the sync attempt has ended.
     */
    public interface LeadRequestListener {
        void onComplete(String scannedcode);
    }

    /**
     * Stores the lead (scannedcode, eventid) and syncs; the listener hears on the main thread, also
     * when the lead could not be sent yet.
     */
    @WorkerThread
    public static void addLead(Context context, final LeadRequestListener listener, TCObject lead) {
        final String scannedcode = lead.get("scannedcode");
        // Both timestamps hold the same UTC time, formatted like "2024-01-31 13:05:00".
        String now = TimezoneHelper.getUTCString(new Date(), "yyyy-MM-dd HH:mm:ss");
        ContentValues cv = new ContentValues();
        // One random UUID serves as both the local id and the guid sent to the server.
        String guid = UUID.randomUUID().toString();
        cv.put("id", guid);
        cv.put("guid", guid);
        cv.put("eventid", lead.get("eventid"));
        cv.put("userid", UserModule.getUserId(context));
        cv.put("scannedcode", scannedcode);
        cv.put("synced", "0");
        cv.put("deleted", "0");
        cv.put("timestamp", now);
        cv.put("timestampcreated", now);
        DB.insert("leads", cv);
        // Runs on the calling worker thread and makes network requests before the listener is
        // told.
        sync(context);
        // The listener is told on the main thread, whatever the sync achieved.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(scannedcode);
            }
        });
    }

    @WorkerThread
    private static void sync(Context context) {
        String userid = String.valueOf(UserModule.getUserId(context));
        for (TCObject lead : DB.getListFromDb("leads", "synced", "0")) {
            // Only the current user's leads are sent; both ids are compared as text.
            if (!userid.equals(String.valueOf(lead.get("userid")))) {
                continue;
            }
            List<NameValuePair> params = new ArrayList<>();
            // Only these four columns go to the server.
            for (String key : new String[]{"guid", "eventid", "scannedcode", "timestampcreated"}) {
                params.add(new BasicNameValuePair(key, lead.get(key)));
            }
            try {
                JSONObject rsp = new JSONObject(Internet.request("lead/add", params, context, true));
                if (!rsp.optString("status").equals("200")) {
                    // Any status other than "200" leaves the lead unsynced for the next sync.
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("synced", "1");
                // The registrant the server matched to the code is stored with the row.
                cv.put("scannedregistrantid", rsp.getJSONObject("data").optString("scannedregistrantid"));
                DB.update("leads", cv, "id = ?", new String[]{lead.get("id")});
            } catch (Exception e) {
                // An exception ends the whole pass, so later leads wait for the next sync.
                return;
            }
        }
    }
}
