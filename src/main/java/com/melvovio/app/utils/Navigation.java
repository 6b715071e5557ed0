/*
 * Routes the app between screens by turning a target class name and an Intent into a visible
 * screen. That screen is either a new BaseActivity hosting the fragment, or a fragment transaction
 * into the R.id.contentbox1 container of the current activity. Callers pass one of the class-name
 * constants declared here, and open picks the path by OpenType. Every path stores the class name
 * and title as "clazz" and "title" extras, which getFragment later uses to build the fragment by
 * reflection and pass it the extras as arguments. For the attendee detail screen, an attendee
 * missing from the local database is first fetched in an AsyncTask, which shares the static
 * fragmentActivity field, and the screen opens only after that load succeeds.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedBase;
import com.melvovio.app.modules.activityFeed1.AddLocation;
import com.melvovio.app.modules.activityFeed1.AddPostFragment;
import com.melvovio.app.modules.activityFeed1.FullScreenImage;
import com.melvovio.app.modules.activityFeed1.PostDetailFragment;
import com.melvovio.app.modules.activityFeed1.SelectSpeakerFragment;
import com.melvovio.app.modules.activityFeed1.SelectTopicFragment;
import com.melvovio.app.modules.activityFeed1.ShareFragment;
import com.melvovio.app.modules.activityFeed1.ShareLikeDetailFragment;
import com.melvovio.app.modules.askaquestion.AddQuestionFragment;
import com.melvovio.app.modules.askaquestion.AnswerFragment;
import com.melvovio.app.modules.askaquestion.AskAQuestionFragment;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.modules.checkin.CheckInRegistrantDetailFragment;
import com.melvovio.app.modules.checkin.CheckInSearchRegistrant;
import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.leaderboard.LeaderBoardDetailFragment;
import com.melvovio.app.modules.leaderboard.LeaderBoardFragment;
import com.melvovio.app.modules.leaderboard.LeaderBoardInfo;
import com.melvovio.app.modules.ratingreview.RatingReviewDetailFragment;
import com.melvovio.app.modules.ratingreview.RatingReviewFragment;
import com.melvovio.app.modules.voting.PollsFragment;
import com.melvovio.app.modules.voting.PollsQuestionFragment;
import com.melvovio.app.modules.voting.PollsResultFragment;
import com.melvovio.app.modules.webview.UrlViewFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the unchecked cast of the reflected constructor to Constructor<Fragment> in
 * getFragment; the real type is checked only when the new instance is assigned, and a mismatch
 * lands in that method's catch.
 */
@SuppressWarnings("unchecked")
public class Navigation {
    /**
     * Holds an intent, a target class name and a title together as public mutable fields; the
     * constructor only stores the three references it is given.
     */
    public static class NavigationObject {
        public Intent intent;
        public String clazz;
        public String title;

        public NavigationObject(Intent intent, String clazz, String title) {
            this.intent = intent;
            this.clazz = clazz;
            this.title = title;
        }
    }

    /**
     * Chooses how continueOpen shows a screen: ContextBox and Tablet both go through
     * setContextBox, Activity starts a new BaseActivity, and ActivityChild swaps the fragment into
     * the current activity while marking it as a child with an up arrow.
     */
    public static enum OpenType {
        ContextBox,
        Activity,
        ActivityChild,
        Tablet
    }

    /**
     * Fully qualified fragment class names; getFragment loads them by name with the activity's
     * class loader and a public no-argument constructor, so a literal that no longer matches a
     * class makes the fragment-transaction paths return without changing the screen. This one is
     * also compared with equals in open to trigger the attendee preload.
     */
    @NonNull
    public static String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";

