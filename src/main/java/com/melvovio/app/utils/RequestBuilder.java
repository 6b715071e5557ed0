/*
 * Builds and runs HTTP requests to the app's API, optionally storing response arrays straight into
 * local database tables. A request is configured through chained setters, and execute then runs an
 * AsyncTask: doInBackground performs the POST or GET and, if requested, auto-parses, while
 * onPostExecute validates the status and dispatches to the RequestCallback. The builder's maps and
 * flags are shared by every task it starts, and doInBackground also writes requestFailed and
 * processedData, so results should be read only after the request finishes. Configure the builder
 * before calling execute.
 */
package com.melvovio.app.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.melvovio.app.utils.database.VersionHelper;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.annotations.Experimental;

public class RequestBuilder {

    /**
     * Set to true when the response is null or empty; it is never reset, so one failure stays
     * visible for the builder's lifetime.
     */
    public boolean requestFailed;

    public enum RequestMethod {
        POST, GET
    }

    /**
     * Request parameters sent as name/value pairs; a later put with the same key replaces the
     * earlier value.
     */
    @Nullable
    protected HashMap<String, String> parameters;

    /**
     * Maps each table that auto-parse stored into, including tmp_ copies, to the number of array
     * items handed to the parser.
     */
    protected HashMap<String, Integer> processedData;

    /**
     * Maps a JSON array key in the response to the local table name used instead.
     */
    protected HashMap<String, String> localTableNameMap;

    protected String url;

    /**
     * When true, doInBackground stores JSON arrays from an object-shaped data payload into
     * matching tables before any callback runs.
     */
    protected boolean automaticParse = false;

    /**
     * If set to true, data arrays will be stored in the temp tables as well as their normal tables
     */
    protected boolean tempTable = false;

    /**
     * Controls only the alert dialog in error(); the callback's error is still called either way.
     */
    protected boolean showErrorDialog = true;

    /**
     * Passed to Internet.request for POST only; GET requests ignore it.
     */
    protected boolean addUserCredentials = true;

    protected RequestMethod requestMethod = RequestMethod.POST;

    protected RequestCallback callback;

    protected Context context;

    /**
     * Extra column values passed along to each Parser.parseAndStore call made during auto-parse.
     */
    protected ContentValues fields;

    private ProgressDialog progressDialog;

    /**
     * Keyed by the final local table name, that is after mapLocalDbTableName and singularisation,
     * because that is the name doInBackground looks it up with.
     */
    protected HashMap<String, UpdateClause> updateClauseMap;

    /**
     * Creates every map empty so the builder methods can add entries without null checks.
     */
    public RequestBuilder(@NonNull Context context, String url, RequestMethod reqestMethod) {
        this.context = context;
        this.url = url;
        this.requestMethod = reqestMethod;
        parameters = new HashMap<>();
        processedData = new HashMap<>();
        localTableNameMap = new HashMap<>();
        fields = new ContentValues();
        updateClauseMap = new HashMap<>();
    }

    public RequestBuilder(@NonNull Context context, String url) {
        this(context, url, RequestMethod.POST);
    }

    @NonNull
    public RequestBuilder setAllParameters(HashMap<String, String> params) {
        // Replaces the whole parameter map with the caller's map itself, dropping earlier
        // parameters; later addParameter calls write into that same map.
        parameters = params;
        return this;
    }

    @Nullable
    public String getParameter(String key){
        // Returns null both for an absent key and for a key stored with a null value.
        return parameters.containsKey(key) ? parameters.get(key) : null;
    }

    public Map<String, Integer> getProcessedData() {
        return processedData;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Entries with a null key or null value are left out, so adding a null parameter sends nothing
     * for that key.
     */
    @NonNull
    public List<NameValuePair> getParametersAsNameValueList() {
        final List<NameValuePair> nameValuePairs = new ArrayList<>();

        Iterator it = parameters.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
            if(pair != null) {
                final Object key = pair.getKey();
                final Object value = pair.getValue();
                if(key != null && value != null)
                    nameValuePairs.add(new BasicNameValuePair(key.toString(), value.toString()));
            }
        }
        return nameValuePairs;
    }

