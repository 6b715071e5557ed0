package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Server calls of the activity feed. Results are stored in the local tables (ActivityFeed, Topics,
 * speakers, PostLike) and read back from there. Callbacks always arrive on the main thread.
 */
public class ActivityFeedController {

    /**
     * Number of posts asked per page.
     */
    private static final String PAGE_SIZE = "20";

    public interface IResponseCallBack {
        void onResponse(@Nullable Object input, @Nullable Object response);
    }

    public TCObject getPostDetailsFromDB(String postId) {
        return DB.getFirstObject("ActivityFeed", "id", postId);
    }

    public TCObject getRegistrantDetails(Context context) {
        return UserModule.getRegistrant(context);
    }

    /**
     * Posts of a topic (null or TOPIC_ID_GENERAL_ for the general feed). The first element is a
     * marker whose KEY_POST_COUNT is the number of non-social posts on the page.
     */
    public List<TCObject> getPost(Context context, String topicId, String sort, String offset, boolean organiser, boolean speaker,
                                  boolean attendee, boolean twitter, boolean facebook, boolean onlyActivityFeedPosts) {
        List<NameValuePair> params = postParams(context, sort, offset, onlyActivityFeedPosts);
        params.add(new BasicNameValuePair("channelid", topicId == null ? "" : topicId));
        params.add(new BasicNameValuePair("organizer", organiser ? "1" : "0"));
        params.add(new BasicNameValuePair("speaker", speaker ? "1" : "0"));
        params.add(new BasicNameValuePair("attendee", attendee ? "1" : "0"));
        params.add(new BasicNameValuePair("twitter", twitter ? "1" : "0"));
        params.add(new BasicNameValuePair("facebook", facebook ? "1" : "0"));
        return requestPosts(context, params, offset);
    }

    public List<TCObject> getPost(Context context, String sort, String offset, String hashtag, boolean onlyActivityFeedPosts) {
        List<NameValuePair> params = postParams(context, sort, offset, onlyActivityFeedPosts);
        params.add(new BasicNameValuePair("hashtag", hashtag));
        return requestPosts(context, params, offset);
    }

