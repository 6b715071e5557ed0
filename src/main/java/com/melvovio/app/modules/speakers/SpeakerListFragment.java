/*
 * Shows an event's speakers, or those of one session, as a searchable list built from local
 * database queries, and routes a tap to the speaker detail, rating and review, or ask-a-question
 * screens. onActivityCreated reads the arguments, the question settings and the registrant's role,
 * then setupListView queries the speakers and fills the adapter with letter headers and rows. The
 * options menu adds category filters and a sort toggle, and both call setupListView again, which
 * reads the shared orderByLastName flag. onCreate also starts a background refresh of speaker
 * data.
 */
package com.melvovio.app.modules.speakers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedController;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.ratingreview.RatingReviewController;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Normalizer;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaker list screen with three modes, chosen from the fragment arguments: rating and review when
 * the module type is "106", ask-a-question when the coming_from_askAQuestion flag is set, and
 * plain browsing otherwise.
 */
public class SpeakerListFragment extends BaseListFragment {

    /**
     * When set, the list is limited to the speakers joined to this session through
     * speaker_session. When null, it covers the whole event.
     */
    @Nullable
    private String sessionid;
    @Nullable
    private String eventid;
    /**
     * The value "106" switches both the query and the tap handling to the rating and review flow.
     * It defaults to "" when the argument is absent.
     */
    private String moduleTypeId;
    private boolean mIsComingFromAskAQuestion = false;
    /**
     * Chooses the primary sort column, the letter used for section headers and the cell layout.
     * The sort menu item flips it.
     */
    private boolean orderByLastName = true;
    /**
     * Only assigned when showSortOrderButton is true, because the sort menu item is only created
     * in that case.
     */
    private MenuItem sortByMenuItem;
    private TCObject tcObjectQuestionSetting;
    /**
     * Menu item id of the sort toggle. onOptionsItemSelected checks it before treating any other
     * id as a category id.
     */
    private final int TOGGLE_SORT_ORDER = 1;
    private SearchBar searchBar;
    /**
     * Cached root view. onCreateView reuses it while it is non-null, and onDestroyView clears it.
     */
    View v;
    /**
     * Set when onCreateView reuses the cached view, so that onActivityCreated does not rebuild the
     * list on top of the existing adapter.
     */
    boolean retained;
    private boolean showSortOrderButton = true;
    /**
     * Holds only the first role from the registrant's comma-separated reg_roles value, falling
     * back to the attendee label. The ask-a-question tap handling compares against it.
     */
    private String mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two ids are saved. Sort order and the selected category are not kept across
        // recreation.
        outState.putString("sessionid", sessionid);
        outState.putString("eventid", eventid);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so a reused view must be detached from its old
        // container before it is returned again.
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }


        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the ids only when no earlier value exists. Both are then reassigned from the
        // fragment arguments below.
        if (savedInstanceState != null && eventid == null) {
            sessionid = savedInstanceState.getString("sessionid");
            eventid = savedInstanceState.getString("eventid");
        }

        // Both counts are taken for the current Event singleton, not for the eventid argument.
        // Each query returns exactly one row with column c.
        String qurrySpeakerOrderValue = "SELECT count(id) AS c FROM speakers WHERE order_value != '0' AND eventid = '" + Event.getInstance().getId() + "'";
        TCObject tcObjectSpeakerOrderValue = (TCObject) (DB.getQueryFromDb(qurrySpeakerOrderValue)).get(0);
        String qurrySpeakerFirstname = "SELECT count(id) AS c FROM speakers WHERE (firstname IS NULL OR firstname = '') AND eventid = '" + Event.getInstance().getId() + "'";
        TCObject tcObjectSpeakerFirstname = (TCObject) (DB.getQueryFromDb(qurrySpeakerFirstname)).get(0);
        int speakerSize = DB.getSize("speakers", "eventid", Event.getInstance().getId());
        // Despite its name, this holds the number of speakers with an empty or null first name.
        // When it equals speakerSize, sorting by first name would give no useful order.
        int orderValueSize = Integer.parseInt(tcObjectSpeakerFirstname.get("c"));
        int speakerOrderValue = Integer.parseInt(tcObjectSpeakerOrderValue.get("c"));
        // No sort button when an order value is set or no speaker has a first name
        if (speakerOrderValue > 0 || speakerSize == orderValueSize)
            showSortOrderButton = false;

        Bundle bundle = getArguments();
        sessionid = bundle.getString("sessionid");
        eventid = bundle.getString("eventid");
        moduleTypeId = bundle.getString("moduletypeid", "");
        mIsComingFromAskAQuestion = bundle.getBoolean("coming_from_askAQuestion");
        tcObjectQuestionSetting = DB.getFirstObject("questionsettings", "eventid", eventid);
        // Looks up the registrant's own database row to read reg_roles. A missing registrant or a
        // missing row both leave the role null.
        TCObject registrantRow = UserModule.getRegistrant(getActivity()) == null ? null : DB.getFirstObject("registrant", "id", UserModule.getRegistrant(getActivity()).get("id"));
        mRoleRegistrant = registrantRow == null ? null : registrantRow.get("reg_roles");

        if (mRoleRegistrant == null){
            mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
        }
        else {
            // Keeps only the first listed role, for example "speaker,attendee" becomes "speaker".
            String[] data = mRoleRegistrant.split(",");
            if(data != null) {
                mRoleRegistrant = data[0];
            }
        }

        AdHelper.showAds(this, AdHelper.buildPath("40", "list", null));

        // On a reused view the adapter from the earlier build stays in place.
        if (!retained) {
            setupListView();
        }
    }

    /**
     * Builds the unfiltered list, since group 1 means no category filter.
     */
    public void setupListView() {
        setupListView(1);
    }

    /**
     * Rebuilds the whole adapter from the database. It is called on creation, on a sort toggle and
     * on a category pick. Any groupid other than 1 limits the list to the speaker ids in that
     * group's groupitems rows.
     */
    public void setupListView(int groupid) {
        String where;

        // LIKE '%' matches every non-null id, so this condition keeps all speakers while letting
        // every query append "AND where" unchanged.
        if (groupid == 1)
            where = "speakers.id LIKE '%'";
        else
            where = "speakers.id IN (SELECT itemid FROM groupitems WHERE itemtable == 'speaker' AND groupid == '" + groupid + "')";

        List<TCObject> images;
        String imgquery;

        if (sessionid != null) {
            imgquery = "SELECT count(*) AS num FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '" + sessionid + "' WHERE speakers.imageurl IS NOT NULL AND speakers.imageurl != '' AND " + where;
        } else {
            imgquery = "SELECT count(*) AS num FROM speakers WHERE eventid == '" + eventid + "' AND imageurl IS NOT NULL AND imageurl != '' AND " + where;
        }

        images = DB.getQueryFromDb(imgquery);
        if (images.size() > 0) {

            if (images.get(0).get("num").equals("0")) {
            }
        }

        String orderByNameQuery;
        // The other name column is the tie-breaker. COLLATE NOCASE sorts "adams" next to "Adams".
        if (orderByLastName) {
            orderByNameQuery = " speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE ";
        } else {
            orderByNameQuery = " speakers.firstname COLLATE NOCASE, speakers.name COLLATE NOCASE ";
        }

        String query;
        // Every query uses GROUP BY speakers.id, so the LEFT OUTER JOIN on tags yields one row per
        // speaker, with its tags space-joined in tag. A speaker with no tags is still kept. The
        // "+0" on order_value forces a numeric sort, so "10" ranks above "9"; compared as text,
        // "9" would come first. The rating-mode queries keep only speakers with rating or review
        // enabled.
        if ("106".equals(moduleTypeId)) {
            if (sessionid != null) {
                query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, " + orderByNameQuery, sessionid, where);
            } else {
                query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY order_value +0 DESC, " + orderByNameQuery, eventid, where);
            }
        } else {
            if (sessionid != null) {
                // The ask-a-question queries keep only speakers whose allowQandA is '1'.
                if (mIsComingFromAskAQuestion) {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, " +  orderByNameQuery, sessionid, where);
                } else {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, " +  orderByNameQuery, sessionid, where);
                }
            } else {
                if (mIsComingFromAskAQuestion) {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, " +  orderByNameQuery, eventid, where);
                } else {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, " +  orderByNameQuery, eventid, where);
                }
            }
        }


        List<TCObject> list = DB.getQueryFromDb(query);

        List<Object> listitems = new ArrayList<>();
        String prev_sep = "";
        boolean addSeparators;
        // Ask-a-question lists get no letter headers, only speaker rows.
        if (!mIsComingFromAskAQuestion) {
            addSeparators = true;
        } else {
            addSeparators = false;
        }

        for (TCObject tco : list) {

            // Blank sort names fall back to a space, so those rows share a " " header.
            String firstChar=" ";
            if(orderByLastName){
                String name=tco.get("name");
                if(!StringUtil.isNullOREmpty(name)){
                    firstChar=name.substring(0, 1).toUpperCase();
                }else{
                    firstChar=" ";
                }
            }else{
                String firstname=tco.get("firstname");
                if(!StringUtil.isNullOREmpty(firstname)){
                    firstChar=firstname.substring(0, 1).toUpperCase();
                }
            }
            // Uppercasing and diacritic removal keep a heading letter from splitting by case or
            // accent.
            firstChar= Normalizer.removeDiacritic(firstChar);

            // Headers are plain Strings placed between TCListObject rows. A new header is added
            // only when the letter differs from the previous row's letter. Names "adams", "Allen",
            // "Brown" give the items A, adams, Allen, B, Brown. Since order_value sorts first, a
            // letter can appear again if rows with the same letter are not next to each other.
            if (addSeparators) {
                if (!prev_sep.equals(firstChar)) {
                    prev_sep = firstChar;
                    listitems.add(firstChar);
                }
            }

            TCListObject tlo = new TCListObject(tco.get("id"), tco.get("firstname"), tco.get("name"), tco.get("company"), tco.get("imageurl"));
            // Lets the search bar match rows on first name, last name and company.
            tlo.setSearch(tco, "firstname", "name", "company");
            listitems.add(tlo);
        }

        UI.getColorOverlay(getActivity(), R.drawable.l_def_exhibitors, LO.getLo("placeholderOverlayColor"));

        // The adapter receives the mixed list of header Strings and speaker rows. onListItemClick
        // skips the headers with its instanceof check.
        TCListObject.TCListObjectAdapter tcListObjectAdapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, 1);
        tcListObjectAdapter.setIconSize(100);

        // The bold cell layout matches the current sort key.
        if (orderByLastName) {
            tcListObjectAdapter.setLayout(R.layout.cell_tcobject_person_lastname_bold);
        } else {
            tcListObjectAdapter.setLayout(R.layout.cell_tcobject_person_firstname_bold);
        }
        setListAdapter(tcListObjectAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page view is tagged with the launcherid argument, or null when it is absent.
        MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));

    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Taps on letter headers, which are Strings, do nothing.
        if (l.getAdapter().getItem(position) instanceof TCListObject) {

            TCListObject tco = (TCListObject) l.getAdapter().getItem(position);
            // Rating mode. It looks up the event's rating settings and the speaker's row and works
            // out whether this user has already rated or reviewed the speaker. It then shows the
            // results, a toast, or the rating form.
            if ("106".equals(moduleTypeId)) {
                TCObject rattingSetting = DB.getFirstObject("ratingsnreviewssettings", "eventid", Event.getInstance().getId());
                String allowAnonymous = rattingSetting.get("anonymous","0");
                // If anonymous rating is off ("0" or missing) and nobody is logged in, the Login
                // screen is opened instead, with request code 0.
                if (allowAnonymous.equals("0") && !UserModule.isLoggedIn(getActivity().getApplicationContext())) {
                    Intent intent = new Intent(getActivity(), Login.class);
                    intent.putExtra("homebutton", true);
                    intent.putExtra("restart", true);
                    getActivity().startActivityForResult(intent, 0);
                } else {

                    TCObject speakerData = DB.getFirstObject("speakers", "id", tco.getId());
                    boolean allowSpeakerRating = speakerData.get("allowspeakerrating","0").equals("1");
                    boolean allowSpeakerReview = speakerData.get("allowspeakerreview", "0").equals("1");
                    String speakerId = tco.getId();
                    String name = StringUtil.concatenate(speakerData.get("firstname"), speakerData.get("name"));
                    String imageUrl = speakerData.get("imageurl");
                    String company = speakerData.get("company");
                    String function = speakerData.get("function");

                    String showRating = rattingSetting.get("showratings", "0");
                    String allowRating = rattingSetting.get("allowspeakerratings","0");
                    String allowReview = rattingSetting.get("allowspeakerreviews", "0");
                    String showReview = rattingSetting.get("showreviews", "0");
                    // Results are shown when either ratings or reviews are set to be displayed for
                    // the event.
                    boolean showResult = false;

                    if (showReview.equals("1") || showRating.equals("1")) {
                        showResult = true;
                    }

                    String deviceId = User.getDeviceId(getActivity().getApplicationContext());

                    // First looks for a rating stored for this device.
                    String whereClause = "ratingid=? AND deviceid=?";
                    String[] whereClauseArgs = {speakerId, deviceId};
                    TCObject speakerRating = DB.getFirstObject("ratings", whereClause, whereClauseArgs);

                    // Fallback: any rating row for this speaker that has a real own rating (not
                    // "", "0.0" or "0") or a pending status counts as already rated.
                    if (speakerRating == null || !speakerRating.has("ratingid")) {
                        whereClause = "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)";
                        String[] whereClauseArgs1 = {speakerId, "", "0.0", "0", "pending"};
                        speakerRating = DB.getFirstObject("ratings", whereClause, whereClauseArgs1);
                    }
                    // check if already voted
                    if (speakerRating != null && speakerRating.has("ratingid")) {
                        if (showResult) {
                            RatingReviewController ratingReviewController = new RatingReviewController();
                            ratingReviewController.showRatingReviewResultScreen(getActivity(), "1", speakerId, name, showRating.equals("1"),
                                    showReview.equals("1"), imageUrl, company, function, (allowSpeakerRating && allowRating.equals("1")), (allowSpeakerReview && allowReview.equals("1")));
                        } else {
                            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // With no registrant id, a review is matched by device. Otherwise it is
                        // matched by registrant.
                        String registrantId = UserModule.getUserRegistrantId(getActivity());
                        TCObject speakerReview;

                        if (StringUtil.isNullOREmpty(registrantId)) {
                            whereClause = "reviewid=? AND deviceid=?";
                            String[] whereClauseArgs1 = {speakerId, deviceId};
                            speakerReview = DB.getFirstObject("reviews", whereClause, whereClauseArgs1);

                        } else {
                            whereClause = "reviewid=? AND registrantid=?";
                            String[] whereClauseArgs1 = {speakerId, registrantId};
                            speakerReview = DB.getFirstObject("reviews", whereClause, whereClauseArgs1);

                        }
                        // check if already reviewed
                        if (speakerReview != null && speakerReview.has("reviewid")) {
                            if (showResult) {
                                RatingReviewController ratingReviewController = new RatingReviewController();
                                ratingReviewController.showRatingReviewResultScreen(getActivity(), "1", speakerId, name, showRating.equals("1"),
                                        showReview.equals("1"), imageUrl, company, function, (allowSpeakerRating && allowRating.equals("1")), (allowSpeakerReview && allowReview.equals("1")));
                            } else {
                                Toast.makeText(getContext(), Localization.getStringByName(getContext(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String moderation = rattingSetting.get("speakermoderation","0");
                            String title = ModuleUtil.getTitleByModuleId("106", Event.getInstance().getId());

                            // The form opens only when rating or reviewing is enabled both for
                            // this speaker and for the event. If neither is, the results are shown
                            // when enabled, and otherwise the tap does nothing.
                            if ((allowSpeakerRating && allowRating.equals("1")) || (allowSpeakerReview && allowReview.equals("1"))) {
                                RatingReviewController ratingReviewController = new RatingReviewController();
                                ratingReviewController.showRatingReviewScreen(getActivity(), title, "1", speakerId, imageUrl, name, company, function, (allowSpeakerRating && allowRating.equals("1")), (allowSpeakerReview && allowReview.equals("1")), allowAnonymous.equals("1"), moderation.equals("1"), showResult, showReview.equals("1"), showRating.equals("1"));
                            } else if (showResult) {
                                RatingReviewController ratingReviewController = new RatingReviewController();
                                ratingReviewController.showRatingReviewResultScreen(getActivity(), "1", speakerId, name, showRating.equals("1"),
                                        showReview.equals("1"), imageUrl, company, function, (allowSpeakerRating && allowRating.equals("1")), (allowSpeakerReview && allowReview.equals("1")));
                            }
                        }


                    }
                }
            } else if (mIsComingFromAskAQuestion) {
                if (tcObjectQuestionSetting != null && tcObjectQuestionSetting.has("displayquestions")) {

                    TCObject speaker = DB.getFirstObject("speakers", "id", tco.getId());

                    String speakerFullName = StringUtil.concatenate(speaker.get("firstname"), speaker.get("name"));

                    // An attendee sees the question list when displayquestions is "1" and goes
                    // straight to adding a question otherwise. Every other role always gets the
                    // question list.
                    if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {

                        if (tcObjectQuestionSetting.get("displayquestions").equalsIgnoreCase("1")) {
                            Intent intent = new Intent();
                            intent.putExtra("speakerid", tco.getId());
                            intent.putExtra("eventid", eventid);
                            intent.putExtra("speakername", speakerFullName);
                            Navigation.open(getActivity(), intent, Navigation.QUESTION_LIST, speakerFullName);
                        } else {

                            Intent intent = new Intent();
                            intent.putExtra("speakerid", tco.getId());
                            intent.putExtra("eventid", eventid);
                            intent.putExtra("speakername", speakerFullName);
                            Navigation.open(getActivity(), intent, Navigation.ADD_A_QUESTION, speakerFullName);
                        }

                    } else {

                        Intent intent = new Intent();
                        intent.putExtra("speakerid", tco.getId());
                        intent.putExtra("eventid", eventid);
                        intent.putExtra("speakername", speakerFullName);
                        Navigation.open(getActivity(), intent, Navigation.QUESTION_LIST, speakerFullName);
                    }
                }

            } else {
                // Plain browsing opens the speaker detail screen with the speaker id.
                Intent intent = new Intent();
                intent.putExtra("id", tco.getId());
                Navigation.open(getActivity(), intent, Navigation.SPEAKER_DETAIL, Localization.getStringByName(getActivity(), "speaker_title_detail"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks for onCreateOptionsMenu to be called so the category, sort and search items are
        // added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        checkForSpeakerDBUpdate();

    }

    /**
     * Runs off the main thread because it queries the database and asks ActivityFeedController for
     * the speaker list. Nothing here rebuilds the adapter once that returns.
     */
    private void checkForSpeakerDBUpdate()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Refresh the speakers when logged in and the event has a module of type 103
                if (UserModule.isLoggedIn(getContext())) {
                    // The where string ends in "moduletypeid", which DB.getSize pairs with the
                    // value "103".
                    String where = "eventid== '" + Event.getInstance().getId() + "' AND moduletypeid";
                    int size = DB.getSize("launchers", where, "103");

                    if (size > 0) {
                        new ActivityFeedController().getSpeakerList(getContext());
                    }
                }
            }
        });
        thread.start();
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Category items are the child groups of the group named 'speakercategories', sorted by
        // name.
        List<TCObject> categories = DB.getQueryFromDb("SELECT id, name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name == 'speakercategories') ORDER BY name COLLATE NOCASE");
        if (categories.size() > 0) {
            int len = categories.size();
            // Each item's id is the group id, which onOptionsItemSelected passes to setupListView.
            // Order i + 1 places them after the sort item, which has order 0.
            for (int i = 0; i < len; i++)
                menu.add(0, Integer.parseInt(categories.get(i).get("id")), i + 1, categories.get(i).get("name")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (showSortOrderButton) {
            String sortOrderName = "";

            // The title names the order the tap will switch to, so while sorting by last name it
            // offers first name.
            if (orderByLastName) {
                sortOrderName = Localization.getStringByName(getActivity(), "attendees_sort_firstname");
            } else {
                sortOrderName = Localization.getStringByName(getActivity(), "attendees_sort_lastname");
            }

            sortByMenuItem = menu.add(Menu.NONE, TOGGLE_SORT_ORDER, 0, sortOrderName);
            sortByMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            sortByMenuItem.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sort, LO.getLo("navigationColor")));
        }

        // A new SearchBar is made on each menu creation and added to the same menu.
        searchBar = new SearchBar(this);
        searchBar.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemid = item.getItemId();

        if(itemid == TOGGLE_SORT_ORDER) {
            // Toggling rebuilds with group 1, so any category filter chosen earlier is dropped.
            // The title is then updated to offer the opposite order again.
            orderByLastName = !orderByLastName;
            setupListView();
            if (orderByLastName) {
                sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_firstname"));
            } else {
                sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_lastname"));
            }
        }
        else if(itemid != android.R.id.home && itemid != R.id.search) {
            setupListView(itemid);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cached view makes the next onCreateView inflate a fresh layout. loading is
        // the field inherited from BaseListFragment.
        v = null;
        loading = null;
        searchBar = null;
    }

}
