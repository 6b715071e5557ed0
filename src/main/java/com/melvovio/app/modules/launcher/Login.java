/*
 * Logs a user in with the typed login and password, then decides where to go from the launching
 * intent. submit sends user/login with these credentials in place of the stored ones and writes
 * the answer's rows to the local database. Its callback stores the user through UserModule before
 * loggedIn runs, so whatever opens next already has the user. loggedIn then opens a module,
 * returns a result to the caller, or restarts the app through SplashPicker, and it always finishes
 * this screen.
 */
package com.melvovio.app.modules.launcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen of the user module. It posts login and password to user/login; the answer's user
 * is kept by UserModule and its rows (registrant, attendee...) are stored. Extras: homebutton (show
 * up), restart (answer RESTART so the launcher reloads), launcherid/title (open that module after
 * login), eventid, deleteAllEventData (the event is loaded anew).
 */
public class Login extends TCActivity {

    /**
     * Read by submit when the button is pressed.
     */
    private EditText etLogin, etPassword;

    @NonNull
    public static Intent getLoginIntent(Context context) {
        return new Intent(context, Login.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // A "title" extra replaces the localized default title.
            String title = getIntent().getStringExtra("title");
            ab.setTitle(title != null ? title : Localization.getStringByName(this, "login_title_login", R.string.Log_in));
            // The up arrow is shown only when the "homebutton" extra is true.
            ab.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));
        }

        etLogin = (EditText) findViewById(R.id.login);
        etPassword = (EditText) findViewById(R.id.password);
        Localization.setHint(etLogin, "login_placeholder_login", R.string.login_placeholder);
        Localization.setHint(etPassword, "login_placeholder_password", R.string.password_placeholder);

        Button submit = (Button) findViewById(R.id.submit);
        submit.setText(Localization.getStringByName(this, "login_action_login", R.string.Log_in));
        // Button colors come from the app's layout settings in LO.
        submit.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        submit.setTextColor(LO.getLo("textcolorButtons"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String login = etLogin.getText().toString().toLowerCase().trim();
        final String password = etPassword.getText().toString();
        // An "eventid" extra wins over the current event.
        String eventid = getIntent().hasExtra("eventid") ? getIntent().getStringExtra("eventid") : Event.getInstance().getId();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(Localization.getStringByName(this, "general_alert_message_loading", com.paging.listview.R.string.loading));
        // Not cancelable, so the user cannot leave the dialog before the answer arrives.
        progress.setCancelable(false);

        // doNotAddUserCredentials keeps any stored credentials out of the request; the typed ones
        // are added instead through addAllParameter.
        new RequestBuilder(this, "user/login")
                .addParameter("appid", App.id)
                .addParameter("eventid", eventid)
                .addParameter("deviceid", User.getDeviceId(this))
                .doNotAddUserCredentials()
                .addAllParameter(UserModule.getUserCredentialsByLoginAndPassword(this, login, password))
                .parseResponseToLocalDB()
                .setProgessDialog(progress)
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) throws JSONException {
                        // The login and password are stored together with the server's user
                        // object, before navigation, so the next screen runs as this user.
                        UserModule.storeUser(Login.this, login, password, data.getJSONObject("user"));
                        loggedIn();
                    }
                })
                .execute();
    }

    private void loggedIn() {
        Intent intent = getIntent();
        // With "deleteAllEventData" set, the timestamp is cleared so the event is loaded anew.
        if (intent.getBooleanExtra("deleteAllEventData", false)) {
            DB.clearTimestamp();
        }
        if (intent.hasExtra("launcherid")) {
            LauncherUtil.open(this, intent.getStringExtra("launcherid"));
        } else if (getCallingActivity() != null) {
            setResult(intent.getBooleanExtra("restart", false) ? BaseLauncher.RESTART : RESULT_OK);
        } else {
            // Started in place of the app (no data without login): load the app again, now with the user.
            startActivity(new Intent(this, SplashPicker.class));
        }
        // Every branch closes the login screen, so Back does not return to it.
        finish();
    }
}
