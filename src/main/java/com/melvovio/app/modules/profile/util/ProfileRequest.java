/*
 * Sends profile changes and push on/off switches to the server. update collects the registrant
 * fields and, if a picture file exists, uploads it first so its url replaces imageurl, then send
 * posts "profile/update" on a new thread and stores the returned registrant. enablePush and
 * disablePush call switchPush, which blocks on the request, and record the new state only when the
 * status is "200". report delivers results to the listener through a main-looper Handler.
 */
package com.melvovio.app.modules.profile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile on the server: the registrant's fields and photo (profile/update, the new
 * photo uploaded first), and the push setting of the device for the current event (push/enable,
 * push/disable). Listeners hear on the main thread.
 */
public class ProfileRequest {

    /**
     * Through report, exactly one of these two methods runs per result.
     */
    public interface ProfileRequestListener {
        void onComplete();

        void onError();
    }

    /**
     * Saves the fields; a picture file that exists is uploaded and replaces imageurl. The answer's
     * registrant row is stored locally.
     */
    public static void update(final ProfileRequestListener listener, final Activity activity, final String id, final String eventid,
                              String firstname, String name, String company, String function, String email, String phonenr,
                              String description, String country, String imageurl, File image) {
        // Fields are sent as given. imageurl is added last in both branches: either the given
        // value or the uploaded url.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("eventid", eventid));
        params.add(new BasicNameValuePair("firstname", firstname));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("company", company));
        params.add(new BasicNameValuePair("function", function));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("phonenr", phonenr));
        params.add(new BasicNameValuePair("description", description));
        params.add(new BasicNameValuePair("country", country));
        // The application context is kept for the request, so the upload callback and thread hold
        // no activity.
        final Context context = activity.getApplicationContext();
        // A null or missing file sends the existing imageurl without any upload.
        if (image == null || !image.exists()) {
            params.add(new BasicNameValuePair("imageurl", imageurl));
            send(context, params, listener);
            return;
        }
        Internet.uploadFile(context, image.getPath(), new LoadingInterfaces.ImageUploadCallback() {
            public void loadingStarted() {
            }

            public void loadingCompleted(String url) {
                params.add(new BasicNameValuePair("imageurl", url));
                send(context, params, listener);
            }

            // Called directly here, not through report, so the thread it runs on depends on
            // Internet.uploadFile.
            public void uploadError(String error) {
                listener.onError();
            }
        });
    }

    /**
     * ok turns true only when the status is "200" and the registrant array parsed and stored. Any
     * exception, from the network or the JSON, leaves it false.
     */
    private static void send(final Context context, final List<NameValuePair> params, final ProfileRequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    JSONObject rsp = new JSONObject(Internet.request("profile/update", params, context, true));
                    if (rsp.optString("status").equals("200")) {
                        Parser.parseAndStore("registrant", rsp.getJSONObject("data").getJSONArray("registrant"));
                        ok = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                report(listener, ok);
            }
        }).start();
    }

    /**
     * Turns the pushes of this device for the current event on (worker thread).
     */
    public static void enablePush(Context context) {
        // No listener; the local flag changes only when the server confirms.
        if (switchPush(context, "push/enable")) {
            PushUtil.setPushEnabled(Event.getInstance().getId(), true);
        }
    }

    /**
     * Turns them off (worker thread); the listener hears when done.
     */
    public static void disablePush(ProfileRequestListener listener, Activity activity) {
        // Blocks on the request. The local flag is cleared only on success, and the listener hears
        // either way.
        boolean ok = switchPush(activity.getApplicationContext(), "push/disable");
        if (ok) {
            PushUtil.setPushEnabled(Event.getInstance().getId(), false);
        }
        report(listener, ok);
    }

    /**
     * Sends app id, event id and device id. It returns true only for status "200"; any exception
     * returns false.
     */
    private static boolean switchPush(Context context, String path) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
        try {
            return new JSONObject(Internet.request(path, params, context, true)).optString("status").equals("200");
        } catch (Exception e) {
            return false;
        }
    }

    private static void report(final ProfileRequestListener listener, final boolean ok) {
        // A null listener makes the result go unreported.
        if (listener == null) {
            return;
        }
        // Posting to the main looper moves the callback off the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ok) {
                    listener.onComplete();
                } else {
                    listener.onError();
                }
            }
        });
    }
}
