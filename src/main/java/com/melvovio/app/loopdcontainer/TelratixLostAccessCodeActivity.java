/*
 * Lets a user who lost an access code ask for it by e-mail. The send button checks the typed
 * address locally, then hands this activity and the address to BackgroundTaskUtil as
 * IBackgroundTask callbacks. preTask locks the screen, and performTask sends the address to the
 * accesscode/lost endpoint of every configured API base URL and folds the replies into one result
 * code. postTask or cancelTask unlocks the screen, and postTask also shows a dialog for the
 * outcome. postTask reacts only to the three int constants; any other result leaves the screen
 * unlocked with no message.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TelratixLostAccessCodeActivity extends TCActivity implements
        BackgroundTaskUtil.IBackgroundTask {

    private EditText emailEditText;
    private TelratixContainerButton sendButton;

    /**
     * Result codes returned by performLostAccessCodeTask and matched in postTask; -1 there means
     * no server gave an answer it recognises.
     */
    private final int MAIL_SENT = 1;
    private final int INVALID_EMAIL = 2;
    private final int EMAIL_NOT_FOUND = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_telratix_lost_access_code);

        init();

    }

    public void init() {
        Localization.setText((TextView) findViewById(R.id.access_code_lost_label), "lostcode_label_lost_access_code");
        Localization.setHint((EditText) findViewById(R.id.access_code_lost_email_input), "lostcode_placeholder_email");
        Localization.setText((TelratixContainerButton) findViewById(R.id.access_code_lost_submit_button), "lostcode_action_sendmail");

        emailEditText = (EditText) findViewById(R.id.access_code_lost_email_input);
        sendButton = (TelratixContainerButton) findViewById(R.id.access_code_lost_submit_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }

    private void submitEmail() {

        String email = emailEditText.getText().toString();

        // Empty input, or anything the platform e-mail pattern rejects, stops here with a toast,
        // so no network request is started for it.
        if (StringUtil.isNullOREmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email.toString()).matches()) {
            Toast.makeText(getApplicationContext(), Localization.getStringByName(getApplicationContext(), "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The operation name only travels through to the callbacks, and each callback in this
        // class ignores it.
        BackgroundTaskUtil.performOperation(this, "Lost Access Code", email);
    }

    /**
     * Shows a message in a dialog that back presses and outside taps cannot dismiss. Its OK button
     * closes the activity only when finishActivity is true, which postTask passes only for the
     * success case.
     */
    private void showErrorDialog(String error, final boolean finishActivity) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton(Localization.getStringByName(getApplicationContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishActivity) {
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void preTask(String operation) {
        if (sendButton != null)
            sendButton.showProgressBar();
        emailEditText.setEnabled(false);
        // FLAG_NOT_TOUCHABLE blocks every touch on the window while the request runs, so the user
        // cannot resubmit. postTask and cancelTask both clear it, and if neither runs the screen
        // stays frozen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public Object performTask(String operation, Object input) {
        // The input is the e-mail string that submitEmail passed to performOperation.
        return performLostAccessCodeTask((String) input);
    }

    private Object performLostAccessCodeTask(String email) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(getContext().getResources().getString(R.string.base_api_url_eu) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_syd) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_us) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_uat) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_qa) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_stage) + "accesscode/lost");

        boolean mailSent = false;
        boolean invalidEmail = false;
        boolean emailNotFound = false;

        // There is no early exit: all six URLs are queried even after a 200, and a flag, once set,
        // is never cleared.
        for (String url : urls) {
            org.json.JSONObject response = performTask(getContext(), url, email);
            if (response != null) {
                // The outcome comes from an httpstatus field in the JSON body, not from the HTTP
                // layer. A null response, from being offline or from an unparsable reply, changes
                // no flag.
                String status = response.optString("httpstatus", "");
                if ("200".equals(status)) {
                    mailSent = true;
                } else if ("400".equals(status)) {
                    String error = response.optString("error", "");
                    if (!StringUtil.isNullOREmpty(error)) {
                        // Only these two exact error texts count. Any other 400 message, or any
                        // other status, is ignored.
                        if ("Parameter not set".equals(error)) {
                            invalidEmail = true;
                        } else if ("No events with accesscode for this e-mail address found.".equals(error)) {
                            emailNotFound = true;
                        }
                    }
                }
            }
        }
        // Precedence is success, then invalid address, then not found. Example: the EU URL answers
        // 400 with the not-found text and the US URL answers 200, so mailSent and emailNotFound
        // are both true and MAIL_SENT is returned.
        return (mailSent ? MAIL_SENT : (invalidEmail ? INVALID_EMAIL : (emailNotFound ? EMAIL_NOT_FOUND : -1)));
    }

    /**
     * Overload that sends the address as an email parameter to one URL and parses the reply as
     * JSON. It returns null when the device is offline, when the reply is null or empty, or when
     * parsing throws.
     */
    private JSONObject performTask(@NonNull final Context context, @NonNull final String url, String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));

        String response = null;
        if (Check.isConnectedToInternet(context))
            response = Internet.request(url, params, context);

        // When no request was made, the logged reply reads null.
        App.Dev.log("Lost Access Code", "Lost Access code response : " + response);
        JSONObject object;
        try {
            object = StringUtil.isNullOREmpty(response) ? null : new JSONObject(response);
        } catch (Exception e) {
            Log.e("Lost Access Code", "Error while getting lost access code response : " + e.getMessage());
            object = null;
        }
        return object;
    }

    @Override
    public void postTask(String operation, Object result) {
        // Restores the controls that preTask disabled before acting on the result.
        if (sendButton != null)
            sendButton.hideProgressBar();
        emailEditText.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // A -1 result, or any non-Integer result, falls through the switch, so no dialog is shown.
        if (result instanceof Integer) {
            int outputValue = (Integer) result;
            switch (outputValue) {
                case MAIL_SENT:
                    showErrorDialog(Localization.getStringByName(getApplicationContext(), "lostcode_label_email_sent"), true);
                    break;
                case INVALID_EMAIL:
                    showErrorDialog(Localization.getStringByName(getApplicationContext(), "general_alert_message_provide_valid_email"), false);
                    break;
                case EMAIL_NOT_FOUND:
                    showErrorDialog(Localization.getStringByName(getApplicationContext(), "lostcode_label_not_found"), false);
                    break;
            }
        }
    }

    @Override
    public void cancelTask(String operation, Object input) {
        if (sendButton != null)
            sendButton.hideProgressBar();
        emailEditText.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }
}
