/*
 * Shows check-in counters and a one-page pager for an event's parent record, with scan, search and
 * "check out all" actions. onActivityCreated reads the fragment arguments and the event's
 * checkinsettings row, styles the counter bar and round buttons, builds the pages and creates the
 * network receivers. onActivityCreated must run before any count task finishes, because the
 * completion callback reads the pages list. onResume starts a loop that runs GetCheckinCountTask
 * every 30 seconds, and onPause ends it. The checkout-all action runs through BackgroundTaskUtil:
 * performTask does the checkout in the background, then postTask re-resumes the pages and this
 * fragment to reload the figures.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinDetailFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.IBackgroundTask {
	/**
	 * Pager pages, built in onActivityCreated and shared with SectionsPagerAdapter;
	 * checkinCountLoadedCallback reads the first entry.
	 */
	private List<FragmentWithTitle> fragments;
	@Nullable
	private String eventid;
	@Nullable
	private String parentid;
	@Nullable
	private String parenttype;
	/**
	 * True when the event's checkinsettings "disablecheckout" value is anything other than "0"; it
	 * hides the checked-out and currently-in counters and the checkout-all menu item.
	 */
	private boolean disableCheckout;
	/**
	 * Request code passed to requestPermissions for the camera and matched again in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSIONS = 185;
	/**
	 * Used until onActivityCreated reads the "checkintype" setting; it is forwarded as the
	 * checkInType extra to scan and search.
	 */
	private String checkInType = "fastscan";
	/**
	 * Callback for GetCheckinCountTask. On completion it recounts from CheckinUtil and, if the
	 * first page is the dashboard, rebuilds its widget so both views show the new figures.
	 */
	private LoadingInterfaces.LoadingCallback checkinCountLoadedCallback = new LoadingInterfaces.LoadingCallback() {
		@Override
		public void loadingStarted() {
			if (loading != null) {
			}
		}

		@Override
		public void loadingCompleted() {
			if (loading != null && loading.isShowing()) {
			}
			setCounters();
			// Guards against an empty page list before the first page is read.
			if (fragments.size() > 0) {
				FragmentWithTitle fwt = fragments.get(0);
				if (fwt.fr instanceof CheckinDashboardFragment) {
					((CheckinDashboardFragment) fwt.fr).setupWidget();
				}
			}
		}

		@Override
		public void loadingError(String error) {
			if (loading != null && loading.isShowing()) {
			}
		}
	};

	private TextView checkins_total, checkins_in, checkins_out;
	private static final int REFRESH = 44;

	private static final int CHECKOUT_ALL = 43;
	private static final String TASK_CHECKOUT_ALL = "TASK_CHECKOUT_ALL";
	/**
	 * Set true in onResume and false in onPause; getCheckinCount checks it before running and
	 * before rescheduling, so the loop ends at its next tick after a pause.
	 */
	private boolean autoRefresh;
	Handler unsyncedHandler = new Handler();
	/**
	 * Re-posts itself every 500 ms while DB.getSize for "checkins" with "synced" = "0" returns
	 * more than zero. Once it returns zero, it invalidates the options menu so onCreateOptionsMenu
	 * swaps the refresh icon. The online receiver starts it, and onDestroy removes it.
	 */
	private Runnable checkAndRefresh = new Runnable() {
		@Override
		public void run() {
			Activity activity = getActivity();
			if (DB.getSize("checkins", "synced", "0") > 0) {
				unsyncedHandler.postDelayed(checkAndRefresh, 500);
			} else {
				if (activity != null) {
					activity.invalidateOptionsMenu();
				}
			}
		}
	};
	Handler handler = new Handler();
	/**
	 * Runs one count task and re-posts itself 30000 ms later, for as long as autoRefresh stays
	 * true.
	 */
	private Runnable getCheckinCount = new Runnable() {
		@Override
		public void run() {
			if (autoRefresh) {
				// execute() uses AsyncTask's default serial executor, unlike the REFRESH menu
				// path.
				new GetCheckinCountTask(getContext(), checkinCountLoadedCallback).execute();
				handler.postDelayed(getCheckinCount, 30000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view held in v is reused when the fragment's view is recreated; it is first detached
		// from its old parent, since a view can have only one parent, and retained is set.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Both branches add the same REFRESH id and differ only in the icon, so
		// onOptionsItemSelected treats them alike.
		if (DB.getSize("checkins", "synced", "0") > 0) {
			MenuItem refresh = menu.add(Menu.NONE, REFRESH, Menu.NONE, "refresh");
			refresh.setIcon(R.drawable.navbar_sync_unsynceditems);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItem refresh = menu.add(Menu.NONE, REFRESH, Menu.NONE, "refresh");
			refresh.setIcon(R.drawable.navbar_sync);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (!disableCheckout) {
			// The checkout-all item is added only when checkout is enabled in the event settings.
			MenuItem menuItem = menu.add(Menu.NONE, CHECKOUT_ALL, Menu.NONE, Localization.getStringByName(getActivity(), "checkin_action_check_out_all_attendees", R.string.Checkout_all_attendees));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Asks for confirmation first; "no" just closes the dialog.
		if (item.getItemId() == CHECKOUT_ALL) {
			new AlertDialog.Builder(getActivity())
				.setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure_check_out_all_attendees", R.string.Are_you_sure_you_want_to_checkout_all_attendees))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					// Pages and counters are refreshed in postTask once the checkout has finished.
					public void onClick(DialogInterface dialog, int which) {
						performCheckoutAll();
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
		} else if (item.getItemId() == REFRESH) {
			GetCheckinCountTask checkinCountTask = new GetCheckinCountTask(getContext(), checkinCountLoadedCallback);
			// Runs on the thread pool, so a manual refresh does not wait behind tasks queued on
			// the serial executor.
			checkinCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return super.onOptionsItemSelected(item);
	}

	private void performCheckoutAll() {
		// Hands TASK_CHECKOUT_ALL to BackgroundTaskUtil with this fragment as the task owner,
		// which leads to performTask and then postTask; the progress text comes from the
		// "photosharer_alert_message_uploading" key.
		BackgroundTaskUtil.performOperationWithProgressDialog(this, TASK_CHECKOUT_ALL, null, Localization.getStringByName(getContext().getApplicationContext(), "photosharer_alert_message_uploading"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in", R.string.Currently_in);
		Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in", R.string.Checked_in);
		Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out", R.string.Checked_out);
		// The arguments are expected to be present; SectionsPagerAdapter also hands this same
		// bundle to every page.
		eventid = getArguments().getString("eventid");
		parenttype = getArguments().getString("parenttype");
		parentid = getArguments().getString("parentid");

		// A stored "disablecheckout" of "1" disables checkout; a missing value falls back to "0",
		// which leaves it enabled.
		final TCObject settings = DB.getFirstObject("checkinsettings", "eventid", eventid);
		disableCheckout = !settings.get("disablecheckout", "0").equals("0");
		checkInType = settings.get("checkintype", "fastscan");
		checkins_total = (TextView) getView().findViewById(R.id.checkins_total);
		checkins_in = (TextView) getView().findViewById(R.id.checkins_in);
		checkins_out = (TextView) getView().findViewById(R.id.checkins_out);

		getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LO.getLo("actionbarBackgroundColor"));
		getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LO.getLo("actionbarContentColor"));
		getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LO.getLo("actionbarContentColor"));

		((TextView) getView().findViewById(R.id.checkins_in_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
		((TextView) getView().findViewById(R.id.checkins_total_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
		((TextView) getView().findViewById(R.id.checkins_out_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
		checkins_total.setTextColor(LO.getLo("actionbarContentColor"));
		checkins_in.setTextColor(LO.getLo("actionbarContentColor"));
		checkins_out.setTextColor(LO.getLo("actionbarContentColor"));

		getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(this);
		getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(this);
		getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(this);

		final ImageView scan = (ImageView) getView().findViewById(R.id.scan);
		// Each round button gets an oval filled with navbarColor; when that colour is exactly
		// white, the icon is overlaid with navigationColor instead.
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.getPaint().setColor(LO.getLo("navbarColor"));
		if (LO.getLo("navbarColor") == Color.WHITE) {
			scan.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_barcode, LO.getLo("navigationColor")));
		}
		scan.setBackgroundDrawable(drawable);
		scan.setOnClickListener(this);

		final ImageView search = (ImageView) getView().findViewById(R.id.search);
		ShapeDrawable searchDrawable = new ShapeDrawable(new OvalShape());
		searchDrawable.getPaint().setColor(LO.getLo("navbarColor"));
		if (LO.getLo("navbarColor") == Color.WHITE) {
			search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));
		}
		search.setBackgroundDrawable(searchDrawable);
		search.setOnClickListener(this);

		// Only one page is built: the dashboard, titled with the "checked in" label.
		fragments = new ArrayList<>();
		fragments.add(new FragmentWithTitle(CheckinDashboardFragment.newInstance(parenttype, parentid), Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in)));

		final View checkoutView = getView().findViewById(R.id.checkins_out_ll);
		final View checkoutSeparatorView = getView().findViewById(R.id.checkins_counter_border_2);
		final View currentlyInView = getView().findViewById(R.id.checkins_in_ll);
		final View currentlyInSeparatorView = getView().findViewById(R.id.checkins_counter_border_1);

		// With checkout disabled, only the total checked-in counter stays visible, because the
		// currently-in and checked-out counters and both separators are hidden.
		if (disableCheckout) {
			checkoutView.setVisibility(View.GONE);
			checkoutSeparatorView.setVisibility(View.GONE);
			currentlyInView.setVisibility(View.GONE);
			currentlyInSeparatorView.setVisibility(View.GONE);
		} else {
			checkoutView.setVisibility(View.VISIBLE);
			checkoutSeparatorView.setVisibility(View.VISIBLE);
			currentlyInView.setVisibility(View.VISIBLE);
			currentlyInSeparatorView.setVisibility(View.VISIBLE);
		}

		SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());
		ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);

		// Assigned to a field not declared in this class. When offline, it shows a red bar; unless
		// offline check-in is enabled for this event, it also makes search unclickable and greys
		// its circle.
		networkChangedOfflineListener = new BroadcastReceiver() {
			@Override
			public void onReceive(@NonNull Context context, Intent intent) {
				UI.showLoadingBar(getActivity(), Localization.getStringByName(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
				boolean hasOfflineModeEnabled = SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, eventid);
				if (!hasOfflineModeEnabled) {
					search.setClickable(false);
					ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
					drawable.getPaint().setColor(Color.parseColor("#eaeaea"));
					if (LO.getLo("navbarColor") == Color.WHITE) {
						search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));
					}
					search.setBackgroundDrawable(drawable);
				}
			}
		};

		// When back online, it restores search and its colour, then restarts checkAndRefresh;
		// removing first keeps a single polling chain.
		networkChangedOnlineListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UI.hideLoadingBar(getActivity());
				search.setClickable(true);
				ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
				drawable.getPaint().setColor(LO.getLo("navbarColor"));
				if (LO.getLo("navbarColor") == Color.WHITE) {
					search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));
				}
				search.setBackgroundDrawable(drawable);
				unsyncedHandler.removeCallbacks(checkAndRefresh);
				unsyncedHandler.post(checkAndRefresh);
			}
		};

	}

	@Override
	public void onResume() {
		super.onResume();
		// Invalidating the menu re-evaluates the refresh icon for any checkins still unsynced.
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
		setCounters();
		// The flag must be true before posting, or the first run of getCheckinCount would do
		// nothing.
		autoRefresh = true;
		handler.post(getCheckinCount);
	}

	@Override
	public void onPause() {
		super.onPause();
		autoRefresh = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unsyncedHandler.removeCallbacks(checkAndRefresh);
	}

	/**
	 * Reads all three counts from CheckinUtil for the current parent; the null checks cover calls
	 * made before onActivityCreated has bound the counter views.
	 */
	private void setCounters() {
		CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
		int in = util.getCheckedInCount();
		int out = util.getCheckedOutCount();
		int currentlyin = util.getCurrentlyInCount();
		if (checkins_total != null) {
			// Concatenating with "" turns the int into text; setText(int) would treat the number
			// as a string resource id.
			checkins_total.setText("" + in);
		}
		if (checkins_in != null) {
			checkins_in.setText("" + currentlyin);
		}
		if (checkins_out != null) {
			checkins_out.setText("" + out);
		}
	}

	@Override
	public void onClick(@NonNull View v) {
		switch (v.getId()) {
			case R.id.checkins_in_ll:
			case R.id.checkins_out_ll:
			case R.id.checkins_total_ll:
				showRegistrantList(v.getId());
				break;
			case R.id.scan:
				// Without camera permission it only asks for it, and scan opens from
				// onRequestPermissionsResult once granted.
				if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
				} else {
					Intent intent = getNavigationIntent();
					Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan"));
				}
				break;
			case R.id.search:
				Intent intent = getNavigationIntent();
				// Tells the search screen to open with its search input active.
				intent.putExtra("intent_extra_open_search", true);
				Navigation.open(getActivity(), intent, Navigation.CHECKIN_SEARCH_REGISTRANT, Localization.getStringByName(getActivity(), "checkin_action_search"));
				break;
		}
	}

	/**
	 * Elapsed-realtime time of the last accepted counter tap, used to debounce showRegistrantList.
	 */
	private long lastClickTime = 0;

	/**
	 * Example: a tap at 5000 ms opens the list; a tap at 5600 ms is ignored (600 < 1000); a tap at
	 * 6000 ms opens again.
	 */
	private void showRegistrantList(int id) {
		long currentTime = SystemClock.elapsedRealtime();
		// Ignore repeated taps within one second
		if ((currentTime - lastClickTime) >= 1000) {
			lastClickTime = currentTime;
			Intent intent = null;
			String title = "";
			switch (id) {
				// makeIntent gets mode 1 for the currently-in tile, 2 for checked-out and 0 for
				// the total.
				case R.id.checkins_in_ll:
					title = Localization.getStringByName(getContext(), "checkin_label_currently_in");
					intent = CheckedInRegistrantsListFragment.makeIntent(1, parenttype, parentid);
					break;
				case R.id.checkins_out_ll:
					title = Localization.getStringByName(getContext(), "checkin_label_checked_out");
					intent = CheckedInRegistrantsListFragment.makeIntent(2, parenttype, parentid);
					break;
				case R.id.checkins_total_ll:
					title = Localization.getStringByName(getContext(), "checkin_label_checked_in");
					intent = CheckedInRegistrantsListFragment.makeIntent(0, parenttype, parentid);
					break;
			}
			if (intent != null) {
				Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);
			}
		}
	}

	/**
	 * Carries the event, parent and check-in type extras shared by the scan and search screens.
	 */
	private Intent getNavigationIntent() {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		intent.putExtra("parenttype", parenttype);
		intent.putExtra("parentid", parentid);
		intent.putExtra("checkInType", checkInType);
		return intent;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// Builds the same extras as getNavigationIntent.
				Intent intent = new Intent();
				intent.putExtra("eventid", eventid);
				intent.putExtra("parenttype", parenttype);
				intent.putExtra("parentid", parentid);
				intent.putExtra("checkInType", checkInType);
				// Checks the permission again instead of reading grantResults; if it was refused,
				// nothing opens.
				if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan", R.string.scan_now));
				}
			}
			break;
		}
	}

	@Override
	public void preTask(String id) {

	}

	@Override
	public Object performTask(String id, Object input) {
		switch (id) {
			case TASK_CHECKOUT_ALL:
				// Checks out all attendees of this parent on the background thread, using the
				// application context; no result is returned.
				CheckinUtil util = new CheckinUtil(getContext().getApplicationContext(), parenttype, parentid);
				util.checkoutAllAttendees();
				break;
		}
		return null;
	}

	@Override
	public void postTask(String id, Object output) {
		// Refreshes only if the fragment is still added once the task ends. Calling onResume on
		// each added page reloads its list, and the fragment's own onResume recounts, refreshes
		// the menu and re-posts the count loop.
		if (TASK_CHECKOUT_ALL.equals(id) && isAdded()) {
			for (FragmentWithTitle fr : fragments) {
				if (fr.fr.isAdded()) {
					fr.fr.onResume();
				}
			}
			onResume();
		}
	}

	@Override
	public void cancelTask(String id, Object output) {

	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<FragmentWithTitle> fragments;

		public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// getArguments here is the enclosing CheckinDetailFragment's bundle, so every page
			// receives the eventid and parent arguments.
			fragments.get(position).fr.setArguments(getArguments());
			return fragments.get(position).fr;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).title;
		}
	}

	/**
	 * Pairs a pager page with the title returned by getPageTitle.
	 */
	private class FragmentWithTitle {
		public Fragment fr;
		public String title;

		public FragmentWithTitle(Fragment fr, String title) {
			this.fr = fr;
			this.title = title;
		}
	}
}
