package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.RequestBuilder;

/**
 * Loads an app's appearance (colours and images) before its event is shown, so that LO finds it.
 */
public class GetAppearanceUtil {

    /**
     * The answer's appearance rows are stored before the callback hears of it.
     */
    public static void getAppearance(@NonNull Context context, String appid, @NonNull GetAppearanceCallback callback) {
        new RequestBuilder(context, "appearance")
                .addParameter("appid", appid)
                .doNotAddUserCredentials()
                .parseResponseToLocalDB()
                .setCallback(callback)
                .execute();
    }

    public static abstract class GetAppearanceCallback extends RequestBuilder.RequestCallback {
    }
}