    @NonNull
    public static String ATTENDEE_DETAIL_READ_ONLY = "com.melvovio.app.modules.attendees.AttendeeReadOnlyDetailFragment";
    @NonNull
    public static String ATTENDEE_LIST = "com.melvovio.app.modules.attendees.AttendeeListFragment";
    @NonNull
    public static String AROUND_ME = "com.melvovio.app.modules.aroundme.AroundMeFragment";
    @NonNull
    public static String ACTIVITY_ADD_POST = "com.melvovio.app.modules.activityfeed.AddPostFragment";
    @NonNull
    public static String ACTIVITY_DETAIL = "com.melvovio.app.modules.activityfeed.PostDetailFragment";
    @NonNull
    public static String ACTIVITY_FEED = "com.melvovio.app.modules.activityfeed.ActivityFeedFragment";
    @NonNull
    public static String CATALOG_DETAIL = "com.melvovio.app.modules.business.CatalogDetailFragment";
    @NonNull
    public static String CATALOG_THUMBS = "com.melvovio.app.modules.business.BusinessThumbsFragment";
    @NonNull
    public static String CATALOG_VIEWPAGER = "com.melvovio.app.modules.business.BusinessViewpagerFragment";
    @NonNull
    public static String CHECKIN_REGISTRANTLIST = "com.melvovio.app.modules.checkin.CheckinRegistrantList";
    @NonNull
    public static String CHECKIN_ATTENDEEDETAIL = "com.melvovio.app.modules.checkin.CheckinAttendeeDetail";
    @NonNull
    public static String CHECKIN_DETAIL = "com.melvovio.app.modules.checkin.CheckinDetailFragment";
    @NonNull
    public static String CHECKIN_SCAN = "com.melvovio.app.modules.checkin.CheckinScanFragment";
    @NonNull
    public static String CHECKIN_SUBTYPE = "com.melvovio.app.modules.checkin.CheckinSubTypeFragment";
    @NonNull
    public static String CHECKIN_TYPE = "com.melvovio.app.modules.checkin.CheckinTypeFragment";
    @NonNull
    public static String COUPONS = "com.melvovio.app.modules.coupons.CouponsFragment";
    @NonNull
    public static String EVENT_LIST = "com.melvovio.app.modules.events.EventListFragment";
    @NonNull
    public static String EVENT_LOAD = "com.melvovio.app.modules.events.LoadEventFragment";
    @NonNull
    public static String EXHIBITOR_DETAIL = "com.melvovio.app.modules.exhibitors.ExhibitorDetailFragment";
    @NonNull
    public static String EXHIBITOR_LIST = "com.melvovio.app.modules.exhibitors.ExhibitorListFragment";
    @NonNull
    public static String EXHIBITOR_PICKER = "com.melvovio.app.modules.exhibitors.ExhibitorPickerFragment";
    @NonNull
    public static String FAVORITES = "com.melvovio.app.modules.conferencebag.FavoritesFragment";
    @NonNull
    public static String FAVORITES_V2 = "com.melvovio.app.modules.conferencebag.FavoritesV2Fragment";
    @NonNull
    public static String FILTER = "com.melvovio.app.modules.filter.FilterFragment";
    @NonNull
    public static String FIND_MY_BLANK = "com.melvovio.app.modules.findmy.FindMyFragment";
    @NonNull
    public static String FIND_MY_FRIENDS = "com.melvovio.app.modules.findmy.FindMyFriendsFragment";
    @NonNull
    public static String FLASHLIGHT = "com.melvovio.app.modules.flashlight.FlashLightFragment";
    @NonNull
    public static String FORM = "com.melvovio.app.modules.webview.FormFragment";
    @NonNull
    public static String FORM_OLD = "com.melvovio.app.modules.webview.FormFragmentOld";
    @NonNull
    public static String FULL_SCREEN_AD = "com.melvovio.app.modules.ad.FullScreenAd";
    @NonNull
    public static String GENERAL_DETAIL = "com.melvovio.app.modules.blank.GeneralDetailFragment";
    @NonNull
    public static String GENERIC_LIST = "com.melvovio.app.modules.blank.GenericListFragment";
    @NonNull
    public static String GAMIFICATION = "com.melvovio.app.modules.gamification.GamificationFragment";
    @NonNull
    public static String GAMIFICATION_PRIZE = "com.melvovio.app.modules.gamification.GamificationPrizeFragment";

