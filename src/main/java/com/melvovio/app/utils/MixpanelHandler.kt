/*
 * Sends analytics to Mixpanel for the current event, with one shared client held in this object.
 * init reads the event's analyticssettings row and creates a MixpanelAPI instance only when that
 * row enables it. registerSuperProperties and registerUserIdentities then attach device, language
 * and user data to that instance. The page-view and action helpers merge entity parameters into a
 * map, and the private track turns that map into a JSONObject. init must run first, because it
 * sets the shared appContext and client; while the client is null, every other call does nothing.
 */
package com.melvovio.app.utils

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.melvovio.app.utils.database.DB
import com.melvovio.app.utils.usermodule.UserModule
import org.json.JSONObject
import java.util.Locale

/**
 * As a Kotlin object this is a process-wide singleton, so the client and the cached event id are
 * shared by every caller.
 */
object MixpanelHandler {

    /**
     * Null until init runs; it is the context handed to the User, UserModule and PushUtil helpers.
     */
    private var appContext: Context? = null

    /**
     * Event id whose settings produced the current client, so settings are read again only when
     * the event changes.
     */
    private var mixpaneleventid =0
    /**
     * Null before init or when tracking is off for the event; all uses go through ?., so calls
     * then do nothing.
     */
    private var mixpanel: MixpanelAPI? = null

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so a passed Activity is not held
        // by this singleton.
        appContext = context.applicationContext

