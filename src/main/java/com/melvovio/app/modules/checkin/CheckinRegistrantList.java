/*
 * A search-driven check-in screen for one event. Submitting a search runs GetRegistrantsTask, and
 * when it completes the fragment reads that event's rows from the local tmp_registrant table into
 * an adapter whose rows carry check-in and check-out buttons. Three counters (checked in,
 * currently in, checked out) are read through CheckinUtil on resume, on each count-updated
 * broadcast and from a handler loop that starts a count task every 30 seconds; tapping a counter
 * opens CheckedInRegistrantsListFragment in mode 0, 1 or 2. The arguments parenttype, parentid and
 * eventid must be set, since they are read without a null check. Row buttons call CheckinUtil and
 * either flash the row for two seconds or show the row's inline error panel.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.registrants.GetRegistrantsTask;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinRegistrantList extends BaseListFragment implements SearchBar.TextChangedListener {

    /**
     * Menu item id added in onCreateOptionsMenu; onOptionsItemSelected matches it to start a count
     * task.
     */
    private final static int REFRESH = 44;

    /**
     * Set from the arguments in onActivityCreated; selects the checkin settings row and filters
     * the registrant query.
     */
    private String eventid;

    private SearchBar searchBar;
    private CheckinAttendeeAdapter adapter;

    /**
     * Built once in onActivityCreated and used by the row click listeners; setCounters builds its
     * own instance each call.
     */
    private CheckinUtil checkinutil;
    /**
     * Fixed after onActivityCreated, so getView only ever hides checkout buttons and never has to
     * make them visible again on recycled rows.
     */
    private boolean disableCheckout;

    /**
     * Counters are first filled from local data, then a count task runs, the receiver is
     * registered and the polling runnable is posted. The posted runnable starts a second count
     * task on its first pass.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCounters();

        new GetCheckinCountTask(getContext()).execute();

        Context    c = getContext();
        if(c != null) {
            // The action is the package name plus ".checkin_count_updated"; each matching
            // broadcast only re-reads the counts through setCounters.
            c.registerReceiver(countUpdatedReceiver, new IntentFilter(c.getPackageName() + ".checkin_count_updated"));
        }

        // Must be true before the post, or run() would neither start a task nor reschedule itself.
        autoRefresh = true;
        handler.post(getCheckinCount);
    }

    /**
     * Undoes onResume. removeCallbacks drops the pending post, and the cleared flag makes any run
     * that still fires return without reposting.
     */
    @Override
    public void onPause() {
        super.onPause();

        Context    c = getContext();
        if(c != null) {
            c.unregisterReceiver(countUpdatedReceiver);
        }

        autoRefresh = false;
        handler.removeCallbacks(getCheckinCount);
    }

    /**
     * Gates getCheckinCount; true from onResume until onPause.
     */
    private boolean autoRefresh;
    private BroadcastReceiver countUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCounters();
        }
    };
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler();
    // Refreshes the check-in counts every 30 seconds while the fragment is resumed
    private Runnable getCheckinCount = new Runnable(){
        public void run() {
            if(autoRefresh) {
                new GetCheckinCountTask(getContext()).execute();
                // Reposting from inside run keeps at most one pending callback, which onPause can
                // cancel.
                handler.postDelayed(getCheckinCount, 30000);
            }
        }
    };

    /**
     * The first call inflates the layout. Later calls return the same view with retained set,
     * after detaching it from its old parent, because a view that still has a parent cannot be
     * added to the new container.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(v == null) {
            v = inflater.inflate(R.layout.registrant_listview, container, false);
        } else {
            retained = true;
            if(v.getParent() != null) {
                ((ViewGroup)v.getParent()).removeView(v);
            }
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == REFRESH){
            new GetCheckinCountTask(getContext()).execute();
        }
        // The super result is returned, so handling REFRESH here does not mark the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen starts on the start-typing placeholder until a non-empty search is submitted.
        showNoContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Runs each time the menu is built; the unsynced icon is chosen when any checkins row has
        // synced = "0".
        if(DB.getSize("checkins", "synced", "0")>0){
            MenuItem i = menu.add(0, REFRESH, 0, "refresh");
            i.setIcon(R.drawable.navbar_sync_unsynceditems);
            i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem i = menu.add(0, REFRESH, 0, "refresh");
            i.setIcon(R.drawable.navbar_sync);
            i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // This fragment is the listener, but textChanged is empty, so only onQueryTextSubmit does
        // any work.
        searchBar = new SearchBar((SearchBar.TextChangedListener) this);
        searchBar.onCreateOptionsMenu(menu, inflater);
        MenuItem mi = menu.findItem(R.id.search);
        // Expanded at once so the search field is open without an extra tap.
        mi.expandActionView();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is used directly, so a fragment created without arguments throws here.
        checkinutil = new CheckinUtil(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        eventid = getArguments().getString("eventid");

        TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", eventid);

        // The default "0" keeps checkout enabled when the key is missing; a stored "1" (or any
        // other value) disables it.
        disableCheckout = !(checkinsettings.get("disablecheckout", "0").equals("0"));

        Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");

        // Kept as fields so setCounters can update them; setCounters checks each one for null
        // before use.
        checkins_total = (TextView) getView().findViewById(R.id.checkins_total);
        checkins_in = (TextView) getView().findViewById(R.id.checkins_in);
        checkins_out = (TextView) getView().findViewById(R.id.checkins_out);

        // The counter strip uses the action bar background, and its labels, borders and numbers
        // use the action bar content colour.
        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LO.getLo("actionbarBackgroundColor"));

        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LO.getLo("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LO.getLo("actionbarContentColor"));

        ((TextView) getView().findViewById(R.id.checkins_in_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_total_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_out_lbl)).setTextColor(LO.getLo("actionbarContentColor"));

        checkins_total.setTextColor(LO.getLo("actionbarContentColor"));
        // Looked up through the activity, so this finds the first view with this id anywhere in
        // the activity window.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Localization.getStringByName(getContext(), "checkin_label_checked_in");

                // Mode 0 goes with the checked-in title; the other two handlers pass 1 for
                // currently in and 2 for checked out.
                Intent i = CheckedInRegistrantsListFragment.makeIntent(0, CheckinRegistrantList.this.getArguments().getString("parenttype"), CheckinRegistrantList.this.getArguments().getString("parentid"));
                Navigation.open(getActivity(), i, CheckedInRegistrantsListFragment.class, title);
            }
        });

        checkins_in.setTextColor(LO.getLo("actionbarContentColor"));
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Localization.getStringByName(getContext(), "checkin_label_currently_in");

                Intent i = CheckedInRegistrantsListFragment.makeIntent(1, CheckinRegistrantList.this.getArguments().getString("parenttype"), CheckinRegistrantList.this.getArguments().getString("parentid"));
                Navigation.open(getActivity(), i, CheckedInRegistrantsListFragment.class, title);
            }
        });

        checkins_out.setTextColor(LO.getLo("actionbarContentColor"));
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Localization.getStringByName(getContext(), "checkin_label_checked_out");

                Intent i = CheckedInRegistrantsListFragment.makeIntent(2, CheckinRegistrantList.this.getArguments().getString("parenttype"), CheckinRegistrantList.this.getArguments().getString("parentid"));
                Navigation.open(getActivity(), i, CheckedInRegistrantsListFragment.class, title);
            }
        });

        // Assigned to inherited fields. The offline receiver shows a red bar with the no-internet
        // text, and the online receiver hides it.
        networkChangedOfflineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(@NonNull Context context, Intent intent) {
                UI.showLoadingBar(getActivity(), Localization.getStringByName(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };

        networkChangedOnlineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UI.hideLoadingBar(getActivity());
            }
        };
    }

    private TextView checkins_total;
    private TextView checkins_in;
    private TextView checkins_out;

    /**
     * The total label gets the checked-in count, the middle label the currently-in count and the
     * right label the checked-out count. For example, counts of 12, 3 and 9 from the three getters
     * give the texts "12", "3" and "9" respectively.
     */
    private void setCounters() {

        CheckinUtil checkinUtil = new CheckinUtil(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));

        int in = checkinUtil.getCheckedInCount();
        int out = checkinUtil.getCheckedOutCount();
        int currentlyin = checkinUtil.getCurrentlyInCount();

        if (checkins_total != null) {
            // Concatenating with "" makes a String; passing the int to setText would treat it as a
            // resource id.
            checkins_total.setText(in + "");
        }

        if (checkins_in != null) {
            checkins_in.setText(currentlyin + "");
        }

        if (checkins_out != null) {
            checkins_out.setText(out + "");
        }

    }

    private void setupList() {
        // IFNULL keeps one null part from nulling the whole name. For example, a null firstname
        // with name "Smith" gives " Smith". Rows are ordered by first name, then last name, using
        // locale collation.
        String qry = "SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name, imageurl, scancode FROM tmp_registrant WHERE eventid == '%1$s' ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED";
        qry = String.format(qry, eventid);
        List<TCObject> listitems = DB.getQueryFromDb(qry);

        List<Object> list = new ArrayList<Object>();

        for(TCObject tco : listitems) {
            // The scancode becomes the item id that the row listeners pass to CheckinUtil. A
            // missing imageurl becomes "", which getView treats as "show the initial".
            TCListObject tlo = new TCListObject(tco.get("scancode"), tco.get("name"), null, null, tco.get("imageurl", ""));
            list.add(tlo);
        }

        // A new adapter is installed for every completed search, replacing the previous list.
        adapter = new CheckinAttendeeAdapter(getActivity(), list);
        setListAdapter(adapter);

        // An empty result still installs an empty adapter, then shows the no-results alert.
        if (listitems.size() == 0) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setMessage(Localization.getStringByName(getActivity(), "inbox_error_no_results"));
            alertbox.show();
        }
    }

    /**
     * Shows the placeholder with the start-typing text and the search image; used at startup and
     * after an empty submit.
     */
    private void showNoContent() {
        Localization.setText(v, R.id.no_content_text, "checkin_label_start_typing");
        ((ImageView) v.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
        v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    /**
     * Nothing happens while typing; searching waits for submit.
     */
    @Override
    public void textChanged(CharSequence s, int count) {

    }

    @Override
    public void onQueryTextSubmit(@NonNull String s) {
        // An empty submit restores the placeholder and starts no task.
        if(!s.equals("")) {
            v.findViewById(R.id.no_content).setVisibility(View.GONE);

            // The submitted text goes to the task. The callbacks only toggle the inherited loading
            // dialog, each checking for null and current state so it is never shown twice or
            // dismissed when hidden.
            new GetRegistrantsTask(new LoadingInterfaces.LoadingCallback() {

                @Override
                public void loadingStarted() {
                    if (loading != null && !loading.isShowing()) {
                        loading.show();
                    }
                }

                @Override
                public void loadingError(String errors) {
                    // On error the list is not rebuilt, so the previous results stay on screen.
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }

                @Override
                public void loadingCompleted() {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    // The list is built only after the dialog is dismissed, from whatever the task
                    // left in tmp_registrant.
                    setupList();
                }
            }, getActivity()).execute(s);
        } else {
            showNoContent();
        }
    }

    /**
     * Holds the row's item and row view so the callbacks can reach that row's error panel. The
     * internetRequired callback does nothing.
     */
    private class CheckoutClickListener implements View.OnClickListener {

        private TCListObject tlo;
        private View view;

        public CheckoutClickListener(TCListObject tlo, View view) {
            this.tlo = tlo;
            this.view = view;
        }

        @Override
        public void onClick(final View v) {
            // tlo.getId() is the registrant's scancode, as set in setupList.
            checkinutil.checkout(tlo.getId(), new CheckinUtil.ScanDoneCallback() {
                @Override
                public void scanDone(String checkinId, boolean alreadyCheckedIn) {
                    if(view != null) {
                        ((View)v.getParent()).setBackgroundColor(Color.parseColor("#99d9534f"));

                        // The wait runs off the main thread so the UI is not blocked. The colour
                        // reset is posted back with runOnUiThread because views may only be
                        // changed on the main thread.
                        Thread thread = new Thread(){
                            @Override
                            public void run() {
                                try {
                                    // An interrupt only ends the wait early; the reset still
                                    // follows.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                                // If the fragment has been detached by then, getActivity() is null
                                // and the row keeps its red tint.
                                Activity a = getActivity();
                                if(a != null && v != null) {
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                                        }
                                    });
                                }
                            }
                        };
                        thread.start();

                    }
                }

                @Override
                public void scanError(String checkinId, String scanCode, final String error) {
                    // A null error leaves the panel hidden. When shown, its OK button hides it
                    // again.
                    final View vError = view.findViewById(R.id.error);

                    if (error != null) {
                        ((TextView) vError.findViewById(R.id.error_msg)).setText(error);

                        // The denied icon is tinted white before being placed in the panel.
                        Drawable icon = UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff"));
                        ((ImageView) vError.findViewById(R.id.error_icon)).setImageDrawable(icon);

                        vError.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vError.setVisibility(View.GONE);
                            }
                        });

                        vError.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void internetRequired() {

                }
            });
        }
    }

    /**
     * Same flow as CheckoutClickListener, but it calls checkin, flashes green and has no null
     * check on the row view.
     */
    private class CheckinClickListener implements View.OnClickListener {

        private TCListObject tlo;
        private View view;

        public CheckinClickListener(TCListObject tlo, View view) {
            this.tlo = tlo;
            this.view = view;
        }

        @Override
        public void onClick(final View v) {
            checkinutil.checkin(tlo.getId(), new CheckinUtil.ScanDoneCallback() {
                @Override
                public void scanDone(String checkinId, boolean alreadyCheckedIn) {

                    // The button's parent is the row container; the 0x99 alpha byte keeps the
                    // flash semi-transparent.
                    View parent = ((View)v.getParent());
                    parent.setBackgroundColor(Color.parseColor("#995cb85c"));

                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            // As in checkout, a detached fragment leaves the green tint in place.
                            Activity a = getActivity();
                            if(a != null && v != null) {
                                a.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                                    }
                                });
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void scanError(String checkinId, String scanCode, final String error) {
                    // The panel is looked up in the row view captured when the listener was built,
                    // not in the clicked button.
                    final View vError = view.findViewById(R.id.error);

                    if (error != null) {
                        ((TextView) vError.findViewById(R.id.error_msg)).setText(error);

                        Drawable icon = UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff"));
                        ((ImageView) vError.findViewById(R.id.error_icon)).setImageDrawable(icon);

                        vError.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vError.setVisibility(View.GONE);
                            }
                        });

                        vError.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void internetRequired() {

                }
            });
        }

    }

    /**
     * getItem and getCount read the adapter's own copy in items, not the list passed to
     * ArrayAdapter. Changes made through ArrayAdapter methods therefore would not show up here.
     */
    private class CheckinAttendeeAdapter extends ArrayAdapter<Object> {

        private List<Object> items = new ArrayList<Object>();
        private FastImageLoader fil;

        public CheckinAttendeeAdapter(@NonNull Context context, @NonNull List<Object> objects) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
            items.addAll(objects);

            // One image loader per adapter, so a new search creates a new loader.
            fil = new FastImageLoader(context);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            // Fonts are applied only on a fresh inflate; recycled rows already carry them.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_checkin_out, parent, false);
                UI.setFont((ViewGroup) convertView);
            }

            TCListObject tlo = (TCListObject) getItem(position);

            // The icon and text ids come from the support library's R, while the other ids come
            // from the app's R.
            ImageView icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
            TextView initial = (TextView) convertView.findViewById(R.id.initial);
            TextView text = (TextView) convertView.findViewById(android.support.v4.R.id.text);
            TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
            View checkin = convertView.findViewById(R.id.checkin);
            View checkout = convertView.findViewById(R.id.checkout);

            if(disableCheckout) {
                checkout.setVisibility(View.GONE);
            }

            // Both branches set both visibilities, so a recycled row that used to show an image
            // correctly switches to an initial, and the other way round.
            if (tlo.getImg().equals("")) {
                initial.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);

                // The letter comes from Converter.getInitial on the display name and is
                // upper-cased.
                initial.setText(Converter.getInitial(tlo.getText()).toUpperCase());
            } else {
                initial.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                fil.DisplayImage(tlo.getImg(), icon);
            }

            text.setText(tlo.getText());
            // The subtitle line is always hidden in this list.
            sub1.setVisibility(View.GONE);

            // New listeners are made on each bind, so a recycled row always acts on the registrant
            // it currently shows.
            checkin.setOnClickListener(new CheckinClickListener(tlo, convertView));
            checkout.setOnClickListener(new CheckoutClickListener(tlo, convertView));

            return convertView;
        }
    }
}
