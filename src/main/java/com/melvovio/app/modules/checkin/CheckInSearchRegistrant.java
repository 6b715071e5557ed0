/*
 * Shows an event's registrants in a searchable list and lets staff check each one in or out from
 * its row, with counter tiles above the list. Submitting a search takes one of two paths. In
 * offline mode it rebuilds the list from the local registrant table and filters it in memory with
 * searchFor. Otherwise it runs GetRegistrantsTask and lists tmp_registrant once the task reports
 * completion. Row buttons hand a TagObject to the base fragment; performTask and postTask then
 * apply the chosen operation, rebind the row and refresh the counts. mRegistrantAdapter is shared
 * state: setupList replaces it and searchFor swaps its visible list.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.registrants.GetRegistrantsTask;
import com.melvovio.naseba7855.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Reads parenttype, parentid, checkInType and the auto-open flag from its arguments. Those values
 * scope every count, list intent and check-in call made below.
 */
public class CheckInSearchRegistrant extends CheckInBaseFragment {

    /**
     * Menu item id given to the refresh action when it is added, and matched again in
     * onOptionsItemSelected.
     */
    private static final int REFRESH = 777;
    /**
     * Argument key read into isSearchRegistrantView. When true, the search action view opens on
     * menu creation and the counter bar is shown.
     */
    public static final String INTENT_EXTRA_AUTO_OPEN_SEARCH = "intent_extra_open_search";
    protected Menu menu;
    protected MenuItem searchItem;
    protected SearchView searchView;
    protected View view;

    protected String parenttype;
    protected String parentid;
    /**
     * onCreate overwrites this default whenever arguments exist. If the arguments lack
     * checkInType, Bundle.getString yields null, which processCheckInType and showRegistrantDetail
     * treat like any type other than scanwithdetailpages.
     */
    private String checkInType = "fastscan";

    private TextView checkInCount;
    private TextView currentlyCheckInCount;
    private TextView checkOutCount;
    private View errorView;
    private TextView messageTitle;
    private TextView messageDesc;
    private View messageView;
    /**
     * Set in initializeViews from the event's check-in settings. The adapter reads it while
     * binding, so the view setup in onCreateView must run before any rows are bound.
     */
    private boolean disableCheckout = false;
    private boolean isSearchRegistrantView;
    /**
     * Protected so a subclass can turn off the refresh menu action.
     */
    protected boolean showRefreshOptionMenu = true;
    /**
     * Decides whether an empty search text shows no rows (true) or the whole loaded list (false).
     */
    protected boolean hideDataWhenSearchInputEmpty = true;

    protected RecyclerView mRecyclerView;
    protected RegistrantAdapter mRegistrantAdapter;

    /**
     * Re-reads all three counters whenever the package-scoped checkin_count_updated broadcast
     * arrives while the view exists.
     */
    private BroadcastReceiver countUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCounters();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, so no search
        // or refresh action would appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            parenttype = getArguments().getString("parenttype");
            parentid = getArguments().getString("parentid");
            checkInType = getArguments().getString("checkInType");
            // Defaults to false when the key is missing, which leaves the counter bar hidden and
            // the search view collapsed.
            isSearchRegistrantView = getArguments().getBoolean(INTENT_EXTRA_AUTO_OPEN_SEARCH, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_checkin_search, container, false);
        // Runs before onViewCreated, so the counter TextViews exist by the time setCounters first
        // writes to them.
        initializeViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // The action string is the app package name plus .checkin_count_updated, so only that
            // package-scoped action refreshes the counters.
            context.registerReceiver(countUpdatedReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
        }

