package com.melvovio.app.modules.activityfeed.util;

import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.RequestBuilder;

import org.json.JSONObject;

/**
 * Server calls of the old feed widget. Returned posts are stored in the table posts, which the
 * widget then lists; the listener is called on the main thread.
 */
public class ActivityFeedRequest {

    public interface ActivityFeedListener {
        void onSucces();

        void onFail();
    }

    /**
     * Posts of the event, of a session (sessionid) or the replies to a post (parentpostid).
     */
    public static void getPosts(FragmentActivity act, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid) {
        send(act, listener, "posts/get", "eventid", eventid, "sessionid", sessionid, "parentpostid", parentpostid);
    }

    public static void getSocialMedia(FragmentActivity act, ActivityFeedListener listener, String eventid) {
        send(act, listener, "posts/getsocial", "eventid", eventid);
    }

    public static void like(FragmentActivity act, ActivityFeedListener listener, String eventid, String postid, boolean like) {
        send(act, listener, "posts/like", "eventid", eventid, "postid", postid, "like", like ? "1" : "0");
    }

    /**
     * A new post in the event feed, a session's feed or as a reply (parentpostid).
     */
    public static void addPost(FragmentActivity act, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text) {
        send(act, listener, "posts/add", "eventid", eventid, "sessionid", sessionid, "parentpostid", parentpostid, "text", text);
    }

    private static void send(FragmentActivity act, final ActivityFeedListener listener, String path, String... nameValues) {
        RequestBuilder builder = new RequestBuilder(act, path)
                .parseResponseToLocalDB()
                .disableErrorDialog();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                builder.addParameter(nameValues[i], nameValues[i + 1]);
            }
        }
        builder.setCallback(new RequestBuilder.RequestCallback() {
            @Override
            protected void receivedJsonObject(JSONObject data) {
                listener.onSucces();
            }

            @Override
            public void error(String message) {
                listener.onFail();
            }
        }).execute();
    }
}