    private List<NameValuePair> postParams(Context context, String sort, String offset, boolean onlyActivityFeedPosts) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("sort", sort));
        params.add(new BasicNameValuePair("offset", offset));
        params.add(new BasicNameValuePair("limit", PAGE_SIZE));
        params.add(new BasicNameValuePair("onlyactivityfeed", onlyActivityFeedPosts ? "1" : "0"));
        return params;
    }

    /**
     * Offline, or when the server fails, the stored posts of the event are paged instead (newest
     * first), so the feed still shows what was loaded before.
     */
    @NonNull
    private List<TCObject> requestPosts(Context context, List<NameValuePair> params, String offset) {
        List<TCObject> posts = new ArrayList<>();
        JSONObject data = request(context, "activityfeed/getposts", params);
        if (data != null) {
            JSONArray rows = data.optJSONArray("ActivityFeed");
            store("ActivityFeed", rows);
            TCObject count = new TCObject();
            count.vars.put("KEY_POST_COUNT", data.optString("postcount", "0"));
            posts.add(count);
            posts.addAll(readBack("ActivityFeed", rows));
            return posts;
        }
        int from = Integer.parseInt(offset);
        List<TCObject> stored = DB.getListFromDb("ActivityFeed", "(ParentPostId IS NULL OR ParentPostId = '') AND eventid",
                Event.getInstance().getId(), "TimeStampCreated DESC");
        List<TCObject> page = stored.subList(Math.min(from, stored.size()), Math.min(from + Integer.parseInt(PAGE_SIZE), stored.size()));
        TCObject count = new TCObject();
        count.vars.put("KEY_POST_COUNT", String.valueOf(page.size()));
        posts.add(count);
        posts.addAll(page);
        return posts;
    }

    /**
     * Refreshes one post with its comments (PostDetailFragment).
     */
    public void getPostDetail(Context context, String postId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("postid", postId));
        JSONObject data = request(context, "activityfeed/getpost", params);
        if (data != null) {
            store("ActivityFeed", data.optJSONArray("ActivityFeed"));
            store("ActivityFeed", data.optJSONArray("comments"));
        }
    }

    /**
     * The people who liked a post (ShareLikeDetailFragment), stored in PostLike.
     */
    public List<TCObject> getLikes(Context context, String postId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("postid", postId));
        JSONObject data = request(context, "activityfeed/getlikes", params);
        if (data != null) {
            DB.remove("PostLike", "PostId", postId);
            store("PostLike", data.optJSONArray("PostLike"));
        }
        return DB.getListFromDb("PostLike", "PostId", postId);
    }

    /**
     * Likes the post, or takes the like back when the user already likes it. The response is the
     * updated post.
     */
    public void likePost(Context context, final TCObject post, final IResponseCallBack callBack) {
        send(context, "activityfeed/like", callBack, post, "ActivityFeed",
                "postid", post.get("PostId"), "like", "1".equals(post.get("Like")) ? "0" : "1");
    }

    /**
     * The response is the id of the new comment.
     */
    public void addComment(Context context, String text, String parentPostId, IResponseCallBack callBack) {
        send(context, "activityfeed/addcomment", callBack, null, "ActivityFeed", "parentpostid", parentPostId, "text", text);
    }

    /**
     * Uploads the picture first (an empty file counts as none), then sends the post. The response
     * is the id of the new post.
     */
    public void addPost(final Context context, final String topicId, final String text, final String location, String filePath,
                        final String mentions, final IResponseCallBack callBack) {
        if (StringUtil.isNullOREmpty(filePath) || new File(filePath).length() == 0) {
            sendPost(context, topicId, text, location, "", mentions, callBack);
            return;
        }
        Internet.uploadFile(context, filePath, new LoadingInterfaces.ImageUploadCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void loadingCompleted(String url) {
                sendPost(context, topicId, text, location, url, mentions, callBack);
            }

            @Override
            public void uploadError(String error) {
                deliver(callBack, null, null);
            }
        });
    }

    private void sendPost(Context context, String topicId, String text, String location, String imageUrl, String mentions,
                          IResponseCallBack callBack) {
        send(context, "activityfeed/addpost", callBack, null, "ActivityFeed", "channelid", topicId == null ? "" : topicId,
                "text", text, "location", location == null ? "" : location, "imageurl", imageUrl, "mentions", mentions);
    }

    /**
     * Topics of the event, or only the followed ones. Refreshed from the server when it answers.
     */
    public List<TCObject> getTopicList(Context context, boolean onlySubscribed) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        JSONObject data = request(context, "activityfeed/gettopics", params);
        if (data != null) {
            store("Topics", data.optJSONArray("Topics"));
        }
        if (onlySubscribed) {
            return DB.getListFromDb("Topics", "Subscribed = '1' AND eventid", Event.getInstance().getId(), "name");
        }
        return DB.getListFromDb("Topics", "eventid", Event.getInstance().getId(), "name");
    }

    public int getTopicSize() {
        return DB.getSize("Topics", "eventid", Event.getInstance().getId());
    }

    /**
     * Follows the topic, or unfollows it when it is followed; the response is Boolean true on
     * success.
     */
    public void processTopicSubscription(Context context, TCObject topic, IResponseCallBack callBack) {
        send(context, "activityfeed/subscribetopic", callBack, topic, null,
                "channelid", topic.get("ChannelId"), "subscribe", "1".equals(topic.get("Subscribed")) ? "0" : "1");
    }

    /**
     * Speakers of the event with the user's follow state, refreshed from the server. Function and
     * Company are given under the names the speaker grid reads.
     */
    public List<TCObject> getSpeakerList(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        JSONObject data = request(context, "activityfeed/getspeakers", params);
        if (data != null) {
            store("speakers", data.optJSONArray("speakers"));
        }
        List<TCObject> speakers = DB.getListFromDb("speakers", "eventid", Event.getInstance().getId(), "name");
        for (TCObject speaker : speakers) {
            speaker.vars.put("Function", speaker.get("function"));
            speaker.vars.put("Company", speaker.get("company"));
        }
        return speakers;
    }

    public void processSpeakerFollow(Context context, TCObject speaker, IResponseCallBack callBack) {
        send(context, "activityfeed/followspeaker", callBack, speaker, null,
                "speakerid", speaker.get("id"), "follow", "1".equals(speaker.get("Following")) ? "0" : "1");
    }

    /**
     * Registrants of the event whose name contains the query, leaving out the user and those
     * already mentioned.
     */
    public List<TCObject> getRegistrantForMention(Context context, String query, @Nullable Set<String> excludeIds) {
        List<TCObject> found = new ArrayList<>();
        String self = UserModule.getUserRegistrantId(context);
        String search = query.toLowerCase(Locale.getDefault());
        for (TCObject registrant : DB.getListFromDb("registrant", "eventid", Event.getInstance().getId(), "firstname")) {
            String id = registrant.get("id");
            String name = StringUtil.concatenate(registrant.get("firstname"), registrant.get("name"));
            if (id == null || id.equals(self) || (excludeIds != null && excludeIds.contains(id))) {
                continue;
            }
            if (name != null && name.toLowerCase(Locale.getDefault()).contains(search)) {
                found.add(registrant);
            }
        }
        return found;
    }

    /**
     * Posts name/value pairs (with eventid) through RequestBuilder, which stores
     * the returned arrays. On success the callback gets the first row of the given table read back
     * from the database (the new post's id for add calls), or Boolean true without a table; on
     * failure it gets null.
     */
    private void send(Context context, final String path, final IResponseCallBack callBack, final Object input,
                      @Nullable final String table, String... nameValues) {
        RequestBuilder builder = new RequestBuilder(context, path)
                .addParameter("eventid", Event.getInstance().getId())
                .parseResponseToLocalDB()
                .disableErrorDialog();
        for (int i = 0; i < nameValues.length; i += 2) {
            builder.addParameter(nameValues[i], nameValues[i + 1]);
        }
        builder.setCallback(new RequestBuilder.RequestCallback() {
            @Override
            protected void receivedJsonObject(JSONObject data) throws JSONException {
                if (table == null) {
                    deliver(callBack, input, Boolean.TRUE);
                    return;
                }
                TCObject row = DB.getFirstObject(table, "id", data.getJSONArray(table).getJSONObject(0).getString("id"));
                if (path.startsWith("activityfeed/add")) {
                    deliver(callBack, input, row.get("PostId"));
                } else {
                    deliver(callBack, input, row);
                }
            }

            @Override
            public void error(String message) {
                deliver(callBack, input, null);
            }
        });
        new Handler(Looper.getMainLooper()).post(builder::execute);
    }

    private static void deliver(final IResponseCallBack callBack, final Object input, final Object response) {
        new Handler(Looper.getMainLooper()).post(() -> callBack.onResponse(input, response));
    }

    /**
     * Posts to the API and returns the reply's data object, or null when offline, refused or
     * malformed.
     */
    @Nullable
    private static JSONObject request(Context context, String path, List<NameValuePair> params) {
        try {
            JSONObject reply = new JSONObject(Internet.request(path, params, context, true));
            return "200".equals(reply.optString("status")) ? reply.optJSONObject("data") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void store(String table, @Nullable JSONArray rows) {
        if (rows != null && rows.length() > 0) {
            ContentValues extra = new ContentValues();
            extra.put("eventid", Event.getInstance().getId());
            Parser.parseAndStore(table, rows, extra);
        }
    }

    /**
     * The stored rows of the given JSON rows, in their order.
     */
    private static List<TCObject> readBack(String table, @Nullable JSONArray rows) {
        List<TCObject> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            TCObject row = DB.getFirstObject(table, "id", rows.optJSONObject(i).optString("id"));
            if (row.has("id")) {
                list.add(row);
            }
        }
        return list;
    }
}
