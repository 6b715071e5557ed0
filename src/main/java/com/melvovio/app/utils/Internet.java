/*
 * Sends form data and files to the event server over HttpURLConnection and turns the replies into
 * strings, streams or callbacks. Every public call ends in exchange, which does one GET or POST
 * and returns the raw reply bytes, or null when the connection fails. send builds the form body,
 * and request wraps its result as text. Upload, favorites sync and conference-bag sync run on
 * their own threads and deliver any results through the main looper. A reply counts as successful
 * only when its JSON "status" is "200", and the sync calls mark rows as synced only after such a
 * reply, so rows that fail are sent again on a later sync.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.conferencebag.util.FavoriteV2DBHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP calls to the event API. A path is taken relative to the API base URL (UrlUtil.apiUrl) unless
 * it is an absolute http(s) URL. Failures give "" (or a null stream).
 */
public class Internet {

    /**
     * Values are in milliseconds: 15 s to connect, and up to 60 s between reads of the reply.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    public static String request(String path, List<NameValuePair> params, Context context) {
        return request(path, params, context, false);
    }

    /**
     * POSTs the parameters form-encoded (GET when params is null); with addUserCredentials the
     * logged-in user's credentials are added.
     */
    public static String request(String path, List<NameValuePair> params, Context context, boolean addUserCredentials) {
        // A null from send means the connection failed; it becomes "", which isOk and the JSON
        // parsers treat as a failure.
        byte[] body = send(path, params, context, addUserCredentials);
        return body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static InputStream requestInputstream(String path, List<NameValuePair> params, Context context, boolean addUserCredentials) {
        byte[] body = send(path, params, context, addUserCredentials);
        return body == null ? null : new ByteArrayInputStream(body);
    }

    /**
     * GETs the URL with the parameters in the query string.
     */
    public static String getRequest(String url, List<NameValuePair> params, Context context) {
        String full = UrlUtil.apiUrl(context, url);
        if (params != null && !params.isEmpty()) {
            // The query string is added after any existing one, so "list?x=1" with a=2 becomes
            // "list?x=1&a=2".
            full += (full.contains("?") ? "&" : "?") + encode(params);
        }
        // Passing no body makes exchange do a GET. No user credentials are added here.
        byte[] body = exchange(full, null, null);
        return body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Uploads an image (multipart part "file") to the upload URL; the callback, on the main thread,
     * gets the URL the server gives back.
     */
    public static void uploadFile(final Context context, final String path, final LoadingInterfaces.ImageUploadCallback callback) {
        // loadingStarted runs on the main thread even when uploadFile is called from a background
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                callback.loadingStarted();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                String url = null;
                String error = "Upload failed";
                try {
                    // The whole file is read into memory, because the multipart body is built as
                    // one byte array before it is sent.
                    byte[] file = readAll(new FileInputStream(new File(path)));
                    // The timestamp makes the boundary string differ from one upload to the next.
                    String boundary = "----melvovio" + System.currentTimeMillis();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + new File(path).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    out.write(file);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    // When the connection fails, answer is null and new String throws a
                    // NullPointerException. It is caught below, so the callback gets "Upload
                    // failed".
                    byte[] answer = exchange(UrlUtil.uploadUrl(context), "multipart/form-data; boundary=" + boundary, out.toByteArray());
                    JSONObject json = new JSONObject(new String(answer, "UTF-8"));
                    // Any other status keeps url null. The server's "error" text, when present,
                    // replaces the default message.
                    if ("200".equals(json.optString("status"))) {
                        url = json.getJSONObject("data").getString("url");
                    } else {
                        error = json.optString("error", error);
                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // The final copies are needed so the main-thread Runnable can read the results.
                final String result = url;
                final String message = error;
                main.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            callback.loadingCompleted(result);
                        } else {
                            callback.uploadError(message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the favorites changed since the last sync (favorites/sync, by the stored e-mail).
     */
    public static void syncFavorites(final Context context) {
        // The sync runs without a callback; its success is visible only through the rows' synced
        // state.
        new Thread(new Runnable() {
            public void run() {
                sendFavorites(context, null);
            }
        }).start();
    }

    /**
     * After an e-mail change: sends every favorite again under the new address, moving them from
     * the old one.
     */
    public static void updateFavorites(final String oldEmail, final Context context) {
        new Thread(new Runnable() {
            public void run() {
                // This must run before sendFavorites, which then collects the unsynced rows to
                // send under the new address.
                FavoriteV2DBHelper.unSynced();
                sendFavorites(context, oldEmail);
            }
        }).start();
    }

    private static void sendFavorites(Context context, String oldEmail) {
        JSONArray items = new JSONArray();
        // The list of rows that were sent is kept, so only those rows are marked synced, even if
        // others change while the request is running.
        List<TCObject> sent = FavoriteV2DBHelper.getUnsyncedItems();
        try {
            for (TCObject row : sent) {
                items.put(new JSONObject().put("table", row.get("table_value")).put("tableid", row.get("tableid"))
                        .put("eventid", row.get("eventid")).put("deleted", row.get("isDeleted", "0")));
            }
        } catch (JSONException e) {
            // If any row cannot be put into JSON, nothing is sent and every row stays unsynced.
            return;
        }
        List<NameValuePair> params = userParams(context);
        params.add(new BasicNameValuePair("items", items.toString()));
        if (oldEmail != null) {
            params.add(new BasicNameValuePair("oldemail", oldEmail));
        }
        // Any reply other than status "200" leaves the rows unsynced, so the next sync tries them
        // again.
        if (isOk(request("favorites/sync", params, context, true))) {
            FavoriteV2DBHelper.setSynced(sent);
        }
    }

    /**
     * Sends the unsynced conference-bag rows of the personal table (confbag/sync); on success they
     * count as synced and the deleted ones go.
     */
    public static void synchConferencebag(final Activity activity, final LoadingInterfaces.LoadingCallback callback) {
        final Context context = activity.getApplicationContext();
        if (callback != null) {
            callback.loadingStarted();
        }
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    JSONArray items = new JSONArray();
                    List<String> sent = new ArrayList<>();
                    // These are the unsynced confbag rows of the personal table. Each row's
                    // signature is recorded so it can be matched after the reply.
                    for (TCObject row : DB.getListFromDb("personal", "type = 'confbag' AND synced", "0")) {
                        sent.add(confbagSignature(row));
                        items.put(new JSONObject().put("id", row.get("id")).put("table", row.get("table_value"))
                                .put("tableid", row.get("tableid")).put("eventid", row.get("eventid"))
                                .put("extra", row.get("extra")).put("deleted", row.get("deleted", "0")));
                    }
                    List<NameValuePair> params = userParams(context);
                    params.add(new BasicNameValuePair("items", items.toString()));
                    ok = isOk(request("confbag/sync", params, context, true));
                    if (ok) {
                        // The rows are read again after the reply. A row edited during the request
                        // has a different signature, so it stays unsynced and is sent on the next
                        // sync.
                        for (TCObject row : DB.getListFromDb("personal", "type = 'confbag' AND synced", "0")) {
                            if (!sent.contains(confbagSignature(row))) {
                                continue;
                            }
                            String id = String.valueOf(row.get("id"));
                            ContentValues cv = new ContentValues();
                            cv.put("synced", "1");
                            DB.update("personal", cv, "type = 'confbag' AND id = ?", new String[]{id});
                            // A row marked deleted is removed from the database only once the
                            // server has confirmed it.
                            if ("1".equals(String.valueOf(row.get("deleted", "0")))) {
                                DB.remove("personal", "type = 'confbag' AND id", id);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final boolean done = ok;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (done) {
                                callback.loadingCompleted();
                            } else {
                                callback.loadingError("Sync failed");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Joins the six fields that were sent into one JSON array string, so a change to any one of
     * them gives a different signature.
     */
    private static String confbagSignature(TCObject row) {
        return new JSONArray().put(String.valueOf(row.get("id"))).put(String.valueOf(row.get("table_value")))
                .put(String.valueOf(row.get("tableid"))).put(String.valueOf(row.get("eventid")))
                .put(String.valueOf(row.get("extra"))).put(String.valueOf(row.get("deleted", "0"))).toString();
    }

    /**
     * These are the identity fields every sync sends. The e-mail comes from the "melvovio" +
     * App.id preferences and is "" when none is stored.
     */
    private static List<NameValuePair> userParams(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", App.id));
        params.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
        params.add(new BasicNameValuePair("email", context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE).getString("email", "")));
        return params;
    }

    /**
     * Unparsable replies, including "" from a failed connection, count as failures.
     */
    private static boolean isOk(String response) {
        try {
            return "200".equals(new JSONObject(response).optString("status"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * When params is null, a plain GET is sent and no credentials are added, even if
     * addUserCredentials is set.
     */
    private static byte[] send(String path, List<NameValuePair> params, Context context, boolean addUserCredentials) {
        String url = UrlUtil.apiUrl(context, path);
        if (params == null) {
            return exchange(url, null, null);
        }
        // The list is copied so the caller's list never gets the credentials added to it.
        List<NameValuePair> all = new ArrayList<>(params);
        if (addUserCredentials) {
            for (BasicNameValuePair credential : UserModule.getUserCredentials(context)) {
                // A credential is added only when its name is not already in the list, so a value
                // the caller passes wins over the stored one.
                if (!has(all, credential.getName())) {
                    all.add(credential);
                }
            }
        }
        try {
            return exchange(url, "application/x-www-form-urlencoded; charset=UTF-8", encode(all).getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean has(List<NameValuePair> params, String name) {
        for (NameValuePair pair : params) {
            if (pair.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                // Pairs with a null value are dropped entirely. For example, [a=1, b=null, c="x
                // y"] encodes as "a=1&c=x+y".
                if (pair.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // An encoding failure is turned into an unchecked exception rather than returned as a
            // partial form.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * One HTTP exchange: a POST of body when it is given, else a GET. Gives the reply body, or null
     * when the server could not be reached.
     */
    private static byte[] exchange(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // A fixed length sends the body in one piece with a Content-Length header instead
                // of chunking it.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // For status 400 and above, the error stream is read, so the server's error body still
            // reaches callers such as isOk or the upload's error message.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // When there is no stream, an empty array is returned; request turns it into "".
            return in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            // Only I/O failures give null. HTTP error statuses still return a body.
            return null;
        } finally {
            if (connection != null) {
                // The connection is closed whether the exchange succeeded or threw.
                connection.disconnect();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop reads 8 KB at a time until read signals end of stream. The finally block
            // closes the stream even when a read throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
