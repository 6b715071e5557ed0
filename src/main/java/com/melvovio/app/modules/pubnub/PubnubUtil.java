/*
 * Chat messaging over PubNub for the current event: it loads the user's conversations from the
 * server, subscribes to their PubNub channels and registers them for GCM push, publishes outgoing
 * messages with push payloads, and stores incoming and history messages in the local
 * conversationmessage table. Loading runs as GetChannelsTask, which on success starts
 * getChannelsHistoryTask to fetch each channel's history from the last stored message on. Progress
 * is announced by local broadcasts whose action is the package name plus one of the status
 * constants. Incoming messages pass through insertMessage, which skips duplicates, and
 * updateLastMessages then refreshes a conversation's preview, author and unread count. The static
 * currentConversationId marks messages of the open conversation as read, and static counters track
 * how many history requests have answered.
 */
package com.melvovio.app.modules.pubnub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.pubnub.TCSubscribeCallback;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class for any operations that are related to pubnub
 */
public class PubnubUtil implements BackgroundTaskUtil.IBackgroundTask {

    /**
     * Id of the conversation currently on screen, or null; while it is set, insertMessage marks
     * every message arriving for this conversation as already read.
     */
    public static String currentConversationId = null;
    /**
     * Status suffixes for local broadcasts: sendBroadCast and registerReceiver both prefix them
     * with the package name and a dot, so a receiver matches only when registered with the same
     * constant that is sent.
     */
    public static final String MESSAGE_RECEIVED = "TC.PUBNUB.message_received";
    public static final String LOADING_CHANNELS_COMPLETED = "TC.PUBNUB.loading_channels_completed";
    public static final String LOADING_CHANNELS_STARTED = "TC.PUBNUB.loading_channels_started";
    public static final String LOADING_CHANNELS_ERROR = "TC.PUBNUB.loading_channels_error";

