package com.melvovio.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.melvovio.naseba7855.R;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The real PubNub SDK, set up with the app's PubNub origin resources, against the stand-in PubNub server: a published
 * message is relayed to a subscriber and kept for history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PubNubServerTest {

    private static PubNub client(String uuid) {
        Context context = RuntimeEnvironment.getApplication();
        PNConfiguration config = new PNConfiguration();
        config.setSubscribeKey("sub-c-test");
        config.setPublishKey("pub-c-test");
        config.setUuid(uuid);
        config.setOrigin(context.getString(R.string.pubnub_origin));
        config.setSecure(context.getResources().getBoolean(R.bool.pubnub_secure));
        return new PubNub(config);
    }

    @Test
    public void publishedMessageReachesSubscriberAndHistory() throws Exception {
        PubNubServer.start();
        PubNub sender = client("sender");
        PubNub receiver = client("receiver");
        CountDownLatch connected = new CountDownLatch(1);
        BlockingQueue<PNMessageResult> received = new LinkedBlockingQueue<>();
        receiver.addListener(new Listener(connected, received));
        try {
            receiver.subscribe().channels(Collections.singletonList("conversation-1")).execute();
            assertTrue(waitFor(() -> connected.getCount() == 0));

            JsonObject message = new JsonObject();
            message.addProperty("messageBody", "Hello / world + 100%");
            long timetoken = sender.publish().channel("conversation-1").message(message).sync().getTimetoken();

            assertTrue(waitFor(() -> !received.isEmpty()));
            PNMessageResult relayed = received.poll();
            assertEquals(message, relayed.getMessage());
            assertEquals("sender", relayed.getPublisher());
            assertEquals(timetoken, (long) relayed.getTimetoken());

            PNHistoryResult history = receiver.history().channel("conversation-1").sync();
            assertEquals(1, history.getMessages().size());
            assertEquals(message, history.getMessages().get(0).getEntry());
        } finally {
            receiver.destroy();
            sender.destroy();
        }
    }

    /** The SDK's callbacks come through the main looper (Retrofit on Android), so it is run while waiting. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static final class Listener extends SubscribeCallback {
        private final CountDownLatch connected;
        private final BlockingQueue<PNMessageResult> received;

        Listener(CountDownLatch connected, BlockingQueue<PNMessageResult> received) {
            this.connected = connected;
            this.received = received;
        }

        @Override
        public void status(PubNub pubnub, PNStatus status) {
            if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                connected.countDown();
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            received.add(message);
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult signal) {
        }

        @Override
        public void uuid(PubNub pubnub, PNUUIDMetadataResult result) {
        }

        @Override
        public void channel(PubNub pubnub, PNChannelMetadataResult result) {
        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult result) {
        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult result) {
        }

        @Override
        public void file(PubNub pubnub, PNFileEventResult result) {
        }
    }
}