        // Fills the counters once immediately rather than waiting for the first broadcast.
        setCounters();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onViewCreated. The receiver lives only as long as the
            // view, so it never updates TextViews that have been torn down.
            context.unregisterReceiver(countUpdatedReceiver);
        }
    }

    private void initializeViews(View view) {
        mRecyclerView = view.findViewById(R.id.recycle_view_search_registrant);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                linearLayoutManager.getOrientation());

        // The divider is a 2x2 rectangle coloured with the cellSeparator value and set as the
        // DividerItemDecoration drawable.
        GradientDrawable gd = new GradientDrawable();
        gd.setSize(2, 2);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(LO.getLo("cellSeparator"));
        dividerItemDecoration.setDrawable(gd);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        messageView = view.findViewById(R.id.ll_msg_view);
        messageTitle = messageView.findViewById(R.id.tv_msg_title);
        messageDesc = messageView.findViewById(R.id.tv_msg_desc);

        messageTitle.setText(Localization.getStringByName(getContext(), "checkin_action_search"));
        messageDesc.setText(Localization.getStringByName(getContext(), "checkin_label_search_for_attendees"));

        checkInCount = view.findViewById(R.id.checkins_total);
        currentlyCheckInCount = view.findViewById(R.id.checkins_in);
        checkOutCount = view.findViewById(R.id.checkins_out);
        errorView = view.findViewById(R.id.view_error);
        // The counter bar is shown only when the fragment was opened with the auto-open search
        // flag.
        if (isSearchRegistrantView) {
            view.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.GONE);
        }


        view.findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LO.getLo("actionbarBackgroundColor"));
        view.findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LO.getLo("actionbarContentColor"));
        view.findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LO.getLo("actionbarContentColor"));

        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView) view.findViewById(R.id.checkins_total_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView) view.findViewById(R.id.checkins_out_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        currentlyCheckInCount.setTextColor(LO.getLo("actionbarContentColor"));
        checkInCount.setTextColor(LO.getLo("actionbarContentColor"));
        checkOutCount.setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView) view.findViewById(R.id.checkins_total_lbl)).setText(Localization.getStringByName(getContext(), "checkin_label_checked_in"));
        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setText(Localization.getStringByName(getContext(), "checkin_label_currently_in"));
        ((TextView) view.findViewById(R.id.checkins_out_lbl)).setText(Localization.getStringByName(getContext(), "checkin_label_checked_out"));
        // Tapping the checked-in tile opens CheckedInRegistrantsListFragment with 0 and the same
        // parent scope. The checked-out and currently-in tiles pass 2 and 1.
        view.findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = Localization.getStringByName(getContext(), "checkin_label_checked_in");
                Intent intent = CheckedInRegistrantsListFragment.makeIntent(0, parenttype, parentid);
                Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);

            }
        });


        // The event's check-in settings object. Its disablecheckout value must equal the string
        // "1" to hide checkout; a missing value defaults to "0", which keeps checkout visible.
        TCObject settings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
        View checkoutView = view.findViewById(R.id.checkins_out_ll);
        View checkoutSeparatorView = view.findViewById(R.id.checkins_counter_border_2);
        View currentlyInView = view.findViewById(R.id.checkins_in_ll);
        View currentlyInSeparatorView = view.findViewById(R.id.checkins_counter_border_1);

        disableCheckout = settings.get("disablecheckout", "0").equals("1");
        // Hiding checkout also hides the currently-in tile and both separators, leaving only the
        // checked-in total.
        if (disableCheckout) {
            checkoutView.setVisibility(View.GONE);
            checkoutSeparatorView.setVisibility(View.GONE);
            currentlyInView.setVisibility(View.GONE);
            currentlyInSeparatorView.setVisibility(View.GONE);
        } else {
            checkoutView.setVisibility(View.VISIBLE);
            checkoutSeparatorView.setVisibility(View.VISIBLE);
            checkoutView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title = Localization.getStringByName(getContext(), "checkin_label_checked_out");
                    Intent intent = CheckedInRegistrantsListFragment.makeIntent(2, parenttype, parentid);
                    Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);

                }
            });

            currentlyInView.setVisibility(View.VISIBLE);
            currentlyInSeparatorView.setVisibility(View.VISIBLE);
            currentlyInView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title = Localization.getStringByName(getContext(), "checkin_label_currently_in");
                    Intent intent = CheckedInRegistrantsListFragment.makeIntent(1, parenttype, parentid);
                    Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        searchItem = menu.findItem(R.id.search);
        searchItem.setIcon(UI.getColorOverlay(searchItem.getIcon(),
                LO.getLo("navigationColor")));

        // COLLAPSE_ACTION_VIEW lets the item expand into the SearchView; expandActionView below
        // relies on this.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) searchItem.getActionView();
        searchItem.setVisible(true);

            /*start code to directly open searchView*/
        MenuItem mi = menu.findItem(R.id.search);
        // Opens the search field at once for the auto-open case, so the user can type without
        // tapping the icon.
        if (isSearchRegistrantView) {
            mi.expandActionView();
        }

        if (showRefreshOptionMenu) {
            // Picks the unsynced-items icon when at least one checkins row has synced equal to
            // "0", and the plain sync icon otherwise. Both branches add the same REFRESH item.
            if (DB.getSize("checkins", "synced", "0") > 0) {
                MenuItem mi1 = menu.add(Menu.NONE, REFRESH, Menu.NONE, "refresh");
                mi1.setIcon(R.drawable.navbar_sync_unsynceditems);
                mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem mi1 = menu.add(Menu.NONE, REFRESH, Menu.NONE, "refresh");
                mi1.setIcon(R.drawable.navbar_sync);
                mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the soft keyboard using the fragment root view's window token before
                // results load.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Offline path: setupList loads every non-deleted registrant of the event into a
                // new adapter, then searchFor narrows it to the query.
                if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(getContext(), Event.getInstance().getId())) {
                    setupList();
                    searchFor(query);
                } else {
                    // Online path: requests the three extra registrant fields named in these pairs
                    // from registrant/checkinsearch. The query text is passed to execute.
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("fields[0]", "registrantmetavalue"));
                    params.add(new BasicNameValuePair("fields[1]", "registrantcategory"));
                    params.add(new BasicNameValuePair("fields[2]", "registranteseatingdata"));
                    GetRegistrantsTask getRegistrantsTask = new GetRegistrantsTask(new LoadingInterfaces.LoadingCallback() {
                        @Override
                        public void loadingStarted() {
                            if (loading != null && !loading.isShowing()) {
                                loading.show();
                            }
                        }

                        @Override
                        public void loadingCompleted() {
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            // After completion the list is rebuilt from tmp_registrant without a
                            // searchFor pass, so every returned row is shown.
                            setupList();
                        }

                        @Override
                        public void loadingError(String error) {
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            // On error the list is cleared and the adapter dropped. searchFor then
                            // returns early until a later search builds a new adapter.
                            mRecyclerView.setAdapter(null);
                            mRegistrantAdapter = null;
                            if (getContext() != null) {
                                Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, getActivity(), "registrant/checkinsearch", params);
                    getRegistrantsTask.execute(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a cleared field acts here; typed text filters nothing until it is
                // submitted. Clearing calls searchFor(""), which empties or restores the list
                // according to hideDataWhenSearchInputEmpty.
                if (StringUtil.isNullOREmpty(newText)) {
                    searchFor("");
                }
                return true;
            }
        });
    }


    /**
     * Table choice follows the offline-mode flag, so the list matches where the submit path put or
     * read its data. Example: online mode with event id 42 gives "... FROM tmp_registrant WHERE
     * eventid == '42' ...". Each name column is the first name and last name joined by a space,
     * with null parts turned into empty strings.
     */
    protected String getListQuery() {
        String tableName;
        if (SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(getContext(), Event.getInstance().getId())) {
            tableName = "registrant";
        } else {
            tableName = "tmp_registrant";
        }
        return String.format("SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name," +
                "company, imageurl, scancode FROM " + tableName + " WHERE eventid == '%1$s' AND (isdeleted = 0 OR isdeleted IS NULL) " +
                "ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED;", Event.getInstance().getId());
    }


    /**
     * Each call builds a fresh adapter whose full and visible lists are the same query result,
     * discarding any earlier filter. The no-data view is shown for a null or empty result.
     */
    protected void setupList() {
        String query = getListQuery();
        List<TCObject> listitems = DB.getQueryFromDb(query);
        mRecyclerView.setAdapter(null);
        mRegistrantAdapter = new RegistrantAdapter(listitems, this);
        mRecyclerView.setAdapter(mRegistrantAdapter);
        if (listitems == null || listitems.isEmpty()) {
            showNoDataView();
        } else {
            hideNoDataView();
        }
    }

    private void hideNoDataView() {
        messageView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the initial search prompt with the nothing-found title, text and icon.
     * hideNoDataView only hides this view and does not restore the prompt.
     */
    private void showNoDataView() {
        messageView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        messageTitle.setText(Localization.getStringByName(getContext(), "empty_label_oops"));
        messageDesc.setText(Localization.getStringByName(getContext(), "empty_label_nothing_found"));
        ((ImageView) messageView.findViewById(R.id.iv_message)).setImageResource(R.drawable.ic_search_no_result);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Refresh only starts a count task. The menu item is still passed to the superclass.
        if (item.getItemId() == REFRESH) {
            processRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts come from CheckinUtil, scoped to the fragment's parent type and id, and are written
     * as plain decimal text.
     */
    private void setCounters() {
        CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
        final int checkedIn = util.getCheckedInCount();
        final int checkedOut = util.getCheckedOutCount();
        final int currentlyIn = util.getCurrentlyInCount();
        checkInCount.setText(checkedIn + "");
        currentlyCheckInCount.setText(currentlyIn + "");
        checkOutCount.setText(checkedOut + "");
    }

    @Nullable
    @Override
    public Object performTask(String id, Object input) {
        TagObject data = (TagObject) input;
        if (!data.getTcObject().has("scancode")) {
            TCObject registrant = DB.getFirstObject("registrant", "id", data.getTcObject().get("id"));
            if (!registrant.has("scancode")) {
                return null;
            }
            // Writes the scancode into the row's own TCObject, so later calls for the same row
            // skip this lookup.
            data.getTcObject().put("scancode", registrant.get("scancode"));
        }
        switch (data.getOperation()) {
            case "OPERATION_CHECK_IN":
                performCheckInOperation(parenttype, parentid, data.getTcObject());
                break;
            case "OPERATION_CHECK_OUT":
                performCheckOutOperation(parenttype, parentid, data.getTcObject());
                break;
            default:
                data = null;
        }
        return data;
    }

    @Override
    public void postTask(String id, @Nullable Object output) {
        // A null output means performTask found no scancode or an unknown operation.
        if (output == null) {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        TagObject data = (TagObject) output;
        // The outcome is read from the row's TCObject under result; a missing value counts as
        // RESULT_FAILED.
        switch (data.getTcObject().get("result", "RESULT_FAILED")) {
            case "RESULT_CHECK_IN_SUCCESS":
            case "RESULT_ALREADY_CHECK_IN":
            case "RESULT_CHECK_OUT_SUCCESS":
            case "RESULT_ALREADY_CHECK_OUT":
                // Rebinding the row makes onBindViewHolder read the same result value and show the
                // matching status label and icon.
                if (mRegistrantAdapter != null) {
                    mRegistrantAdapter.notifyItemChanged(data.getPosition());
                }
                processCheckInType(data.getTcObject(), data.getPosition());
                processRefresh();
                // Counters are recomputed locally when there is no connection or offline mode is
                // on. Otherwise they are left to the count task and the update broadcast.
                if (!Check.isConnectedToInternet(getContext()) || SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(getContext(), Event.getInstance().getId())) {
                    setCounters();
                }
                break;
            // A queued operation changes nothing on screen.
            case "RESULT_ADDED_TO_QUEUE":
                break;
            case "RESULT_FAILED":
                processFailed(data.getTcObject().get("error", ""));
                break;
            case "RESULT_ACCESS_DENIED":
                // Passes the same literal that processFailed compares against, so access denial
                // shows the localized access-denied text.
                processFailed("Permission denied! Session is restricted for this registrant.");
                break;
            default:
                Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }

    private void processRefresh() {
        new GetCheckinCountTask(getContext()).execute();
    }

    private void processFailed(@NonNull String error) {
        String msg = Localization.getStringByName(getContext(), "general_alert_message_something_wrong");
        // Maps known error texts to localized messages. Example: "Invalid registrant" shows the
        // invalid-code label, and any unmatched text falls back to the generic something-wrong
        // message.
        if ("Invalid registrant".equals(error)) {
            msg = Localization.getStringByName(getContext(), "checkin_label_invalid_code");
        } else if (error.equalsIgnoreCase("Permission denied! Session is restricted for this registrant.")) {
            msg = Localization.getStringByName(getContext(), "checkin_label_access_denied");
        }
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.error_msg)).setText(msg);
        errorView.requestFocus();
        errorView.setClickable(true);
    }

    private void processCheckInType(@NonNull TCObject registrant, int position) {
        // Only the scanwithdetailpages type opens the detail page after a check-in or check-out.
        // Every other type, including null, just logs.
        if ("scanwithdetailpages".equals(checkInType)) {
            showRegistrantDetail(registrant, position, false);
        } else {
            App.Dev.log("CheckIn Search", "Skipping checkIn Type as its not with detail");
        }
    }


    /**
     * Carries one bound row to the click handler and the task methods: its TCObject, holder,
     * adapter position and the operation chosen on click. A new instance is made on every bind,
     * and the recycled-row checks depend on that identity.
     */
    private static class TagObject {
        private TCObject tcObject;
        private RegistrantAdapter.RegistrantViewHolder holder;
        private String operation;
        private int position;

        public TCObject getTcObject() {
            return tcObject;
        }

        public void setTcObject(TCObject tcObject) {
            this.tcObject = tcObject;
        }

        public RegistrantAdapter.RegistrantViewHolder getHolder() {
            return holder;
        }

        public void setHolder(RegistrantAdapter.RegistrantViewHolder holder) {
            this.holder = holder;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public TagObject(TCObject tcObject, RegistrantAdapter.RegistrantViewHolder holder, int position) {
            this.tcObject = tcObject;
            this.holder = holder;
            this.position = position;
        }
    }

    @Override
    public void cancelTask(String id, Object output) {

    }

    /**
     * Adapter showing the registrant search results.
     */
    public static class RegistrantAdapter extends RecyclerView.Adapter<RegistrantAdapter.RegistrantViewHolder> implements View.OnClickListener {
        private List<TCObject> allRegistrants; // Keep the all list for search purpose
        private List<TCObject> searchedRegistrants; // Keep the search result and update mRegistrantAdapter with this
        private WeakReference<CheckInSearchRegistrant> mFragment;

        /**
         * Both lists start as the same instance. searchFor later replaces only
         * searchedRegistrants, while allRegistrants stays the source for filtering.
         */
        public RegistrantAdapter(List<TCObject> tcObjectList, CheckInSearchRegistrant fragmentActivity) {
            this.allRegistrants = tcObjectList;
            this.searchedRegistrants = tcObjectList;
            this.mFragment = new WeakReference<>(fragmentActivity);
        }

        @NonNull
        @Override
        public RegistrantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_checkin_registrant_search_item, parent, false);
            return new RegistrantViewHolder(v);
        }

        @Override
        public void onClick(@NonNull View v) {
            // The adapter holds the fragment weakly. Once the fragment is gone, clicks and binds
            // do nothing.
            if(mFragment.get()==null) return;
            TagObject tagObject = (TagObject) v.getTag();
            // The clicked view's tag is the TagObject set in onBindViewHolder. The check-in and
            // check-out icons stamp the operation name that performTask later switches on.
            switch (v.getId()) {
                case R.id.iv_check_in:
                    tagObject.setOperation("OPERATION_CHECK_IN");
                    mFragment.get().processCheckIn(tagObject);
                    break;
                case R.id.iv_check_out:
                    tagObject.setOperation("OPERATION_CHECK_OUT");
                    mFragment.get().processCheckout(tagObject);
                    break;
                case R.id.ll_detail:
                    mFragment.get().showRegistrantDetail(tagObject.getTcObject(), tagObject.getPosition(), true);
                    break;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RegistrantViewHolder holder, int position) {
            if(mFragment.get()==null) return;
            // Positions index searchedRegistrants, the filtered list, not allRegistrants.
            TCObject registrant = searchedRegistrants.get(position);
            TagObject tagObject = new TagObject(registrant, holder, position);
            String tempName = registrant.get("name");
            String name = "";
            String firstName = "";
            // Splits the joined name on single spaces to build initials. Example: "Ada Lovelace"
            // gives firstName Ada, name Lovelace and initials AL. A null first name yields "
            // Smith", which splits into "" and Smith, giving just S. Only the first two parts are
            // used, and a single word such as "Cher" goes wholly into name.
            String[] names = tempName.split(" ");
            if (names != null && names.length >= 2) {
                firstName = names[0];
                name = names[1];
            } else {
                name = tempName;
            }
            String url = registrant.get("imageurl");
            // Without an image URL the avatar is replaced by up to two upper-cased initials;
            // otherwise the image is loaded from the URL.
            if (StringUtil.isNullOREmpty(url)) {
                holder.profilePic.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                StringBuilder initials = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    initials.append(Character.toUpperCase(firstName.charAt(0)));
                }
                if (!StringUtil.isNullOREmpty(name)) {
                    initials.append(Character.toUpperCase(name.charAt(0)));
                }
                holder.initialText.setText(initials);
            } else {
                holder.profilePic.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageUtil.showImage(holder.itemView.getContext().getApplicationContext(), holder.profilePic, url, R.drawable.icon_exhibitors);
            }
            // The label shows the full joined name, not the split parts.
            holder.textViewName.setText(tempName);
            if (searchedRegistrants.get(position).has("company")) {
                holder.textViewCompanyName.setVisibility(View.VISIBLE);
                holder.textViewCompanyName.setText(searchedRegistrants.get(position).get("company"));
            } else {
                holder.textViewCompanyName.setVisibility(View.GONE);
            }
            holder.imageViewCheckIn.setImageResource(R.drawable.ic_checkin);
            holder.imageViewCheckIn.setTag(tagObject);
            holder.imageViewCheckIn.setOnClickListener(this);
            // Icons and enabled states are reset on every bind because holders are reused. A
            // status handler may have disabled them for an earlier row.
            holder.imageViewCheckIn.setEnabled(true);
            // With checkout disabled the checkout icon is hidden and gets no tag or listener.
            if (mFragment.get().disableCheckout) {
                holder.imageViewCheckOut.setVisibility(View.GONE);
            } else {
                holder.imageViewCheckOut.setVisibility(View.VISIBLE);
                holder.imageViewCheckOut.setEnabled(true);
                holder.imageViewCheckOut.setImageResource(R.drawable.ic_checkout);
                holder.imageViewCheckOut.setTag(tagObject);
                holder.imageViewCheckOut.setOnClickListener(this);
            }
            holder.itemView.findViewById(R.id.ll_detail).setTag(tagObject);
            holder.itemView.findViewById(R.id.ll_detail).setOnClickListener(this);
            holder.forwardArrowImageView.setVisibility(View.VISIBLE);
            // Rows that carry a check result show the matching status. Every other row hides the
            // status label, which also covers recycled holders.
            switch (registrant.get("result", "RESULT_FAILED")) {
                case "RESULT_CHECK_IN_SUCCESS":
                    mFragment.get().processCheckInSuccess(holder);
                    break;
                case "RESULT_ALREADY_CHECK_IN":
                    mFragment.get().processAlreadyCheckIn(holder);
                    break;
                case "RESULT_CHECK_OUT_SUCCESS":
                    mFragment.get().processCheckOutSuccess(holder);
                    break;
                case "RESULT_ALREADY_CHECK_OUT":
                    mFragment.get().processAlreadyCheckOut(holder);
                    break;
                default:
                    holder.textViewCheckInStatus.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return searchedRegistrants.size();
        }

        class RegistrantViewHolder extends RecyclerView.ViewHolder {
            private ImageView profilePic;
            private TextView initialText;
            private TextView textViewName;
            private TextView textViewCompanyName;
            private TextView textViewCheckInStatus;
            private ImageView imageViewCheckIn;
            private ImageView imageViewCheckOut;
            private ImageView forwardArrowImageView;

            public TextView getTextViewCheckInStatus() {
                return textViewCheckInStatus;
            }

            public ImageView getImageViewCheckIn() {
                return imageViewCheckIn;
            }

            public ImageView getImageViewCheckOut() {
                return imageViewCheckOut;
            }

            public RegistrantViewHolder(@NonNull View itemView) {
                super(itemView);
                this.initialText = itemView.findViewById(R.id.tv_profile_initial);
                this.profilePic = itemView.findViewById(R.id.rounded_image_registrant_item);
                this.textViewName = itemView.findViewById(R.id.tv_registrant_name);
                this.textViewCompanyName = itemView.findViewById(R.id.tv_registrant_company_name);
                this.textViewCheckInStatus = itemView.findViewById(R.id.tv_registrant_checkin_status);
                this.imageViewCheckIn = itemView.findViewById(R.id.iv_check_in);
                this.imageViewCheckOut = itemView.findViewById(R.id.iv_check_out);
                this.forwardArrowImageView = itemView.findViewById(R.id.iv_forward);
                UI.setFont(textViewName);
                UI.setFont(textViewCompanyName);
            }
        }

    }

    /**
     * Remembered by showRegistrantDetail each time the detail page is opened.
     */
    private TCObject registrant;
    private int position = -1;

    /**
     * A tap on the row (isClickOnCell true) never forwards a result. Only an automatic open after
     * a check, in scanwithdetailpages mode, passes the row's result to the detail page.
     */
    private void showRegistrantDetail(@NonNull TCObject registrant, int position, boolean isClickOnCell) {
        this.registrant = registrant;
        this.position = position;
        Intent intent = new Intent();
        if ("scanwithdetailpages".equals(checkInType) && !isClickOnCell) {
            intent.putExtra("result", registrant.get("result"));
        }
        intent.putExtra("id", registrant.get("id"));
        intent.putExtra("parenttype", parenttype);
        intent.putExtra("parentid", parentid);
        intent.putExtra("error", registrant.get("error"));
        Navigation.open(getActivity(), intent, Navigation.CHECKIN_REGISTRANT_DETAIL, Localization.getStringByName(getActivity(), "checkin_title_detail"));
    }

    /**
     * Only shows the status label. It changes no icon and schedules no reset, so the label stays
     * until the holder is rebound.
     */
    private void processAlreadyCheckOut(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getTextViewCheckInStatus().setVisibility(View.VISIBLE);
        holder.getTextViewCheckInStatus().setTextColor(Color.parseColor("#F5A623"));
        holder.getTextViewCheckInStatus().setText(Localization.getStringByName(getContext(), "ALREADY_CHECKED_OUT"));
    }

    /**
     * Shows the checked-out state, then resets it after 1500 ms. The check-in icon's tag is
     * captured because the same TagObject is set on both icons. The delayed check compares that
     * tag by identity: if the holder has since been bound to another row, it holds a new TagObject
     * and the reset is skipped.
     */
    private void processCheckOutSuccess(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getTextViewCheckInStatus().setVisibility(View.VISIBLE);
        holder.getTextViewCheckInStatus().setTextColor(Color.parseColor("#EC1C19"));
        holder.getTextViewCheckInStatus().setText(Localization.getStringByName(getContext(), "checkin_label_checked_out").toUpperCase());
        holder.getImageViewCheckOut().setImageResource(R.drawable.ic_fill_checkout);
        // Disabled until the next bind, which re-enables the checkout icon. The delayed reset
        // below only changes the image.
        holder.getImageViewCheckOut().setEnabled(false);
        final Object boundTag = holder.getImageViewCheckIn().getTag();
        // After a short delay reset the icon and hide the status label
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.getImageViewCheckIn().getTag() != boundTag) return;
                holder.getImageViewCheckOut().setImageResource(R.drawable.ic_checkout);
                holder.getTextViewCheckInStatus().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Same timed display as check-out success, applied to the check-in icon with the
     * already-checked-in image and label.
     */
    private void processAlreadyCheckIn(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getTextViewCheckInStatus().setVisibility(View.VISIBLE);
        holder.getTextViewCheckInStatus().setTextColor(Color.parseColor("#F5A623"));
        holder.getTextViewCheckInStatus().setText(Localization.getStringByName(getContext(), "checkin_label_already_checked_in").toUpperCase());
        holder.getImageViewCheckIn().setImageResource(R.drawable.ic_fill_already_checkin);
        holder.getImageViewCheckIn().setEnabled(false);
        final Object boundTag = holder.getImageViewCheckIn().getTag();
        // After a short delay reset the icon and hide the status label
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.getImageViewCheckIn().getTag() != boundTag) return;
                holder.getImageViewCheckIn().setImageResource(R.drawable.ic_checkin);
                holder.getTextViewCheckInStatus().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Shows the checked-in status and filled icon for 1500 ms. The tag identity check stops a
     * recycled holder from being reset on behalf of another row.
     */
    private void processCheckInSuccess(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getTextViewCheckInStatus().setVisibility(View.VISIBLE);
        holder.getTextViewCheckInStatus().setTextColor(Color.parseColor("#7ED321"));
        holder.getTextViewCheckInStatus().setText(Localization.getStringByName(getContext(), "checkin_label_checked_in").toUpperCase());
        holder.getImageViewCheckIn().setImageResource(R.drawable.ic_fill_checkin);
        holder.getImageViewCheckIn().setEnabled(false);
        final Object boundTag = holder.getImageViewCheckIn().getTag();
        // After a short delay reset the icon and hide the status label
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.getImageViewCheckIn().getTag() != boundTag) return;
                holder.getImageViewCheckIn().setImageResource(R.drawable.ic_checkin);
                holder.getTextViewCheckInStatus().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Filters case-insensitively. The text is lowercased and matched as a substring of firstname,
     * name or company, each defaulting to an empty string when missing. Example: "ADA" becomes
     * "ada" and keeps a row whose name value contains "ada". Empty text shows nothing or every
     * row, depending on hideDataWhenSearchInputEmpty.
     */
    protected synchronized void searchFor(String text) {
        text = text.toLowerCase();
        ArrayList<TCObject> searchData = new ArrayList<>();
        // Before any search has built an adapter there is nothing to filter, so the call is
        // ignored.
        if (mRegistrantAdapter == null || mRegistrantAdapter.allRegistrants == null) return;
        if (text.equals("")) {
            // Empty input shows nothing or everything, depending on hideDataWhenSearchInputEmpty
            if (hideDataWhenSearchInputEmpty) {
                mRegistrantAdapter.searchedRegistrants = searchData;
            } else {
                mRegistrantAdapter.searchedRegistrants = mRegistrantAdapter.allRegistrants;
            }
            if (mRegistrantAdapter.searchedRegistrants.size() == 0) {
                showNoDataView();
            } else {
                hideNoDataView();
            }
        } else {
            for (Object detail : mRegistrantAdapter.allRegistrants) {
                // The type check skips any list element that is not a TCObject.
                if (detail instanceof TCObject) {
                    TCObject temp = (TCObject) detail;
                    if (temp.get("firstname", "").toLowerCase().contains(text)
                            || temp.get("name", "").toLowerCase().contains(text)
                            || temp.get("company", "").toLowerCase().contains(text)) {
                        searchData.add(temp);
                    }
                }
            }
            mRegistrantAdapter.searchedRegistrants = searchData;
            if(searchData.size() == 0){
                showNoDataView();
            } else {
                hideNoDataView();
            }
        }
        // Always refreshes the whole list, since the visible list may have been replaced entirely.
        mRegistrantAdapter.notifyDataSetChanged();
    }

}
