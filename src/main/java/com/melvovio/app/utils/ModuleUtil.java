package com.melvovio.app.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;
import java.util.Map;

/**
 * Module types (launchers.moduletypeid) and the tables of the modules that list items. A module type
 * may be given as its id or as its table name.
 */
public class ModuleUtil {

    public static final String LAUNCHER_CHECKIN = "67";
    public static final String LAUNCHER_FAVORITESV2 = "74";
    public static final String LAUNCHER_MY_PROFILE = "90";
    public static final String LAUNCHER_MEETING_REQUEST = "95";

    public static final String TABLE_EXHIBITORS = "exhibitors";
    public static final String TABLE_SESSIONS = "sessions";
    public static final String TABLE_SPEAKERS = "speakers";
    public static final String TABLE_SPONSORS = "sponsors";
    public static final String TABLE_ATTENDEES = "attendees";
    public static final String TABLE_PLACES = "places";
    public static final String TABLE_CATALOG = "catalog";

    /** Module type id by table name (notes: items without a table). */
    public static final Map<String, String> typeid = new HashMap<String, String>() {
        {
            put(TABLE_EXHIBITORS, "2");
            put(TABLE_SESSIONS, "10");
            put(TABLE_ATTENDEES, "14");
            put(TABLE_CATALOG, "15");
            put(TABLE_SPONSORS, "19");
            put(TABLE_PLACES, "21");
            put("notes", "35");
            put(TABLE_SPEAKERS, "40");
        }
    };

    /** Detail screen by table name, for links to one item. */
    static final Map<String, String> detailScreen = new HashMap<String, String>() {
        {
            put(TABLE_EXHIBITORS, Navigation.EXHIBITOR_DETAIL);
            put(TABLE_SESSIONS, Navigation.SESSION_DETAIL);
            put(TABLE_ATTENDEES, Navigation.ATTENDEE_DETAIL);
            put(TABLE_CATALOG, Navigation.CATALOG_DETAIL);
            put(TABLE_SPONSORS, Navigation.SPONSOR_DETAIL);
            put(TABLE_PLACES, Navigation.PLACES_DETAIL);
            put(TABLE_SPEAKERS, Navigation.SPEAKER_DETAIL);
        }
    };

    @NonNull
    private static TCObject getLauncher(String moduletype, @Nullable String eventid) {
        String id = typeid.containsKey(moduletype) ? typeid.get(moduletype) : moduletype;
        if (eventid == null) {
            return new TCObject();
        }
        return DB.getFirstObject("launchers", "moduletypeid = ? AND eventid = ?", new String[]{id, eventid});
    }

    public static boolean hasModule(String moduletype) {
        return hasModule(moduletype, Event.getInstance().getId());
    }

    public static boolean hasModule(String moduletype, @Nullable String eventid) {
        return getLauncher(moduletype, eventid).has("id");
    }

    /**
     * The id of the event's launcher of this module type ("" when the event has none).
     */
    @NonNull
    public static String getIdByModuleType(String moduletype, @Nullable String eventid) {
        return getLauncher(moduletype, eventid).get("id", "");
    }

    @Nullable
    public static String getTitleByModuleType(String moduletype, @Nullable String eventid) {
        return getLauncher(moduletype, eventid).get("title");
    }

    @Nullable
    public static String getTitleByModuleId(String moduletypeid, @Nullable String eventid) {
        return getTitleByModuleType(moduletypeid, eventid);
    }

    /**
     * True when the event's launcher of this module type is listed in socialshare.
     */
    public static boolean hasSocialShareForModule(String moduletype, @Nullable String eventid) {
        String launcherid = getIdByModuleType(moduletype, eventid);
        return !launcherid.isEmpty() && DB.getSize("socialshare", "launcherid", launcherid) > 0;
    }
}
