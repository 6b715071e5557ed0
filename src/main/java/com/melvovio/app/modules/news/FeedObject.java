package com.melvovio.app.modules.news;

import org.json.JSONObject;

/**
 * A social post or news item as the feed services give it (and as it is passed to the detail
 * screen).
 */
public class FeedObject {

    public String id, title, date, content, imageurl, url, authorImage, authorName, loggingPath;

    public FeedObject(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        date = json.optString("date");
        content = json.optString("content");
        imageurl = json.optString("imageurl", null);
        url = json.optString("url");
        authorImage = json.optString("authorImage", null);
        authorName = json.optString("authorName");
        loggingPath = json.optString("loggingPath");
    }
}