    @NonNull
    public static String GROUP_LIST = "com.melvovio.app.modules.groups.GroupListFragment";
    @NonNull
    public static String GROUP_LIST_MULTIPLE_CHOICE = "com.melvovio.app.modules.groups.GroupListFragmentMultipleChoice";
    @NonNull
    public static String GROUP_IMAGE_LIST = "com.melvovio.app.modules.groups.GroupImageList";
    @NonNull
    public static String HELP_SCREEN = "com.melvovio.app.modules.help.HelpFragment";
    @NonNull
    public static String INFO_EVENT = "com.melvovio.app.modules.info.EventInfoFragment";
    @NonNull
    public static String INFO_VENUE = "com.melvovio.app.modules.info.VenueInfoFragment";
    @NonNull
    public static String ITEM_PICKER = "com.melvovio.app.utils.ItemPickerFragment";
    @NonNull
    public static String LAUNCHER_GRID = "com.melvovio.app.modules.launcher.GridLauncherFragment";
    @NonNull
    public static String LEAD_TRACKING = "com.melvovio.app.modules.leadtracking.LeadTabsFragment";
    @NonNull
    public static String LEAD_SCAN = "com.melvovio.app.modules.leadtracking.ScanLeadFragment";
    @NonNull
    public static String LEAD_VCARD = "com.melvovio.app.modules.leadtracking.VCardDetailFragment";
    @NonNull
    public static String LINKED_ITEMS = "com.melvovio.app.modules.LinkedFragment";
    @NonNull
    public static String MAP = "com.melvovio.app.modules.map.MapFragment";
    @NonNull
    public static String MAP_V2 = "com.melvovio.app.modules.map.MapV2Fragment";
    @NonNull
    public static String MAP_LIST = "com.melvovio.app.modules.map.MapListFragment";
    @NonNull
    public static String MATCH = "com.melvovio.app.modules.match.MatchFragment";
    @NonNull
    public static String MATCH_HAVE = "com.melvovio.app.modules.match.HaveMatchFragment";
    @NonNull
    public static String MEETING_DECLINE = "com.melvovio.app.modules.meeting.DeclineMeetingRequestFragment";
    @NonNull
    public static String MEETING_REQ_ADD = "com.melvovio.app.modules.meeting.AddMeetingRequestFragment";
    @NonNull
    public static String MEETING_REQ_INVITEES = "com.melvovio.app.modules.meeting.InviteesFragment";
    @NonNull
    public static String MEETING_REQ_ADD_INVITEES = "com.melvovio.app.modules.meeting.PickInviteesFragment";
    @NonNull
    public static String MESSAGING_ADD_PARTICIPANTS = "com.melvovio.app.modules.pubnub.AddParticipantsToChatFragment";
    @NonNull
    public static String MESSAGING_CONVERSATION = "com.melvovio.app.modules.pubnub.MessageConversation";
    @NonNull
    public static String MESSAGING_CONVERSATION_DETAIL = "com.melvovio.app.modules.pubnub.MessageConversationDetail";
    @NonNull
    public static String MESSAGING_CREATE_GROUP = "com.melvovio.app.modules.pubnub.CreateGroupChatFragment";
    @NonNull
    public static String MESSAGING_LIST = "com.melvovio.app.modules.pubnub.ChannelsFragment";
    @NonNull
    public static String MESSAGING_NEW_CHAT = "com.melvovio.app.modules.pubnub.NewChatFragment";
    @NonNull
    public static String MESSAGING_PICK_PARTICIPANTS_GROUP_CHAT = "com.melvovio.app.modules.pubnub.PickParticipantsForGroupChatFragment";
    @NonNull
    public static String NEWS_DETAIL = "com.melvovio.app.modules.news.NewsDetailFragment";
    @NonNull
    public static String NEWS_LIST = "com.melvovio.app.modules.news.NewsTabsFragment";
    @NonNull
    public static String NEWS_FEED = "com.melvovio.app.modules.news.NewsFeedFragment";
    @NonNull
    public static String NOTES_ADD = "com.melvovio.app.modules.notes.AddNoteFragment";
    @NonNull
    public static String NOTES_DETAIL = "com.melvovio.app.modules.notes.NoteDetailFragment";
    @NonNull
    public static String NOTES_LIST = "com.melvovio.app.modules.notes.NotesFragment";
    @NonNull
    public static String NOTI_DETAIL = "com.melvovio.app.modules.notifications.MessageDetailFragment";
    @NonNull
    public static String NOTI_LIST = "com.melvovio.app.modules.notifications.NotificationsFragment";
    @NonNull
    public static String NOTI_REQUEST = "com.melvovio.app.modules.notifications.RequestMeetingFragment";
    @NonNull
    public static String NOTIFI_SEND = "com.melvovio.app.modules.notifications.SendMessageFragment";
    @NonNull
    public static String PERSONAL_PROGRAM = "com.melvovio.app.modules.conferencebag.PersonalProgramFragment";
    @NonNull
    public static String PHOTO_SHARER = "com.melvovio.app.modules.photosharer.PhotoSharerFragment";
    @NonNull
    public static String PROFILE = "com.melvovio.app.modules.profile.ProfileFragment";
    @NonNull
    public static String PROFILE_EDIT = "com.melvovio.app.modules.profile.EditProfileFragment";
    @NonNull
    public static String PROFILE_INTERESTS = "com.melvovio.app.modules.profile.ProfileInterestsFragment";
    @NonNull
    public static String PROFILE_MOOD = "com.melvovio.app.modules.profile.ProfileStatusFragment";
    @NonNull
    public static String PLACES_DETAIL = "com.melvovio.app.modules.places.PlaceDetailFragment";
    @NonNull
    public static String PLACES_LIST = "com.melvovio.app.modules.places.PlacesFragment";
    @NonNull
    public static String REGISTER = "com.melvovio.app.modules.launcher.RegisterFragment";
    @NonNull
    public static String REGISTRANT_DETAIL = "com.melvovio.app.modules.registrants.RegistrantDetailFragment";
    @NonNull
    public static String SCAN_MANUAL = "com.melvovio.app.utils.ScanWithManualInputFragment";
    @NonNull
    public static String SCAVANGER_HUNT = "com.melvovio.app.modules.scavengerhunt.ScavengerFragment";
    @NonNull
    public static String SEARCH_ALL = "com.melvovio.app.modules.search.SearchListAllFragment";
    @NonNull
    public static String SESSION_DETAIL = "com.melvovio.app.modules.sessions.SessionDetailFragment";
    @NonNull
    public static String SESSION_VIEWTYPE = "com.melvovio.app.modules.sessions.SessionViewTypeFragment";
    @NonNull
    public static String SETTINGS = "com.melvovio.app.modules.settings.SettingsFragment";
    @NonNull
    public static String SETTINGS_DEVICE = "com.melvovio.app.modules.settings.DeviceSettingsFragment";
    @NonNull
    public static String SPEAKER_DETAIL = "com.melvovio.app.modules.speakers.SpeakerDetailFragment";
    @NonNull
    public static String SPEAKER_LIST = "com.melvovio.app.modules.speakers.SpeakerListFragment";
    @NonNull
    public static String SPONSOR_DETAIL = "com.melvovio.app.modules.sponsors.SponsorDetailFragment";
    @NonNull
    public static String SPONSOR_LIST = "com.melvovio.app.modules.sponsors.SponsorListFragment";
    @NonNull
    public static String SOCKET_MOBILE = "com.melvovio.app.modules.socketmobile.SocketMobileFragment";
    @NonNull
    public static String SWIPE_TO_MOBILE = "com.melvovio.app.modules.swipe2mobile.Swipe2MobileFragment";
    @NonNull
    public static String TRAVEL_DETAILS = "com.melvovio.app.modules.info.TravelDetailsFragment";
    @NonNull
    public static String VENUE_LIST = "com.melvovio.app.modules.places.VenueListFragment";
    @NonNull
    public static String WEBVIEW = "com.melvovio.app.modules.webview.WebViewFragment";

