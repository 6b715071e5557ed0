package com.melvovio.app.utils.RequestBuilders;

import android.content.Context;

import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;

import org.json.JSONObject;

/**
 * getApp for one app of the container: its reply is stored in the local tables.
 */
public class AppGetRequestBuilder extends RequestBuilder {

    public AppGetRequestBuilder(Context context, String appId) {
        super(context, "getApp");
        addParameter("appid", appId);
        addParameter("bundleid", context.getPackageName());
        addParameter("lang", User.getLanguage(context, null));
        addParameter("deviceid", User.getDeviceId(context));
        addParameter("timestamp", DB.getFirstObject("app", "id", appId).get("timestamp"));
        parseResponseToLocalDB();
    }

    /**
     * appLoaded once the app is stored (or, without a connection, with what is stored already);
     * loginRequired when the server refuses it.
     */
    public static abstract class AppGetRequestCallback extends RequestCallback {

        public AppGetRequestCallback(Context context) {
        }

        public abstract void appLoaded(String appid);

        public abstract void loginRequired();

        @Override
        protected void receivedJsonObject(JSONObject data) {
            appLoaded(getParentBuilder().getParameter("appid"));
        }

        @Override
        public void error(String message) {
            if (getParentBuilder().requestFailed) {
                appLoaded(getParentBuilder().getParameter("appid"));
            } else {
                loginRequired();
            }
        }
    }
}
