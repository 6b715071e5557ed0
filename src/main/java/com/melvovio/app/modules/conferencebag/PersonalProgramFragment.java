/*
 * Shows the signed-in attendee's personal program for one event as a tabbed pager whose single
 * configured tab lists sessions joined from persprog. Pending meeting requests come first under
 * their own header, then the other sessions under date headers, each row showing time, speakers
 * and registration tags. onActivityCreated builds the pager and a floating button. onResume syncs
 * the program and, when that finishes, calls notifyDataSetChanged, which rebuilds the tab from the
 * database because getItemPosition returns POSITION_NONE. The button opens the meeting request
 * screen, or login first. A 415 result without data is handed to the activity, which then
 * finishes.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.Tag;
import com.melvovio.naseba7855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Fragment for displaying favorites
public class PersonalProgramFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across view recreation so a retained fragment only refreshes its pages. It is null
     * until the first full onActivityCreated, so the sync callback checks it.
     */
    private SectionsPagerAdapter adapter;
    /**
     * Read from the arguments on every onActivityCreated and used for the session query, the
     * module check, the sync and the meeting request intent.
     */
    @Nullable
    private String eventid;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier creation is detached from its old parent first, if it still
        // has one, since a view can have only one parent. The retained flag then makes onActivityCreated only refresh
        // the adapter.
        if (v == null) {
            // The view field is inflated only once, and attachToRoot is false because the fragment
            // manager attaches the returned view itself.
            v = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before the retained shortcut, so eventid is set even when the rest of the setup is
        // skipped; the arguments must contain a bundle.
        eventid = getArguments().getString("eventid");
        // When the view was reused, the pager and tab strip are already wired. Refreshing makes
        // every page rebuild its list from the database.
        if (retained && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }

        // Only the Session type is added, so the pager has one page and the exhibitor and attendee
        // builders are never reached from here.
        List<FavoritesListFragment.Type> types = new ArrayList<FavoritesListFragment.Type>();
        types.add(FavoritesListFragment.Type.Session);

        // Create the adapter that will return a fragment for each tab
        adapter = new SectionsPagerAdapter(getChildFragmentManager(), types);
        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        // Tab strip colors come from the LO lookup, so they follow the app's configured theme.
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));

        View container = getView().findViewById(R.id.tabscontainer);
        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));

        // With fewer than two tabs the strip would show a lone title. With only Session in the
        // list, the strip container is always hidden.
        if (types.size() < 2) {
            container.setVisibility(View.GONE);
        }

        ImageView fab = (ImageView) getView().findViewById(R.id.fab);
        // An oval shape filled with the navbar color serves as the round button background behind
        // the icon.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(LO.getLo("navbarColor"));

        // On a white navbar the icon is tinted with navigationColor so it stays visible; otherwise
        // the plain icon resource is used.
        if (LO.getLo("navbarColor") == Color.WHITE) {
            Drawable overlay = UI.getColorOverlay(getActivity(), R.drawable.icon_meeting_request, LO.getLo("navigationColor"));
            fab.setImageDrawable(overlay);
        } else {
            fab.setImageResource(R.drawable.icon_meeting_request);
        }

        fab.setBackgroundDrawable(drawable);
        fab.setOnClickListener(this);

        // Visibility is only ever set to VISIBLE here, when the event has the meeting request
        // module; otherwise it stays as the layout defines it.
        if (ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MEETING_REQUEST, eventid)) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sync runs on every resume. Its callback may arrive after the fragment has lost its
        // activity, hence the null checks before refreshing the adapter.
        PersonalProgramSync.search(getActivity(), eventid, new PersonalProgramSync.onFinishedListener() {
            @Override
            public void onFinish() {
                if (adapter != null && getActivity() != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The launcher id may be absent from the arguments, in which case null is tracked.
        MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    // escapes single quotes for use inside an SQL string literal
    private static String escapeSql(String value) {
        // Each single quote is doubled, so O'Neil becomes O''Neil inside the literal. A null value
        // stays null and becomes the text null when concatenated into the query.
        return value == null ? null : value.replace("'", "''");
    }

    // returns the fragment for the sessions
    @NonNull
    private Fragment getSessionFragment() {
        String attendeeid = UserModule.getAttendeeId(getActivity());
        List<TCObject> sessions;
        // Joins the attendee's persprog rows to this event's sessions, and GROUP BY keeps one row
        // per session. The CASE gives 0 to 'awaiting response' and 1 to every other status, NULL
        // included, so pending meetings sort first, then by date(startdate), starttime and
        // endtime. speakernames is a placeholder filled in the loop below.
        String SQL = "SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime, ' ' AS speakernames, persprog.meetingstatus FROM persprog INNER JOIN sessions ON persprog.sessionid == sessions.id WHERE sessions.eventid == '" + escapeSql(eventid) + "' AND persprog.attendeeid == '" + escapeSql(attendeeid) + "' GROUP BY sessions.id ORDER BY CASE WHEN meetingstatus IS NULL THEN 1 WHEN meetingstatus = 'awaiting response' THEN 0 WHEN meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime";
        sessions = DB.getQueryFromDb(SQL);
        List<Object> listitems = new ArrayList<>();

        // The session date column is parsed with this day/month/year pattern in the English locale
        // before being formatted for display.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String lang = User.getLanguage(getActivity(), Event.getInstance().getId());

        // May be null when the fragment is detached; registration tags are only added when it is
        // not.
        Context c = getContext();

        // Labels and colors for the four registration tags. Full and closed share the same red.
        String LABEL_FULL = Localization.getStringByName(c, "session_label_full");
        int TEXT_COLOR_FULL = Color.WHITE;
        int BACKGROUND_COLOR_FULL = Color.rgb(231, 76, 60);

        String LABEL_CLOSED = Localization.getStringByName(c, "session_label_closed");
        int TEXT_COLOR_CLOSED = Color.WHITE;
        int BACKGROUND_COLOR_CLOSED = Color.rgb(231, 76, 60);

        String LABEL_REQUIRED = Localization.getStringByName(c, "session_label_registrationrequired");
        int TEXT_COLOR_REQUIRED = Color.WHITE;
        int BACKGROUND_COLOR_REQUIRED = Color.rgb(243, 156, 18);

        String LABEL_REGISTERED = Localization.getStringByName(c, "session_label_registered");
        int TEXT_COLOR_REGISTERED = Color.WHITE;
        int BACKGROUND_COLOR_REGISTERED = Color.rgb(46, 204, 113);

        // Builds a mixed list of header strings and TCListObject rows. Each header is added only
        // the first time its text appears, just before the first session that carries it.
        for (TCObject session : sessions) {
            Date date;

            // A pending meeting goes under the pending-requests header, and its speaker text is
            // replaced by the localized PENDING label. FavoritesListAdapter compares against that
            // label to highlight the row.
            if (session.get("meetingstatus", "").equals("awaiting response")) {
                String headerTxt = Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING_REQUESTS", R.string.PENDING_REQUESTS);
                if (!listitems.contains(headerTxt))
                    listitems.add(headerTxt);
                session.vars.put("speakernames", Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING", R.string.PENDING));
            } else {
                // Get the speakers for this session :)
                List<TCObject> speakernames = DB.getQueryFromDb("SELECT GROUP_CONCAT(IFNULL(sp.firstname, '') || ' ' || IFNULL(sp.name, ''), ', ') AS speakernames FROM speakers AS sp INNER JOIN speaker_session ON sp.id == speaker_session.speakerid WHERE speaker_session.sessionid = '" + session.get("id") + "' ORDER BY sp.name ");
                if (speakernames.size() == 0) {
                    session.vars.put("speakernames", null);
                } else {
                    session.vars.put("speakernames", speakernames.get(0).get("speakernames"));
                }
                // If the date cannot be parsed, no date header is added, but the session row is
                // still appended below.
                try {
                    date = sdf.parse(session.get("date"));
                    String headerTxt = Dateparser.toDate(getActivity(), date, lang);
                    if (!listitems.contains(headerTxt))
                        listitems.add(headerTxt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Times stored like 09h30 become 09:30 so they match the HH:mm pattern before being
            // localized.
            String starttime = Dateparser.toTime(getActivity(), session.get("starttime").replace("h", ":"), "HH:mm", lang);
            String endtime = Dateparser.toTime(getActivity(), session.get("endtime").replace("h", ":"), "HH:mm", lang);
            String time = starttime + " - " + endtime;

            // The fourth argument carries the speaker text, or the pending label, and defaults to
            // a single space when it is null.
            TCListObject tclo = new TCListObject(session.get("id"), session.get("name"), time, session.get("speakernames", " "), (String) null);
            if (session.get("id").equals("320160")) {
            }
            // Full and closed tags are independent. Registered is shown when a persprog row exists
            // for the session; otherwise the registration-required tag is shown only if the
            // session is neither full nor closed. For example, full and not registered gives only
            // the full tag.
            if (session.get("registrationrequired", "0").equals("1")) {
                boolean inPersProg = DB.getSize("persprog", "sessionid", session.get("id")) > 0;
                boolean isClosed = session.get("isclosed", "0").equals("1");
                boolean isFull = session.get("isfull", "0").equals("1");

                if (c != null) {
                    if (isFull) {
                        tclo.addTag(new Tag(c, LABEL_FULL, TEXT_COLOR_FULL, BACKGROUND_COLOR_FULL));
                    }
                    if (isClosed) {
                        tclo.addTag(new Tag(c, LABEL_CLOSED, TEXT_COLOR_CLOSED, BACKGROUND_COLOR_CLOSED));
                    }
                    if (inPersProg) {
                        tclo.addTag(new Tag(c, LABEL_REGISTERED, TEXT_COLOR_REGISTERED, BACKGROUND_COLOR_REGISTERED));
                    } else if (!isFull && !isClosed) {
                        tclo.addTag(new Tag(c, LABEL_REQUIRED, TEXT_COLOR_REQUIRED, BACKGROUND_COLOR_REQUIRED));
                    }
                }
            }

            listitems.add(tclo);
        }
        //Add favorites with custom getView to check for pending status :)
        TCListObject.TCListObjectAdapter adapter = new FavoritesListAdapter(getActivity(), listitems, 0, false);
        adapter.setLayout(R.layout.cell_session);
        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Session, FavoritesListFragment.BagType.Personal);
    }

    // returns the tab title for the sessions
    @Nullable
    private String getSessionsTitle() {
        // Title of the first launcher row whose moduletypeid is "10", or an empty string when it
        // has no title.
        return DB.getFirstObject("launchers", "moduletypeid", "10").get("title", "");
    }

    // returns the fragment for the exhibitors
    @NonNull
    private Fragment getExhibitorFragment() {
        // Unlike the session query, this one is not filtered by event or attendee.
        List<TCObject> list = DB.getQueryFromDb("SELECT exhibitors.* FROM persprog INNER JOIN exhibitors ON persprog.exhibitorsid == exhibitors.id");
        List<Object> listitems = new ArrayList<>();
        boolean img = false;
        for (TCObject tco : list) {
            String s = "";
            if (tco.has("booth")) {
                s = Localization.getStringByName(getActivity(), "exhibitor_label_booth", R.string.location) + " " + tco.get("booth");
            }

            listitems.add(new TCListObject(tco.get("id"), tco.get("name"), s, null, tco.get("imageurl", "")));
            // A single row with an image URL is enough to switch on the default placeholder icon
            // for the whole list.
            if (tco.get("imageurl") != null) img = true;
        }

        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, img ? R.drawable.l_def_exhibitors : 0);
        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Exhibitor, FavoritesListFragment.BagType.Personal);
    }

    // returns the tab title for the exhibitors
    @Nullable
    private String getExhibitorTitle() {
        // No default is given here, so the title may be null.
        return DB.getFirstObject("launchers", "moduletypeid", "2").get("title");
    }

    // returns the fragment for the attendees
    @NonNull
    private Fragment getAttendeesFragment() {
        List<TCObject> list = DB.getQueryFromDb("SELECT attendees.* FROM persprog INNER JOIN attendees ON persprog.attendeeid == attendees.id");
        List<Object> listitems = new ArrayList<Object>();
        for (TCObject tco : list) {
            listitems.add(new TCListObject(tco.get("id"), tco.get("firstname") + " " + tco.get("name"), tco.get("company"), null, tco.get("imageurl", ""), false));
        }
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, R.drawable.l_def_exhibitors);
        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Attendee, FavoritesListFragment.BagType.Personal);
    }

    // returns the tab title for the attendees
    @Nullable
    private String getAttendeesTitle() {
        return DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
    }

    /**
     * Recolors rows whose speaker line equals the localized pending label. The label is looked up
     * once when the adapter is built.
     */
    private class FavoritesListAdapter extends TCListObject.TCListObjectAdapter {
        private String pending;

        public FavoritesListAdapter(@NonNull Context context, @NonNull List<Object> objects, final int defaultIcon, final boolean showIndexer) {
            super(context, objects, defaultIcon, showIndexer);
            pending = Localization.getStringByName(PersonalProgramFragment.this.getActivity(), "meetingrequest_label_PENDING", R.string.PENDING);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Header strings fall through unchanged; only TCListObject rows are recolored.
            View v = super.getView(position, convertView, parent);
            Object obj = getItem(position);

            if (obj instanceof TCListObject) {
                TextView text = (TextView) v.findViewById(android.support.v4.R.id.text);
                TextView sub1 = (TextView) v.findViewById(R.id.sub1);
                TextView sub2 = (TextView) v.findViewById(R.id.sub2);
                TCListObject tlo = (TCListObject) obj;

                // Recycled views may have been highlighted before, so both branches set every
                // color and the background rather than changing only pending rows.
                if (tlo.getSub2().equals(pending)) {
                    text.setTextColor(LO.getLo("premiumCellTextColor"));
                    sub1.setTextColor(LO.getLo("premiumCellTextColor"));
                    sub2.setTextColor(LO.getLo("premiumCellTextColor"));
                    v.setBackgroundColor(LO.getLo("premiumCellBgColor"));
                } else {
                    text.setTextColor(LO.getLo("textcolor"));
                    sub1.setTextColor(LO.getLo("textcolor"));
                    sub2.setTextColor(LO.getLo("textcolor"));
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return v;
        }
    }

    // Adapter for the tabs
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Order of this list defines the page order, the page count and which builder each
         * position uses.
         */
        private List<FavoritesListFragment.Type> types;

        public SectionsPagerAdapter(FragmentManager fm, List<FavoritesListFragment.Type> types) {
            super(fm);
            this.types = types;
        }

        // get the correct fragment based on the position
        @Nullable
        @Override
        public Fragment getItem(int position) {
            // Each call runs that tab's database query again, so a page always shows current data
            // when the pager recreates it.
            Fragment fragment = null;
            FavoritesListFragment.Type type = types.get(position);
            switch (type) {
                case Session:
                    fragment = getSessionFragment();
                    break;
                case Exhibitor:
                    fragment = getExhibitorFragment();
                    break;
                case Attendee:
                    fragment = getAttendeesFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (types.get(position)) {
                case Session:
                    title = getSessionsTitle();
                    break;
                case Exhibitor:
                    title = getExhibitorTitle();
                    break;
                case Attendee:
                    title = getAttendeesTitle();
                    break;
            }
            return title;
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // Returning null saves no page state, so pages are rebuilt rather than restored after
            // a configuration change.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged destroys and recreates them;
            // this is how the refresh after sync reaches the list.
            return POSITION_NONE;
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // Only the floating button is handled; clicks from other views are ignored.
        switch (v.getId()) {
            case R.id.fab:
                if (UserModule.isLoggedIn(getActivity())) {
                    requestMeeting();
                } else {
                    // Started from the activity, so the login result is delivered to the
                    // activity's onActivityResult rather than this fragment's.
                    Intent intent = Login.getLoginIntent(getActivity());
                    intent.putExtra("homebutton", true);
                    intent.putExtra("restart", true);

                    getActivity().startActivityForResult(intent, 0);
                }
                break;
        }
    }

    private void requestMeeting() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventid);
        // Opens the meeting request form for this event, titled by the module with id "95".
        Navigation.open(getActivity(), intent, Navigation.MEETING_REQ_ADD, ModuleUtil.getTitleByModuleId("95", eventid));
        MixpanelHandler.INSTANCE.trackAction("requestmeeting", "persprog", getArguments().getString("launcherid", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 415 without data: pass it on with this launcher as target and close
        if (resultCode == 415 && data == null) {
            Intent data2 = new Intent();
            data2.putExtra("eventid", eventid);
            // Links back to this fragment's launcher, read from the arguments, so the caller can
            // reopen it.
            data2.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data2);
            getActivity().finish();
        }
    }
}
