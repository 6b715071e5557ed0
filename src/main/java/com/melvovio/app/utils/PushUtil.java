/*
 * Manages push registration and incoming push messages for the app's events. A registration token
 * is stored in private shared preferences, then sent to the server's push/register endpoint once
 * per event through RequestBuilder. Each server reply is mirrored into the local pushtoken table
 * as one row per event. isPushEnabled and setPushEnabled read and toggle that row's enabled flag.
 * processMessage turns an incoming push Intent into a chat, networking or generic notification,
 * and logs every received push to analytics.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.telratix.loopdmodules.R;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.tcanalytics.TcaGCMIntentService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {

    /**
     * Reads the stored registration token, falling back to the application instance when no
     * context is given. Returns an empty string when nothing was saved yet, and null only when no
     * context is available at all.
     */
    public static String getRegId(@Nullable Context context){
        if (context == null)
            context = TCApplication.getInstance();

        if (context != null) {
            // The preferences file is named after the class's toString value, so every reader and
            // writer here must use that same name to share the token.
            SharedPreferences sp = context.getSharedPreferences(PushUtil.class.toString(), 0);
            if (sp != null)
                return sp.getString("regid", "");
        }

        return null;
    }

    /**
     * Asks DB.getSize about pushtoken rows for this event with enabled = '1', and reports true
     * when the count is positive. An event with no pushtoken row counts as disabled.
     */
    public static boolean isPushEnabled(String eventId){
        if (DB.getSize("pushtoken","enabled = '1' AND eventid",eventId) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes "1" or "0" into the enabled column of this event's pushtoken row. Nothing is inserted
     * when the row does not exist yet, and nothing is sent to the server.
     */
    public static void setPushEnabled(String eventId, boolean isEnabled){
        ContentValues cv = new ContentValues();
        cv.put("enabled",isEnabled ? "1" : "0");
        DB.update("pushtoken", cv, "eventid = ?", new String[]{eventId});
    }

    /**
     * Save the registration id and register it with our server for all events
     */
    @WorkerThread
    public void updatePushNotificationRegistrationId(@NonNull Context context, String newRegistrationId){
        // Save in shared preferences
        saveRegid(context, newRegistrationId);

        // Register for all events
        registerCallForAllEvents(context, newRegistrationId);
    }

    /**
     * Registers a single event only when all three arguments are non-null and the event has no
     * pushtoken row yet. Already registered events are skipped, so calling this repeatedly does
     * not send duplicate requests.
     */
    @WorkerThread
    public static void registerEventForPush(@Nullable Context context, @Nullable String appId, @Nullable String eventId){
        if (context != null && appId != null && eventId != null && DB.getSize("pushtoken","eventid",eventId) == 0)
            registerCall(context, appId, eventId, getRegid(context));
    }

    /**
     * Same lookup as getRegId: a context fallback to the application instance, an empty string
     * when unset and null without any context.
     */
    public static String getRegid(@Nullable Context context){
        if (context == null)
            context = TCApplication.getInstance();

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PushUtil.class.toString(), 0);
            if (sp != null)
                return sp.getString("regid", "");
        }

        return null;
    }

    /**
     * Register all events with the server
     */
    @WorkerThread
    private void registerCallForAllEvents(@NonNull Context context, String regId) {
        // Sends one push/register request per stored event row, all reusing the same token.
        List<TCObject> list = DB.getListFromDb("events");
        for (TCObject event : list) {
            // Rows without both an id and an appid cannot form a registration request, so they are
            // skipped silently.
            if(!event.has("id") || !event.has("appid"))
                continue;
            registerCall(context, event.get("appid"), event.get("id"), regId);
        }
    }

    /**
     * Builds and fires the push/register request. Its callback is the only place that creates or
     * refreshes pushtoken rows. Nothing is stored until the server replies successfully with a
     * JSON object.
     */
    @WorkerThread
    private static void registerCall(@NonNull Context context, String appid, String eventid, String regId) {
        // A null or empty token aborts before any request, so nothing is written to pushtoken.
        if(StringUtil.isNullOREmpty(regId)) {
            App.Dev.log("Push Util", "RegId is empty");
            return;
        }

        String environment = "melvovio_demo";

        // The relative path is passed as-is, and the request defaults to POST.
        RequestBuilder request = new RequestBuilder(context, "push/register");
        // The language sent is resolved for the currently active event (Event.getInstance()), not
        // for the event being registered. disableErrorDialog keeps a failed background
        // registration from opening a dialog.
        request.addParameter("appid", appid)
                .addParameter("eventid", eventid)
                .addParameter("token", regId)
                .addParameter("deviceid", User.getDeviceId(context))
                .addParameter("environment", environment)
                .addParameter("os", "android")
                .addParameter("lang", User.getLanguage(context, Event.getInstance().getId()))
                .disableErrorDialog()
                .setCallback(new RequestBuilder.RequestCallback() {
                    // Runs on the UI thread from RequestBuilder's onPostExecute. A JSONException
                    // thrown here is caught there and reported to error() with a generic message.
                    @Override
                    protected void receivedJsonObject(@NonNull JSONObject data) throws JSONException {
                        super.receivedJsonObject(data);

                        ContentValues cv = new ContentValues();
                        cv.put("eventid", eventid);
                        // getString throws when the reply has no id, which aborts the whole store
                        // so no partial row is written.
                        cv.put("id", data.getString("id"));
                        cv.put("token", regId);

                        // Push stays enabled unless the server marks it off; only the exact string
                        // "1" in isdisabled disables it, so "0", "true" or a missing key leave
                        // enabled = "1".
                        String enabled = "1";
                        if(data.has("isdisabled")) {
                            String isDisabled = data.getString("isdisabled");
                            if(isDisabled != null && isDisabled.equals("1"))
                                enabled = "0";
                        }
                        cv.put("enabled", enabled);

                        // Updates the existing row for this event, otherwise inserts a fresh one.
                        // This keeps at most one row per event as long as all writes go through
                        // here.
                        if (DB.getSize("pushtoken", "eventid", eventid) > 0) {
                            DB.update("pushtoken", cv, "eventid = ?", new String[]{eventid});
                        } else {
                            cv = new ContentValues();
                            cv.put("eventid", eventid);
                            cv.put("id", data.getString("id"));
                            cv.put("token", regId);
                            cv.put("enabled", enabled);
                            DB.insert("pushtoken", cv);
                        }
                    }

                    // Only forwards to the base callback, which logs the message; no local state
                    // changes on failure.
                    @Override
                    public void error(String error) {
                        super.error(error);
                    }
                });

        // Runs asynchronously; registerCall returns before the server answers.
        request.execute();
    }

    /**
     * Save new RegistrationId in shared Preferences
     */
    private static void saveRegid(@Nullable Context context, String regId) {
        // Saves the token under "regid" in the same preferences file the getters read.
        if (context == null)
            context = TCApplication.getInstance();

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PushUtil.class.toString(), 0);
            if (sp != null) {
                // commit writes synchronously, so the token is persisted before
                // registerCallForAllEvents sends it.
                sp.edit().putString("regid", regId).commit();
            }
        }
    }

    /**
     * Hands token processing to a new background thread because
     * updatePushNotificationRegistrationId must run on a worker thread. A null or empty token is
     * dropped without any processing.
     */
    public void sendRegistrationToServer(String refreshedToken) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtil.isNullOREmpty(refreshedToken))
                    processUpdatedToken(TCApplication.getInstance().getApplicationContext(), refreshedToken);
            }
        });
        mThread.start();
    }

    /**
     * Passes the token to the analytics push service first, then saves it and registers it with
     * the server for every stored event.
     */
    private void processUpdatedToken(Context context, String regId) {
        App.Dev.log("Push Util", "Token : " + regId);
        final String environment = "melvovio_demo";
        TcaGCMIntentService.onRegistered(context, regId, environment);
        updatePushNotificationRegistrationId(context, regId);
    }

    /**
     * Dispatches on the Intent's extras in a fixed order: "alert" first, then the networking
     * types, then "message". Only the first matching branch shows anything. The analytics log at
     * the end runs for every Intent, including ones that match no branch.
     */
    public static void processMessage(Context context,Intent intent){
        if(intent.hasExtra("alert")){

            String title = null;

            String body = null;

            // Stays -1 when the payload has no conversationid or fails to parse. The conversation
            // lookup then searches for id "-1".
            int conversationId = -1;

            final String alert = intent.getStringExtra("alert");

            // A non-JSON alert is caught and printed, leaving title and body null so no chat
            // notification is shown.
            try{
                //Try to Convert the alert string into JSON
                JSONObject jo = new JSONObject(alert);

                if (jo.has("title") && !jo.isNull("title"))
                {
                    title = jo.getString("title");
                }

                if (jo.has("body") && !jo.isNull("body"))
                {
                    body = jo.getString("body");
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            if(intent.hasExtra("payload")){
                final String payload = intent.getStringExtra("payload");

                try{
                    //Try to convert the payload string into JSON
                    JSONObject jo = new JSONObject(payload);
                    if(jo.has("conversationid")){
                        // parseInt throws on a non-numeric id; the exception is caught and
                        // conversationId keeps -1.
                        conversationId = Integer.parseInt(jo.getString("conversationid"));
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // A chat notification is shown only for a conversation already stored locally and only
            // when a body was found.
            if(DB.getSize("conversation", "id", ""+conversationId) > 0){
                Intent chat = new Intent(context,SplashPicker.class);
                if(body!=null){

                    // An empty or missing title falls back to the app name.
                    if (StringUtil.isNullOREmpty(title))
                    {
                        title = context.getString(R.string.app_name);
                    }

                    // The conversation id doubles as the notification id, so a new message for the
                    // same conversation reuses one id.
                    Notifications.showNotification(context, conversationId, title, body, chat, com.melvovio.naseba7855.R.drawable.icon_chat);
                }
            }
        }
        // If networking notification
        else if(isNetworkingModulePushNotification(intent)){
            // Networking pushes only notify while no activity is visible; when the app is in the
            // foreground nothing is shown here.
            if (!TCApplication.isActivityVisible()) {
                Intent notiintent = new Intent(context, SplashPicker.class);
                final String title = context.getString(R.string.app_name);
                final String message = intent.getStringExtra("summary");
                // Math.random() * 10000000 truncated gives an id from 0 to 9999999; for example
                // 0.12345678 yields 1234567.
                final int id = (int) (Math.random() * 10000000);
                Notifications.createNotification(context, notiintent, "" + id, title, message, com.melvovio.naseba7855.R.drawable.notification_ics, 0L);
            }
        } else if (intent.hasExtra("message")
                // Use global handler for custom push message
                && !TcaGCMIntentService.onMessage(context, intent, context.getString(R.string.app_name), com.melvovio.naseba7855.R.drawable.notification_ics)) {
            // Reached only when onMessage returned false, so the analytics push service did not
            // handle this message itself.
            final String message = intent.getStringExtra("message");
            Intent notiintent = new Intent(context, SplashPicker.class);
            notiintent.putExtra("notification", message);

            if (intent.hasExtra("payload")) {
                String payload = intent.getStringExtra("payload");
                JSONObject json;
                try {
                    json = new JSONObject(payload);
                    // A payload without an action key throws here. The exception is caught, and
                    // the notification still opens the splash screen with only the message extra.
                    if(json.getString("action").equals("linktomodule")) {
                        String linktomodule = json.getString("path");
                        notiintent.putExtra("linktomodule", linktomodule);
                        notiintent.putExtra("payload", payload);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Opens the database before the background sync below reads it.
            DB.openDataBase(context);
            final int id = (int) (Math.random() * 10000000);
            Notifications.createNotification(context, notiintent, "" + id, context.getString(R.string.app_name), message, com.melvovio.naseba7855.R.drawable.notification_ics, 0L);

            // Runs NotificationsFragment.sync off the calling thread so it does not block delivery
            // of the push.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NotificationsFragment.sync(context);
                }
            }).start();
        }
        // A missing payload is logged as "/pushreceived/" with an empty suffix.
        String payload = "";
        if (intent.hasExtra("payload")) {
            payload = intent.getStringExtra("payload");
        }
        TCAnalytics.log(context, "/pushreceived/" + payload, "", null);
    }

    /**
     * True only for the three networking types. The comparison is exact and case-sensitive.
     */
    private static boolean isNetworkingModulePushNotification(Intent intent){

        return intent.hasExtra("type")
                && (intent.getStringExtra("type").equals("contactExchange")
                        || intent.getStringExtra("type").equals("relationshipRequest")
                        || intent.getStringExtra("type").equals("relationshipRequestAccepted"));
    }
}