    @NonNull
    public RequestBuilder addParameter(String key, String value){
        parameters.put(key, value);
        return this;
    }

    @NonNull
    public RequestBuilder addAllParameter(@NonNull List<BasicNameValuePair> nameValuePairs){
        // Entries are copied in list order, so a repeated name keeps the last value.
        for (BasicNameValuePair nameValuePair : nameValuePairs) {
            parameters.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        return this;
    }

    @NonNull
    public RequestBuilder addExtraField(String key, String value){
        fields.put(key, value);
        return this;
    }

    /**
     * Used only by auto-parse; it has no effect unless parseResponseToLocalDB is also called.
     */
    @NonNull
    public RequestBuilder mapLocalDbTableName(String jsonArrayName, String tableName){
        localTableNameMap.put(jsonArrayName, tableName);
        return this;
    }

    /**
     * Makes auto-parse call the Parser.parseAndStore overload that takes this where clause and its
     * arguments for that table, including its tmp_ copy.
     */
    @NonNull
    public RequestBuilder updateClauseForTable(String tableName, String whereClause, String[] whereClauseArgs){
        updateClauseMap.put(tableName, new UpdateClause(whereClause, whereClauseArgs));
        return this;
    }

    /**
     * Links the callback back to this builder so it can read parameters or processed counts
     * through getParentBuilder.
     */
    @NonNull
    public RequestBuilder setCallback(RequestCallback callback) {
        this.callback = callback;
        if (this.callback != null)
            this.callback.setParentBuilder(this);
        return this;
    }

    @NonNull
    public RequestBuilder parseResponseToLocalDB() {
        automaticParse = true;
        return this;
    }

    @NonNull
    public RequestBuilder parseResponseToTempTable() {
        this.tempTable = true;
        return this;
    }

    @NonNull
    public RequestBuilder disableErrorDialog() {
        this.showErrorDialog = false;
        return this;
    }

    @NonNull
    public RequestBuilder doNotAddUserCredentials(){
        this.addUserCredentials = false;
        return this;
    }

    @NonNull
    public RequestBuilder setProgessDialog(ProgressDialog progress) {
        progressDialog = progress;
        return this;
    }

    /**
     * Each call creates a new task, so the same builder can be executed more than once with its
     * current settings.
     */
    public void execute() {
        final RequestAsyncTask req = new RequestAsyncTask();
        req.execute();
    }

    /**
     * Calls doInBackground directly, so the request and auto-parse run on the calling thread, but
     * onPreExecute and onPostExecute never run. No progress dialog, no callback and no error
     * handling happen; results show only through requestFailed and processedData.
     */
    @WorkerThread
    public void executeOnCurrentThread(){
        final RequestAsyncTask requestAsyncTask = new RequestAsyncTask();
        requestAsyncTask.doInBackground();
    }

    /**
     * Sends the same request to four base URLs, each prefixed to url. start and end are called
     * synchronously around launching the tasks, so end fires before any response arrives. The
     * callback field stays null afterwards.
     */
    @Experimental
    public void executeOnAllApiEnvironments(){
        // Temporary setting callback to null to avoid receiving callbacks more than once
        RequestCallback tmpCB = callback;
        callback = null;
        if (tmpCB != null)
            tmpCB.start();
        // These tasks run with a null callback, so their responses reach no callback, and error()
        // is never called because onPostExecute guards it on the callback.
        new RequestAsyncTask(context.getResources().getString(R.string.base_api_url_eu) + url).execute();
        new RequestAsyncTask(context.getResources().getString(R.string.base_api_url_syd) + url).execute();
        new RequestAsyncTask(context.getResources().getString(R.string.base_api_url_uat) + url).execute();
        new RequestAsyncTask(context.getResources().getString(R.string.base_api_url_us) + url).execute();
        if (tmpCB != null)
            tmpCB.end();
    }

    /**
     * Base callback object that is used for all RequestBuilder calls
     * Receives the correct callback depending on the type of data
     * received (String<br>JsonArray<br>JsonObject)
     */
    public static abstract class RequestCallback {


        /**
         * Set by setCallback; stays null for a callback never attached to a builder.
         */
        private RequestBuilder parent;

        public void start() {
            Log.v("FRD_RequestCallback", "RequestCallback.start()");
        }

        public void end() {
            Log.v("FRD_RequestCallback", "RequestCallback.end()");
        }

        public void error(String message) {
            Log.v("FRD_RequestCallback", "RequestCallback.error() - "+message);

        }

        /**
         * Default handlers only log. A JSONException thrown by an override is caught in
         * onPostExecute and turned into the generic error message.
         */
        protected void receivedJsonObject(JSONObject originalObject) throws JSONException {
            Log.v("FRD_RequestCallback", "RequestCallback.receivedJsonObject()");

        }

        protected void receivedJsonArray(JSONArray originalArray) {
            Log.v("FRD_RequestCallback", "RequestCallback.receivedJsonArray()");

        }

        protected void receivedString(String message) {
            Log.v("FRD_RequestCallback", "RequestCallback.receivedString()");

        }

        public void setParentBuilder(RequestBuilder requestBuilder) {
            parent = requestBuilder;
        }

        public RequestBuilder getParentBuilder() {
            return parent;
        }

    }

    /**
     * Must run on the UI thread because it builds an AlertDialog. Exceptions thrown by show are
     * printed and swallowed so the callback still receives the message.
     */
    protected void error(String message) {
        if (showErrorDialog) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
            alertbox.setMessage(message);
            alertbox.setPositiveButton(Localization.getStringByName(context, "general_alert_button_ok"), null);
            try {
                alertbox.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback != null)
            callback.error(message);
    }

    /**
     * Performs one request against its own URL, which defaults to the builder's url but can be
     * overridden per task for multi-environment sends.
     */
    private class RequestAsyncTask extends AsyncTask<Void, String, String> {

        private String url;

        public RequestAsyncTask() {
            this(RequestBuilder.this.url);
        }

        public RequestAsyncTask(String url) {
            super();
            this.url = url;
        }

        /**
         * Check if the http status code is OK or not
         * @return true is OK, false is not or data cannot be parsed
         */
        private boolean isHttpStatusCodeOk(JSONObject data) {

            if (data == null)
                return false;

            // Checks in priority order: a status key wins over httpstatus, which wins over a bare
            // results key. For example, {"status":"404","results":{}} is not OK even though
            // results is present.
            boolean isOk = false;
            try {
                // Check http status
                if (data.has("status")) {
                    isOk = data.getString("status").equals("200");
                } else if (data.has("httpstatus")) {
                    isOk = data.getString("httpstatus").equals("200");
                } else if (data.has("results")) {
                    isOk = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isOk;
        }

        /**
         * Chooses POST or GET from requestMethod and returns the raw response text, which
         * onPostExecute parses again; auto-parse only stores data and does not change what is
         * returned.
         */
        @Override
        protected String doInBackground(Void... aVoid) {
            final String response;
            if (requestMethod == RequestMethod.POST) {
                response = Internet.request(url, getParametersAsNameValueList(), context, addUserCredentials);
            } else {
                response = Internet.getRequest(url, getParametersAsNameValueList(), context);
            }

            // Parsing still proceeds after this. For a null response the JSONObject constructor
            // throws, and the outer catch skips auto-parse.
            if (StringUtil.isNullOREmpty(response)) {
                requestFailed = true;
            }

            // If an automatic parse is required, do the parsing here
            if (automaticParse) {
                try {
                    JSONObject rsp = new JSONObject(response);

                    if (isHttpStatusCodeOk(rsp)) {

                        // Get the data from the correct position in the JSON data
                        Object data = null;
                        // A top-level data key is used as-is and may be an object or an array.
                        // Otherwise results.data is read, and getJSONArray throws if it is not an
                        // array, abandoning the whole parse.
                        if (rsp.has("data")) {
                            data = rsp.get("data");
                        } else if (rsp.has("results")) {
                            JSONObject results = rsp.getJSONObject("results");
                            if (results.has("data")) {
                                data = results.getJSONArray("data");
                            }
                        }

                        // Only an object-shaped data payload is auto-stored: each key holding a
                        // JSON array becomes a table insert, and a top-level array is left to the
                        // callback.
                        if (data instanceof JSONObject) {
                            JSONObject dataObject = (JSONObject) data;

                            Iterator<String> objectKeysIterator = dataObject.keys();
                            while (objectKeysIterator.hasNext()) {
                                String objectKey = objectKeysIterator.next();
                                Log.v("FRD_PARSE", "Parsing " + objectKey);

                                try {
                                    Object objectValue = dataObject.get(objectKey);

                                    // If it's a json array, store it automatically
                                    if (objectValue instanceof JSONArray) {
                                        // Starts from the JSON key, for example sessions, and
                                        // applies any explicit mapping from mapLocalDbTableName.
                                        String tableName = objectKey;

                                        // Check if we should call it something different in the local db
                                        if (localTableNameMap.containsKey(tableName)) {
                                            tableName = localTableNameMap.get(tableName);
                                        }

                                        // A name missing from VersionHelper.tables is retried
                                        // under the name StringUtil.pluralToSingular returns. If
                                        // that is also unknown, the array is skipped with a log
                                        // line.
                                        boolean tableExists = VersionHelper.tables.containsKey(tableName);
                                        if (!tableExists) {
                                            tableName = StringUtil.pluralToSingular(tableName);
                                            tableExists = VersionHelper.tables.containsKey(tableName);
                                        }

                                        if (tableExists) {

                                            JSONArray dataArray = (JSONArray) objectValue;

                                            if (dataArray != null) {

                                                //Check if update clause has been set for this table name
                                                if(updateClauseMap.get(tableName) == null) {

                                                    // Store data in the correct table
                                                    Parser.parseAndStore(tableName, dataArray, fields);

                                                } else {
                                                    // Passes the stored where clause and its arguments
                                                    // to Parser.parseAndStore instead of the plain
                                                    // overload.
                                                    Parser.parseAndStore(tableName, dataArray, fields,
                                                            updateClauseMap.get(tableName).getWhereClause(),
                                                            updateClauseMap.get(tableName).getWhereClauseArgs());
                                                }

                                                // Store the number of processed items for each table
                                                processedData.put(tableName, dataArray.length());


                                                // Store data in temp tables as well
                                                if (tempTable) {
                                                    // The tmp_ copy is written only for tables listed in
                                                    // VersionHelper.tempTables; other tables get no temp
                                                    // copy even when tempTable is set.
                                                    String tmpTableName = "tmp_" + tableName;

                                                    // Check if there is a table available for this
                                                    if (Arrays.asList(VersionHelper.tempTables).contains(tableName)) {

                                                        // The temp copy reuses the update clause registered
                                                        // for the base table name.
                                                        if(updateClauseMap.get(tableName) == null)
                                                            Parser.parseAndStore(tmpTableName, dataArray, fields);
                                                        else {

                                                            Parser.parseAndStore(tmpTableName, dataArray, fields,
                                                                    updateClauseMap.get(tableName).getWhereClause(),
                                                                    updateClauseMap.get(tableName).getWhereClauseArgs());

                                                        }
                                                        // Store the number of processed items for each table
                                                        processedData.put(tmpTableName, dataArray.length());


                                                    }
                                                }

                                            }

                                            // An exception for one key is caught per key, so the
                                            // remaining keys are still parsed.
                                            Log.v("FRD_PARSE", "Automatically stored " + dataArray.length() + " items in the '" + tableName + "' table");
                                        } else {
                                            Log.v("FRD_PARSE", "Unable to parse " + tableName);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        /**
         * Runs on the UI thread before the request; the progress dialog is shown only when it is
         * not already showing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            if (callback != null)
                callback.start();
        }

        /**
         * Runs on the UI thread with the raw response. Exactly one of the callback's received
         * methods or error() runs, then end() always follows when a callback is set.
         */
        @Override
        protected void onPostExecute(@Nullable final String response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (response != null && !response.equals("")) {

                try {
                    final JSONObject rsp = new JSONObject(response);

                    // Check http status
                    boolean isOk = false;
                    // Same priority order as isHttpStatusCodeOk: status, then httpstatus, then a
                    // bare results key.
                    if (rsp.has("status")) {
                        isOk = rsp.getString("status").equals("200");
                    } else if (rsp.has("httpstatus")) {
                        isOk = rsp.getString("httpstatus").equals("200");
                    } else if (rsp.has("results")) {
                        isOk = true;
                    }

                    if (isOk) {

                        // Get the data from the correct position in the JSON data
                        Object data = null;
                        if (rsp.has("data")) {
                            data = rsp.get("data");
                        } else if (rsp.has("results")) {
                            JSONObject results = rsp.getJSONObject("results");
                            if (results.has("data")) {
                                data = results.getJSONArray("data");
                            }
                        }

                        // Dispatch follows the runtime type of data. A missing data key sends null
                        // to receivedString, and a string or number is sent as its text.
                        if (data instanceof JSONObject) {
                            if (callback != null)
                                callback.receivedJsonObject((JSONObject) data);
                        } else if (data instanceof JSONArray) {
                            if (callback != null)
                                callback.receivedJsonArray((JSONArray) data);
                        } else {
                            if (callback != null)
                                callback.receivedString(data == null ? null : data.toString());
                        }

                    } else {
                        /*
                         * Store settings data, even if not ok.
                         * This means that although the status != 200, we can use the settings
                         */
                        if (rsp.has("data")) {
                            // Settings from a checklogin object are stored in usermodulesettings
                            // even on a non-200 reply.
                            Object data = rsp.get("data");
                            if (data instanceof JSONObject) {
                                JSONObject dataObj = (JSONObject) data;

                                if (dataObj.has("checklogin")) {
                                    JSONObject checkloginObj = dataObj.getJSONObject("checklogin");
                                    if (checkloginObj.has("settings")) {
                                        Log.v("FRD_USERMODULE", "Saved settings after incorrect login");
                                        Parser.parseAndStore("usermodulesettings", checkloginObj.getJSONObject("settings"));
                                    }
                                }
                            }
                        }


                        // A reply without an error key makes getString throw, so the catch below
                        // reports the generic message instead.
                        if (callback != null)
                            error(rsp.getString("error"));
                    }

                } catch (Exception e) {

                    // Reached for unparseable JSON, exceptions thrown by a callback and missing
                    // keys; error() is called only when a callback is set.
                    e.printStackTrace();
                    if (callback != null)
                        error(Localization.getStringByName(context, "general_alert_message_something_wrong"));
                }

            } else {
                // A null or empty response is reported as a connection problem, again only when a
                // callback exists.
                if (callback != null)
                    error(Localization.getStringByName(context, "general_alert_message_please_check_your_connection"));
            }

            // Called after success and after error alike, so callbacks can use it for cleanup.
            if (callback != null)
                callback.end();

        }

    }

    /**
     * Holds the where clause and its arguments for one table; instances are built only through
     * updateClauseForTable.
     */
    private final static class UpdateClause {

        private String whereClause;
        private String[] whereClauseArgs;

        public UpdateClause(String whereClause, String[] whereClauseArgs) {
            this.whereClause = whereClause;
            this.whereClauseArgs = whereClauseArgs;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public String[] getWhereClauseArgs() {
            return whereClauseArgs;
        }
    }

}
