/*
 * Defines the local SQLite schema as a map from table name to column names, then builds, migrates
 * and empties the tables from that map. createTables first runs the fixed statements in
 * insertQueries. It then creates every mapped table, plus a tmp_ copy for each name in tempTables,
 * each with five shared leading columns. updateTables compares each mapped table's live column
 * list with the map and adds the missing columns, so adding a name to the map is how a new column
 * reaches an existing database. drop and logout delete rows but keep the tables, and logout first
 * resets the events and app timestamps.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionHelper {
    /**
     * Maps each table name to its extra column names; the five shared columns id, appid, eventid,
     * venueid and loggingpath are never listed here because createTableWithFiels always prepends
     * them. Names are pasted into SQL unquoted, so each must be a valid SQLite identifier. Being a
     * HashMap, iteration order is unspecified, so tables are created, altered and cleared in no
     * fixed order, and nothing here may depend on one table being created before another.
     */
    public static Map<String, String[]> tables = new HashMap<String, String[]>() {
        // Needed because the anonymous HashMap subclass with an instance initializer is
        // Serializable.
        private static final long serialVersionUID = -4407912935431819791L;
        {
            put("activityfeedsettings", new String[]{"disable_leaderboard", "disable_likes", "disable_comments", "disable_socialfeeds", "allowspeakerfollowings", "moderation"});
            put("ad", new String[]{"name", "image", "image_ipad", "order_value", "time", "website", "paths", "type", "interval", "logged_this_session"});
            put("analyticssettings", new String[]{"mixpanelenabled", "mixpaneltoken"});
            put("app", new String[]{"datetimeformat", "apptypeid", "info", "timestamp", "name", "apptype", "lat", "lon", "visibleintapcrowd", "website",
                    "category", "address", "email", "defaultlanguage", "telephone", "subdomain", "channel", "aboutbuttonkey", "aboutbuttonurl", "launcherview", "bundle", "token", "privacyurl", "cookiedomain", "permissions", "environment", "initialbrandscreen"});
            put("appcontainer", new String[]{"accesscode", "tceventid", "tcappid", "environment"});
            put("appearance", new String[]{"value", "controlid", "controlname", "image_name", "type"});
            put("apps", new String[]{"apptypeid", "info", "timestamp", "name", "apptype", "lat", "lon", "visibleintapcrowd", "website", "category",
                    "address", "email", "defaultlanguage", "telephone", "subdomain"});
            put("artists", new String[]{"name", "description", "imageurl", "order_value", "number", "imagethumb"});
            put("attendees", new String[]{"name", "firstname", "company", "function", "email", "linkedin", "phonenr", "description", "order_value", "imageurl",
                    "country", "allowmessaging", "facebook", "twitter", "scancode", "barcode", "registrationstatus", "address", "external_id", "registrantid"});
            put("attendeessettings", new String[]{"offlineattendees"});
            put("basket", new String[]{"externalvenueid", "send_order_to_api"});
            put("catalog", new String[]{"cataloggroupid", "pdf", "order_value", "price", "externalid", "url", "urltitle", "description", "name", "sourceid", "image320", "imageurl", "type", "date", "imagethumb"});
            put("cataloggroups", new String[]{"image", "order_value", "name"});
            put("confbag", new String[]{"itemtable", "tableid", "documentlink"});
            put("conversation", new String[]{"name", "imageurl", "pubnubchannelid", "initiatorid", "lastmessage", "lastmessageauthor", "lastmessagedate", "allowreply", "public", "fromorganizer", "unreadcount", "one_on_one_registrant_id", "muted"});
            put("conversationparticipant", new String[]{"conversationid", "registrantid", "status"});
            put("conversationmessage", new String[]{"messagebody", "imageurl", "payload", "senderid", "timestamp", "conversationid", "read", "messagepayload"});
            put("coupons", new String[]{"title", "content", "image", "order_value"});
            put("checkins", new String[]{"ischeckin", "time", "scancode", "registrantid", "parenttype", "parentid", "synced", "deleted", "server_id", "action", "timestamp", "ctime", "from_downloader"});
            put("checkincount", new String[]{"sessionid", "checkincount", "checkoutcount", "incount"});
            put("checkinsettings", new String[]{"launcherid", "selfserviceeventcheckin", "selfservicesessioncheckin", "disableeventcheckin", "disablecheckout", "restrict", "sessionlastallowedcheckinpercentage", "checkintype", "cameratype", "supportofflinebehaviour", "eseating"});
            put("eventappearance", new String[]{"controlid", "controlname", "image_name", "type", "value"});
            put("eventlanguages", new String[]{"language"});
            put("events", new String[]{"datetimeformat", "homescreenurl", "defaultlanguage", "phonenr", "parentid", "eventlogobig",
                    "website", "eventtypename", "ticketlink", "eventlogo", "eventtypeid", "timestamp", "datefrom", "order_value", "email",
                    "description", "name", "imageurl", "dateto", "permissions", "thumblogo", "accesscode", "eventcoverphoto", "loopdpackage", "environment", "timezone", "timezoneid", "registeredforpush", "launcherview"});
            put("exhibitors", new String[]{"image_large", "mapid", "tel", "y1", "y2", "web", "code", "x2", "password", "booth",
                    "exhibitorcategoryid", "x1", "username", "address", "email", "description", "name", "shortname", "imageurl", "order_value"});
            put("favorites", new String[]{"imageid", "sessionid", "exhibitorid", "attendeeid"});
            put("favoritesv2", new String[]{"tableid", "table_value", "isDeleted", "isSynced"});
            put("fieldsettings", new String[]{"launcherid", "parenttype", "fieldname", "metaid", "show", "editable"});
            put("formfieldoptions", new String[]{"formfieldid", "value", "isdefault", "formflow_nextscreenid"});
            put("formfields", new String[]{"formscreenid", "formfieldtypeid", "label", "possiblevalues", "required", "defaultvalue", "order_value", "name", "customproperty", "fontsize"});
            put("forms", new String[]{"displaytype", "launcherid", "title", "label", "order_value", "email", "submissionbuttonlabel", "submissionconfirmationtext", "emailsendresult", "allowmutliplesubmissions", "singlescreen", "getgeolocation"});
            put("formscreens", new String[]{"formid", "title", "order_value", "visible"});
            put("formsubmission", new String[]{"formid", "json", "leadcode"});
            put("geofences", new String[]{"lat", "lon", "radius", "inside"});
            put("groups", new String[]{"name", "parentid", "imageurl", "displaytype", "tree", "order_value"});
            put("groupitems", new String[]{"groupid", "itemtable", "itemid", "displaytype"});
            put("image", new String[]{"url", "description", "tableName", "tableId"});
            put("interests", new String[]{"registrantid", "name", "timestampcreated", "isdeleted"});
            put("launchers", new String[]{"locationservicesrequired", "bluetoothrequired", "internetrequired", "splashscreenurl", "description", "icon", "module", "tag", "moduletypeid", "url", "title", "order_value", "active", "displaytype", "groupid", "extragetparams", "mobileurl", "allowaddtoconfbag", "permissions", "openinexternalbrowser"});
            put("launcher", new String[]{"icon", "module"});
            put("languages", new String[]{"language"});
            put("leads", new String[]{"guid", "userid", "scannedcode", "scannedregistrantid", "synced", "deleted", "timestamp", "timestampcreated"});
            put("linkedobject", new String[]{"originaltable", "originitemid", "destinationtable", "destinationitemid"});
            put("logscores", new String[]{"adid", "path", "score"});
            put("map", new String[]{"timestamp", "image2", "image1", "imageurl", "image4", "image3", "width", "height", "parentId", "x", "y", "title"});
            put("maps", new String[]{"parentType", "parentId", "url"});
            put("mapv2", new String[]{"timestamp", "width", "height", "maptype", "imageurl", "zoomlevel", "mapid"});
            put("mood", new String[]{"registrantid", "name", "timestampcreated", "isdeleted"});
            put("indoor_routing_points", new String[]{"mapid", "x", "y"});
            put("indoor_routing_paths", new String[]{"mapid", "map_routingpointid_start", "map_routingpointid_end", "length"});
            put("messages", new String[]{"senderuserid", "timestampcreated", "userid", "recipientuserid", "title", "description", "senderattendeeid", "senderusername", "payload", "meetingpoiid", "meetingpoiname", "meetingconfirmed", "meetingdatetime", "read", "deleted"});
            put("messagingsettings", new String[]{"launcherid", "conversationid", "pubnubsubscribekey", "pubnubpublishkey"});
            put("metadata", new String[]{"value", "table_value", "identifier", "key"});
            put("metavalues", new String[]{"metaId", "parentType", "parentId", "type", "name", "value", "sortorder"});
            put("myprofilesettings", new String[]{"launcherid", "traveldetailsenabled", "hideattendeesinterests", "hideattendeestatus", "showbarcode"});
            put("news", new String[]{"title", "name", "sourceid", "image", "imageurl", "datum", "txt", "htmltext", "url"});
            put("note", new String[]{"type", "typeid", "text", "title", "moduletypeid", "guid"});
            put("notes", new String[]{"launcherid"});
            put("personal", new String[]{"email", "table_value", "tableid", "extra", "type", "deleted", "synced"});
            put("personalsettings", new String[]{"launcherid", "notallowparallelsessions", "myagendareadonly", "storelocally", "allowlocalnotifications"});
            put("personal_download", new String[]{"autoincrement_value", "table_value", "tableid", "isdeleted", "timestamplastupdate", "registrantid"});
            put("persprog", new String[]{"origin", "imageid", "sessionid", "exhibitorsid", "attendeeid", "speakerid", "catalogid", "mandatory", "meetingstatus", "meetingrole"});
            put("places", new String[]{"parentType", "parentId", "sortorder", "status", "lat", "lng", "addr", "title", "info", "imageurl"});
            put("poi", new String[]{"name", "addres", "description", "order_value"});
            put("posts", new String[]{"liked", "postid", "sessionid", "parentpostid", "type", "subtype", "source", "text", "timestampcreated", "url", "username", "attendeeid", "firstname", "name", "imageurl", "numberoflikes", "numberofcomments"});
            put("premium", new String[]{"tablename", "tableId", "extraline", "ispremium", "sortorder", "title", "groupid"});
            put("push", new String[]{"message", "read"});
            put("pushtoken", new String[]{"token", "enabled"});
            put("registrant", new String[]{"external_id", "scancode", "name", "firstname", "imageurl", "email", "phonenr", "function", "company", "address", "country", "description", "reg_roles", "pubnubchannelid", "pubnubchannellastmessagedate", "timestampupdated", "from_downloader", "isdeleted"});
            put("registrantcategory", new String[]{"name", "registrantid", "categoryid"});
            put("registrantmetavalue", new String[]{"registrantmetaid", "registrantid", "value", "sortorder", "type", "name"});
            put("scanner", new String[]{"userid", "username", "attendeeid", "firstname", "name", "imageurl"});
            put("scavengerhunt", new String[]{"launcherid", "congratulationsurl", "congratulationstext"});
            put("scavengerhunt_queue", new String[]{"userid", "email", "catalogid"});
            put("sessiongroups", new String[]{"name", "order_value"});
            // An empty column array is allowed: the resulting table holds only the five shared
            // columns, and updateTables has nothing to add.
            put("securedmodules", new String[]{});
            put("sessions", new String[]{"allowSessionRating", "allowQandA", "meeting", "name", "order_value", "description", "starttime", "endtime", "speaker", "location", "sessiongroupid", "mapid", "xpos", "ypos", "imageurl", "allowAddToAgenda", "url", "twitter", "date", "conferencebag", "imagethumb", "startdate", "enddate", "parentid", "allowAddToConfbag", "registrationrequired", "maximumcapacity", "isfull", "isclosed", "regcount", "allowsessionreview", "restrict"});
            put("schedules", new String[]{"caption", "date", "key", "sortorder"});
            put("schedule", new String[]{"date", "key", "caption"});
            put("social", new String[]{"twitter", "twithash", "attribute", "facebookappid", "RSS", "facebookid", "postorwall", "twitfrom", "photostreamurl", "twittersearchurl", "instagramsearchurl"});
            put("socialshare", new String[]{"launcherid"});
            put("speakers", new String[]{"sessionid", "firstname", "name", "imagethumb", "imageurl", "company", "function", "description", "order_value", "registrantid", "ExternalId", "SpeakerOrder", "Email", "Following", "allowspeakerreview", "allowspeakerrating", "allowQandA"});
            put("speaker_session", new String[]{"speakerid", "sessionid"});
            put("sponsors", new String[]{"sponsorgroupid", "name", "description", "image", "website", "order_value", "x", "y", "imagethumb", "mapid", "imageurl"});
            put("sponsorgroups", new String[]{"name", "order_value"});
            put("spotlightapps", new String[]{"apptypeid", "name", "info", "category", "app_icon", "homescreen", "subdomain"});
            put("tags", new String[]{"tag", "color", "image", "sessionid", "sessiongroupid", "catalogitemid", "newsitemid", "exhibitorid", "sponsorid", "cataloggroupid", "artistid", "citycontentid", "active"});
            put("tagsv2", new String[]{"itemtype", "itemid", "tag"});
            put("traveldetails", new String[]{"registrantid", "traveltype", "name", "description", "flightorigin", "flightdestination", "departuredatetime", "arrivaldatetime", "airline", "flightnumber", "flighttype", "checkinfromdatetime", "checkouttodatetime", "sortorder", "isdeleted"});
            put("userscore", new String[]{"score", "username", "attendeeid", "firstname", "name", "imageurl"});
            put("tc_metadata", new String[]{"parentType", "parentId", "type", "name", "value", "sortorder"});
            put("venues", new String[]{"info", "timestamp", "order_value", "address", "name", "facebookurl", "travelinfo",
                    "openinghours", "toururl", "lat", "telephone", "lon", "email", "fax", "website",
                    "twitterurl", "image1", "image_thumb1", "image2", "image3", "image4", "image5", "active",
                    "deleted", "vimeourl", "imageurl", "homescreenurl"});
            // LeaderBoard holds the only column named exactly Position, which createTableWithFiels
            // types as INTEGER so positions sort numerically; every other column becomes VARCHAR.
            put("LeaderBoard", new String[]{"RegistrantId", "FirstName", "Name", "Points", "Position", "ImageUrl"});
            put("Topics", new String[]{"ChannelId", "name", "TimeStampCreated", "RegistrantId", "Subscribed"});
            put("ActivityFeed", new String[]{"PostId", "SessionId", "ParentPostId", "LikeCount", "ReplyCount", "Type", "TimeStampCreated", "PostImage", "PostText", "Like", "Source", "SubType", "ChannelId", "SourceType", "LastLike", "Location", "Mentions", "AuthorId", "UserName", "RegistrantId", "ColumnAttendeeId", "FirstName", "name", "imageurl"});
            put("PostLike", new String[]{"PostLikeUserId", "PostId", "ExternalId", "ScanCode", "name", "FirstName", "Description", "imageurl", "Email", "Function", "Company", "Address", "Country", "PubNubChannelID"});
            put("question", new String[]{"question_registrantid", "question_askedbyname", "question_askedbycompany", "question_description", "question_answer", "question_answeredtimestamp", "question_questionstatus", "question_sessionid", "question_speakerid", "question_sortorder", "question_anonymous", "question_showonexternalscreen", "question_isanswered", "question_timestampcreated", "question_isdeleted", "registrant_id", "like_count", "dislike_count", "like_dislike"});
            put("questionsettings", new String[]{"launcherid", "moderation", "allowanonymous", "displayquestions", "allowlike", "allowdislike", "speakernotifications", "emailresults", "disableaskaquestionforspeakers"});
            put("photostreamsettings", new String[]{"launcherid", "moderation"});
            put("votingpolls", new String[]{"launcherid", "sessionid", "name", "isactive", "visible", "displayparticipants", "votingpollpermission", "charttype", "scheduledfromtimestamp", "scheduledtotimestamp", "showinpolloverviewinapp", "showresultsinapp", "showinactivityfeed", "allowmultiplesubmission", "confirmationtext", "timestampcreated", "sortorder", "isdeleted", "pollcount", "isvotesubmitted"});
            put("votingpollquestions", new String[]{"votingpollid", "name", "sortorder", "isdeleted", "isanswered", "questionvotecount"});
            put("votingpollquestionoptions", new String[]{"votingpollquestionid", "optiontype", "name", "imageurl", "color", "sortorder", "answervotecount", "percentage"});
            put("participants", new String[]{"participantid", "name", "firstname", "imageurl", "votingpollid"});
            put("ratingsnreviewssettings", new String[]{"allowsessionratings", "allowsessionreviews", "allowspeakerratings", "allowspeakerreviews", "anonymous", "launcherid", "showratings", "sessionmoderation", "speakermoderation", "showreviews"});
            put("ratings", new String[]{"ratingid", "type", "averagerating", "numberofrates", "ownrating", "rated_1", "rated_2", "rated_3", "rated_4", "rated_5", "ratingstatus", "deviceid"});
            put("reviews", new String[]{"reviewidentifier", "reviewid", "type", "score", "review", "reviewstatus", "deviceid", "rr_timestampcreated", "registrantid", "registrantexternalid", "registranteventid", "registrantscancode", "registrantname", "registrantfirstname", "registrantemail", "registrantphonenum", "registrantcompany", "registrantcountry", "registrantbarcode", "registrantstatus", "registrantimageurl"});
            // These column names come from constants, so this table's columns follow whatever
            // those constants hold; changing a constant later makes updateTables add a new column
            // rather than rename the old one.
            put("usermodulesettings", new String[]{Constants.UsermoduleSettings.STAY_LOGGED_IN, Constants.UsermoduleSettings.PERMISSIONS, Constants.UsermoduleSettings.USER_REGISTRANT_ID, Constants.UsermoduleSettings.EXTERNAL_USER_ID});
            put("registranteseatingdata", new String[]{"registrantid", "tableid", "tablename", "seatnumber", "planname", "tablecategory", "timestampupdated", "isdeleted"});
            put("notaccessibleevents", new String[]{"status", "permissions"});
        }
    };

    /**
     * Raw statements that createTables runs before generating any table from the map. Because the
     * metavalues statement runs first, that table gets a composite primary key over parentType,
     * parentId and metaId. The generated CREATE TABLE IF NOT EXISTS for metavalues, which would
     * make id the key, then finds the table present and does nothing.
     */
    private static ArrayList<String> insertQueries = new ArrayList<String>() {
        private static final long serialVersionUID = 4861245001979548501L;
        {
            // The non-shared columns here are the same names as the map's metavalues entry, so
            // updateTables finds none missing; keep the two in step or updateTables will add any
            // new map name as an extra TEXT column.
            add("CREATE TABLE IF NOT EXISTS metavalues (id VARCHAR, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR," +
                    "parentType VARCHAR,parentId VARCHAR,name VARCHAR,type VARCHAR,value VARCHAR, sortorder VARCHAR, metaId VARCHAR," +
                    " PRIMARY KEY (parentType, parentId, metaId))");
        }
    };

    /**
     * Tables that also get a tmp_ prefixed copy with identical columns, for example registrant and
     * tmp_registrant. updateTables, drop and logout walk only the map's keys, so they do not touch
     * the tmp_ copies.
     */
    public static String[] tempTables = new String[]{"registrant","checkins"};


    /**
     * Requires an open, writable database. Every statement uses IF NOT EXISTS, so calling this
     * again is harmless, but an already existing table keeps its old columns; updateTables is what
     * brings such a table up to the map.
     */
    public static void createTables(@NonNull SQLiteDatabase db){

        // Must run before the map loop so the hand-written metavalues definition wins over the
        // generated one.
        for (String query : insertQueries ) {
            db.execSQL(query);
        }

        // Each key yields one table; a key listed in tempTables yields two.
        for (String table : tables.keySet()) {
            String[] fields = tables.get(table);
            createTableWithFiels(db, table, fields);
            // Create tmp tables
            if (Arrays.asList(tempTables).contains(table)){
                createTableWithFiels(db, "tmp_"+table, fields);
            }
        }
    }

   /**
    * Builds one CREATE TABLE statement by string concatenation and runs it. For the push entry
    * ["message", "read"] the result is CREATE TABLE IF NOT EXISTS push (id PRIMARY KEY, appid
    * VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR, message VARCHAR, read
    * VARCHAR);. The id column has no declared type, so it is not an alias for the rowid, but the
    * key still rejects a second row with the same id on a plain insert.
    */
   private static void createTableWithFiels(SQLiteDatabase db, String table, String[] fields){
        String qry = "CREATE TABLE IF NOT EXISTS "+table+" (id PRIMARY KEY, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR";

        for(String s : fields){
            // Exact, case-sensitive match; a column spelled position would stay VARCHAR.
            if ("Position".equals(s))
                qry += ", "+s + " INTEGER";
            else
                qry += ", "+s + " VARCHAR";
        }

        // Closes the column list; execSQL accepts the trailing semicolon because this is a single
        // statement.
        qry += ");";
        db.execSQL(qry);
    }

    public static void updateTables(@NonNull SQLiteDatabase db) {
        for (String table : tables.keySet()) {
            String[] fields = tables.get(table);
            Cursor c = db.rawQuery(String.format("PRAGMA table_info(%1$s)", table), null);

            List<String> columns = new ArrayList<>();
            // moveToFirst returns false on an empty result, leaving columns empty, which is the
            // absent-table case described above.
            if (c.moveToFirst()){
                do {
                    columns.add(c.getString(c.getColumnIndex("name")));
                } while (c.moveToNext());
            }
            // The cursor is closed before any ALTER runs on the same table.
            c.close();

            for(String field : fields){
                boolean hasField = false;
                for(String column : columns){
                    // The comparison is case-sensitive, while SQLite column names are not. A map
                    // entry must use the same case as the existing column, or the ALTER is
                    // attempted and SQLite reports a duplicate column.
                    if(column.toString().equals(field))
                        hasField = true;
                }
                if (!hasField){
                    // New columns are added as TEXT rather than VARCHAR; both get text affinity,
                    // but a Position column added this way would be TEXT, not INTEGER. Existing
                    // rows read NULL in the new column.
                    db.execSQL(String.format("ALTER TABLE %1$s ADD %2$s TEXT", table, field));
                }
            }
        }
    }

    /**
     * Despite the name, no table is dropped. delete with a null where clause removes every row
     * from each mapped table and keeps the schema, so createTables is not needed afterwards. The
     * tmp_ copies and any table absent from the map keep their rows.
     */
    public static void drop(@NonNull SQLiteDatabase db){
        for (String table : tables.keySet()) {
            db.delete(table, null, null);
        }

    }

    /**
     * Clears user data while keeping the rows of seven tables: appearance, eventappearance,
     * checkins, launchers, events, app and appcontainer. The kept events and app rows get their
     * timestamp reset to -1 first. Like drop, it deletes rows only, touches no tmp_ copy, and
     * expects every mapped table to exist.
     */
    public static void logout(@NonNull SQLiteDatabase db){

        clearTimestamp(db);

        for (String table : tables.keySet()) {
            // String.equals makes these exclusions exact and case-sensitive, so a table added to
            // the map is cleared on logout unless its name is also listed here.
            if(!table.equals("appearance")
                    && !table.equals("eventappearance")
                    && !table.equals("checkins")
                    && !table.equals("launchers")
                    && !table.equals("events")
                    && !table.equals("app")
                    && !table.equals("appcontainer")) {
                db.delete(table, null, null);
            }
        }

    }

    /**
     * Sets timestamp to the string -1 in every row of events and app, since the where clause is
     * null; with no rows the update changes nothing. Both tables list timestamp in the map, so the
     * column exists once createTables or updateTables has run. logout calls this before deleting,
     * and it can also be called on its own.
     */
    public static void clearTimestamp(SQLiteDatabase db){

        //Reset the timestamp of events and app
        ContentValues cv = new ContentValues();
        cv.put("timestamp", "-1");

        db.update("events", cv, null, null);
        db.update("app", cv, null, null);

    }

}
