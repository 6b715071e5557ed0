/*
 * Splash screen that brings local data up to date before handing over to the app's launcher.
 * onCreate shows a splash image fitted to the device and orientation, asks for location permission
 * when it is missing, and registers updateListener for the package's ".update" broadcast. getData
 * then starts UpdateService, or when offline either waits three seconds or shows the unable
 * message. The broadcast's outcome is held back while the permission dialog is open and replayed
 * from onRequestPermissionsResult. startNextActivity may show a single event's own splash image
 * for three seconds; handler then starts the analytics session and opens the launcher on the main
 * thread.
 */
package com.melvovio.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class Splash extends TCActivity{

    private final int REQUEST_PERMISSIONS = 244;
    /**
     * True while the location permission dialog is open; during that time updateListener only
     * records broadcasts.
     */
    private boolean isRequestingPermissions;
    /**
     * Blocks startNextActivity while set, either by a broadcast's updatingEvent extra or once the
     * event splash has been started.
     */
    private boolean isEventLoading = false;
    /**
     * Together with updateIntent, keeps the last update broadcast so it can be replayed after the
     * permission result.
     */
    private boolean updateFinished;
    private Intent updateIntent;

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        setCorrectSplash();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The tablet splash follows the current orientation; otherwise one image is used for every
     * orientation.
     */
    public void setCorrectSplash() {
        ImageView splashimg = (ImageView) findViewById(R.id.splash);
        if(Check.useTabletSplash(getApplicationContext())){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splashimg.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splashimg.setImageResource(R.drawable.splash_tablet_portrait);
            }
        }else{
            splashimg.setImageResource(R.drawable.splash);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set first so setCorrectSplash finds the splash image view. super.onCreate
        // in TCActivity opens the database that getData reads.
        setContentView(R.layout.splash);

        setCorrectSplash();

        super.onCreate(savedInstanceState);
        UI.setSplashLoadingBarColors(this);

        // Requested when either location permission is missing; the flag makes updateListener wait
        // for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS);
            isRequestingPermissions = true;
        }

        // Registered before getData starts UpdateService, so the finishing broadcast cannot arrive
        // unheard.
        registerReceiver(updateListener, new IntentFilter(getPackageName() + ".update"));
        com.melvovio.tcanalytics.DB.setTapcreatorAppid(this, App.id);

        if(getIntent().hasExtra("payload"))
            TCAnalytics.log(this, "/pushtapped/" + getIntent().getStringExtra("payload"), "", null);

        getData();
    }

    @Override
    protected void onDestroy() {
        if(updateListener!=null) {
            // unregisterReceiver throws if the receiver is not registered; the error is only
            // printed.
            try {
                unregisterReceiver(updateListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    private void getData(){
        TCObject app = DB.getFirstObject("app", "id", App.id);

        boolean checklogin = false;

        if(checklogin){
            Intent intent = Login.getLoginIntent(this);
            intent.putExtra("homebutton", false);
            startActivity(intent);
            finish();
        }
        else if(app.has("apptypeid")&&!checklogin){
            // If the app row has apptypeid, an offline start continues on stored data after the
            // delay. Without it, the final else can only show the unable message when offline.
            if(Check.isConnectedToInternet(getApplicationContext())){
                Intent svc = new Intent(this, UpdateService.class);
                startService(svc);
            }
            else
                delay.start();
        }
        else if(Check.isConnectedToInternet(getApplicationContext())){
            Intent svc = new Intent(this, UpdateService.class);
            startService(svc);
        }
        else
            findViewById(R.id.unable).setVisibility(View.VISIBLE);
    }

    /**
     * Offline start: keeps the splash for 3000 ms and then continues on the main thread as if the
     * update had finished. An interrupt ends the thread without continuing.
     */
    @NonNull Thread delay  = new Thread(){
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
                // startNextActivity touches views, so it is posted back to the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        startNextActivity();
                    }
                });
            }
            catch (InterruptedException e) {
            }
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so messages sent from the
     * background threads below are handled on the main thread. The app row is re-read because the
     * update may have changed it. The package name serves as the analytics bundle when the row has
     * none.
     */
    @NonNull private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try{
                TCObject app = DB.getFirstObject("app", "id", App.id);
                TCAnalytics.startSession(Splash.this, app.get("bundle", getPackageName()));

                if(app.has("apptypeid"))
                    AppLauncherUtil.open(Splash.this, getIntent());
                else
                    findViewById(R.id.unable).setVisibility(View.VISIBLE);
            }
            catch(Exception e){e.printStackTrace();}

        }
    };

    @NonNull
    private BroadcastReceiver updateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            // Stored and flagged before the permission check, so onRequestPermissionsResult can
            // replay this intent.
            updateIntent = intent;
            updateFinished = true;
            if (!isRequestingPermissions) {
                boolean updatingEvent = intent.getBooleanExtra("updatingEvent", false);
                // A broadcast carrying updatingEvent only records the flag: true keeps
                // startNextActivity waiting, false lets a later call continue. A startnext
                // broadcast moves on, and anything else opens the login screen.
                if (intent.hasExtra("updatingEvent")) {
                    isEventLoading = updatingEvent;
                } else if (intent.getBooleanExtra("startnext", false))
                    startNextActivity();
                else {
                    Intent loginintent = Login.getLoginIntent(Splash.this);
                    loginintent.putExtra("homebutton", loginintent.getBooleanExtra("loginintent", false));
                    loginintent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                    startActivity(loginintent);
                    finish();
                }
            }
        }
    };

    public void startNextActivity() {
        if(isEventLoading){
            //Do nothing.
        }
        else {
            TCObject eventappearance = DB.getFirstObject("eventappearance", "controlname", "splashscreeniPhone5");
            // Exactly one stored event with a configured splash image shows that image for 3000 ms
            // before continuing; with two events, for example, the handler is messaged at once.
            // Setting isEventLoading also stops a second call from starting another delay.
            if(DB.getSize("events") == 1 && eventappearance.has("value")){
                isEventLoading = true;
                final ImageView splashimg = (ImageView) findViewById(R.id.splash);
                FastImageLoader imageLoader = new FastImageLoader(Splash.this);
                imageLoader.DisplayImage(eventappearance.get("value"), splashimg);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
            else{
                new Thread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Continues whether or not the permissions were granted.
                isRequestingPermissions = false;

                if (updateFinished) {
                    updateListener.onReceive(Splash.this, updateIntent);
                }
            } break;
        }
    }
}
