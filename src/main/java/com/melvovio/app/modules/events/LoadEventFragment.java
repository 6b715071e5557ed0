/*
 * Shows a splash screen while one event's data is fetched, then routes to that event, to a login
 * screen, or closes the host activity. onActivityCreated picks a splash image by device type and
 * orientation and loads it asynchronously, falling back to a bundled drawable. It then starts
 * LoadDataTask with the event id and optional forward intent taken from the fragment arguments.
 * The task posts a getEvent request, parses the reply into an action, pre-downloads images listed
 * in the database, and pads the run so the splash stays up at least three seconds. onPostExecute
 * dispatches on that action, and a login screen's result comes back through onActivityResult.
 */
package com.melvovio.app.modules.events;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {

    /**
     * Optional intent passed in the arguments; when present it is opened right after the event's
     * launcher and then set to null so it is used only once.
     */
    private Intent forwardIntent;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is recreated; it is first detached
        // from its old parent, since a view can belong to only one parent, and retained is set so
        // onActivityCreated does not reload the splash or refetch data.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_load_event, container, false);
        } else {
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UI.setSplashLoadingBarColors(getActivity());
    }

    /**
     * Clearing the splash image on pause drops the view's reference to the loaded bitmap while the
     * fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((ImageView) getView().findViewById(R.id.splash)).setImageResource(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the first creation hides the toolbar, loads the splash and starts the data task; a
        // retained view skips all of it.
        if (!retained) {
            Activity activity = getActivity();
            if (activity != null) {
                WindowManager windowManager = activity.getWindowManager();
                if (windowManager != null) {
                    View toolbar = activity.findViewById(R.id.toolbar);
                    if (toolbar != null) toolbar.setVisibility(View.GONE);

                    Display display = windowManager.getDefaultDisplay();
                    if (display != null) {

                        // Tablets choose a landscape or portrait image from the current
                        // orientation, phones always get one image; the display height and width
                        // are passed as the target bitmap size.
                        if (Check.useTabletSplash(getContext())) {

                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreenipadlandscape"), new FastImageLoader.LoadBitmapListener() {
                                    @Override
                                    public void bitmapLoaded(Bitmap bitmap) {
                                        setSplashImageView(bitmap, R.drawable.splash_tablet_landscape);
                                    }
                                }, display.getHeight(), display.getWidth(), activity);
                            } else {
                                new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreenipadportrait"), new FastImageLoader.LoadBitmapListener() {
                                    @Override
                                    public void bitmapLoaded(Bitmap bitmap) {
                                        setSplashImageView(bitmap, R.drawable.splash_tablet_portrait);
                                    }
                                }, display.getHeight(), display.getWidth(), activity);
                            }
                        } else {
                            new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreeniPhone5"), new FastImageLoader.LoadBitmapListener() {
                                @Override
                                public void bitmapLoaded(Bitmap bitmap) {
                                    setSplashImageView(bitmap, R.drawable.splash);
                                }
                            }, display.getHeight(), display.getWidth(), activity);
                        }
                    }
                }

                // The event id and forward intent are read only when the activity exists, so the
                // task is never started without one.
                String eventid = getArguments().getString("eventid");
                forwardIntent = getArguments().getParcelable("forwardIntent");
                new LoadDataTask(eventid).execute();
            }
        }
    }

    /**
     * A null bitmap means the remote image could not be loaded, so the given bundled drawable is
     * shown instead; the view checks cover a callback arriving after the view is gone.
     */
    private void setSplashImageView(@Nullable Bitmap bitmap, @DrawableRes int defaultResource) {
        View v = getView();
        if (v != null) {
            ImageView splash = (ImageView) v.findViewById(R.id.splash);
            if (splash != null) {
                if (bitmap != null) {
                    splash.setImageBitmap(bitmap);
                } else {
                    splash.setImageResource(defaultResource);
                }
            }
        }
    }

    /**
     * Inner class so it can reach the fragment's activity and forwardIntent; action is written on
     * the background thread and read in onPostExecute on the UI thread.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        String eventid;
        AppParser.Action action;

        public LoadDataTask(String eventid) {
            this.eventid = eventid;
        }

        @NonNull
        @Override
        protected Boolean doInBackground(Void... args) {
            Activity activity = getActivity();
            long time = System.currentTimeMillis();
            // Seconds since the epoch, truncated to int, e.g. 1700000000123 ms gives "1700000000".
            String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));

            String language = User.getLanguage(activity, eventid);
            // Only the two Chinese locale codes are rewritten to script tags; every other language
            // is sent as stored.
            if (language.equals("zh_CN")) language = "zh-Hans";
            else if (language.equals("zh_TW")) language = "zh-Hant";

            List<NameValuePair> postparams = new ArrayList<>();
            postparams.add(new BasicNameValuePair("appid", App.id));
            postparams.add(new BasicNameValuePair("eventid", eventid));
            postparams.add(new BasicNameValuePair("lang", language));
            postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
            // Sends the timestamp held in the local events row for this id alongside the current
            // time.
            postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

            // Package name and device id are added only when an activity is available; the other
            // parameters are always sent.
            if (activity != null) {
                postparams.add(new BasicNameValuePair("bundleid", activity.getPackageName()));
                postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(activity)));
            }

            postparams.addAll(UserModule.getUserCredentials(getContext()));

            InputStream is = Internet.requestInputstream("getEvent", postparams, activity, true);

            // The parsed action decides the route in onPostExecute; localization is refreshed for
            // every action.
            action = new AppParser(activity).parseGetEvent(is, eventid);
            LocalizationRequest.update(activity, eventid);

            // NoAccess returns at once, skipping image downloads and the minimum splash delay.
            if (action == AppParser.Action.NoAccess) {
                return true;
            }

            // Pre-fetches images named in appearance, event appearance, ads (plus the tablet
            // variant on tablets) and launcher icons.
            FastImageLoader fil = new FastImageLoader(activity);
            for (TCObject tco : DB.getListFromDb("appearance", "type = 'image' AND appid", App.id)) {
                fil.downloadIfNotExists(tco.get("value", ""));
            }

            for (TCObject tco : DB.getListFromDb("eventappearance", "type", "image")) {
                fil.downloadIfNotExists(tco.get("value", ""));
            }

            for (TCObject to : DB.getListFromDb("ad")) {
                fil.downloadIfNotExists(to.get("image"));
                if (App.tablet)
                    fil.downloadIfNotExists(to.get("image_ipad"));
            }

            for (TCObject to : DB.getListFromDb("launchers")) {
                fil.downloadIfNotExists(to.get("icon"));
            }

            // Pads the run to three seconds: if the work took 1200 ms it sleeps 1800 ms; if it
            // took 3500 ms it returns immediately.
            long diff = System.currentTimeMillis() - time;
            if (diff > 3000) { // Dont wait if something takes longer then 3 seconds.
                return true;
            }

            try {
                Thread.sleep(3000 - diff); // Keep the splash visible for at least 3 seconds
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A detached fragment does nothing, so none of the routes below runs without an
            // activity.
            if (getActivity() == null) {
                return;
            }

            // Any action other than these three leaves the splash on screen with nothing further
            // started.
            if (action == AppParser.Action.Continue) {
                startNextActivity(eventid);
            } else if (action == AppParser.Action.LoginText) {
                login();
            } else if (action == AppParser.Action.NoAccess) {
                noAccess();
            }
        }

        private void startNextActivity(String eventid) {
            // The current event and its language are set before anything is opened, so the next
            // screens use them.
            Event.getInstance().setId(getContext(), eventid);

            User.getLanguage(getActivity(), eventid);
            TCApplication.updatelanguage(getActivity(), eventid);

            Activity activity = getActivity();
            if (AppLauncherUtil.hasMessagingModule(eventid) && activity.getClass() == TCActivity.class) {
            }

            // Data capture takes precedence and closes the host activity; otherwise the event
            // opens only if it has launchers, and with none the host activity just finishes.
            boolean openedDataCapture = AppLauncherUtil.openDataCaptureIfNeeded(getActivity(), eventid);
            if (openedDataCapture) {
                if (activity != null) {
                    activity.finish();
                }
            } else if (DB.getSize("launchers", "eventid", eventid) > 0) {
                // The last argument is true only when there is no forward intent to open
                // afterwards.
                LauncherUtil.openEvent(LoadEventFragment.this, eventid, forwardIntent == null);
                ((ImageView) getView().findViewById(R.id.splash)).setImageDrawable(null);
                if (forwardIntent != null) {
                    // The forward intent is opened with its own clazz and title extras.
                    Navigation.open(getActivity(), forwardIntent, forwardIntent.getStringExtra("clazz"), forwardIntent.getStringExtra("title"));
                    forwardIntent = null;
                }
            } else if (activity != null) {
                activity.finish();
            }
        }

        /**
         * Login without a home button; request code 0, answered in onActivityResult.
         */
        private void login() {
            Intent intent = Login.getLoginIntent(getActivity());
            intent.putExtra("homebutton", false);
            intent.putExtra("eventid", eventid);
            startActivityForResult(intent, 0);
        }

        /**
         * Same login screen, but with a home button and the deleteAllEventData flag set for this
         * event.
         */
        private void noAccess() {
            Intent intent = Login.getLoginIntent(getActivity());
            intent.putExtra("homebutton", true);
            intent.putExtra("deleteAllEventData", true);
            intent.putExtra("eventid", eventid);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Whatever the login screen returns is handed on through setResult, and the host activity then
     * finishes whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