    /**
     * Derived from the class reference, so the name tracks the class; getCanonicalName matches the
     * name loadClass expects only for top-level classes, since nested ones need the binary form
     * with a dollar sign.
     */
    public static String URL_VIEW = UrlViewFragment.class.getCanonicalName();

    //Telratix
    @NonNull
    public static String TELRATIX_CONTACT_LIST = "com.melvovio.app.modules.telratix.contacts.ContactsFragment";
    @NonNull
    public static String TELRATIX_CONTACT_REQUESTS = "com.melvovio.app.modules.telratix.contacts.contactrequests.ContactRequestsFragment";
    @NonNull
    public static String TELRATIX_CONTACT_PROFILE = "com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment";
    @NonNull
    public static String TELRATIX_DISCOVERED_PROFILES = "com.melvovio.app.modules.telratix.discover.discoveredprofiles.DiscoveredProfilesFragment";
    @NonNull
    public static String TELRATIX_USER_SETTINGS_STATUS = "com.melvovio.app.modules.telratix.usersettings.status.StatusFragment";
    @NonNull
    public static String TELRATIX_USER_SETTINGS_INTERESTS = "com.melvovio.app.modules.telratix.usersettings.interests.InterestsFragment";
    @NonNull
    public static String TELRATIX_USER_SETTINGS_BADGE_SYNC = "com.melvovio.app.modules.telratix.usersettings.badgesync.BadgeSyncFragment";
    @NonNull
    public static String TELRATIX_USER_SETTINGS_DOWNLOAD_BADGE_CONTACTS = "com.melvovio.app.modules.telratix.usersettings.badgecontacts.DownloadBadgeContactsFragment";

