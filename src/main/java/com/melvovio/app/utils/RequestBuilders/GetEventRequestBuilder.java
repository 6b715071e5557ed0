package com.melvovio.app.utils.RequestBuilders;

import android.content.Context;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;

import org.json.JSONObject;

/**
 * getEvent: the event's reply is stored in the local tables.
 */
public class GetEventRequestBuilder extends RequestBuilder {

    public GetEventRequestBuilder(Context context, String eventId) {
        super(context, "getEvent");
        addParameter("appid", App.id);
        addParameter("eventid", eventId);
        addParameter("bundleid", context.getPackageName());
        addParameter("lang", User.getLanguage(context, eventId));
        addParameter("deviceid", User.getDeviceId(context));
        addParameter("timestamp", DB.getFirstObject("events", "id", eventId).get("timestamp"));
        parseResponseToLocalDB();
    }

    /**
     * openEvent once the event is stored (or, without a connection, with what is stored already);
     * loginRequired when the server refuses it.
     */
    public static abstract class GetEventRequestCallback extends RequestCallback {

        public abstract void openEvent();

        public abstract void loginRequired();

        @Override
        protected void receivedJsonObject(JSONObject data) {
            openEvent();
        }

        @Override
        public void error(String message) {
            if (getParentBuilder().requestFailed) {
                openEvent();
            } else {
                loginRequired();
            }
        }
    }
}
