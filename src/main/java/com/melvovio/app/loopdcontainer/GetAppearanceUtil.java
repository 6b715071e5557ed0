package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an app's appearance (colours and images) before its event is shown, so that LO finds it.
 */
public class GetAppearanceUtil {

    public static void getAppearance(@NonNull Context context, String appid, @NonNull GetAppearanceCallback callback) {
        new RequestBuilder(context, "appearance")
                .addParameter("appid", appid)
                .doNotAddUserCredentials()
                .setCallback(callback)
                .execute();
    }

    /**
     * Stores the appearance rows of the answer; subclasses go on from there.
     */
    public static abstract class GetAppearanceCallback extends RequestBuilder.RequestCallback {
        @Override
        protected void receivedJsonObject(@NonNull JSONObject data) throws JSONException {
            super.receivedJsonObject(data);
            Parser.parseAndStore("appearance", data.getJSONArray("appearance"));
        }
    }
}
