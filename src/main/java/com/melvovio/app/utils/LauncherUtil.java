package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a launcher row into the screen of its module: the module type id picks the screen class,
 * the row gives the extras. Rows of modules the app has no screen for are left out.
 */
public class LauncherUtil {

    /**
     * Module type id -> screen. The ids from 43 to 57 are not named anywhere else in the app; the
     * others are the ones the modules look for in the launchers table.
     */
    private static final Map<String, String> SCREENS = new HashMap<>();

    static {
        SCREENS.put("1", Navigation.NEWS_LIST);
        SCREENS.put("2", Navigation.GROUP_LIST);
        SCREENS.put("5", Navigation.MAP);
        SCREENS.put("10", Navigation.SESSION_VIEWTYPE);
        SCREENS.put("14", Navigation.ATTENDEE_LIST);
        SCREENS.put("15", Navigation.CATALOG_THUMBS);
        SCREENS.put(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPONSORS), Navigation.SPONSOR_LIST);
        SCREENS.put(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES), Navigation.PLACES_LIST);
        SCREENS.put("35", Navigation.NOTES_LIST);
        SCREENS.put("38", Navigation.FLASHLIGHT);
        SCREENS.put("40", Navigation.SPEAKER_LIST);
        SCREENS.put("42", Navigation.PERSONAL_PROGRAM);
        SCREENS.put("43", Navigation.MATCH);
        SCREENS.put("44", Navigation.FORM);
        SCREENS.put("45", Navigation.FIND_MY_BLANK);
        SCREENS.put("46", Navigation.SCAVANGER_HUNT);
        SCREENS.put("47", Navigation.TRAVEL_DETAILS);
        SCREENS.put("48", Navigation.LEADER_BOARD);
        SCREENS.put("49", Navigation.SETTINGS);
        SCREENS.put("50", Navigation.SOCKET_MOBILE);
        SCREENS.put("51", Navigation.TELRATIX_CONTACT_LIST);
        SCREENS.put("52", Navigation.GENERAL_DETAIL);
        SCREENS.put("53", Navigation.URL_VIEW);
        SCREENS.put("54", Navigation.TELRATIX_USER_SETTINGS_STATUS);
        SCREENS.put("55", Navigation.TELRATIX_USER_SETTINGS_INTERESTS);
        SCREENS.put("56", Navigation.TELRATIX_USER_SETTINGS_BADGE_SYNC);
        SCREENS.put("57", Navigation.TELRATIX_USER_SETTINGS_DOWNLOAD_BADGE_CONTACTS);
        SCREENS.put("65", Navigation.NOTI_LIST);
        SCREENS.put(ModuleUtil.LAUNCHER_CHECKIN, Navigation.CHECKIN_DETAIL);
        SCREENS.put("72", Navigation.MAP_V2);
        SCREENS.put(ModuleUtil.LAUNCHER_FAVORITESV2, Navigation.FAVORITES_V2);
        SCREENS.put(ModuleUtil.LAUNCHER_MY_PROFILE, Navigation.PROFILE);
        SCREENS.put("91", Navigation.LEAD_TRACKING);
        SCREENS.put("94", Navigation.ACTIVITY_FEED);
        SCREENS.put("99", Navigation.FORM);
        SCREENS.put("101", Navigation.MESSAGING_LIST);
        SCREENS.put("102", Navigation.ASK_A_QUESTION);
        SCREENS.put("103", Navigation.NEW_ACTIVITY_FEED);
        SCREENS.put("105", Navigation.VOTING_POLL);
        SCREENS.put("106", Navigation.SPEAKER_LIST);
    }

    /**
     * True when the row opens a screen.
     */
    public static boolean hasFragment(@NonNull TCObject launcher) {
        return getScreen(launcher) != null;
    }

    /**
     * The screen class of the row's module, null when the app has no screen for it.
     */
    @Nullable
    private static String getScreen(@NonNull TCObject launcher) {
        String clazz = SCREENS.get(launcher.get("moduletypeid", ""));
        try {
            return clazz == null ? null : Class.forName(clazz, false, LauncherUtil.class.getClassLoader()).getName();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The screen of the row with its extras and title; null when the row opens nothing.
     */
    @Nullable
    public static Navigation.NavigationObject getNavigationObject(@NonNull Context ctx, @NonNull TCObject launcher) {
        String clazz = getScreen(launcher);
        if (clazz == null) {
            return null;
        }
        String moduletypeid = launcher.get("moduletypeid", "");
        String eventid = launcher.get("eventid", Event.getInstance().getId());

        Intent intent = new Intent();
        intent.putExtra("launcherid", launcher.get("id"));
        intent.putExtra("moduletypeid", moduletypeid);
        intent.putExtra("eventid", eventid);
        if (launcher.has("groupid")) {
            intent.putExtra("groupid", launcher.get("groupid"));
        }
        if (launcher.has("loggingpath")) {
            intent.putExtra("loggingpath", launcher.get("loggingpath"));
        }

        if (clazz.equals(Navigation.NEWS_LIST)) {
            intent.putExtra("type", "eventid");
            intent.putExtra("typeid", eventid);
        } else if (clazz.equals(Navigation.GROUP_LIST)) {
            // The exhibitors module's groups also offer the list of all its exhibitors
            intent.putExtra("showExhiMenu", true);
            if (launcher.has("groupid")) {
                intent.putExtra("typeid", launcher.get("groupid"));
            }
        } else if (clazz.equals(Navigation.CHECKIN_DETAIL)) {
            intent.putExtra("parenttype", "event");
            intent.putExtra("parentid", eventid);
        } else if (clazz.equals(Navigation.GENERAL_DETAIL)) {
            intent.putExtra("name", launcher.get("title"));
            intent.putExtra("description", launcher.get("description"));
        } else if (clazz.equals(Navigation.NEW_ACTIVITY_FEED) && DB.getSize("speakers", "Following = '1' AND eventid", eventid) == 0) {
            // A user who follows no speaker yet starts with the follow step
            clazz = Navigation.SELECT_SPEAKER;
        } else if (clazz.equals(Navigation.FORM)) {
            TCObject form = DB.getFirstObject("forms", "launcherid", launcher.get("id"));
            intent.putExtra("formid", form.get("id"));
            if (!form.get("displaytype", "").equals("native")) {
                clazz = Navigation.FORM_OLD;
                intent.putExtra("url", handleUrl(ctx, launcher, true) + "&udid=" + User.getDeviceId(ctx));
            }
        }
        return new Navigation.NavigationObject(intent, clazz, launcher.get("title"));
    }

    /**
     * Opens the launcher's screen as a new screen.
     */
    public static void open(@NonNull FragmentActivity act, String launcherId) {
        open(act, launcherId, Navigation.OpenType.Activity, false);
    }

    /**
     * Opens the launcher's screen the given way. A web row marked "openinexternalbrowser" goes to
     * the browser instead.
     */
    public static void open(@NonNull FragmentActivity act, String launcherId, @NonNull Navigation.OpenType type, boolean isRoot) {
        TCObject launcher = DB.getFirstObject("launchers", "id", launcherId);
        Navigation.NavigationObject nav = getNavigationObject(act, launcher);
        if (nav == null) {
            return;
        }
        if (nav.clazz.equals(Navigation.URL_VIEW) && launcher.get("openinexternalbrowser", "0").equals("1")) {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(handleUrl(act, launcher, false))));
        } else {
            Navigation.open(act, nav.intent, nav.clazz, nav.title, type, isRoot);
        }
    }

    /**
     * Opens the launcher of the event loaded in fr; with finish the screen of fr closes.
     */
    public static void openEvent(@NonNull Fragment fr, String eventid, boolean finish) {
        Activity act = fr.getActivity();
        Intent intent = AppLauncherUtil.getEventLauncherIntent(act, DB.getFirstObject("events", "id", eventid).get("launcherview", ""), eventid);
        intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, DB.getSize("events") > 1);
        act.startActivity(intent);
        if (finish) {
            act.finish();
        }
    }

    /**
     * The web address of the row (its mobile address when set) with its extra parameters; a page
     * shown in the app (inApp) also gets the app, event and language, so it always has a query.
     */
    @NonNull
    public static String handleUrl(@NonNull Context ctx, @NonNull TCObject launcher, boolean inApp) {
        String url = launcher.has("mobileurl") ? launcher.get("mobileurl") : launcher.get("url", "");
        StringBuilder query = new StringBuilder();
        if (launcher.has("extragetparams")) {
            query.append(launcher.get("extragetparams").replaceFirst("^[?&]", ""));
        }
        if (inApp) {
            String eventid = launcher.get("eventid", Event.getInstance().getId());
            if (query.length() > 0) {
                query.append('&');
            }
            query.append("appid=").append(Uri.encode(App.id))
                    .append("&eventid=").append(Uri.encode(eventid))
                    .append("&lang=").append(Uri.encode(User.getLanguage(ctx, eventid)));
        }
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * The count shown on a launcher of this module type, or null for none: unread notifications
     * and messages (65), unsynced leads (91), unread chat messages (101).
     */
    @Nullable
    public static String getLauncherBadge(Context ctx, String moduletypeid) {
        int count;
        if ("65".equals(moduletypeid)) {
            count = DB.getSize("push", "read", "0");
            String userid = UserModule.getUserId(ctx);
            if (userid != null) {
                count += DB.getSize("messages", "deleted = '0' AND read = '0' AND userid = ?", new String[]{userid});
            }
        } else if ("91".equals(moduletypeid)) {
            count = DB.getSize("leads", "synced", "0");
        } else if ("101".equals(moduletypeid)) {
            count = DB.getSize("conversationmessage", "read", "0");
        } else {
            return null;
        }
        return count > 0 ? String.valueOf(count) : null;
    }
}
