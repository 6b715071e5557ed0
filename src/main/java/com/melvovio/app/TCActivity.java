/*
 * Base activity that sets up shared behaviour for every screen deriving from it. Each
 * setContentView installs the layout's coloured toolbar as the action bar. onCreate records
 * whether the device counts as a tablet, locks phones to portrait and opens the database. onResume
 * starts background threads that fetch the app and current event data from the server once the
 * last sync is old enough. prevSync is the only state kept between these calls.
 */
package com.melvovio.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.SyncUtil;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.TelratixSpinner;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TCActivity extends AppCompatActivity {

    /**
     * Time of the last background sync in ms; 0 until the first onResume.
     */
    long prevSync = 0;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = getToolbar();
        if(toolbar != null) {
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable e) {
                // Failures setting the toolbar as action bar are ignored.
            }
        }
    }

    /**
     * May return null when the layout has no colouredtoolbar view, which setContentView checks
     * for.
     */
    @NonNull
    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.colouredtoolbar);
    }

    /**
     * Builds a new wrapper around the spinner and icon inside the toolbar view on each call.
     */
    @NonNull
    public TelratixSpinner getToolbarSpinner() {
        return new TelratixSpinner(
                ((Spinner) findViewById(R.id.toolbar).findViewById(R.id.spinner_nav)),
                ((ImageView) findViewById(R.id.toolbar).findViewById(R.id.spinner_nav_icon)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from a resource so it can differ per screen size; phones are then locked to
        // portrait while tablets follow the device.
        App.tablet = getResources().getBoolean(R.bool.tablet);

        if (App.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Opened here so subclasses can query DB right after super.onCreate.
        DB.openDataBase(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.tablet = getResources().getBoolean(R.bool.tablet);

        long now = System.currentTimeMillis();
        long interval = 5 * 60 * 1000;
        // The first resume sets prevSync into the future, so no sync runs yet. Resuming at t gives
        // prevSync = t + 300000, and a sync needs now - prevSync > 300000, which means a resume
        // more than 10 minutes after t. After a sync prevSync = now, so the next one needs more
        // than 5 minutes. The check runs only on resume.
        if (prevSync == 0)
            prevSync = (now + interval);

        if((now - prevSync) > interval){
            prevSync = now;
            new Thread(new Runnable() {
                public void run() {
                    // Request parameters are the app id, package name, language for the current
                    // event, the stored app timestamp and the user credentials.
                    String eventid = Event.getInstance().getId();
                    List<NameValuePair> postparams = new ArrayList<>();
                    postparams.add(new BasicNameValuePair("appid", App.id));
                    postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
                    postparams.add(new BasicNameValuePair("lang", User.getLanguage(TCActivity.this, eventid)));
                    BasicNameValuePair bnvpTime = new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp"));
                    postparams.add(bnvpTime);
                    postparams.addAll(UserModule.getUserCredentials(TCActivity.this));

                    //Temp workaround for demoapps
                    if(getPackageName() != null && getPackageName().contains(".demoapp")) {
                        postparams.add(new BasicNameValuePair("status", "pre-event"));
                    }

                    AppParser parser = new AppParser(TCActivity.this);
                    // getApp is requested and parsed before the event request re-reads the stored
                    // timestamps.
                    parser.parseGetApp(Internet.requestInputstream("getApp", postparams, TCActivity.this, true), true);

                    if(Event.getInstance().getId() != null){
                        postparams.add(new BasicNameValuePair("eventid", eventid));
                        // The app timestamp entry is replaced in place with the value stored after
                        // parseGetApp. A second timestamp entry with the event's stored timestamp
                        // is then appended, so getEvent receives two timestamp parameters.
                        postparams.set(postparams.indexOf(bnvpTime),
                                new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp")));
                        postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events","id",eventid).get("timestamp")));
                        parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, TCActivity.this, true), eventid, false);
                    }

                    // Only this thread syncs offline check-ins, after both requests.
                    SyncUtil.offlineCheckinsSync(getApplicationContext(), eventid);
                }
            }).start();
            // Sends the same getApp and getEvent requests as the thread above, without the
            // check-in sync.
            new Thread(new Runnable() {
                public void run() {
                    String eventid = Event.getInstance().getId();
                    List<NameValuePair> postparams = new ArrayList<>();
                    postparams.add(new BasicNameValuePair("appid", App.id));
                    postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
                    postparams.add(new BasicNameValuePair("lang", User.getLanguage(TCActivity.this, eventid)));
                    BasicNameValuePair bnvpTime = new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp"));
                    postparams.add(bnvpTime);
                    postparams.addAll(UserModule.getUserCredentials(TCActivity.this));

                    //Temp workaround for demoapps
                    if(getPackageName() != null && getPackageName().contains(".demoapp")) {
                        postparams.add(new BasicNameValuePair("status", "pre-event"));
                    }

                    AppParser parser = new AppParser(TCActivity.this);
                    parser.parseGetApp(Internet.requestInputstream("getApp", postparams, TCActivity.this, true), true);

                    if(Event.getInstance().getId() != null){
                        postparams.add(new BasicNameValuePair("eventid", eventid));
                        postparams.set(postparams.indexOf(bnvpTime),
                                new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp")));
                        postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events","id",eventid).get("timestamp")));
                        parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, TCActivity.this, true), eventid, false);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button acts as back unless the intent carries isChildActivity; super is
                // called in both cases.
                if (!getIntent().hasExtra("isChildActivity"))
                    onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
