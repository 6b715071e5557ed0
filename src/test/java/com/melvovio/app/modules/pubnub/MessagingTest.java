/*
 * Drives the app's chat and push handling end to end under Robolectric, against a local PubNub
 * stub server and the stub backend store held by the TestApp rule. setUp starts the PubNub stub,
 * stores a logged-in user and builds a second PubNub client that plays the other participant: it
 * publishes to the conversation's channel and reads that channel's history. Tests start the app
 * through AppStart or open a screen directly, then poll with app.waitFor until the local DB, the
 * stub store, the notification manager or the channel history shows the change. tearDown destroys
 * the second client and the app's own client, so the next test starts without live subscriptions.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.receiver.NewMessageActivity;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.FeedTesting;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;
import com.melvovio.stubs.PubNubServer;
import com.melvovio.stubs.Store;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.melvovio.app.testing.FeedTesting.clickRow;
import static com.melvovio.app.testing.FeedTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging on the PubNub stand-in, with Ben (registrant 9401) as a second PubNub client, and
 * push: Anna (9100) is logged in and starts the app from its launcher icon.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Channel that carries conversation 9411. The second client publishes to it and reads its
     * history, and the push-channel checks look for it.
     */
    private static final String LOUNGE = "summit-conv-9411";

    @Rule
    public final TestApp app = new TestApp();

    private PubNubServer pubnubServer;
    /**
     * Second PubNub client, built again for each test in setUp and force-destroyed in tearDown.
     */
    private PubNub ben;
    /**
     * Activity returned by AppStart.start. Tests cast it to TCActivity to run GetChannelsTask, or
     * to FragmentActivity to open launcher rows.
     */
    private Activity launcher;

    @Before
    public void setUp() throws Exception {
        // Started first, so the client built below and the app both find a server at the
        // configured origin.
        pubnubServer = PubNubServer.start();
        // Stores a logged-in user before any test starts the app, so the app loads channels as
        // registrant 9100.
        UserModule.storeUser(app.context, "anna@naseba.example", "summit2024", new JSONObject("{\"id\":\"u9100\",\"registrantid\":\"9100\"}"));
        PNConfiguration config = new PNConfiguration();
        config.setSubscribeKey("sub-c-summit5001");
        config.setPublishKey("pub-c-summit5001");
        // The origin is read from the app's own pubnub_origin string, so the second client reaches
        // the same stub server as the app.
        config.setOrigin(app.context.getString(R.string.pubnub_origin));
        // Plain, non-TLS requests to that origin.
        config.setSecure(false);
        // Gives the second client an identity of its own, distinct from the app's client.
        config.setUuid("ben");
        ben = new PubNub(config);
    }

    @After
    public void tearDown() {
        // Destroyed first so it cannot publish into the next test's run.
        ben.forceDestroy();
        // The app's client is read before initializePubNUB replaces it, so the old instance can
        // still be force-destroyed after the reset.
        PubNub client = TCApplication.getPubNub();
        TCApplication.initializePubNUB("");
        if (client != null) {
            client.forceDestroy();
        }
    }

    /** Ben writes in the lounge as the app does, at the given second. */
    private void benSays(String text, long seconds) throws Exception {
        // Builds the fields the tests later read back: body, sender registrant id, a timestamp in
        // seconds held as a string, conversation id, and a pn_apns block whose alert carries the
        // title and body for push.
        JSONObject message = new JSONObject().put("messageBody", text).put("messageSenderId", "9401")
                .put("messageTimestamp", String.valueOf(seconds)).put("messageConversationId", "9411")
                .put("pn_apns", new JSONObject().put("aps", new JSONObject().put("alert",
                        new JSONObject().put("title", "Ben Claes @ Speakers lounge").put("body", text))));
        // Gson's JsonParser turns the org.json text into the JsonElement that publish takes. sync
        // blocks until the stub answers, so the message is in history before this returns.
        ben.publish().channel(LOUNGE).message(com.google.gson.JsonParser.parseString(message.toString())).sync();
    }

    /** The app keeps one message per sender and second: sends that must both stay go a second apart. */
    private static void nextSecond() throws InterruptedException {
        // Busy-waits in 20 ms sleeps until the epoch second changes. Called at 12.97 s, it returns
        // just after 13.00 s, so it waits at most about one second.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
    }

    /** What Ben finds in the lounge's history, oldest first. */
    private List<JsonObject> lounge() {
        // Builds a fresh list on each call, so polling callers see the current history.
        List<JsonObject> messages = new ArrayList<>();
        try {
            for (PNHistoryItemResult item : ben.history().channel(LOUNGE).sync().getMessages()) {
                messages.add(item.getEntry().getAsJsonObject());
            }
        } catch (Exception e) {
            // Rethrows any history failure unchecked, so callers, lambdas included, need not
            // handle checked exceptions.
            throw new AssertionError(e);
        }
        return messages;
    }

    @Test
    public void loadsChannelsCatchesUpAndReceivesMessages() throws Exception {
        // Timestamps are counted in seconds. The first message is dated 60 s back and is published
        // before the app starts, so only history can bring it in.
        long now = System.currentTimeMillis() / 1000;
        benSays("Welcome to the lounge", now - 60);
        launcher = AppStart.start(app);
        // The event's three conversations are stored locally. Conversation 9412 is the one-on-one
        // chat with registrant 9402.
        assertEquals(3, DB.getSize("conversation", "eventid", TestApp.EVENT_ID));
        assertEquals("9402", DB.getFirstObject("conversation", "id", "9412").get("one_on_one_registrant_id"));
        // History brings the message written while the app was closed
        app.waitFor(() -> "1".equals(DB.getFirstObject("conversation", "id", "9411").get("unreadcount")));

        // Published while the app is subscribed, so it arrives live and the unread count rises
        // from 1 to 2.
        benSays("Coffee is ready", now);
        app.waitFor(() -> "2".equals(DB.getFirstObject("conversation", "id", "9411").get("unreadcount")));
        assertEquals("Coffee is ready", DB.getFirstObject("conversation", "id", "9411").get("lastmessage"));
        // The launcher badge under key 101 shows the same count, 2, as the conversation's unread
        // count.
        assertEquals("2", LauncherUtil.getLauncherBadge(app.context, "101"));
        // The notification id is the conversation id, 9411. The same id is read again for the push
        // test.
        Notification notification = shadowOf((NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9411);
        assertEquals("Coffee is ready", notification.extras.getString(Notification.EXTRA_TEXT));

        // What is written while the app is away comes with its next channel load, nothing twice
        TCApplication.getPubNub().unsubscribeAll();
        // Dated now + 1, so it does not share a second with the "Coffee is ready" message sent by
        // the same sender.
        benSays("Are you still there?", now + 1);
        // Reloads the channels and catches up from history. There is no progress view, hence the
        // null argument.
        new PubnubUtil.GetChannelsTask((TCActivity) launcher, null).execute();
        app.idle();
        app.waitFor(() -> "3".equals(DB.getFirstObject("conversation", "id", "9411").get("unreadcount")));
        // Three stored messages after the catch-up means the two already received were not stored
        // again.
        assertEquals(3, DB.getSize("conversationmessage", "conversationid", "9411"));

        // The module's list shows the conversation with its unread count, and none once it is read
        LauncherUtil.open((FragmentActivity) launcher, "5130");
        // Builds the list screen from the intent that the launcher row started.
        ActivityController<?> list = app.build(shadowOf(launcher).getNextStartedActivity());
        // The row label carries the unread count in parentheses, 3 here.
        FeedTesting.clickRow(FeedTesting.text(list.get(), "Speakers lounge (3)"));
        app.follow(list.get());
        // Pausing and resuming the list after the conversation opens makes it reload. The looper
        // then runs for 100 ms so the reload is drawn.
        list.pause().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String shown = AppStart.describe(list.get());
        assertTrue(shown, shown.contains("Speakers lounge") && !shown.contains("Speakers lounge ("));
    }

    @Test
    public void sendsTextPictureAndLinkedItemFromTheConversation() throws Exception {
        launcher = AppStart.start(app);
        LauncherUtil.open((FragmentActivity) launcher, "5130");
        Activity channels = app.follow(launcher);
        // Finds the row of conversation 9411 by its id, not by its position, and clicks it.
        ListView list = (ListView) channels.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("9411".equals(((TCObject) list.getItemAtPosition(i)).get("id"))) {
                list.performItemClick(null, i, i);
            }
        }
        BaseActivity conversation = (BaseActivity) app.follow(channels);
        ShadowActivity screen = shadowOf(conversation);
        EditText text = (EditText) conversation.findViewById(R.id.editText);

        // With nothing typed the button offers a picture, nothing is sent
        conversation.findViewById(R.id.iv_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(0, lounge().size());

        text.setText("See you at the keynote");
        conversation.findViewById(R.id.iv_send).performClick();
        // Polls the channel history until the app's publish has landed.
        app.waitFor(() -> lounge().size() == 1);
        JsonObject sent = lounge().get(0);
        assertEquals("See you at the keynote", sent.get("messageBody").getAsString());
        assertEquals("9100", sent.get("messageSenderId").getAsString());
        assertEquals("9411", sent.get("messageConversationId").getAsString());
        // The input is cleared after a send.
        assertEquals("", text.getText().toString());

        // A picture from the camera, with a caption
        conversation.findViewById(R.id.iv_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choice 0 of the dialog starts the camera for a result.
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app stored the target file path in its realtimemessaging preferences before starting
        // the camera. The test writes an 8x8 PNG there, as the camera would.
        String file = conversation.getSharedPreferences("realtimemessaging", 0).getString("filename", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A RESULT_OK with an empty intent makes the app read the picture from the stored path,
        // not from the result.
        screen.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        text.setText("Our stand");
        // Keeps this send out of the second of the text message sent before it.
        nextSecond();
        conversation.findViewById(R.id.iv_send).performClick();
        app.waitFor(() -> lounge().size() == 2);
        String url = lounge().get(1).get("messageImageUrl").getAsString();
        assertEquals("Our stand", lounge().get(1).get("messageBody").getAsString());
        // The last path segment of the image URL names the file that was uploaded to the stub
        // store. Its content must not be empty.
        assertTrue(app.server.store.file(url.substring(url.lastIndexOf('/') + 1)).length > 0);

        // A speaker picked from the list the attachment menu opens
        conversation.getSupportFragmentManager().findFragmentById(R.id.contentbox1).onContextItemSelected(new RoboMenuItem(5110));
        // Context menu item 5110 opens a generic list picker for a result.
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Navigation.GENERIC_LIST, pick.intent.getStringExtra("clazz"));
        // Keeps the third send out of the picture message's second.
        nextSecond();
        // The picked item's path is sent unchanged as messagePayload.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", "path:launcherId:5110/detailId:5952"));
        app.waitFor(() -> lounge().size() == 3);
        assertEquals("path:launcherId:5110/detailId:5952", lounge().get(2).get("messagePayload").getAsString());

        // The app gets its own messages back as read, the linked one shown by the speaker's name
        app.waitFor(() -> DB.getSize("conversationmessage", "conversationid", "9411") == 3);
        // The linked message is shown by the speaker's name, found in the screen's text.
        app.waitFor(() -> AppStart.describe(conversation).contains("Lopez"));
        assertNull(LauncherUtil.getLauncherBadge(app.context, "101"));
    }

    /** Taps the participant of the open conversation details; gives the chat screen that opens. */
    private Intent chatWith(Activity details, String name) {
        // Clicks every row whose firstname matches, then idles so the click's work completes.
        ListView list = (ListView) details.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            TCObject registrant = (TCObject) list.getItemAtPosition(i);
            if (name.equals(registrant.get("firstname"))) {
                list.performItemClick(null, i, i);
            }
        }
        app.idle();
        // Consumes the next started intent, so repeated calls each see their own chat.
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void startsOneChatPerRegistrantAndLeavesAGroup() {
        // Puts the push token in the preferences named after the PushUtil class before the app
        // starts. The app then registers its chat channels for push with that token.
        app.context.getSharedPreferences(PushUtil.class.toString(), 0).edit().putString("regid", "fcm-anna-1").commit();
        launcher = AppStart.start(app);
        app.waitFor(() -> pubnubServer.pushChannels("fcm-anna-1").contains(LOUNGE));
        List<JsonObject> conversations = app.server.store.rows("_conversations");
        // Number of conversations on the backend before any chat is started.
        int before = conversations.size();
        Bundle extras = new Bundle();
        extras.putString("id", "9411");
        // Opens conversation 9411 directly, without the launcher.
        BaseActivity lounge = app.openScreen(Navigation.MESSAGING_CONVERSATION, extras);

        // The toolbar opens the group's details; a tap on a participant opens the chat with them
        lounge.getToolbar().performClick();
        Activity details = app.follow(lounge);
        // An existing one-on-one conversation, 9412, is reused, and the backend count stays the
        // same.
        assertEquals("9412", chatWith(details, "Chloe").getStringExtra("id"));
        assertEquals(before, conversations.size());
        // A first chat with a new registrant creates one conversation with two participants. Its
        // local row links registrant 9403.
        String id = chatWith(details, "David").getStringExtra("id");
        assertEquals(before + 1, conversations.size());
        assertEquals(2, app.server.store.where("_participants", "conversationid", id).size());
        assertEquals("9403", DB.getFirstObject("conversation", "id", id).get("one_on_one_registrant_id"));
        // A second tap returns the same conversation id and creates nothing.
        assertEquals(id, chatWith(details, "David").getStringExtra("id"));
        assertEquals(before + 1, conversations.size());

        // Menu item 2 leaves the group. It finishes the screen, removes the local conversation and
        // participant rows, and drops the channel from push.
        shadowOf(lounge).clickMenuItem(2);
        app.idle();
        assertTrue(lounge.isFinishing());
        assertEquals(0, DB.getSize("conversation", "id", "9411"));
        assertEquals(0, DB.getSize("conversationparticipant", "conversationid", "9411"));
        assertFalse(pubnubServer.pushChannels("fcm-anna-1").contains(LOUNGE));
        // On the backend the user's participant row is kept, with status "left".
        for (JsonObject participant : app.server.store.where("_participants", "conversationid", "9411")) {
            if ("9100".equals(Store.text(participant, "registrantid"))) {
                assertEquals("left", Store.text(participant, "status"));
            }
        }
    }

    /** The push service hands the app a token or a push: a broadcast of the action to the app. */
    private void deliver(String action, Intent extras) {
        // The broadcast is limited to the app's package, with the package as category, as push
        // deliveries are sent.
        String pkg = app.context.getPackageName();
        app.context.sendBroadcast(new Intent(action).setPackage(pkg).addCategory(pkg).putExtras(extras));
        app.idle();
    }

    @Test
    public void registersPushAndTurnsPushesIntoNotifications() {
        launcher = AppStart.start(app);
        // A REGISTRATION broadcast carrying registration_id hands the app its token. The app
        // stores the token locally and on the backend with this device's id.
        deliver("com.google.android.c2dm.intent.REGISTRATION", new Intent().putExtra("registration_id", "fcm-anna-1"));
        app.waitFor(() -> DB.getSize("pushtoken", "eventid", TestApp.EVENT_ID) == 1);
        JsonObject token = app.server.store.find("_pushtoken", "token", "fcm-anna-1");
        assertEquals(User.getDeviceId(app.context), Store.text(token, "deviceid"));
        assertTrue(PushUtil.isPushEnabled(TestApp.EVENT_ID));
        // The chat channels then send their pushes to this device
        new PubnubUtil.GetChannelsTask((TCActivity) launcher, null).execute();
        app.idle();
        app.waitFor(() -> pubnubServer.pushChannels("fcm-anna-1").contains(LOUNGE));

        // A chat push for a known conversation raises a notification that opens the app
        Intent chat = new Intent().putExtra("alert", "{\"title\":\"Ben Claes\",\"body\":\"Are you coming?\"}")
                .putExtra("payload", "{\"conversationid\":\"9411\"}");
        deliver("com.google.android.c2dm.intent.RECEIVE", chat);
        Notification notification = shadowOf((NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9411);
        assertEquals("Are you coming?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashPicker.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // An organiser's push brings the new notification into the inbox
        JsonObject news = new JsonObject();
        news.addProperty("eventid", TestApp.EVENT_ID);
        news.addProperty("message", "The keynote moves to hall B");
        // The push row is inserted on the backend before the broadcast, so the sync that the push
        // starts finds it.
        app.server.store.insert("_push", news);
        deliver("com.google.android.c2dm.intent.RECEIVE", new Intent().putExtra("message", "The keynote moves to hall B"));
        app.waitFor(() -> DB.getSize("push", "message", "The keynote moves to hall B") == 1);
        // The same sync brings Ben's meeting request, which the app on screen shows in a dialog
        app.waitFor(() -> shadowOf(app.context).peekNextStartedActivity() != null);
        Activity prompt = app.build(shadowOf(app.context).getNextStartedActivity()).get();
        assertEquals(NewMessageActivity.class, prompt.getClass());
        assertEquals("Shall we meet at the coffee corner at 11:00?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The badge under key 65 shows at least two unread items, and opening the inbox row clears
        // it.
        assertTrue(Integer.parseInt(LauncherUtil.getLauncherBadge(app.context, "65")) >= 2);
        LauncherUtil.open((FragmentActivity) launcher, "5124");
        String inbox = AppStart.describe(app.follow(launcher));
        assertTrue(inbox.contains("The keynote moves to hall B"));
        assertTrue(inbox.contains("Meeting request from Ben Claes"));
        assertNull(LauncherUtil.getLauncherBadge(app.context, "65"));
    }

    @Test
    public void aMessageOpensFromTheInboxAndFromItsPromptAndIsRead() {
        launcher = AppStart.start(app);
        LauncherUtil.open((FragmentActivity) launcher, "5124");
        Activity inbox = app.follow(launcher);
        // waitForText waits until the inbox row is shown, then the row is clicked.
        clickRow(waitForText(app, inbox, "Meeting request from Ben Claes"));
        String detail = AppStart.describe(app.follow(inbox));
        // The detail shows the message text and the sender name, followed by a comma.
        assertTrue(detail, detail.contains("Shall we meet at the coffee corner at 11:00?") && detail.contains("Ben Claes, "));

        // A message that comes in later is announced by a push: its prompt opens it and marks it read
        JsonObject lunch = new JsonObject();
        // A message row for user u9100. The store assigns its id, which the local checks use.
        lunch.addProperty("userid", "u9100");
        lunch.addProperty("title", "Lunch with Chloe");
        lunch.addProperty("description", "Lunch is served on the terrace.");
        lunch.addProperty("deleted", "0");
        String id = Store.text(app.server.store.insert("_messages", lunch), "id");
        // Clears earlier starts, so the wait below sees only the prompt from this push.
        shadowOf(app.context).clearNextStartedActivities();
        deliver("com.google.android.c2dm.intent.RECEIVE", new Intent().putExtra("message", "Lunch with Chloe"));
        app.waitFor(() -> shadowOf(app.context).peekNextStartedActivity() != null);
        // The synced message is still unread while its prompt waits.
        assertEquals("0", DB.getFirstObject("messages", "id", id).get("read"));
        Activity prompt = app.build(shadowOf(app.context).getNextStartedActivity()).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens the message, and the message is then marked read with
        // read "1".
        app.idle();
        assertTrue(AppStart.describe(app.follow(prompt)).contains("Lunch is served on the terrace."));
        assertEquals("1", DB.getFirstObject("messages", "id", id).get("read"));
        assertNull(LauncherUtil.getLauncherBadge(app.context, "65"));
    }
}