        // With no current event id, nothing changes and any earlier client stays in use.
        Event.getInstance().id?.let {
            // Example: a client built for event 12 with id "15" now gives 12 != 15, so settings
            // are read again; id "12" with a client skips the read. toInt throws
            // NumberFormatException on a non-numeric id.
            if(mixpanel == null || mixpaneleventid != it.toInt()) {
                val settings =
                        DB.getFirstObject("analyticssettings", "eventid", it)
                // Only the exact string "1" enables tracking; a missing key falls back to "0",
                // which leaves the client null.
                mixpanel = if (settings.get("mixpanelenabled", "0") == "1") MixpanelAPI.getInstance(context,
                        settings.get("mixpaneltoken")) else null

                // Stored even when tracking is disabled, but since the client is then null, the
                // next init still reads the settings again.
                mixpaneleventid = it.toInt()
            }
        }

    }

    fun flush() {
        // Asks the SDK to send queued events now; it does nothing without a client.
        mixpanel?.flush()
    }


    /**
     * Super properties are added by the SDK to every event tracked after this call, so call it
     * after init and again when the event or language changes.
     */
    fun registerSuperProperties() {
        val eventId = Event.getInstance().id
        val deviceId = User.getDeviceId(appContext)
        // Keeps only the part before an underscore; a plain code such as "en" has none and comes
        // through unchanged.
        val deviceLanguage =  Locale.getDefault().language.split("_")[0]
        val language = User.getLanguage(appContext, eventId)
        // A fixed value, not read from the installed package.
        val versionNumber = "1.0"


        mixpanel?.let {
            val props = JSONObject()
            props.put(SUPER_PROPERTIES_EVENT_ID, eventId)
            props.put(SUPER_PROPERTIES_DEVICE_ID, deviceId)
            props.put(SUPER_PROPERTIES_DEVICE_LANGUAGE, deviceLanguage)
            props.put(SUPER_PROPERTIES_LANGUAGE, language)
            props.put(SUPER_PROPERTIES_VERSION_NUMBER, versionNumber)

            it.registerSuperProperties(props)
        }
    }

    /**
     * Runs only when a user name exists; that name becomes the distinct id for both events and the
     * people profile.
     */
    fun registerUserIdentities() {

        UserModule.getUserName(appContext)?.let { login ->
            val deviceId = PushUtil.getRegId(appContext)
            mixpanel?.let {
                it.identify(login)

                it.people.identify(login)
                // Links the push registration id to the profile so the profile can be reached by
                // push.
                it.people.setPushRegistrationId(deviceId)

                val userEmail = UserModule.getAttendeeProperty(appContext,"email")
                val userPhone = UserModule.getAttendeeProperty(appContext,"phonenr")
                val userFirstName = UserModule.getAttendeeProperty(appContext,"firstname")
                val userLastName = UserModule.getAttendeeProperty(appContext,"name")
                val userId = UserModule.getUserId(appContext)
                val registrantId = UserModule.getAttendeeProperty(appContext,"registrantid")
                // Read from the registrant map under "external_id", not from the attendee
                // properties above.
                val registrantExternalId = UserModule.getRegistrant(appContext)["external_id"]

                // Profile property names come from the USER_PROPERTIES constants below, so
                // changing a key there renames it in the profile.
                it.people.set(USER_PROPERTIES_RESERVED_EMAIL, userEmail)
                it.people.set(USER_PROPERTIES_RESERVED_PHONE, userPhone)
                it.people.set(USER_PROPERTIES_RESERVED_FIRST_NAME, userFirstName)
                it.people.set(USER_PROPERTIES_RESERVED_LAST_NAME, userLastName)
                it.people.set(USER_PROPERTIES_USER_ID, userId)
                it.people.set(USER_PROPERTIES_REGISTRANT_ID, registrantId)
                it.people.set(USER_PROPERTIES_REGISTRANT_EXTERNAL_ID, registrantExternalId)
            }
        }
    }

    /**
     * Tracks activities
     */
    fun trackPageView(pageEntity: String, entityValue: String?, vararg params: Pair<String, Any>) {
        // Caller pairs go in first, and the entity pairs are added later with putAll. A caller
        // pair keyed "entity" is therefore overwritten: ("session", "42", "entity" to "x") gives
        // {entity=session, entityid=42}.
        val newParams = mutableMapOf(*params)

        // A null entityValue leaves out the entityid key entirely instead of sending null.
        val pageParams = entityValue?.let {
            mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue)
        } ?: mapOf(PARAM_ENTITY to pageEntity)

        newParams.putAll(pageParams)

        track(EVENT_TYPE_PAGE_VIEW, newParams)
    }

    /**
     * Same as the overload above, but it always adds a non-null extra value.
     */
    fun trackPageView(pageEntity: String, entityValue: String?, extra: String, vararg params: Pair<String, Any>) {
        val newParams = mutableMapOf(*params)

        val pageParams = entityValue?.let {
            mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue, PARAM_EXTRA to extra)
        } ?: mapOf(PARAM_ENTITY to pageEntity, PARAM_EXTRA to extra)

        newParams.putAll(pageParams)

        track(EVENT_TYPE_PAGE_VIEW, newParams)
    }

    /**
     * Sends under the given action name as the Mixpanel event name instead of pageview, with the
     * same entity merging.
     */
    fun trackAction(actionName: String, pageEntity: String, entityValue: String?, vararg params: Pair<String, Any>) {
        val newParams = mutableMapOf(*params)

        val pageParams = entityValue?.let {
            mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue)
        } ?: mapOf(PARAM_ENTITY to pageEntity)

        newParams.putAll(pageParams)

        track(actionName, newParams)
    }

    fun trackAction(actionName: String, pageEntity: String, entityValue: String?, extra: String?, vararg params: Pair<String, Any>) {
        // Typed Any? so the map can hold a null extra.
        val newParams = mutableMapOf<String, Any?>(*params)

        val pageParams = entityValue?.let {
            // With org.json, putting a null value removes the key, so a null extra ends up absent
            // from the sent properties.
            mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue, PARAM_EXTRA to extra)
        } ?: mapOf(PARAM_ENTITY to pageEntity, PARAM_EXTRA to extra)

        newParams.putAll(pageParams)

        track(actionName, newParams)
    }

    /*
     * Tracks events
     */
    private fun track(eventName: String, paramMap: Map<String, Any?>) {

        // Each map entry becomes one JSON property; keys are unique in the map, so none collide.
        val props = JSONObject()
        paramMap.forEach {
            props.put(it.key, it.value)
        }


        // Without a client the properties are built and then dropped.
        mixpanel?.track(eventName, props)
    }


    /*
     * Event and actions
     */
    private const val EVENT_TYPE_PAGE_VIEW = "pageview"

    /**
     * The ACTION values are passed to trackAction and become Mixpanel event names.
     */
    const val ACTION_ACCEPT_MEETING = "acceptmeeting"
    const val ACTION_ADDRESS = "address"
    const val ACTION_ADD_COMMENT = "addcomment"
    const val ACTION_ADD_CONFBAG = "addconfbag"
    const val ACTION_ADD_CONTACT = "addcontact"
    const val ACTION_ADD_DISLIKE_QUESTION = "adddislikequestion"
    const val ACTION_ADD_INTEREST = "addinterest"
    const val ACTION_ADD_LIKE = "addlike"
    const val ACTION_ADD_LIKE_QUESTION = "addlikequestion"
    const val ACTION_ADD_NOTE = "addnote"
    const val ACTION_ADD_PERS_PROG = "addpersprog"
    const val ACTION_ADD_PHOTO = "addphoto"
    const val ACTION_ADD_POST = "addpost"
    const val ACTION_ADD_QUESTION = "addquestion"
    const val ACTION_ADD_TO_CALENDAR = "addtocalendar"
    const val ACTION_AD_CLICK = "adclick"
    const val ACTION_AD_VIEW = "adview"
    const val ACTION_ASKED_QUESTION = "askedquestion"
    const val ACTION_ASK_A_QUESTION = "askaquestion"
    const val ACTION_CALL = "call"
    const val ACTION_CHECKIN = "checkin"
    const val ACTION_CHECKOUT = "checkout"
    const val ACTION_CLEAR_CONF_BAG = "clearconfbag"
    const val ACTION_DECLINE_MEETING = "declinemeeting"
    const val ACTION_DELETE_NOTES = "deletenotes"
    const val ACTION_EDIT_NOTE = "editnote"
    const val ACTION_EXHIBITOR_FROM_FLOORPLAN = "exhibitorfromfloorplan"
    const val ACTION_FACEBOOK = "facebook"
    const val ACTION_FACEBOOK_SHARE = "facebookshare"
    const val ACTION_FOLLOW_SPEAKER = "followspeaker"
    const val ACTION_FOLLOW_TOPIC = "followtopic"
    const val ACTION_LINKEDIN = "linkedin"
    const val ACTION_MAIL = "mail"
    const val ACTION_MEETING_REQUEST = "meetingrequest"
    const val ACTION_NAVIGATE = "navigate"
    const val ACTION_NAVIGATE_ON_FLOORPLAN = "navigateonfloorplan"
    const val ACTION_NOTES = "notes"
    const val ACTION_OPEN_DOCUMENT = "opendocument"
    const val ACTION_PHOTOS = "photos"
    const val ACTION_PRIVACY = "privacy"
    const val ACTION_PUSH_PERMISSION = "pushpermission"
    const val ACTION_READ_MORE = "readmore"
    const val ACTION_REMOVE_CONFBAG = "removeconfbag"
    const val ACTION_REMOVE_DISLIKE_QUESTION = "removedislikequestion"
    const val ACTION_REMOVE_FROM_CALENDAR = "removefromcalendar"
    const val ACTION_REMOVE_INTEREST = "removeinterest"
    const val ACTION_REMOVE_LIKE = "removelike"
    const val ACTION_REMOVE_LIKE_QUESTION = "removelikequestion"
    const val ACTION_REMOVE_PERS_PROG = "removepersprog"
    const val ACTION_REQUEST_MEETING = "requestmeeting"
    const val ACTION_SAVE_PROFILE = "saveprofile"
    const val ACTION_SCANNED_CONF_BAG = "scannedconfbag"
    const val ACTION_SCANNED_LEAD = "scannedlead"
    const val ACTION_SCANNED_SCAVENGER_HUNT = "scannedscavengerhunt"
    const val ACTION_SCAVENGER_HUNT_COMPLETE = "scavengerhuntcomplete"
    const val ACTION_SEND_CONF_BAG = "sendconfbag"
    const val ACTION_SEND_LEADS = "sendleads"
    const val ACTION_SEND_MESSAGE = "sendmessage"
    const val ACTION_SEND_NOTES = "sendnotes"
    const val ACTION_SESSIONS_FROM_SPEAKER = "sessionsfromspeaker"
    const val ACTION_SESSION_FROM_FLOORPLAN = "sessionfromfloorplan"
    const val ACTION_SESSION_RATED = "sessionrated"
    const val ACTION_SESSION_RATING = "sessionrating"
    const val ACTION_SHARE = "share"
    const val ACTION_SHARE_POST = "sharepost"
    const val ACTION_SHOW_CATEGORIES = "showcategories"
    const val ACTION_SHOW_ON_FLOORPLAN = "showonfloorplan"
    const val ACTION_SHOW_ON_MAPS = "showonmaps"
    const val ACTION_SHOW_PICTURE = "showpicture"
    const val ACTION_SKIPPED_LEAD_FORM = "skippedleadform"
    const val ACTION_SPEAKERS_FROM_SESSION = "speakersfromsession"
    const val ACTION_SUBMITTED_FORM = "submittedform"
    const val ACTION_SUBMITTED_LEAD_FORM = "submittedleadform"
    const val ACTION_TICKETS = "tickets"
    const val ACTION_TRAVEL_INFO = "travelinfo"
    const val ACTION_TWITTER = "twitter"
    const val ACTION_UNFOLLOW_SPEAKER = "unfollowspeaker"
    const val ACTION_UNFOLLOW_TOPIC = "unfollowtopic"
    const val ACTION_UPDATE_STATUS = "updatestatus"
    const val ACTION_VOTED = "voted"
    const val ACTION_WEBSITE = "website"


    /*
     * Entities
     */
    const val ENTITY_ACTIVITY_FEED_CHANNEL = "activityfeedchannel"
    const val ENTITY_ACTIVITY_FEED_SETTINGS = "activityfeedsettings"
    const val ENTITY_ATTENDEES = "attendees"
    const val ENTITY_CATALOG = "catalog"
    const val ENTITY_CATALOG_ITEM = "catalogitem"
    const val ENTITY_CONFBAG = "confbag"
    const val ENTITY_EVENT = "event"
    /**
     * ENTITY_FACEBOOK and ACTION_FACEBOOK share a value but cannot clash: one is sent under the
     * entity key and the other as an event name.
     */
    const val ENTITY_FACEBOOK = "facebook"
    const val ENTITY_FAVORITE = "favorite"
    const val ENTITY_FORM = "form"
    const val ENTITY_INSTAGRAM = "instagram"
    const val ENTITY_NEWS = "news"
    const val ENTITY_NEWS_ITEM = "newsitem"
    const val ENTITY_NOTE = "note"
    const val ENTITY_PER_PROG = "persprog"
    const val ENTITY_PLACE = "place"
    const val ENTITY_QUESTION = "question"
    const val ENTITY_REGISTRANT = "registrant"
    const val ENTITY_SESSION = "session"
    const val ENTITY_SPEAKER = "speaker"
    const val ENTITY_TWITTER = "twitter"
    const val ENTITY_EXHIBITOR = "exhibitor"
    const val ENTITY_SPONSOR = "sponsor"
    const val ENTITY_AD = "ad"
    const val ENTITY_APP = "app"
    const val ENTITY_LAUNCHER = "launcher"
    const val ENTITY_GROUP = "group"
    const val ENTITY_IMAGE = "image"
    const val ENTITY_VENUE = "venue"
    const val ENTITY_POST = "post"
    const val ENTITY_LEAD = "lead"

    /**
     * Keys that the merging helpers write into every page view and action.
     */
    private const val PARAM_ENTITY = "entity"
    private const val PARAM_ENTITY_ID = "entityid"
    private const val PARAM_EXTRA = "extra"

    /**
     * Property names written to the people profile by registerUserIdentities.
     */
    private const val USER_PROPERTIES_RESERVED_EMAIL = "email"
    private const val USER_PROPERTIES_RESERVED_PHONE = "phone"
    private const val USER_PROPERTIES_RESERVED_FIRST_NAME = "first_name"
    private const val USER_PROPERTIES_RESERVED_LAST_NAME = "last_name"
    private const val USER_PROPERTIES_USER_ID = "userid"
    private const val USER_PROPERTIES_REGISTRANT_ID = "registrantid"
    private const val USER_PROPERTIES_REGISTRANT_EXTERNAL_ID = "registrantexternalid"

    /**
     * Property names that registerSuperProperties attaches to every tracked event.
     */
    private const val SUPER_PROPERTIES_EVENT_ID = "eventid"
    private const val SUPER_PROPERTIES_DEVICE_ID = "deviceid"
    private const val SUPER_PROPERTIES_DEVICE_LANGUAGE = "devicelanguage"
    private const val SUPER_PROPERTIES_LANGUAGE = "language"
    private const val SUPER_PROPERTIES_VERSION_NUMBER = "appversionnumber"
}
