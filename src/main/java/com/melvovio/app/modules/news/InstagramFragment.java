/*
 * A news tab listing the pictures returned by the Instagram search URL stored in the owner's
 * social row. Each picture shows the user's username as title and the caption text as text, and a
 * tap opens the picture's link.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.database.DB;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Pictures from the owner's Instagram search (social.instagramsearchurl, whose answer lists them
 * under data). A picture opens its Instagram page.
 */
public class InstagramFragment extends NewsTabFragment<JSONObject> {

    @NonNull
    public static InstagramFragment newInstance(String type, String typeid) {
        return forOwner(new InstagramFragment(), type, typeid);
    }

    @Override
    List<JSONObject> load(Context context) throws JSONException {
        // The stored URL is requested as it is, with no parameters, and the data array of the
        // reply becomes the rows. A failed request or parse ends as an empty list in the load
        // task.
        return dataRows(Internet.request(DB.getFirstObject("social", type, typeid).get("instagramsearchurl"), null, context));
    }

    @Override
    String title(JSONObject picture) {
        // optJSONObject gives null when user is absent or not an object, and the row then shows
        // "".
        return picture.optJSONObject("user") == null ? "" : picture.optJSONObject("user").optString("username");
    }

    @Override
    String text(JSONObject picture) {
        // The same null check applies to a missing caption.
        return picture.optJSONObject("caption") == null ? "" : picture.optJSONObject("caption").optString("text");
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // optString yields "" for a picture without a link.
        Actions.openUrl(this, ((JSONObject) l.getItemAtPosition(position)).optString("link"));
    }
}
