/*
 * Routes the user from a starting activity into an event. open either shows the event list or a
 * specific event's launcher when there are several events, or hands the single event to openEvent.
 * openEvent first tries openDataCaptureIfNeeded and otherwise builds a launcher intent through
 * getEventLauncherIntent. Caller extras such as linktomodule and notification are copied onto the
 * new intent. Every path that starts an activity then finishes the calling activity. All decisions
 * read local tables through DB: events, app, launchers, forms, formscreens and formfields.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.modules.wizard.WizardActivity;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.List;

public class AppLauncherUtil {


    /**
     * Opens the event, or with more then 1 event, opens the event list
     * Otherwise open the event or data capture module
     */
    public static void open(@NonNull Activity act, @NonNull Intent caller) {
        Intent intent;


        // True when the events table holds neither one nor zero rows, for example three events.
        // With one or zero, the else branch opens the first event directly and skips the list.
        if (DB.getSize("events") != 1 && DB.getSize("events") != 0) {
            TCObject item = DB.getFirstObject("app", "id", App.id);
            // Without apptypeid on the app row, this branch starts nothing and does not finish the
            // activity.
            if (item.has("apptypeid")) {

                // With an eventid extra, that event's own launcher is opened directly, and type
                // and typeid mark it as event-scoped. Without one, the events list is shown.
                if (caller.hasExtra("eventid")) {

                    TCObject t = DB.getFirstObject("events", "id", caller.getStringExtra("eventid"));
                    String launchtype = t.get("launcherview", "");


             intent = getEventLauncherIntent(act, launchtype ,caller.getStringExtra("eventid"));
                    intent.putExtra("type", "eventid");
                    intent.putExtra("typeid", caller.getStringExtra("eventid"));
                }else{  intent = new Intent(act, EventsLauncher.class);}

                if (caller.hasExtra("eventid"))
                    intent.putExtra("eventid", caller.getStringExtra("eventid"));

                if (caller.hasExtra("linktomodule"))
                    intent.putExtra("linktomodule", caller.getStringExtra("linktomodule"));

                if (caller.hasExtra("notification"))
                    intent.putExtra("notification", caller.getStringExtra("notification"));

                // With several events, the up button lets the user go back to the list, and a
                // specific event's name becomes the screen title.
                if (DB.getSize("events") > 1) {
                    intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);

                    if (caller.hasExtra("eventid")) {
                        TCObject event = DB.getFirstObject("events", "id", caller.getStringExtra("eventid"));
                        intent.putExtra("title", event.get("name"));
                    }
                }

                act.startActivity(intent);
                act.finish();
            }
        } else {
            // Zero or one event: the first event row is opened through the same path as a direct
            // event open.
            TCObject event = DB.getFirstObject("events");
            String eventid = event.get("id");

            openEvent(act, caller, eventid);
        }
    }

    /**
     * Returns the intent for the launcher matching the given launch type
     */
    @Nullable
    public static Intent getEventLauncherIntent(@NonNull Activity act, @NonNull String launchtype, String eventid) {
        Intent intent;



        // PubNub is initialized for the event on every call, before the launcher is chosen,
        // whichever launcher wins.
        TCApplication.initializePubNUB(eventid);


        // The wizard takes precedence over launchtype when any launcher has moduletypeid 76 and
        // the "first" preference is unset or true. It defaults to true, and nothing here clears
        // it.
        if (DB.getSize("launchers", "moduletypeid", "76") > 0 && act.getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("first", true)) {
            intent = new Intent(act, WizardActivity.class);
        } else if (launchtype.equals("web")) {
            intent = new Intent(act, WebLauncher.class);
        } else if (launchtype.equals("tile")) {
            intent = new Intent(act, TileLauncher.class);
        } else if (launchtype.equals("slidein") || App.tablet) {
            intent = new Intent(act, LauncherDrawer.class);
        } else if (launchtype.equals("list")) {
            intent = new Intent(act, LauncherList.class);
        } else {
            // Any other value, including the empty default from the event row, falls back to the
            // plain Launcher.
            intent = new Intent(act, Launcher.class);
        }
        intent.putExtra("eventid", eventid);

        return intent;
    }


    /**
     * Returns true if the selected event has a messaging module,
     * @return true if module is present.
     */
    public static boolean hasMessagingModule(String eventid){
        // The column argument carries an extra condition, so the count covers only launchers of
        // type 101 that belong to the given event.
        return (DB.getSize("launchers", "moduletypeid = \"101\" AND eventid",eventid)> 0);}

    public static boolean hasModule(String eventId, String moduleId){
        // moduleId is inserted into the same compound condition as written, without quotes.
        return (DB.getSize("launchers", "moduletypeid = " + moduleId + " AND eventid",eventId)> 0);
    }

    /*Opens the 'Data Capture Module' if the event has one that isn't completed yet; returns true when it was opened */
    public static boolean openDataCaptureIfNeeded(@NonNull Activity act, String eventid) {
        boolean dataCaptureModuleOpened = false;
        if(DB.getSize("launchers", "moduletypeid = \"99\" AND eventid", eventid) > 0){
            SharedPreferences prefEventUsers = UserModule.getEventUserModulePreferences(act, eventid);
            // Defaults to "0" when no preferences exist, so only a stored value other than "0"
            // counts as completed.
            String datacapturecomplete = "0";
            if (prefEventUsers != null){
                datacapturecomplete = prefEventUsers.getString("datacapturemodulecompleted", "0");
            }
            if (datacapturecomplete.equals("0")) {
                TCObject dataCaptureLauncher = DB.getFirstObject("launchers", "moduletypeid = \"99\" AND eventid", eventid);
                TCObject form = DB.getFirstObject("forms", "launcherid", dataCaptureLauncher.get("id"));
                Intent intent = new Intent();
                // The launcher URL comes from LauncherUtil, and the device id is appended as udid.
                String url = LauncherUtil.handleUrl(act, dataCaptureLauncher, true);
                url += "&udid=" + User.getDeviceId(act);
                intent.putExtra("launcherid", dataCaptureLauncher.get("id"));
                intent.putExtra("formid", form.get("id"));
                intent.putExtra("url", url);
                // With a single event there is no list to return to, so the form hides the up
                // button.
                if (DB.getSize("events") == 1) {
                    intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
                }
                // A native form opens only if its first screen (order_value 0) exists and has
                // fields. Otherwise nothing opens, false is returned, and openEvent falls back to
                // the launcher.
                if (form.get("displaytype", "").equals("native")) {
                    TCObject formscreens = DB.getFirstObject("formscreens", "order_value == '0' AND formscreens.formid", form.get("id"));
                    if (formscreens != null && formscreens.has("id")) {
                        // Adding 0 sorts order_value numerically rather than as text, in
                        // descending order.
                        List<TCObject> formfields = DB.getListFromDb("formfields", "formscreenid", formscreens.get("id"), "order_value +0 DESC");
                        if (formfields != null && !formfields.isEmpty()) {
                            if (!StringUtil.isNullOREmpty(eventid)) {
                                // The Event singleton is pointed at this event before navigating,
                                // so the form works in its context.
                                Event.getInstance().setId(act.getApplicationContext(), eventid);
                            }
                            Navigation.open((FragmentActivity) act, intent, Navigation.FORM, form.get("title"));
                            dataCaptureModuleOpened = true;
                        }
                    }
                } else {
                    // web view.
                    if (!StringUtil.isNullOREmpty(eventid)) {
                        Event.getInstance().setId(act.getApplicationContext(), eventid);
                    }
                    intent.putExtra("url", url);
                    Navigation.open((FragmentActivity) act, intent, Navigation.FORM_OLD, form.get("title"));
                    dataCaptureModuleOpened = true;
                }
            }
        }
        return dataCaptureModuleOpened;
    }

    /**
     * Opens the event; the back button is shown depending on the app type and the number of events
     */
    public static void openEvent(Activity act, @NonNull Intent caller, String eventid) {
        boolean showbackbutton = true;
        // For the loopdapp build, the back button is hidden only when the app's initialbrandscreen
        // is eventdetail. For other builds, it is hidden when there are one or no events.
        if (act.getResources().getBoolean(R.bool.loopdapp)) {
            TCObject app = DB.getFirstObject("app","id",App.id);

            if (app.get("initialbrandscreen","").equals("eventdetail")) {
                showbackbutton = false;
            }
        } else {
            if(DB.getSize("events") <= 1){
                showbackbutton = false;
            }
        }
        openEvent(act,caller,eventid,showbackbutton);
    }

    /**
     * Opens the event, given showBackButton will determine if the left-corner home menu item will be shown
     */
    public static void openEvent(@NonNull Activity act, @NonNull Intent caller, String eventid,boolean showBackButton){
        // An incomplete data capture form takes priority. When it opens, the caller is finished
        // and no event launcher is started.
        boolean dataCaptureModuleOpened = openDataCaptureIfNeeded(act, eventid);
        if( dataCaptureModuleOpened){
            act.finish();
        }else {
            TCObject t = DB.getFirstObject("events", "id", eventid);
            String launchtype = t.get("launcherview", "");
            Intent intent = getEventLauncherIntent(act,launchtype,eventid);

            intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, showBackButton);
            if (!act.getResources().getBoolean(R.bool.loopdapp)) {
                // Outside loopdapp, the launcher becomes the root of a fresh task, so back does
                // not return to earlier screens. loopdapp keeps the existing back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if(hasMessagingModule(eventid)){
            }

            intent.putExtra("eventid", eventid);

            // Forwarding these extras lets the launcher jump to a linked module or handle the
            // notification that opened the app.
            if (caller.hasExtra("linktomodule"))
                intent.putExtra("linktomodule", caller.getStringExtra("linktomodule"));

            if (caller.hasExtra("notification"))
                intent.putExtra("notification", caller.getStringExtra("notification"));

            act.startActivity(intent);
            act.finish();
        }
    }

}
