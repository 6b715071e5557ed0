/*
 * Performs one ask-a-question operation per call: a local query goes straight to the database, and
 * anything else is posted to the API path picked by the operation id. Question rows found in a
 * reply's data object are stored in the question table before the result is chosen, so the local
 * table is updated even when the status then marks the request as refused. The type of the value
 * handed back depends on the operation.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.JSONAsyncLoader;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Carries out the ask-a-question operations for JSONAsyncLoader. The operation id picks the API
 * path; returned questions are stored in the table question.
 * Results: 10001 the reply itself (JSONObject); a local query its rows (ArrayList of TCObject);
 * 10003 the request with the page of questions as response; every other operation the changed
 * question (TCObject). A refused request gives the server's error text (null for the answer), a
 * failed one null.
 */
public class QuestionController implements JSONAsyncLoader.Operation {

    /**
     * Maps operation id to API path; an id not listed here makes PATHS.get return null.
     */
    private static final SparseArray<String> PATHS = new SparseArray<>();

    static {
        PATHS.put(10001, "question/add");
        PATHS.put(10003, "question/get");
        PATHS.put(10004, "question/like");
        PATHS.put(10005, "question/removelike");
        PATHS.put(10006, "question/dislike");
        PATHS.put(10007, "question/removedislike");
        PATHS.put(10008, "question/markanswered");
        PATHS.put(100017, "question/markunanswered");
        PATHS.put(10009, "question/approve");
        PATHS.put(10010, "question/deny");
        PATHS.put(10011, "question/sendtospeaker");
        PATHS.put(100018, "question/pullback");
        PATHS.put(10012, "question/sendtoscreen");
        PATHS.put(10016, "question/removefromscreen");
        PATHS.put(10013, "question/delete");
        PATHS.put(100014, "question/answer");
    }

    private final Context context;

    public QuestionController(FragmentActivity activity) {
        context = activity.getApplicationContext();
    }

    @Nullable
    @Override
    public Object perform(@Nullable AsyncInputOperations input) {
        // Inputs carrying any other request type are not handled and yield null.
        if (input == null || !(input.getmRequest() instanceof QuestionRequestObject)) {
            return null;
        }
        int operation = input.getmOperationId();
        QuestionRequestObject request = (QuestionRequestObject) input.getmRequest();
        // A query request never reaches the network; its rows are copied into a fresh ArrayList.
        if (request.getmQuery() != null) {
            return new ArrayList<>(DB.getQueryFromDb(request.getmQuery()));
        }
        try {
            // The parameters are copied into a NameValuePair list because Internet.request takes
            // that type; any exception from the call, the JSON parse or the lookups below lands in
            // the catch and yields null.
            JSONObject reply = new JSONObject(Internet.request(PATHS.get(operation),
                    new ArrayList<NameValuePair>(request.getmPostParams()), context, request.ismAddUserCredentials()));
            // Questions are read only when data is a JSON object; if it is not, or it has no
            // question array, questions stays null.
            JSONArray questions = reply.has("data") && reply.get("data") instanceof JSONObject
                    ? reply.getJSONObject("data").optJSONArray("question") : null;
            if (questions != null && questions.length() > 0) {
                ContentValues extra = new ContentValues();
                Parser.parseAndStore("question", questions, extra);
            }
            // The add operation returns the raw reply before any status check, so its caller reads
            // status and error itself.
            if (operation == 10001) {
                return reply;
            }
            // The status is compared as text, so a reply without a status counts as refused.
            if (!"200".equals(reply.optString("status"))) {
                // The answer screen reads only a question; the list shows the text.
                return operation == 100014 ? null : reply.optString("error");
            }
            // A list request returns the request itself with the page attached. Example: 3
            // returned rows become 3 TCObjects in reply order, and a reply with no question array
            // gives an empty list.
            if (operation == 10003) {
                List<TCObject> page = new ArrayList<>();
                for (int i = 0; questions != null && i < questions.length(); i++) {
                    page.add(toTCObject(questions.getJSONObject(i)));
                }
                request.setmResponse(page);
                return request;
            }
            // Other operations take the first returned row as the changed question; without a row
            // this lookup throws and the catch returns null.
            TCObject question = toTCObject(questions.getJSONObject(0));
            if (operation == 10013) {
                // For delete, the row just stored by parseAndStore is removed again, keyed by its
                // id.
                DB.remove("question", "id", question.get("id"));
            }
            return question;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies each non-null field of a JSON row into a TCObject as a string; null fields are left
     * out rather than stored as text.
     */
    private static TCObject toTCObject(JSONObject row) {
        TCObject object = new TCObject();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!row.isNull(key)) {
                object.vars.put(key, row.optString(key));
            }
        }
        return object;
    }
}