    /**
     * A null context registers nothing. The filter action built here, for example
     * <package>.TC.PUBNUB.loading_channels_completed, is the same string sendBroadCast puts on its
     * intents, and it goes through LocalBroadcastManager, so only broadcasts sent inside this app
     * process reach the receiver.
     */
    public static void registerReceiver(@Nullable Context context, String status, BroadcastReceiver receiver) {
        if(context != null) {
            String packagename = context.getPackageName();
            IntentFilter filter = new IntentFilter(packagename + "." + status);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    /**
     * Static synchronized, so it holds the PubnubUtil class lock, the same monitor the history
     * callbacks use for their counter; two concurrent inserts cannot both pass the duplicate check
     * for one message. Non-object elements are ignored, and a missing messageConversationId or
     * messageTimestamp throws a JSONException, which is caught so that message is dropped.
     */
    public static synchronized void insertMessage(@NonNull Context context,  JsonElement jsonElement) {
        try {
            if(jsonElement.isJsonObject()) {
                JSONObject msg = new JSONObject(jsonElement.toString());
                String messageConversationId = msg.getString("messageConversationId");
                String messageBody = null;
                String messagePayload = null;
                String messageSenderRegistrantId = null;
                if(msg.has("messageSenderId")) {
                    messageSenderRegistrantId = msg.getString("messageSenderId");
                }

                if(msg.has("messageBody")) {
                    messageBody = msg.getString("messageBody");
                }
                if(msg.has("messagePayload")) {
                    messagePayload = msg.getString("messagePayload");
                }

                ContentValues cv = new ContentValues();

                // Absent fields are stored as null; sendPubnubMessage leaves them out of the
                // published JSON because org.json removes a key whose value is put as null.
                cv.put("messagebody", messageBody);
                cv.put("messagepayload", messagePayload);
                cv.put("senderid", messageSenderRegistrantId);
                // A message without an image gets an empty string rather than null.
                if(msg.has("messageImageUrl")){
                    cv.put("imageurl", msg.getString("messageImageUrl"));
                }else{
                    cv.put("imageurl", "");
                }

                // The event id is copied from the locally stored conversation; if that
                // conversation is not in the database yet, the column is left out.
                TCObject conversation = DB.getFirstObject("conversation", "id", messageConversationId);
                if(conversation.has("eventid")) {
                    cv.put("eventid", conversation.get("eventid"));
                }

                TCObject receiver = UserModule.getRegistrant(context);

                // Normalises the timestamp so that the same message always yields the same text
                // for the duplicate check. Example: "1500000000" parses to 1.5E9, String.valueOf
                // gives "1.5E9", and BigDecimal turns that back into "1500000000"; 1500000000.50
                // becomes "1500000000.5".
                double timestamp = msg.getDouble("messageTimestamp");
                String stringTimestamp = new BigDecimal(String.valueOf(timestamp)).stripTrailingZeros().toPlainString();
                cv.put("timestamp", stringTimestamp);

                cv.put("conversationid", messageConversationId);

                // Own messages and messages for the conversation on screen count as read;
                // everything else is stored unread and feeds unreadcount in updateLastMessages.
                if(receiver.get("id", "").equals(messageSenderRegistrantId) || (currentConversationId != null && currentConversationId.equals(messageConversationId))) {
                    cv.put("read", "1");
                } else {
                    cv.put("read", "0");
                }

                // Timestamp, sender and conversation together identify a message, so a message
                // already received live is not inserted again when history replays it.
                if(!checkMessageExist(stringTimestamp, messageSenderRegistrantId, messageConversationId)) {
                    DB.insert("conversationmessage", cv);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when at least one stored row matches all three values exactly as text, which is
     * why insertMessage compares and stores the normalised timestamp string.
     */
    public static boolean checkMessageExist(String stringTimestamp, String messageSenderRegistrantId, String messageConversationId) {
        List<TCObject> tcObjectList = DB.getQueryFromDb("SELECT * FROM conversationmessage WHERE timestamp = '"+sqlEscape(stringTimestamp)+"' AND senderid = '"+sqlEscape(messageSenderRegistrantId)+"' AND conversationid = '"+sqlEscape(messageConversationId)+"'");
        return tcObjectList.size() > 0;

    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String sqlEscape(String value) {
        // String.valueOf turns a null argument into the text null, so it compares against that
        // word rather than against SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }



    /**
     * sendMessage, sendImage and sendPayload differ only in which of body, image URL and payload
     * they pass on; the others go as null and are absent from the published message.
     */
    public static void sendMessage(@NonNull TCActivity activity, String channelId, String message) {
        sendPubnubMessage(activity,message,null,null,channelId);
    }

    public static void sendImage(@NonNull TCActivity activity, String channelId, String imageUrl, String message) {
        sendPubnubMessage(activity, message, imageUrl, null, channelId);
    }

    public static void sendPayload(@NonNull TCActivity activity, String channelId, String payload) {
        sendPubnubMessage(activity, null, null, payload, channelId);
    }


    /**
     * Prefixed to notification bodies and conversation previews to mark messages that carry an
     * image.
     */
    private static final String CAMERA_EMOJI = "📷";

    /**
     * Builds one JSON message holding the chat fields plus pn_apns and pn_gcm sections, which the
     * PubNub push gateway delivers as APNs and GCM notifications, and publishes it on the
     * conversation's pubnubchannelid. Nothing is written to the local database here.
     */
    private static void sendPubnubMessage(@NonNull TCActivity activity, String messageBody, String imageUrl, String payload, String channelId) {
        TCObject channel = DB.getFirstObject("conversation", "id", channelId);

        TCObject sender = UserModule.getRegistrant(activity);
        final String senderRegistrantId = sender.get("id");
        // Seconds since the epoch as text, for example "1500000000"; insertMessage normalises it
        // and the history task multiplies stored dates in this unit into timetokens.
        Long ctm = System.currentTimeMillis()/1000;
        final String timestamp = ctm.toString();

        // The title is the sender's first and last name, with " @ " and the conversation name
        // added only for a named conversation that has no one_on_one_registrant_id; one-on-one
        // conversations never show a name even if one is set.
        String notificationTitle = "";
        if(channel.has("one_on_one_registrant_id")) {
            notificationTitle = sender.get("firstname", "") + " " + sender.get("name", "");
        } else if(channel.has("name")) {
            notificationTitle = sender.get("firstname", "") + " " + sender.get("name", "") + " @ " + channel.get("name", "");
        } else {
            notificationTitle = sender.get("firstname", "") + " " + sender.get("name", "");
        }

        String notificationBody = messageBody;
        // The notification body gets the camera prefix only when a non-empty image URL is present.
        if(imageUrl != null && !imageUrl.isEmpty()) {
            notificationBody = CAMERA_EMOJI + messageBody;
        }
        JSONObject message = new JSONObject();
        try {
            // A null value removes the key in org.json, so an absent body, image or payload is
            // simply missing from the published message.
            message.put("messageBody", messageBody);
            message.put("messageImageUrl", imageUrl);
            message.put("messagePayload", payload);
            message.put("messageSenderId", senderRegistrantId);
            message.put("messageTimestamp", timestamp);
            message.put("messageConversationId", channelId);


            // payload for the push notifications on ios and android
            JSONObject pnApns = new JSONObject();
            // iOS receives the title and body under aps.alert and the conversation id under
            // aps.payload.
            JSONObject aps = new JSONObject();
            JSONObject alert = new JSONObject();
            alert.put("title", notificationTitle);
            alert.put("body", notificationBody);
            aps.put("alert", alert);

            JSONObject joPayload = new JSONObject();
            joPayload.put("conversationid",channelId);
            aps.put("payload", joPayload);

            pnApns.put("aps", aps);

            message.put("pn_apns", pnApns);

            // The Android section reuses the same alert object but carries the message payload,
            // not the conversation id.
            JSONObject pnGcm = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("alert", alert);
            data.put("payload", payload);

            pnGcm.put("data", data);

            message.put("pn_gcm", pnGcm);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The org.json text is parsed again into a Gson JsonElement, the form passed to the PubNub
        // publish call.
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(message.toString());

        // Without a PubNub client nothing is sent and the caller gets no error; the publish result
        // is not acted on.
        if(TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().publish().channel(channel.get("pubnubchannelid")).message(jsonElement).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if(!status.isError()) {
                    }

                }
            });
        }
    }

    /**
     * A Get_Channel_Task still running through BackgroundTaskUtil is stopped first, then a
     * GetChannelsTask without a loading callback starts, so results arrive only as local
     * broadcasts. A null activity, missing client or null application context does nothing.
     */
    public static void getChannels(@Nullable  TCActivity activity) {
        if(activity !=null) {
            if(TCApplication.getPubNub() != null) {
                Context context = activity.getApplicationContext();
                if (context != null) {
                    if(BackgroundTaskUtil.isOperationGoingOn("Get_Channel_Task")) {
                        BackgroundTaskUtil.stopOperation("Get_Channel_Task");
                    }
                    new GetChannelsTask(activity, null).execute();
                }
            }
        }
    }

    /**
     * Instance variant: runs the same channel load through BackgroundTaskUtil under the id
     * Get_Channel_Task and hands extras on to performTask.
     */
    public void getChannels(@Nullable Context context, Object extras) {
        if (context != null) {
            if(TCApplication.getPubNub() != null) {
                BackgroundTaskUtil.performOperation(this, "Get_Channel_Task", extras);
            }
        }
    }

    /**
     * Recomputes a conversation's preview from its newest stored message. "timestamp +0" makes
     * SQLite order numerically, so "1000" sorts after "999" instead of before it as text would. A
     * message with no body but a payload is previewed by the linked item's title, and an image
     * adds the camera prefix. The unread count is rewritten even when the conversation has no
     * messages.
     */
    public static void updateLastMessages(Context context, String channel) {
        TCObject lastmessage = DB.getFirstObject("conversationmessage", "conversationid", channel, "timestamp +0 DESC");
        TCObject sender = DB.getFirstObject("registrant", "id", lastmessage.get("senderid"));
        ContentValues values = new ContentValues();
        if (lastmessage.has("timestamp")) {
            String lastMsg = lastmessage.get("messagebody");
            if (lastMsg == null || lastMsg.equals("")) {
                if (lastmessage.has("messagepayload")) {
                    // The payload names a shared item; its title becomes the preview and stays
                    // null if the item cannot be found locally.
                    LinkedMessageObject lmo = new LinkedMessageObject(context, lastMsg, lastmessage.get("messagepayload"));
                    lastMsg = lmo.title;
                }
            }
            // if has an image (add the little camera)
            if (lastmessage.has("imageurl")) {
                // With an image the preview is the camera alone when there is no text, otherwise
                // camera, space and text.
                if (lastMsg == null)
                    lastMsg = CAMERA_EMOJI;
                else lastMsg = CAMERA_EMOJI + " " + lastMsg;
            }

            values.put("lastmessage", lastMsg);
            values.put("lastmessagedate", lastmessage.get("timestamp", "0"));
        }

        // The author is set only when the sender exists in the local registrant table; otherwise
        // the author column is left out of the update.
        if (sender.has("firstname"))
            values.put("lastmessageauthor",
                    sender.get("firstname") + " " + sender.get("name"));

        // The key argument carries an extra condition, so only rows with read = '0' in this
        // conversation are counted.
        values.put("unreadcount", DB.getSize("conversationmessage", "read = '0' AND conversationid", channel));
        DB.update("conversation", values, "id = '" + sqlEscape(channel) + "'");
    }

    /**
     * preTask, postTask and cancelTask do nothing; all the work happens in performTask.
     */
    @Override
    public void preTask(String id) {

    }

    /**
     * Runs on the BackgroundTaskUtil worker. For Get_Channel_Task it reloads and subscribes the
     * channels and, only if that returned true, casts the extras to PNMessageResult and hands them
     * to TCSubscribeCallback.processMessage. Always returns null.
     */
    @Override
    @Nullable
    public Object performTask(@NonNull String id, Object object) {
        switch (id) {
            case "Get_Channel_Task":
                if(performGetChannel(getContext(), TCApplication.getPubNub())) {
                    TCSubscribeCallback.processMessage(getContext(), (PNMessageResult) object);
                }
                break;
        }
        return null;
    }

    @Override
    public void postTask(String id, Object output) {

    }

    @Override
    public void cancelTask(String id, Object extras) {

    }

    @Override
    public Context getContext() {
        // The application context is used, so the work does not depend on any activity staying
        // alive.
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * Fetches the event's conversations from conversation/get, stores each one, then subscribes to
     * the pubnubchannelid of every locally stored conversation of the event plus the registrant's
     * personal channel, and registers the same channels for GCM push. Returns false when no event
     * is selected or the response is not valid JSON; a non-200 status still returns true after
     * subscribing what is stored.
     */
    private static boolean performGetChannel(@NonNull Context context, @NonNull PubNub pubNub) {
        String eventid = Event.getInstance().getId();
        TCObject registrant = UserModule.getRegistrant(context);
        String registrantId = registrant.get("id");
        if (!StringUtil.isNullOREmpty(eventid)) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", eventid));
            params.add(new BasicNameValuePair("registrantid", registrantId));

            String json = Internet.request("conversation/get", params, context, true);

            Log.v("FRD_PUB", "Conversation/get");

            try {
                JSONObject response = new JSONObject(json);
                // Only a 200 status updates the local conversations; any other status falls
                // through to subscribing the conversations already stored.
                if(response.has("status") && response.getString("status").equals("200")) {

                    JSONArray data = response.getJSONArray("data");
                    for(int i=0; i<data.length(); i++) {
                        JSONObject conversation = data.getJSONObject(i);
                        Parser.conversationJSONToDb(conversation, UserModule.getUserRegistrantId(context));
                    }
                }

                // The channel list comes from the database, not from the response, so
                // conversations stored earlier for this event are included too.
                List<TCObject> melvovioSubscriptions = DB.getListFromDb("conversation", "eventid", eventid);
                List<String> melvovioSubscriptionIds = new ArrayList<>();
                for(TCObject subscription:melvovioSubscriptions) {
                    melvovioSubscriptionIds.add(subscription.get("pubnubchannelid"));
                }
                // The personal channel is appended, so it is subscribed and registered for push
                // together with the conversations.
                if(registrant.has("pubnubchannelid")) {
                    melvovioSubscriptionIds.add(registrant.get("pubnubchannelid"));
                }

                SubscribeBuilder builder = pubNub.subscribe();
                builder.channels(melvovioSubscriptionIds);
                builder.execute();

                // The GCM registration id from PushUtil is the device id under which push is added
                // for all these channels.
                String regId = PushUtil.getRegId(context);

                pubNub.addPushNotificationsOnChannels()
                        .channels(melvovioSubscriptionIds)
                        .pushType(PNPushType.GCM)
                        .deviceId(regId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                            }
                        });

                return true;
            } catch (JSONException e) {
                App.Dev.log("Pubnub", "Error while getting channels : "+e.getMessage());
            }
        }
        return false;
    }

    /**
     * Shared state of getChannelsHistoryTask: historyCounter counts channels whose history request
     * has finished, historyMax is the number of channels requested, and completion is announced
     * when they become equal. historyTaskRunning keeps a second history task from running while
     * one is marked active.
     */
    protected static int historyCounter = 0;
    protected static int historyMax = 0;
    protected static boolean historyTaskRunning = false;

    /**
     * Fetches history from PubNub for every local conversation plus the registrant's personal
     * channel, stores new messages and broadcasts LOADING_CHANNELS_COMPLETED once every channel
     * has answered. Requests are asynchronous, so doInBackground returns as soon as all of them
     * are issued and the callbacks run later.
     */
    private static class getChannelsHistoryTask extends AsyncTask<Void, String, Boolean> {
        TCActivity activity;

        public getChannelsHistoryTask(TCActivity activity) {
            this.activity = activity;
        }

        @Override
        @NonNull
        protected Boolean doInBackground(Void... nothing) {
            if(activity != null) {
                if(TCApplication.getPubNub() != null) {

                        List<TCObject> conversations = DB.getListFromDb("conversation");

                        // An extra entry so the personal channel is fetched with the rest; it has
                        // no id, so updateLastMessages is called with a null conversation id for
                        // it.
                        TCObject personalChannel = new TCObject();
                        TCObject registrant = UserModule.getRegistrant(activity);
                        personalChannel.vars.put("name", "personal channel");
                        personalChannel.vars.put("lastmessagedate", registrant.get("pubnubchannellastmessagedate"));
                        personalChannel.vars.put("pubnubchannelid", registrant.get("pubnubchannelid"));

                        conversations.add(personalChannel);

                        historyCounter = 0;

                        Log.v("FRD_REF", "history counter = " + String.valueOf(historyCounter));
                        // Set before any request is issued, so an early callback compares against
                        // the final total, which is at least one because the personal channel
                        // entry is always added.
                        historyMax = conversations.size();

                        historyCounter = 0;

                        for (final TCObject conversation : conversations) {
                            try {
                                // lastmessagedate is in seconds; multiplying by 10,000,000 turns
                                // it into a PubNub timetoken, which counts ten-millionths of a
                                // second. Example: "1500000000.5" becomes 15000000005000000. A
                                // missing date gives 0.
                                String ss = conversation.get("lastmessagedate");
                                long lastMessageTimestamp;

                                if(ss == null){
                                    lastMessageTimestamp = 0;
                                } else {
                                    double d = (Double.valueOf(ss) * 10000000);
                                    lastMessageTimestamp = new Double(d).longValue();
                                }


                                // History is bounded by the last stored message's timetoken and
                                // requested with reverse(true), oldest first, so messages are
                                // inserted in time order; any already stored are skipped by
                                // insertMessage.
                                TCApplication.getPubNub().history()
                                        .channel(conversation.get("pubnubchannelid"))
                                        .end(lastMessageTimestamp)
                                        .reverse(true)
                                        .async(new PNCallback<PNHistoryResult>() {
                                            @Override
                                            public void onResponse(PNHistoryResult result, PNStatus status) {
                                                // Only a non-null result advances the counter and
                                                // sends the broadcasts.
                                                if (result != null) {
                                                    try {
                                                        Log.v("FRD_PUB_LIFE", "Async loop iteration: " + String.valueOf(historyCounter) + " / " + String.valueOf(historyMax));

                                                        List<PNHistoryItemResult> messages = result.getMessages();
                                                        // Inserting the messages and updating the preview
                                                        // are caught separately, so a failure in one still
                                                        // lets the other run and the counter advance.
                                                        for (PNHistoryItemResult message : messages) {
                                                            insertMessage(activity, message.getEntry());
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        updateLastMessages(activity, conversation.get("id"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    boolean historyDone;
                                                    // Increment and comparison happen under the class
                                                    // lock, so two callbacks finishing together cannot
                                                    // both see, or both miss, the final count.
                                                    synchronized (PubnubUtil.class) {
                                                        historyCounter++;
                                                        historyDone = historyCounter == historyMax;
                                                    }

                                                    if (historyDone) {
                                                        sendBroadCast(activity, LOADING_CHANNELS_COMPLETED);
                                                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                                                    }

                                                    // Every answered channel, not only the last, asks
                                                    // the launcher to refresh module type 101.
                                                    Bundle extra = new Bundle();
                                                    extra.putString("MODULE_TYPE_ID", "101");
                                                    ApplicationUtil.sendLocalBroadCast(activity.getApplicationContext(), activity.getPackageName() + "ACTION_UPDATE_LAUNCHER", extra);
                                                }

                                             }
                                        });
                                if (historyCounter >= historyMax) {
                                }
                            } catch (Exception e) {
                                // A channel whose request could not be built, for example because
                                // lastmessagedate is not numeric, is counted as finished so the
                                // completion broadcast can still be reached.
                                Log.v("FRD_PUB_LIFE", "Async loop iteration: " + String.valueOf(historyCounter) + " / " + String.valueOf(historyMax) + " THREW ERROR");
                                e.printStackTrace();
                                updateLastMessages(activity, conversation.get("id"));
                                boolean historyDone;
                                synchronized (PubnubUtil.class) {
                                    historyCounter++;
                                    historyDone = historyCounter == historyMax;
                                }
                                if(historyDone) {
                                    sendBroadCast(activity, LOADING_CHANNELS_COMPLETED);
                                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                                }
                            }
                        }

                }
            }

            return true;
        }

        /**
         * A second task started while the flag is set cancels itself before doInBackground runs;
         * AsyncTask then calls onCancelled instead of onPostExecute, so the flag stays set for the
         * task that owns it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(historyTaskRunning) {
                cancel(true);
            } else {
                historyTaskRunning = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            // Cleared once all requests have been issued, not when their callbacks have returned.
            historyTaskRunning = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Loads and subscribes channels in the background and reports through local broadcasts and the
     * optional LoadingCallback; on success it starts the history task unless one is marked
     * running. Listeners can therefore receive LOADING_CHANNELS_COMPLETED twice, once here and
     * once when history finishes.
     */
    public static class GetChannelsTask extends AsyncTask<Void, String, Boolean> {
        TCActivity activity;
        LoadingInterfaces.LoadingCallback loadingCallback;

        public GetChannelsTask(TCActivity activity, LoadingInterfaces.LoadingCallback callback) {
            this.activity = activity;
            loadingCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            Boolean result = false;

            if (activity == null) {
                result = false;
            } else {
                if (TCApplication.getPubNub() == null) {
                    result = false;
                } else {
                    Context context = activity.getApplicationContext();
                    if (context == null) {
                        result = false;
                    } else {
                        result = performGetChannel(context, TCApplication.getPubNub());
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before loading starts, so listeners and the callback see the
            // start before any result.
            super.onPreExecute();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                if (context != null) {
                    sendBroadCast(context, LOADING_CHANNELS_STARTED);
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }
                if(loadingCallback != null) {
                    loadingCallback.loadingStarted();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            if(ok) {
                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        sendBroadCast(context, LOADING_CHANNELS_COMPLETED);
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");
                        // The flag is checked here and again in the history task's onPreExecute,
                        // which cancels a duplicate that slips through.
                        if (!historyTaskRunning) {
                            new getChannelsHistoryTask(activity).execute();
                        }
                    }
                    if(loadingCallback != null) {
                        loadingCallback.loadingCompleted();
                    }
                }
            } else {

                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        sendBroadCast(context, LOADING_CHANNELS_ERROR);
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }
                    if(loadingCallback != null) {
                        loadingCallback.loadingError("Something went wrong");
                    }
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Builds the action as package name, dot and status, matching the filter made by
     * registerReceiver, and adds the package name as an extra. A null context sends nothing.
     */
    private static void sendBroadCast(@Nullable Context context, String status) {
        if(context != null) {
            String packagename = context.getPackageName();
            Intent intent = new Intent(packagename + "." + status);
            intent.putExtra("package", packagename);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Subscribes to one channel and registers it for GCM push; CreateNewOneOnOneChatTask calls it
     * for a newly created conversation. A null id or missing PubNub client does nothing.
     */
    public static void subscribeToASingleChannel(TCActivity tcActivity, @Nullable String pubnubchannelid) {
        if(pubnubchannelid != null) {
            if(TCApplication.getPubNub() != null) {
                List<String> melvovioSubscriptionIds = new ArrayList<>();
                melvovioSubscriptionIds.add(pubnubchannelid);
                SubscribeBuilder builder = TCApplication.getPubNub().subscribe();
                builder.channels(melvovioSubscriptionIds);
                builder.execute();

                String regId = PushUtil.getRegId(tcActivity);

                TCApplication.getPubNub().addPushNotificationsOnChannels()
                        .channels(melvovioSubscriptionIds)
                        .pushType(PNPushType.GCM)
                        .deviceId(regId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                            }
                        });
            }
        }
    }

    /**
     * Creates a one-on-one conversation on the server with a new random UUID as its PubNub
     * channel, stores the returned conversation, subscribes to its channel and reports the new id
     * to the callback.
     */
    public static class CreateNewOneOnOneChatTask extends AsyncTask<Void, String, String> {

        TCActivity activity;
        String registrantId;
        @Nullable
        String newConversationId = null;
        LoadingInterfaces.CreateConversationCallback loadingCallback;

        public CreateNewOneOnOneChatTask(TCActivity activity, String registrantId, LoadingInterfaces.CreateConversationCallback loadingCallback) {
            this.activity = activity;
            this.registrantId = registrantId;
            this.loadingCallback = loadingCallback;
        }

        @Override
        @Nullable
        protected String doInBackground(Void... nothing) {
            String error = null;
            if(activity != null) {
                UserModule.getRegistrant(activity);
                // The registrant is sent as a bracketed list, so registrantId 42 gives "[42]".
                String registrants = "["+registrantId+"]";
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                params.add(new BasicNameValuePair("registrantid", UserModule.getRegistrant(activity).get("id")));
                String uuid = UUID.randomUUID().toString();
                params.add(new BasicNameValuePair("pubnubchannelid", uuid));
                params.add(new BasicNameValuePair("registrants",registrants));

                String json = Internet.request("conversation/add", params, activity);

                try {
                    JSONObject response = new JSONObject(json);
                    if(response.has("status") && response.getString("status").equals("200")) {
                        JSONObject data = response.getJSONObject("data");
                        Parser.conversationJSONToDb(data, UserModule.getUserRegistrantId(activity));
                        if(data.has("id")) {
                            // The id is read as an int and turned back into text for the database
                            // lookup and the intent extra.
                            newConversationId = data.getInt("id")+"";
                        }
                        String pubnubChannelId = null;
                        if(data.has("pubnubchannelid")) {
                            pubnubChannelId = data.getString("pubnubchannelid");
                        }
                        // Uses the channel id from the response, which may be null;
                        // subscribeToASingleChannel ignores a null.
                        subscribeToASingleChannel(activity, pubnubChannelId);
                    }
                } catch (JSONException e) {
                    // The error text is returned, but onPostExecute decides success by
                    // newConversationId instead.
                    error = "Something went wrong";
                }
                if(newConversationId != null) {
                }
            }
            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loadingCallback != null) {
                loadingCallback.loadingStarted();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Success is judged only by whether a conversation id was parsed, so a non-200
            // response also ends in loadingError.
            super.onPostExecute(error);
            if(loadingCallback != null) {
                if(newConversationId != null) {
                    loadingCallback.loadingCompleted(newConversationId);
                } else {
                    loadingCallback.loadingError("Something went wrong, this should not happen");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Opens the existing one-on-one conversation with the given registrant or creates one first.
     * An existing conversation must be unnamed, list the registrant as a joined participant and
     * not be matched through the current user's own row. When none exists and the activity is not
     * a TCActivity, nothing happens.
     */
    public static void openOrCreateOneOnOneMessage(@NonNull FragmentActivity activity, @NonNull String registrantId, @Nullable ProgressDialog loading, @Nullable Fragment fragmentToClose) {
        String conversationId = null;
        String query = "SELECT Conversation.* FROM Conversation INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid WHERE Registrant.id != '" + sqlEscape(UserModule.getUserRegistrantId(activity.getApplicationContext())) + "' AND (Conversation.name IS NULL OR Conversation.name = '') AND ConversationParticipant.status = 'joined' AND ConversationParticipant.registrantid = '"+sqlEscape(registrantId)+"' LIMIT 1";
        List<TCObject> conversationParticipants = DB.getQueryFromDb(query);
        // The query returns at most one row; the loop keeps it only if it has an id and no name.
        for (TCObject participant : conversationParticipants) {
            String cId = participant.get("id");
            if (participant.has("id") && !participant.has("name")) {
                conversationId = cId;
            }
        }

        if(activity != null) {
            if(conversationId == null) {
                if(activity instanceof TCActivity) {
                    // The progress dialog is shown on start and dismissed on success or error; on
                    // success the new conversation is loaded to build its title, the optional
                    // fragment is closed and the conversation screen opens.
                    new CreateNewOneOnOneChatTask((TCActivity) activity, registrantId, new LoadingInterfaces.CreateConversationCallback() {
                        @Override
                        public void loadingStarted() {
                            if(loading != null) {
                                if(!loading.isShowing()) {
                                    loading.show();
                                }
                            }
                        }

                        @Override
                        public void loadingCompleted(String conversationid) {
                            if (loading != null) {
                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                            TCObject conversation = DB.getFirstObject("conversation", "id", conversationid);
                            Intent intent = new Intent();
                            intent.putExtra("id", conversationid);
                            if(fragmentToClose != null) {
                                Navigation.finish(fragmentToClose);
                            }
                            Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION, StringUtil.getConversationName(conversation));
                        }

                        @Override
                        public void loadingError(String error) {
                            if(loading != null) {
                                if(loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                        }
                    }).execute();
                }
            } else {
                // For an existing conversation the title comes from the other registrant's name
                // rather than from StringUtil.getConversationName.
                TCObject registrant = DB.getFirstObject("registrant", "id", registrantId);
                String title = registrant.get("firstname", "") + " " + registrant.get("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);
                if(fragmentToClose != null) {
                    Navigation.finish(fragmentToClose);
                }
                Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION, title);
            }
        }
    }

    /**
     * Describes an item shared in a message, resolved from its payload against local module
     * tables: title, subtitle, image, icon and up to three initials. Fields stay null, and iconId
     * 0, when the payload or launcher cannot be resolved.
     */
    public static class LinkedMessageObject {

        public String title;
        public String subtitle;
        public String imageurl;
        public String moduleTypeId;
        @DrawableRes
        public int iconId;
        public String initials;

        public LinkedMessageObject(Context c, String messagebody, String messagepayload) {

            // Strips the markers and splits on "/": "path:launcherId:12/detailId:34" becomes
            // ["12", "34"]. Any other number of parts leaves every field unset.
            final String[] split = messagepayload.replace("path:launcherId:", "").replace("detailId:", "").split("/");

            if (split.length == 2) {
                final String launcherId = split[0];
                final String detailId = split[1];

                TCObject launcher = DB.getFirstObject("launchers", "id", launcherId);
                // The launcher's module type selects which table the detail id is looked up in.
                moduleTypeId = launcher.get("moduletypeid");

                if (moduleTypeId == null) {
                    // The launcher is not stored locally, so the item cannot be described.
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_EXHIBITORS))) {
                    TCObject ex = DB.getFirstObject(ModuleUtil.TABLE_EXHIBITORS, "id", detailId);
                    title = ex.get("name");
                    subtitle = ex.get("booth");
                    imageurl = ex.get("imageurl");
                    iconId = R.drawable.icon_share_exhibitor;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS))) {
                    TCObject session = DB.getFirstObject(ModuleUtil.TABLE_SESSIONS, "id", detailId);
                    title = session.get("name");
                    subtitle = Dateparser.toDate(c, session.get("date"), "dd/MM/yyyy") + " " + session.get("starttime") + " - " + session.get("endtime");
                    imageurl = session.get("imageurl");
                    iconId = R.drawable.icon_share_session;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPEAKERS))) {
                    TCObject speaker = DB.getFirstObject(ModuleUtil.TABLE_SPEAKERS, "id", detailId);
                    title = speaker.get("name");
                    subtitle = speaker.get("company");
                    imageurl = speaker.get("imageurl");
                    iconId = R.drawable.icon_share_speaker;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPONSORS))) {
                    TCObject sponsor = DB.getFirstObject(ModuleUtil.TABLE_SPONSORS, "id", detailId);
                    title = sponsor.get("name");
                    imageurl = sponsor.get("imageurl");
                    iconId = R.drawable.icon_share_sponsor;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_ATTENDEES))) {
                    TCObject attendee = DB.getFirstObject(ModuleUtil.TABLE_ATTENDEES, "id", detailId);
                    title = attendee.get("firstname") + " " + attendee.get("name");
                    subtitle = attendee.get("company");
                    imageurl = attendee.get("imageurl");
                    iconId = R.drawable.icon_share_contact;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES))) {
                    TCObject place = DB.getFirstObject(ModuleUtil.TABLE_PLACES, "id", detailId);
                    title = place.get("title");
                    imageurl = place.get("imageurl");
                    iconId = R.drawable.icon_share_places;
                } else if (moduleTypeId.equals("102")) {
                    iconId = R.drawable.icon_acces_denied;
                    subtitle = messagebody;
                }

                if(!StringUtil.isNullOREmpty(title)) {

                    // First letters of up to three non-empty words, upper-cased: "John van Doe"
                    // gives "JVD", and a double space yields an empty word that is skipped.
                    String words[] = title.split(" ");
                    initials = "";
                    for (String word : words) {
                        if (initials.length() < 3 && word.length() > 0) {
                            initials += word.charAt(0);
                        }
                    }
                    initials = initials.toUpperCase();
                }
            }
        }


    }


}
