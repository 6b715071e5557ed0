package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.app.utils.usermodule.UserModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's personal programme (table persprog) on the server.
 */
public class PersonalProgramSync {

    public interface onFinishedListener {
        void onFinish();
    }

    public static void search(@NonNull Context context, String eventid) {
        search(context, eventid, null);
    }

    /**
     * Replaces the event's persprog rows with the server's (personalprogram/get); the listener is
     * called on the main thread once they are stored.
     */
    public static void search(@NonNull Context context, final String eventid, @Nullable final onFinishedListener listener) {
        if (!UserModule.isLoggedIn(context) || eventid == null) {
            return;
        }
        new RequestBuilder(context, "personalprogram/get")
                .addParameter("eventid", eventid)
                .disableErrorDialog()
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) throws JSONException {
                        Parser.parseAndStore("persprog", data.getJSONArray("persprog"), null, "eventid = ?", new String[]{eventid});
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                })
                .execute();
    }

    /**
     * Takes an item (type session, exhibitor, attendee...) off the user's programme on the server.
     */
    public static void remove(@NonNull Context context, String eventid, String type, String id) {
        new RequestBuilder(context, "personalprogram/remove")
                .addParameter("eventid", eventid)
                .addParameter("type", type)
                .addParameter("id", id)
                .disableErrorDialog()
                .execute();
    }
}