    //LeaderBoard
    public static final String LEADER_BOARD = LeaderBoardFragment.class.getCanonicalName();
    public static final String LEADER_BOARD_DETAILS = LeaderBoardDetailFragment.class.getCanonicalName();
    public static final String LEADER_BOARD_INFO = LeaderBoardInfo.class.getCanonicalName();

    //Activity feed
    public static final String SELECT_SPEAKER = SelectSpeakerFragment.class.getCanonicalName();
    public static final String SELECT_TOPICS = SelectTopicFragment.class.getCanonicalName();
    public static final String NEW_ACTIVITY_FEED = ActivityFeedBase.class.getCanonicalName();
    public static final String AAD_POST = AddPostFragment.class.getCanonicalName();
    public static final String DETAIL_POST = PostDetailFragment.class.getCanonicalName();
    public static final String DETAIL_SHARE_LIKE = ShareLikeDetailFragment.class.getCanonicalName();
    public static final String ADD_LOCATION = AddLocation.class.getCanonicalName();
    public static final String FULL_SCREEN_IMAGE = FullScreenImage.class.getCanonicalName();
    public static final String SCREEN_SHARE = ShareFragment.class.getCanonicalName();

    //Ask a question
    public static String ASK_A_QUESTION = AskAQuestionFragment.class.getCanonicalName();
    public static String ADD_A_QUESTION = AddQuestionFragment.class.getCanonicalName();
    public static String QUESTION_LIST = QuestionListFragment.class.getCanonicalName();
    public static String ANSWER_QUESTION = AnswerFragment.class.getCanonicalName();

    //Voting
    public static String VOTING_POLL = PollsFragment.class.getCanonicalName();
    public static String VOTING_POLL_QUESTION = PollsQuestionFragment.class.getCanonicalName();
    public static String VOTING_POLL_ANSWER = PollsResultFragment.class.getCanonicalName();

    //Rating & Review
    public static final String AAD_RATING_REVIEW = RatingReviewFragment.class.getCanonicalName();
    public static final String RATING_REVIEW_DETAIL = RatingReviewDetailFragment.class.getCanonicalName();

    //Check In
    public static String CHECKIN_SEARCH_REGISTRANT = CheckInSearchRegistrant.class.getCanonicalName();
    public static String CHECKIN_REGISTRANT_DETAIL = CheckInRegistrantDetailFragment.class.getCanonicalName();

    /**
     * Convenience form taking a Class; its canonical name becomes the clazz value that the
     * fragment paths later load by name.
     */
    public static void open(@NonNull FragmentActivity act, @NonNull Intent intent, Class clazz, String title) {
        open(act, intent, clazz.getCanonicalName(), title);
    }

    /**
     * Defaults to a new activity, not a root screen, with the up arrow shown; isRoot and
     * showHomeAsUp are read only by the fragment paths, so with the Activity type they have no
     * effect.
     */
    public static void open(@NonNull FragmentActivity act, @NonNull Intent intent, @NonNull String clazz, String title) {
        open(act, intent, clazz, title, OpenType.Activity, false, true);
    }

