/*
 * Entry screen where the user types or scans an access code, or reopens a recent event. The code
 * goes to the containerapps API, and a non-empty reply is stored in the appcontainer table. Its
 * app and event ids are then set globally, localization is updated, and the appearance is fetched.
 * After that the splash and navbar images are preloaded before TelratixSplashActivity starts. Each
 * onResume rebuilds the layout and calls init, because the layout depends on whether recent events
 * exist. Touch input stays blocked from request start until loadingDone. A broadcast receiver
 * keeps the update-app banner in sync with AppUpdateUtil.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TelratixContainerApp;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UpdateAppApi;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.ImageDownloadedCallback;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;
import com.melvovio.naseba7855.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelratixAccessCodeActivity extends TCActivity {

    private List<TCObject>                    events;
    private boolean                           hasEvents;
    private TelratixRecentEventCardAdapter       adapter;
    private RecyclerView                      rv;
    private TelratixContainerButton              scanQrButton;
    private TelratixContainerButton              sendButton;
    private UploadReceiver                    uploadReceiver;
    private Button                            mUpdateAppButton;
    private TextView                          mTextViewUpdate;
    private LinearLayout                      mLinearUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadReceiver = new UploadReceiver();
        // The update check runs once per activity creation, not on each resume.
        new UpdateAppApi(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onResume registers for the appUpdate action.
        unregisterReceiver(uploadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If any usermodulesettings row matches STAY_LOGGED_IN with value "0", the current event
        // singleton is cleared on every resume.
        List<TCObject> usermoduleSettings = DB.getListFromDb("usermodulesettings", Constants.UsermoduleSettings.STAY_LOGGED_IN, "0");
        if(usermoduleSettings.size() > 0){
            Event.getInstance().clear();
         }
        // Recomputed on each resume so the layout choice and the list below reflect rows added or
        // deleted while the screen was away.
        events = getRecentEvents();
        // hasEvents follows whether any recent events are listed on this resume.
        hasEvents = events.size() > 0;

        if (hasEvents) {
            // setContentView replaces every view, so init must run afterwards to rebind listeners
            // and texts to the new views.
            setContentView(R.layout.layout_telratix_login_with_content);
        } else {
            setContentView(R.layout.layout_telratix_login);
        }

        init();
        IntentFilter filter = new IntentFilter("appUpdate");
        registerReceiver(uploadReceiver,filter);
    }

    @NonNull
    private List<TCObject> getRecentEvents() {
        // The join keeps only events that have at least one launcher, and GROUP BY lists an event
        // with three launchers once. Rows are sorted by start date, then by name when dates tie.
        return DB.getQueryFromDb("SELECT events.* FROM events INNER JOIN launchers ON events.id = launchers.eventid GROUP BY events.id ORDER BY events.datefrom ASC, events.name ASC");
    }

    public void init() {

        Localization.setText((TextView)findViewById(R.id.access_code_label), "homescreen_label_access_code");
        Localization.setText((TextView)findViewById(R.id.access_code_or), "homescreen_label_or");
        Localization.setText((TelratixContainerButton) findViewById(R.id.access_code_ok), "homescreen_action_go");
        Localization.setText((TextView)findViewById(R.id.access_code_lost), "homescreen_action_lost_access_code");

        scanQrButton = (TelratixContainerButton) findViewById(R.id.access_code_qr);
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned code comes back through onActivityResult under
                // ACCESS_CODE_REQUEST_CODE.
                startActivityForResult(new Intent(getApplicationContext(), TelratixScanAccessCodeActivity.class), TelratixScanAccessCodeFragment.ACCESS_CODE_REQUEST_CODE);
            }
        });

        if (hasEvents) {
            // With recent events, the QR button becomes an icon-only button.
            scanQrButton.setText(null);
            scanQrButton.setImageResource(R.drawable.qr_scan);

            Localization.setText((TextView) findViewById(R.id.access_code_recent_events), "homescreen_label_recent_events");
        } else {
            Localization.setText((TelratixContainerButton) findViewById(R.id.access_code_qr),"homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lostAccessCodeButtonClicked();
            }
        });

        sendButton = (TelratixContainerButton) findViewById(R.id.access_code_ok);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClicked();
            }
        });

        if (hasEvents) {
            rv = (RecyclerView) findViewById(R.id.recent_events_list);

            rv.setHasFixedSize(true);

            // Recent events scroll horizontally as cards.
            LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(llm);

            adapter = new TelratixRecentEventCardAdapter(this, events, new DeletedListener());
            rv.setAdapter(adapter);
            // Guarded so scrollToPosition is not called on an empty list.
            if(adapter.getItemCount() > 0){
                rv.scrollToPosition(adapter.getTodayPosition());
            }

            // Edit mode is a two-state toggle: gear visible and done hidden, or the reverse, with
            // the adapter switched to match.
            TextView editDone = (TextView) findViewById(R.id.access_code_recent_events_gear_done);
            editDone.setVisibility(View.GONE);

            Localization.setText(editDone, "general_action_done");

            findViewById(R.id.access_code_recent_events_gear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    adapter.setEditMode();
                }
            });

            editDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    adapter.unsetEditMode();
                }
            });

        }

        Intent intent = getIntent();

        // Launch extras trigger an automatic submit or event open. They are removed afterwards
        // because init runs on every resume and would otherwise repeat the action.
        if(intent.hasExtra("accessCode")) {
            openAccessCode(intent.getStringExtra("accessCode"));
            intent.removeExtra("accessCode");
        }

        if(intent.hasExtra("openEventId")) {
           TelratixContainerApp.openEventId(this, intent.getStringExtra("openEventId"));
           intent.removeExtra("openEventId");
        }
        // update app
        mTextViewUpdate = (TextView) findViewById(R.id.text_view_update_text);
        UI.setFont(mTextViewUpdate);
        mTextViewUpdate.setText(Localization.getStringByName(this, "update_app_label_update_available_android"));
        mUpdateAppButton = (Button) findViewById(R.id.button_update_text);
        mUpdateAppButton.setText(Localization.getStringByName(this, "update_app_action_update"));

        mLinearUpdate = (LinearLayout) findViewById(R.id.linear_update_box);

        // The banner starts visible or hidden from AppUpdateUtil; UploadReceiver re-applies the
        // same check whenever an appUpdate broadcast arrives.
        if(AppUpdateUtil.showBannerUpdateContainerApp(this)){
            mLinearUpdate.setVisibility(View.VISIBLE);
        }else{
            mLinearUpdate.setVisibility(View.GONE);
        }

        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tries the store app through the market scheme first and falls back to the web
                // store page when no activity handles that scheme.
                String appPackageName = v.getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and results that lack the access code extra, such as a
        // cancelled scan.
        if(requestCode == TelratixScanAccessCodeFragment.ACCESS_CODE_REQUEST_CODE && data != null && data.hasExtra(TelratixScanAccessCodeFragment.ACCESS_CODE_EXTRA)) {
            openAccessCode(data.getStringExtra(TelratixScanAccessCodeFragment.ACCESS_CODE_EXTRA));
        }
    }

    /**
     * Fills the input and submits it, doing nothing when the code is null or the current layout
     * has no access code input.
     */
    private void openAccessCode(@Nullable String accessCode) {
        if(accessCode != null) {
            EditText inputAccessCode = (EditText) findViewById(R.id.access_code_input);

            if(inputAccessCode != null) {
                inputAccessCode.setText(accessCode);
                sendButtonClicked();
            }
        }
    }

    private void sendButtonClicked() {
        final EditText inputAccessCode = (EditText) findViewById(R.id.access_code_input);
        if(inputAccessCode != null) {
            final String accessCode = inputAccessCode.getText().toString();

            // The code is URL-encoded, so an input of "ab 12" is sent as accesscode=ab%2012.
            String getParams = "?accesscode=" + Uri.encode(accessCode);

            RequestBuilder api = new RequestBuilder(this, UrlUtil.telratixGlobalApiUrl(this, "containerapps" + getParams), RequestBuilder.RequestMethod.GET);
            api.setCallback(new RequestBuilder.RequestCallback() {

                @Override
                public void start() {
                    super.start();
                    if(sendButton != null) {
                        sendButton.showProgressBar();
                    }
                    // Touches are blocked until loadingDone clears the flag, which stops a second
                    // submit while this one is in flight.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                @Override
                protected void receivedJsonArray(@Nullable JSONArray data) {
                    super.receivedJsonArray(data);

                    // With a null or empty array nothing is stored, and loadingDone is called
                    // directly.
                    if(data != null && data.length() != 0) {
                        // Old rows for this access code are deleted first, so the lookup after
                        // parseAndStore reads the rows from this response.
                        DB.remove("appcontainer", "accesscode", accessCode);

                        Parser.parseAndStore("appcontainer", data);

                        TCObject appcontainer = DB.getFirstObject("appcontainer", "accesscode", accessCode);

                        // Sets the global app id before the appearance request that follows uses
                        // it.
                        App.id = appcontainer.get("tcappid");

                        Event.getInstance().setId(TelratixAccessCodeActivity.this, appcontainer.get("tceventid"));

                        LocalizationRequest.update(TelratixAccessCodeActivity.this, appcontainer.get("tceventid"));

                        // loadingDone is not called on this path; the appearance chain calls it on
                        // error or after starting the splash.
                        getAppearance(appcontainer.get("tcappid"), appcontainer.get("tceventid"));
                    } else {
                        loadingDone();
                    }
                }

                @Override
                public void error(String error) {
                    super.error(error);

                    loadingDone();
                }
            });

            api.execute();
        }
    }

    /**
     * Ends a request: hides the spinner and restores touch input blocked in start.
     */
    private void loadingDone() {
        if(sendButton != null) {
            sendButton.hideProgressBar();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    private void lostAccessCodeButtonClicked() {
        startActivity(new Intent(getApplicationContext(), TelratixLostAccessCodeActivity.class));
    }

    @WorkerThread
    private void getAppearance(String appid, String eventid) {
        GetAppearanceUtil.getAppearance(this, appid, new AppearanceCallback(this, appid, eventid));
    }

    /**
     * The splash starts before touch input is restored, so no tap can land on this screen in
     * between.
     */
    private void showTelratixAccessCodeSplash(String eventid) {
        Intent intent = new Intent(this, TelratixSplashActivity.class);
        intent.putExtra("eventid", eventid);
        startActivity(intent);

        loadingDone();
    }

    /**
     * Re-queries the database after a card is deleted and hides the whole recent-events section
     * once no event is left.
     */
    private class DeletedListener implements TelratixRecentEventCardAdapter.RecentEventDeletedListener {
        @Override
        public void recentEventDeleted() {
            events = getRecentEvents();
            adapter.setEvents(events);
            adapter.notifyDataSetChanged();


            if(events.size() == 0){
                findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            }else {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Carries the app and event ids through the image preload chain that ends in
     * showTelratixAccessCodeSplash.
     */
    private class AppearanceCallback extends GetAppearanceUtil.GetAppearanceCallback {
        /**
         * The context is kept for Glide and FastImageLoader; appid and eventid select the LO image
         * URLs and the event opened by the splash.
         */
        private Context context;
        private String appid;
        private String eventid;

        public AppearanceCallback(Context context, String appid, String eventid) {
            this.context = context;
            this.appid = appid;
            this.eventid = eventid;
        }

        @Override
        public void error(String error) {
            super.error(error);

            // An appearance failure releases the UI without opening the splash.
            loadingDone();
        }

        @Override
        protected void receivedJsonObject(@NonNull JSONObject data) throws JSONException {
            super.receivedJsonObject(data);

            preloadSplashScreen();
        }

        /**
         * The splash image loads first, then the navbar title image, then the splash activity
         * opens. A failed or missing splash URL still moves on to the next step, so a broken image
         * cannot stall the chain.
         */
        private void preloadSplashScreen() {
            String splashScreenUrl = LO.getLoUrl("splashscreeniPhone5", appid, eventid);

            if(splashScreenUrl != null) {
                Glide.with(context).load(splashScreenUrl).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        preloadNavbarTitleImage();
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);

                        preloadNavbarTitleImage(); //load this too in the right order
                    }
                });
            } else {
                preloadNavbarTitleImage();
            }
        }

        /**
         * Opens the splash once the navbar image download reports completion, or at once when
         * there is no URL.
         */
        private void preloadNavbarTitleImage() {
            String url = LO.getLoUrl("navbarTitleImage", appid, eventid);

            if (url != null) {
                FastImageLoader.downloadImage(context, url, new ImageDownloadedCallback() {
                    @Override public void downloadCompleted() {
                        showTelratixAccessCodeSplash(eventid);
                    }
                });
            } else {
                showTelratixAccessCodeSplash(eventid);
            }
        }
    }

    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-evaluates the banner on each appUpdate broadcast, using the views bound by the
            // latest init.
            if(AppUpdateUtil.showBannerUpdateContainerApp(TelratixAccessCodeActivity.this)){
                mLinearUpdate.setVisibility(View.VISIBLE);
            }else{
                mLinearUpdate.setVisibility(View.GONE);
            }
        }
    }

}
