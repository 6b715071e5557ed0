package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.utils.database.DB;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves links to screens: "loopdevents://launcherId:12/detailId:7", "/launcherId:12/detailId:7"
 * (linktomodule of pushes) and "path:launcherId:12/detailId:7" (chat payloads).
 */
public class PathHelper {

    /**
     * The launcher's screen, or with a detailId the detail screen of the launcher's table. The intent
     * starts that screen in a BaseActivity, or the app with the link when the attendee is not held
     * yet. Null when the link names nothing the app has.
     */
    @Nullable
    public static Navigation.NavigationObject getNavigationObject(@NonNull Context context, @Nullable String link) {
        if (link == null) {
            return null;
        }
        Map<String, String> parts = new HashMap<>();
        for (String segment : link.replaceFirst("^loopdevents://", "").replaceFirst("^path:", "").split("/")) {
            int colon = segment.indexOf(':');
            if (colon > 0) {
                parts.put(segment.substring(0, colon), segment.substring(colon + 1));
            }
        }
        TCObject launcher = DB.getFirstObject("launchers", "id", parts.get("launcherId"));
        if (!launcher.has("id")) {
            return null;
        }
        Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(context, launcher);

        String detailId = parts.get("detailId");
        if (detailId != null) {
            for (Map.Entry<String, String> type : ModuleUtil.typeid.entrySet()) {
                String clazz = ModuleUtil.detailScreen.get(type.getKey());
                if (clazz != null && type.getValue().equals(launcher.get("moduletypeid"))) {
                    TCObject item = DB.getFirstObject(type.getKey(), "id", detailId);
                    Intent intent = new Intent();
                    intent.putExtra("id", detailId);
                    intent.putExtra("launcherid", launcher.get("id"));
                    intent.putExtra("eventid", launcher.get("eventid"));
                    nav = new Navigation.NavigationObject(intent, clazz, item.get("name", item.get("title", launcher.get("title"))));
                }
            }
        }
        if (nav == null) {
            return null;
        }
        // A link opened from outside the app starts the screen itself, in the launcher's event.
        Event.getInstance().setId(context, launcher.get("eventid"));
        if (nav.clazz.equals(Navigation.ATTENDEE_DETAIL) && DB.getSize("attendees", "id", detailId) == 0) {
            // Only Navigation.open fetches a missing attendee: the app's start hands the link on to
            // the launcher, which opens it so, as it does for a push's link.
            nav.intent.setClass(context, SplashPicker.class).putExtra("linktomodule", link);
            return nav;
        }
        nav.intent.setClass(context, BaseActivity.class);
        nav.intent.putExtra("clazz", nav.clazz);
        nav.intent.putExtra("title", nav.title);
        return nav;
    }
}
