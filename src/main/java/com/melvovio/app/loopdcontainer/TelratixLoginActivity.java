/*
 * Signs a user in with a login and a password hashed with a fixed salt, or with a fingerprint that
 * replays the last saved login and hash. When another activity started this one for a result,
 * submit only saves the credentials and returns them. Otherwise it clears stored timestamps, sends
 * a getEvent request in DownloadTask and, on success, opens the event through
 * openFingerprintOrEvent and startEventActivity. FingerprintHandler.doAuth stores a
 * CancellationSignal in the shared fingerprintSignal field; onResume starts each scan and onPause
 * cancels it. The fromEvent flag, read from the launch intent, decides which screen
 * startEventActivity opens.
 */
package com.melvovio.app.loopdcontainer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.notes.NotesSync;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TelratixLoginActivity extends TCActivity {

    /**
     * Only RESULT_FINGERPRINT appears in the shown code, as the request code for
     * FingerprintActivity.
     */
    public static int RESULT_GET_LOGIN_AND_PASSHASH = 342;
    public static int RESULT_FINGERPRINT = 458;
    /**
     * Extra key. Its presence alone sets fromEvent, and startEventActivity puts it on the timeline
     * intent it starts.
     */
    @NonNull
    public static String FROM_TELRATIX_SPLASH_EVENT = "telratix_splash_event";
    private EditText etLogin, etPassword;
    /**
     * When true, startEventActivity skips the timeline branch.
     */
    boolean fromEvent = false;

    /**
     * Item id for the "X" action. onOptionsItemSelected matches on it.
     */
    private final int CANCEL = Menu.FIRST + 1;

    /**
     * Points at the same view as the login title set up above.
     */
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.telratix_branded_login);
        super.onCreate(savedInstanceState);



        etLogin = (EditText) findViewById(R.id.login);
        etPassword = (EditText) findViewById(R.id.password);

        // Credentials are saved per app id and event id. A saved login is prefilled, so the user
        // only has to type the password.
        String savedLogin = SharedPreferenceHelper.FingerprintLogin.getLogin(this, App.id, Event.getInstance().getId());
        if(!StringUtil.isNullOREmpty(savedLogin)) {
            etLogin.setText(savedLogin);
            etPassword.requestFocus();
        }

        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(FROM_TELRATIX_SPLASH_EVENT))
                fromEvent = true;

            // The error dialog appears only for a non-empty "error" extra.
            if (intent.hasExtra("error")
                    && !StringUtil.isNullOREmpty(intent.getStringExtra("error")))
                showErrorDialog(intent.getStringExtra("error"));
        }

        UI.setActionBar(this);

        findViewById(R.id.wrapper).setBackgroundColor(LO.getLo("buttonBackgroundColor"));

        Localization.setText((TextView) findViewById(R.id.login_title_login), "login_title_login");
        Localization.setHint(etLogin, "login_placeholder_login");
        Localization.setHint(etPassword, "login_placeholder_password");

        TelratixContainerButton submitbutton = (TelratixContainerButton) findViewById(R.id.submit);
        submitbutton.setButtonBackgroundColor(LO.getLo("buttonBackgroundColor"));
        submitbutton.setButtonTextColor(LO.getLo("textcolorButtons"));

        submitbutton.setText(Localization.getStringByName(TelratixLoginActivity.this, "login_action_login"));
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonClicked(v);
            }
        });

        message = (TextView) findViewById(R.id.login_title_login);

        // initFingerprint must run first because it sets fingerprintEnabled. The fingerprint
        // section stays hidden unless fingerprint sign-in is enabled.
        initFingerprint();
        if(fingerprintEnabled)
            initFingerprintUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fingerprintHandler is created only on API 23+ when fingerprint sign-in is enabled and a
        // manager exists. A new scan starts on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintManager != null && fingerprintHandler != null) {
            fingerprintHandler.doAuth(fingerprintManager, null);
        }
    }

    @Override
    protected void onPause() {
        // Cancelling here stops the sensor while the activity is in the background. doAuth creates
        // a new signal on the next resume.
        if (fingerprintSignal != null) {
            fingerprintSignal.cancel();
            fingerprintSignal = null;
        }
        super.onPause();
    }

    private void showErrorDialog(String error) {
        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton(Localization.getStringByName(getApplicationContext(), "general_alert_button_ok"),
                        null)
                .show();
    }

    // menu options
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        MenuItem item;

        item = menu.add(0, CANCEL, 0, "X");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The "X" action goes through onBackPressed, so it navigates the same way as the system
        // back key.
        switch (item.getItemId()) {
            case CANCEL:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, TelratixAccessCodeActivity starts with NEW_TASK |
        // CLEAR_TASK, which replaces the whole task stack.
        super.onBackPressed();
        Intent intent = new Intent(this, TelratixAccessCodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void submitButtonClicked(View v) {
        String salt = "SALT_PLACEHOLDER";
        String login = etLogin.getText().toString().toLowerCase().trim();
        String password = etPassword.getText().toString();
        // Only this derived hash leaves the method. Both later login paths send the same value.
        String passhash = Converter.md5(password + salt);

        submit(login, passhash);
    }

    public void submit(String login, String passhash) {
        // getCallingActivity is non-null only when the caller used startActivityForResult. In that
        // mode no request is sent: the credentials are stored, returned as "login" and "passhash"
        // extras with RESULT_OK, and then the fingerprint prompt may follow.
        if(getCallingActivity() != null) {
            // Saved before returning so a later fingerprint match can replay this login and hash.
            SharedPreferenceHelper.FingerprintLogin.setCredentials(this, App.id, Event.getInstance().getId(), login, passhash);

            // This branch writes app-level user module preferences. The standalone branch below
            // writes the preferences of the current event.
            SharedPreferences pref = UserModule.getAppUserModulePreferences(this);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("passwordhash", passhash);
                editor.putString("login", login);
                editor.commit();
            }

            Intent intent = new Intent();
            intent.putExtra("login", login);
            intent.putExtra("passhash", passhash);

            setResult(RESULT_OK, intent);

            openFingerprintOrReturnResult(Event.getInstance().getId());
        } else {
            // Standalone login. eventid may be null here, and then only the app row is updated.
            String eventid = Event.getInstance().getId();
            ContentValues cv = new ContentValues();
            // Setting timestamp to "-1" on the event row means the getEvent request in
            // DownloadTask sends -1, because it reads that row's timestamp.
            cv.put("timestamp", "-1");
            if (eventid == null) {
                DB.update("app", cv);
            } else {
                DB.update("app", cv);
                DB.update("events", cv, "id = '" + eventid + "'");
            }

            SharedPreferences pref = UserModule.getEventUserModulePreferences(this, eventid);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("passwordhash", passhash);
                editor.putString("login", login);
                editor.commit();
            }

            // One-shot timer: after 10 ms it cancels itself, which ends its thread, and posts the
            // notifications sync to the UI thread.
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationsFragment.sync(getApplicationContext());
                        }
                    });
                }
            };
            t.schedule(tt, 10);

            String bundle = getPackageName();
            List<NameValuePair> postparams = new ArrayList<NameValuePair>();
            postparams.add(new BasicNameValuePair("appid", App.id));
            // Device description, for example manufacturer "M", model "X1" and release "8.0" give
            // "android__M X1__8.0".
            postparams.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
            postparams.add(new BasicNameValuePair("lang", User.getLanguage(this, null)));
            postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(this)));
            postparams.add(new BasicNameValuePair("bundleid", bundle));
            postparams.addAll(UserModule.getUserCredentialsByLoginAndHash(this, login, passhash));

            // login and passhash are set on the task because onPostExecute saves them for
            // fingerprint sign-in after the server accepts them.
            DownloadTask task = new DownloadTask(postparams);
            task.login = login;
            task.passhash = passhash;
            task.execute();
        }
    }

    /**
     * onPreExecute shows a blocking progress dialog, doInBackground fetches and syncs the event,
     * and onPostExecute either opens the event or shows the message field.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;
        List<NameValuePair> postparams;
        String message;
        String login, passhash;

        public DownloadTask(List<NameValuePair> postparams) {
            super();
            this.postparams = postparams;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown for a finishing activity. onPostExecute therefore checks dialog
            // for null.
            if (TelratixLoginActivity.this != null && !TelratixLoginActivity.this.isFinishing()) {
                dialog = new ProgressDialog(TelratixLoginActivity.this);
                dialog.setMessage(Localization.getStringByName(TelratixLoginActivity.this, "general_alert_message_loading"));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Preset failure text. isEventAccessible may replace it, and onPostExecute shows it
            // whenever the result is false.
            message = Localization.getStringByName(TelratixLoginActivity.this, "login_alert_message_incorrect_credentials");
            boolean result = false;
            String eventid = Event.getInstance().getId();
            TCObject event = DB.getFirstObject("events", "id", eventid);
            try {
                AppParser parser = new AppParser(TelratixLoginActivity.this);
                // eventid and timestamp are appended to the list built in submit, so the request
                // carries the device and credential fields too.
                postparams.add(new BasicNameValuePair("eventid", eventid));
                // If no events row matches, event is null and the resulting exception is caught
                // below, giving result false.
                postparams.add(new BasicNameValuePair("timestamp", event.get("timestamp")));

                InputStream is = Internet.requestInputstream("getEvent", postparams, TelratixLoginActivity.this, true);
                // deleteAllEventData comes from this activity's launch intent and defaults to
                // false. Only AppParser.Action.Continue counts as success.
                if (parser.parseGetEvent(is, eventid, getIntent().getBooleanExtra("deleteAllEventData", false)) == AppParser.Action.Continue) {
                    result = true;
                } else {
                    result = false;
                }
                // Runs after the parse whatever the parse returned, but is skipped if the request
                // or parse threw.
                LocalizationRequest.update(TelratixLoginActivity.this, eventid);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            if (result) {
                // Access is checked before any session or sync work, so a denied event returns
                // early with its own message.
                result = isEventAccessible(eventid);
                if (!result) {
                    return result;
                }
                // The app row is found through the event's appid. The analytics session uses that
                // app's bundle, falling back to this package name.
                TCObject app = DB.getFirstObject("app", "id", event.get("appid"));
                TCAnalytics.startSession(TelratixLoginActivity.this, app.get("bundle", getPackageName()));
                TCAnalytics.log(TelratixLoginActivity.this, "/login", "LOGIN", null);

                // These syncs run on the background thread before onPostExecute opens the event.
                NotesSync.get(TelratixLoginActivity.this, UserModule.getUserId(TelratixLoginActivity.this));

                PersonalProgramSync.search(TelratixLoginActivity.this, eventid);
                NotificationsFragment.sync(TelratixLoginActivity.this);
            }
            return result;
        }

        /**
         * Returns false only when notaccessibleevents has a row for the event with both id and
         * status. A "pre-event" status gives the "unable to launch" message unless the package
         * name contains ".demoapp". Every other denied case gives the permissions message. For
         * example, status "pre-event" in a ".demoapp" package gives the permissions text.
         */
        private boolean isEventAccessible(String eventId) {
            boolean result = true;
            boolean isNotAccessibleEvent = false;
            boolean isPreEvent = false;
            boolean isPreEventAllowed = (getPackageName() != null && getPackageName().contains(".demoapp")) ? true : false;
            TCObject eventData = DB.getFirstObject("notaccessibleevents", "id", eventId);
            if (eventData != null && eventData.has("id") && eventData.has("status")) {
                isNotAccessibleEvent = true;
                isPreEvent = eventData.get("status").equals("pre-event");
            }
            if (isNotAccessibleEvent) {
                if (isPreEvent && !isPreEventAllowed) {
                    message = Localization.getStringByName(getApplicationContext(), "splashscreen_error_unable_to_launch_event");
                } else {
                    message = Localization.getStringByName(getApplicationContext(), "splashscreen_error_user_permissions");
                }
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            if (result) {
                // Credentials are saved only after the server accepted them, so fingerprint
                // sign-in replays a login that has already worked.
                SharedPreferenceHelper.FingerprintLogin.setCredentials(TelratixLoginActivity.this, App.id, Event.getInstance().getId(), login, passhash);
                openFingerprintOrEvent(Event.getInstance().getId());
            } else {
                showErrorDialog(message);
            }
        }
    }



    private void initFingerprintUI() {
        // Pan mode keeps the fingerprint section in place when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        findViewById(R.id.fingerprint_container).setVisibility(View.VISIBLE);
        Localization.setText((TextView)findViewById(R.id.fingerprint_label), "login_label_logging_in_with_touchid");
        ((TextView)findViewById(R.id.fingerprint_label)).setTextColor(LO.getLo("textcolorButtons"));

        UI.getColorOverlay(this, R.drawable.touch_id, LO.getLo("textcolorButtons"));
    }


    private FingerprintHandler fingerprintHandler;
    /**
     * Set by each doAuth call and cleared by onPause after cancelling.
     */
    @Nullable
    private CancellationSignal fingerprintSignal;
    private boolean fingerprintEnabled;
    @Nullable
    private FingerprintManager fingerprintManager;

    @RequiresApi(Build.VERSION_CODES.M)
    private class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

        /**
         * obj is null when called from onResume, so no crypto object is attached. A
         * SecurityException, such as a missing permission, is only logged and no scan runs.
         */
        public void doAuth(@NonNull FingerprintManager manager, FingerprintManager.CryptoObject obj) {
            fingerprintSignal = new CancellationSignal();
            try {
                manager.authenticate(obj, fingerprintSignal, 0, this, null);
            } catch(SecurityException sce) {
                sce.printStackTrace();
            }
        }
        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            Log.v("ET_FINGERPRINT", errString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            String login = SharedPreferenceHelper.FingerprintLogin.getLogin(TelratixLoginActivity.this, App.id, Event.getInstance().getId());
            String passhash = SharedPreferenceHelper.FingerprintLogin.getPasshash(TelratixLoginActivity.this, App.id, Event.getInstance().getId());

            submit(login, passhash);
        }
    }


    private void initFingerprint() {

        // Starts false, so below API 23 fingerprint sign-in stays off.
        fingerprintEnabled = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            try {
                fingerprintEnabled = true;

                // A null manager skips both hardware checks and leaves the flag true. The handler
                // is still not created below, so onResume never scans.
                if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
                    fingerprintEnabled = false;
                }
                if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintEnabled = false;
                }
                if(!keyguardManager.isKeyguardSecure()) {
                    fingerprintEnabled = false;
                }
            } catch(SecurityException se) {
                se.printStackTrace();
            }

            if(fingerprintEnabled) {
                // Even with capable hardware, the per-app or per-event preference must also allow
                // it.
                fingerprintEnabled = SharedPreferenceHelper.Fingerprint.isFingerprintEnabledForAppOrEvent(this, App.id, Event.getInstance().getId());
            }

            if(fingerprintManager != null && fingerprintEnabled) {
                fingerprintHandler = new FingerprintHandler();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Forwards the returned data as RESULT_OK whatever the request and result codes. When the
        // data carries openEvent true the event opens; otherwise the activity finishes.
        setResult(RESULT_OK, data);

        if (data != null && data.getBooleanExtra("openEvent", false)) {
            startEventActivity(Event.getInstance().getId());
        } else {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * With stay-logged-in set, or once the prompt has been shown, the activity just finishes with
     * the result set in submit. Otherwise FingerprintActivity is opened once with openEvent false.
     */
    private void openFingerprintOrReturnResult(String eventid) {

        if(UserModule.stayLoggedIn(getApplicationContext())) {
            finish();
        } else {
            if (!SharedPreferenceHelper.Fingerprint.hasFingerprintPromptBeenShown(getApplicationContext())) {
                Intent intent = new Intent(this, FingerprintActivity.class);
                intent.putExtra("openEvent", false);
                startActivityForResult(intent, RESULT_FINGERPRINT);
            } else {
                finish();
            }
        }
    }

    /**
     * Same decision as openFingerprintOrReturnResult, but each path ends by opening the event. The
     * prompt is given openEvent true.
     */
    private void openFingerprintOrEvent(String eventid) {
        if(UserModule.stayLoggedIn(getApplicationContext())) {
            startEventActivity(eventid);
        } else {
            if (!SharedPreferenceHelper.Fingerprint.hasFingerprintPromptBeenShown(getApplicationContext())) {
                Intent intent = new Intent(this, FingerprintActivity.class);
                intent.putExtra("openEvent", true);
                startActivityForResult(intent, RESULT_FINGERPRINT);
            } else {
                startEventActivity(eventid);
            }
        }
    }


    private void startEventActivity(String eventid) {
        TCObject app = DB.getFirstObject("app", "id", App.id);
        TCObject event = DB.getFirstObject("events", "id", eventid);
        // The timeline is chosen unless the app row's initialbrandscreen is "eventdetail". A
        // missing value defaults to "" and so picks the timeline.
        boolean startEventScreen = (!app.get("initialbrandscreen", "").equals("eventdetail")) ? true : false;

        if (fromEvent)
            startEventScreen = false;

        // Timeline branch: the new activity gets FROM_TELRATIX_SPLASH_EVENT, and this one
        // finishes.
        if (startEventScreen) {
            App.id = app.get("id");
            Intent intent = new Intent(this, TelratixEventTimelineActivity.class);
            intent.putExtra(FROM_TELRATIX_SPLASH_EVENT, true);
            startActivity(intent);

            finish();
        } else {
            User.getLanguage(this, eventid);
            // Event branch: the language is resolved for this event before any event screen opens.
            TCApplication.updatelanguage(this, eventid);

            // A data capture screen, when one is needed, takes precedence over the launchers.
            boolean openedDataCapture = AppLauncherUtil.openDataCaptureIfNeeded(this, eventid);
            if (openedDataCapture) {
                finish();
            } else {
                // With no launchers nothing opens, and this activity stays open.
                if (DB.getSize("launchers", "eventid", eventid) > 0) {
                    List<TCObject> launcherList = DB.getListFromDb("launchers", "eventid", eventid);

                    // A single launcher opens directly, and only if LauncherUtil reports it has a
                    // fragment. This path does not finish the activity.
                    if (launcherList.size() == 1) {
                        for (TCObject launcher : launcherList) {
                            if (LauncherUtil.hasFragment(launcher)) {
                                LauncherUtil.open(this, launcher.get("id"));
                            }
                        }
                    } else if (launcherList.size() > 1) {
                        // Several launchers open a launcher screen whose kind comes from the
                        // event's launcherview, defaulting to "". It is titled with the event
                        // name, has no home button, and this activity finishes.
                        String launchtype = event.get("launcherview", "");
                        Intent intent = AppLauncherUtil.getEventLauncherIntent(this, launchtype, eventid);
                        intent.putExtra("type", "eventid");
                        intent.putExtra("typeid", eventid);
                        intent.putExtra("title", DB.getFirstObject("events", "id", eventid).get("name"));
                        intent.putExtra("homebutton", false);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }
}
