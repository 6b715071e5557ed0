/*
 * Turns incoming PubNub chat messages into local app updates; the status, presence and other event
 * callbacks take no action. message() passes each payload, with the context given to the
 * constructor, to the static processMessage. It reads a notification title and body from the
 * "pn_apns.aps.alert" block and looks up the conversation and sender in the local DB. An unknown
 * conversation is handed to PubnubUtil.getChannels; a known one gets the message stored, its last
 * messages refreshed, maybe a notification, and two local broadcasts.
 */
package com.melvovio.app.utils.pubnub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

public class TCSubscribeCallback extends SubscribeCallback {

    private Context context;

    public TCSubscribeCallback(Context c) {
        this.context = c;
    }

    @Override
    public void status(PubNub pubnub, @NonNull PNStatus status) {
        if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
            // This event happens when radio / connectivity is lost
        } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
            if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                // Connect event. You can do stuff like publish, and know you'll get it.
                // Or just use the connected event to confirm you are subscribed for
                // UI / internal notifications, etc
            }
        } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {

        } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {

        }
    }

    @Override
    public void message(PubNub pubnub, @NonNull PNMessageResult message) {
        processMessage(context, message);
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }

    // Events of the PubNub features this app does not use (the SDK asks for a handler of each)
    @Override
    public void signal(PubNub pubnub, com.pubnub.api.models.consumer.pubsub.PNSignalResult signal) {}
    @Override
    public void uuid(PubNub pubnub, com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult uuid) {}
    @Override
    public void channel(PubNub pubnub, com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult channel) {}
    @Override
    public void membership(PubNub pubnub, com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult membership) {}
    @Override
    public void messageAction(PubNub pubnub, com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult action) {}
    @Override
    public void file(PubNub pubnub, com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult file) {}

    public static void processMessage(@NonNull Context context, @NonNull PNMessageResult message) {
        try {

            JsonElement element = message.getMessage();

            // The Gson element is re-parsed as an org.json object, so a payload that is not a JSON
            // object throws here and the catch below drops the message.
            JSONObject msg = new JSONObject(element.toString());

            String msgTitle = null;
            String msgBody = null;

            // Each level is checked with has(), but getJSONObject still throws if "aps" or "alert"
            // holds a plain string, and that abandons the whole message. The title and body stay
            // null when absent or JSON null.
            if (msg.has("pn_apns")) {
                JSONObject apns = msg.getJSONObject("pn_apns");
                if (apns.has("aps")) {
                    JSONObject aps = apns.getJSONObject("aps");
                    if (aps.has("alert")) {
                        JSONObject alert = aps.getJSONObject("alert");
                        if (alert.has("title") && !alert.isNull("title")) {
                            msgTitle = alert.getString("title");
                        }

                        if (alert.has("body") && !alert.isNull("body")) {
                            msgBody = alert.getString("body");
                        }
                    }
                }
            }

            // optString never returns null; a missing key gives an empty string, so the null check
            // on messageSenderId always passes.
            String messageConversationId = msg.optString("messageConversationId");
            String messageSenderId = msg.optString("messageSenderId");
            String messageBody = msg.optString("messageBody");

            TCObject conversation = DB.getFirstObject("conversation", "id", messageConversationId);
            TCObject registrant = DB.getFirstObject("registrant", "id", messageSenderId);

            // For an unknown conversation nothing is stored here; the original message goes to
            // PubnubUtil.getChannels instead.
            if (!conversation.has("id")) { // new conversation
                PubnubUtil pubnubUtil = new PubnubUtil();
                pubnubUtil.getChannels(context.getApplicationContext(), message);
            } else {

                int newCount = Integer.parseInt(conversation.get("unreadcount", "0")) + 1;
                // A conversation id that is not numeric throws NumberFormatException. The catch
                // then skips storing and broadcasting. The parsed value is used as the
                // notification id.
                int cId = Integer.parseInt(messageConversationId);

                // Check if message is from self
                boolean isMessageFromSelf = false;
                if (messageSenderId != null) {
                    final String registrantId = UserModule.getUserRegistrantId(context);
                    isMessageFromSelf = messageSenderId.equals(registrantId);
                }

                // A notification needs an unmuted conversation ("muted" defaults to "0"), a sender
                // other than the current user, and an APNs body. A missing title is passed on as
                // null.
                if (conversation.has("id") && conversation.get("muted", "0").equals("0") && !isMessageFromSelf && msgBody != null) {

                    Intent clickIntent = new Intent(context, SplashPicker.class);

                    Notifications.showNotification(context, cId, msgTitle, msgBody, clickIntent, R.drawable.icon_chat);

                }

                if (conversation.has("id")) {

                    // The raw Gson payload is stored, not the parsed JSONObject.
                    PubnubUtil.insertMessage(context, message.getMessage());

                    PubnubUtil.updateLastMessages(context, messageConversationId);

                    Bundle b = new Bundle();
                    b.putString("conversationid", messageConversationId);
                    // Listeners receive the action "<package>.TC.PUBNUB.message_received" with the
                    // conversation id under "conversationid".
                    sendBroadCast(context, "TC.PUBNUB.message_received", b);

                    Bundle extra = new Bundle();
                    extra.putString("MODULE_TYPE_ID", "101");
                    // This action joins the package name and "ACTION_UPDATE_LAUNCHER" with no dot,
                    // unlike sendBroadCast, and carries MODULE_TYPE_ID "101".
                    ApplicationUtil.sendLocalBroadCast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", extra);
                }
            }

        } catch (Exception e) {
            // Any failure is only logged; the message is neither retried nor stored.
            e.printStackTrace();
        }
    }

    /**
     * The action is the package name, a dot, and the status, e.g.
     * "<package>.TC.PUBNUB.message_received". A null context sends nothing. The intent also
     * carries the package name under "package" and goes only to receivers registered with
     * LocalBroadcastManager in this process.
     */
    private static void sendBroadCast(@Nullable Context context, String status, @Nullable Bundle extras) {
        if (context != null) {
            Intent broadcast = new Intent(context.getPackageName() + "." + status);
            if (extras != null) broadcast.putExtras(extras);
            broadcast.putExtra("package", context.getPackageName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }
}