    /**
     * Same as the full form with showHomeAsUp set to true, which only setActivityChild reads.
     */
    public static void open(@NonNull FragmentActivity act, @NonNull Intent intent, @NonNull String clazz, String title, @NonNull OpenType type, boolean isRoot) {
        open(act, intent, clazz, title, type, isRoot, true);
    }

    /**
     * Activity kept for the attendee preload task, which reads it on the main thread and in the
     * background. Each attendee detail call overwrites it, so a task still running when a later
     * call stores a new activity uses that one for its request and for hiding the dialog, while
     * its final open still uses its own captured act.
     */
    private static FragmentActivity fragmentActivity;

    /**
     * Entry point for all open overloads. For any class except the attendee detail, and for an
     * attendee already stored locally, it goes straight to continueOpen. Otherwise it starts a
     * background load and returns at once, so the screen appears later or not at all, and the
     * caller cannot tell which from this method.
     */
    public static void open(@NonNull FragmentActivity act, @NonNull Intent intent, String clazz, String title, @NonNull OpenType type, boolean isRoot, boolean showHomeAsUp) {
        if (clazz.equals(ATTENDEE_DETAIL)) {
            fragmentActivity = act;
            String id = intent.getStringExtra("id");
            // Counts rows in the local attendees table with this id; a count of zero, for example
            // id 42 with no matching row, triggers the server fetch instead of opening
            // immediately.
            if (DB.getSize("attendees", "id", id) == 0) {
                // The task's steps run in order: onPreExecute shows the current fragment's loading
                // dialog on the main thread, doInBackground fetches and stores the attendee off
                // the main thread, and onPostExecute hides the dialog and either continues the
                // open or shows a toast.
                AsyncTask<Bundle, Void, Boolean> loadAttendee = new AsyncTask<Bundle, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Bundle... params) {
                        // Starts true and is cleared only when reading the response throws, so an
                        // empty response, or one where every single attendee fails to parse, still
                        // counts as success and the screen opens.
                        boolean everythingWentOk = true;
                        for (Bundle p : params) {
                            // The static field is read here rather than the captured act, so the
                            // request runs with whatever activity the most recent attendee open
                            // stored; the request is skipped only if that field is null.
                            if (fragmentActivity != null) {
                                List<NameValuePair> postparams = new ArrayList<NameValuePair>();
                                postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                                postparams.add(new BasicNameValuePair("attendeeid", p.getString("attendeeid")));
                                // Blocking network call, which is why it lives in doInBackground;
                                // the response is expected to be JSON holding data.attendees as an
                                // array.
                                String response = Internet.request("attendees/get", postparams, fragmentActivity);
                                try {
                                    if (!response.isEmpty()) {
                                        // Missing data or attendees keys, or text that is not
                                        // JSON, throw here and fall to the outer catch, marking
                                        // the load as failed.
                                        JSONArray attendees = new JSONObject(response).getJSONObject("data").getJSONArray("attendees");
                                        for (int i = 0; i < attendees.length(); i++) {
                                            try {
                                                JSONObject attendee = attendees.getJSONObject(i);
                                                // Each attendee is written to the local database
                                                // independently; one bad entry is logged and skipped
                                                // without stopping the rest or failing the load.
                                                Parser.attendeeJSONToDb(attendee);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    everythingWentOk = false;
                                }
                            }

                        }
                        return everythingWentOk;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Casts the stored activity to TCActivity, so this path expects the
                        // opening activity to be one.
                        TCActivity aa = (TCActivity) fragmentActivity;
                        if (aa != null) {

                            // Takes the fragment currently shown in the content box (null when
                            // there is none).
                            Fragment fragment = aa.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
                            if (fragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) fragment;
                                // Shows the dialog only when the fragment has one and it is not
                                // already visible, so repeated opens do not show it twice.
                                if (baseFragment != null && baseFragment.loading != null && !baseFragment.loading.isShowing()) {
                                    baseFragment.loading.show();
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean ok) {
                        super.onPostExecute(ok);
                        // The loading dialog is hidden either way; on failure the screen is not
                        // opened and a short message is shown.
                        TCActivity aa = (TCActivity) fragmentActivity;
                        if (aa != null) {

                            Fragment fragment = aa.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
                            if (fragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) fragment;
                                // Mirrors the show step, hiding only a visible dialog; the
                                // fragment found now may differ from the one that showed it if the
                                // content box changed during the load.
                                if (baseFragment != null && baseFragment.loading != null && baseFragment.loading.isShowing()) {
                                    baseFragment.loading.hide();
                                }
                            }
                        }
                        if (ok) {
                            // Continues with the arguments captured from the original call,
                            // including act, not the static field. A screen that was stopped or
                            // destroyed meanwhile takes no fragment; a new activity still opens.
                            if (type == OpenType.Activity || !act.getSupportFragmentManager().isStateSaved()) {
                                continueOpen(act, intent, clazz, title, type, isRoot, showHomeAsUp);
                            }
                        } else {
                            // The message is looked up by name through Localization and shown on
                            // act, the activity that asked for the screen.
                            Toast.makeText(act, Localization.getStringByName(act, "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                // Packs the attendee id for the task; doInBackground loops once per bundle, and
                // here exactly one is passed.
                Bundle getAttendeesBundle = new Bundle();
                getAttendeesBundle.putString("attendeeid", id);
                getAttendeesBundle.putString("eventid", Event.getInstance().getId());
                loadAttendee.execute(getAttendeesBundle);
                // Without this return the screen would open twice, once now without data and once
                // after the load.
                return;
            }
        }
        continueOpen(act, intent, clazz, title, type, isRoot, showHomeAsUp);

    }

    /**
     * Dispatches on the open type; every enum value has a case, and Tablet gives the same result
     * as ContextBox.
     */
    private static void continueOpen(@NonNull FragmentActivity act, @NonNull Intent intent, String clazz, String title, OpenType type, boolean isRoot, boolean showHomeAsUp) {

        switch (type) {
            case ContextBox:
                setContextBox(act, intent, clazz, title, isRoot);
                break;
            case Activity:
                openActivity(act, intent, clazz, title);
                break;
            case ActivityChild:
                setActivityChild(act, intent, clazz, title, isRoot, showHomeAsUp);
                break;
            case Tablet:
                setContextBox(act, intent, clazz, title, isRoot);
                break;
        }
    }

    /**
     * Always starts a new BaseActivity with the given request code; the result returns through
     * act's onActivityResult.
     */
    public static void openForResult(@NonNull FragmentActivity act, @NonNull Intent intent, String clazz, String title, int requestCode) {
        openActivityForResult(act, intent, clazz, title, requestCode);
    }

    /**
     * Shows the target fragment inside the current activity in R.id.contentbox1. The
     * isChildActivity flag is set both on the fragment's arguments and on the host activity's own
     * intent, so code that later reads either one sees the screen as a child. With isRoot true the
     * replace is not added to the back stack, so Back leaves the activity instead of returning to
     * the previous fragment.
     */
    private static void setActivityChild(@NonNull FragmentActivity act, Intent intent, String clazz, String title, boolean isRoot, boolean showHomeAsUp) {
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", title);
        intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, showHomeAsUp);
        intent.putExtra("isChildActivity", true);

        Fragment fr = getFragment(act, intent);
        // A class that cannot be loaded or built leaves the screen and the host intent unchanged,
        // since this return comes before the host intent is marked.
        if (fr == null) {
            return;
        }
        act.getIntent().putExtra("isChildActivity", true);
        FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.contentbox1, fr);
        if (!isRoot) {
            trans.addToBackStack(null);
        }
        // commit throws if the activity's state is already saved, which is why the deferred
        // attendee path checks isStateSaved before reaching fragment transactions.
        trans.commit();
    }

    /**
     * Replaces the content box and the ad slot in one transaction, with the up arrow off. Used for
     * both ContextBox and Tablet; isRoot decides whether Back can undo the swap.
     */
    private static void setContextBox(@NonNull FragmentActivity act, Intent intent, String clazz, String title, boolean isRoot) {
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", title);
        intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

        Fragment fr = getFragment(act, intent);
        if (fr == null) {
            return;
        }

        FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();

        trans.replace(R.id.contentbox1, fr);


        // The clazz extra was set a few lines above, so this check passes on every call that gets
        // this far and R.id.ads always receives a new AdFragment alongside the content.
        if (intent.hasExtra("clazz")) {
            Log.v("FRD_ADS", "newInstance from Navigation");
            AdFragment adFragment = AdFragment.newInstance();
            trans.replace(R.id.ads, adFragment);
        }
        // The back stack entry covers both replacements, so popping it restores the earlier
        // content and ad fragments together.
        if (!isRoot) {
            trans.addToBackStack(null);
        }
        trans.commit();

    }

    /**
     * Starts BaseActivity as a new screen carrying the caller's extras and flags. clazz and title
     * are added after the copy, so they override any same-named extras the caller set. Request
     * code 0 means any result comes back to act's onActivityResult under 0.
     */
    private static void openActivity(@NonNull FragmentActivity act, Intent intent, String clazz, String title) {
        Intent actIntent = new Intent(act, BaseActivity.class);

        if (intent.getExtras() != null) {
            actIntent.putExtras(intent.getExtras());
        }
        actIntent.setFlags(intent.getFlags());
        actIntent.putExtra("clazz", clazz);
        actIntent.putExtra("title", title);

        act.startActivityForResult(actIntent, 0);
    }

    /**
     * Closes the screen a fragment belongs to: on tablets, where screens are fragment swaps, it
     * pops the top back stack entry; elsewhere each screen is its own activity, so that activity
     * finishes. A null fragment, or one with no manager or activity, is ignored.
     */
    public static void finish(@Nullable Fragment fr) {
        if (fr != null) {
            if (App.tablet) {
                FragmentManager fm = fr.getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            } else {
                Activity a = fr.getActivity();
                if (a != null) {
                    a.finish();
                }
            }
        }
    }

    /**
     * Like setContextBox but stores the request code in the arguments so the fragment can read it,
     * always adds to the back stack and leaves the ad slot alone.
     */
    private static void setContextBoxForResult(@NonNull FragmentActivity act, Intent intent, String clazz, String title, int requestCode) {
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", title);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

        Fragment fr = getFragment(act, intent);
        if (fr == null) {
            return;
        }

        FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.contentbox1, fr);
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Differs from openActivity in using the caller's request code and in not copying the caller's
     * intent flags.
     */
    public static void openActivityForResult(@NonNull FragmentActivity act, Intent intent, String clazz, String title, int requestCode) {
        Intent actIntent = new Intent(act, BaseActivity.class);

        if (intent.getExtras() != null) {
            actIntent.putExtras(intent.getExtras());
        }
        actIntent.putExtra("clazz", clazz);
        actIntent.putExtra("title", title);

        act.startActivityForResult(actIntent, requestCode);
    }

    /**
     * Builds the fragment named by the intent's clazz extra and gives it the intent's extras as
     * arguments, so every extra the open methods added, including clazz and title, reaches the
     * fragment. An unknown class, a missing public no-argument constructor, a constructor that
     * throws, or a class that is not a Fragment all end in the catch and return null.
     */
    public static Fragment getFragment(final Activity act, Intent intent) {
        String clazzName = intent.getStringExtra("clazz");
        ClassLoader loader = act.getClassLoader();

        Fragment fragment;
        try {
            Class<?> clazz = loader.loadClass(clazzName);
            Constructor<Fragment> constructor = (Constructor<Fragment>) clazz.getConstructor();
            fragment = constructor.newInstance();
            fragment.setArguments(intent.getExtras());
        } catch (Exception e) {
            e.printStackTrace();
            fragment = null;
        }
        return fragment;
    }

    /**
     * Rebuilds the current screen. In the launcher activity the fragment is detached and
     * reattached in one transaction, which recreates its view while keeping the instance and its
     * arguments. Any other activity is finished and started again with its own intent, so it
     * reopens the same screen from scratch.
     */
    public static void restart(final Activity a, @NonNull Fragment fr) {
        if (a.getClass() == LauncherDrawer.class) {
            FragmentTransaction ft = fr.getFragmentManager().beginTransaction();
            ft.detach(fr).attach(fr).commit();
        } else {
            a.finish();
            // Uses the activity's current intent, so extras written to it, such as isChildActivity
            // from setActivityChild, carry over to the new instance.
            a.startActivity(a.getIntent());
        }
    }
}
