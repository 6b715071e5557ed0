/*
 * Hosts one barcode scanner shared by a check-in tab and an optional check-out tab. Each camera
 * scan or typed code goes to the scanner fragment of the selected page, and three counters are
 * read from the local check-in data. The event's "checkinsettings" record decides whether
 * check-out exists, whether the camera can be switched, and which check-in type both tabs use.
 * While resumed, the fragment starts GetCheckinCountTask right away and again every 30 seconds,
 * and redraws the counters on each count-updated broadcast. Leaving a tab by user action asks for
 * confirmation and switches back if the user declines.
 */
package com.melvovio.app.modules.checkin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ManualInputDialog;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.CameraUtils;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResultHandler so decoded camera results arrive in handleResult, and
 * OnPageChangeListener so tab switches can be confirmed in onPageSelected.
 */
public class CheckinScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler, ViewPager.OnPageChangeListener {

	private TextView checkins_total;
	private TextView checkins_in;
	private TextView checkins_out;

	private CheckinScannerFragment checkinFragment;
	private CheckinScannerFragment checkoutFragment;
	private ViewPager mViewPager;
	private ZXingScannerView scanner;

	/**
	 * Set to true just before a tab change made from code, so the next onPageSelected consumes it
	 * instead of asking again.
	 */
	private boolean codeChange;
	/**
	 * When true, checkoutFragment is never created and stays null, and the pager has only page 0.
	 */
	private boolean disableCheckout;

	/**
	 * Registered in onResume and unregistered in onPause, so counter redraws only happen while the
	 * fragment is visible.
	 */
	private BroadcastReceiver countUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setCounters();
		}
	};

	/**
	 * Gates getCheckinCount: the runnable reschedules itself only while this is true, so clearing
	 * it in onPause ends the 30 second chain at its next run.
	 */
	private boolean autoRefresh;
	Handler handler = new Handler();
	private Runnable getCheckinCount = new Runnable() {
		@Override
		public void run() {
			if (autoRefresh) {
				new GetCheckinCountTask(getContext()).execute();
				handler.postDelayed(getCheckinCount, 30000);
			}
		}
	};


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the view inflated earlier. It is detached from its old parent first because a
		// View can have only one parent, and retained marks the reuse.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
		} else {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) parent.removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The icon shows what the next press does: flash_on is shown while the flash is off, and
		// flash_off while it is on.
		UI.tidyUpImageButton(this, R.id.scan_flash, R.drawable.flash_on, new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton ib = (ImageButton) v;
				ZXingScannerView zXingScannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
				if (zXingScannerView.getFlash()) {
					zXingScannerView.setFlash(false);
					ib.setImageResource(R.drawable.flash_on);
				} else {
					zXingScannerView.setFlash(true);
					ib.setImageResource(R.drawable.flash_off);
				}
			}
		});

		//Hide camera switch button unless several cameras are present and both camera types are allowed
		CameraUtils.getCameraInstance();
		// The switch-camera button stays only with more than one camera and a "cameratype" setting
		// of "both", which is also the default when the setting is absent.
		int numberOfCameras = Camera.getNumberOfCameras();
		TCObject checkinSettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
		if (numberOfCameras > 1 && checkinSettings.get("cameratype", "both").equals("both")) {
			UI.tidyUpImageButton(this, R.id.scan_change_camera, R.drawable.selfie, new View.OnClickListener() {
				public void onClick(View v) {
					ImageButton ib = (ImageButton) v;
					ZXingScannerView zXingScannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
					zXingScannerView.changeCamera();
				}
			});
		} else {
			view.findViewById(R.id.scan_change_camera).setVisibility(View.GONE);
		}

		UI.tidyUpImageButton(this, R.id.scan_manual_input, R.drawable.manual_input, new View.OnClickListener() {
			public void onClick(View v) {
				ManualInputDialog.ManualInputCallback callback = new ManualInputDialog.ManualInputCallback() {
					@Override
					public void manualInputReceived(String manualCode) {
						// Page indices follow the order of the fragments list: 0 is check-in, 1 is
						// check-out. Page 1 exists only when checkout is enabled, so
						// checkoutFragment is non-null whenever it is selected.
						int page = mViewPager.getCurrentItem();
						switch (page) {
							case 0:
								checkinFragment.handleResult(manualCode);
								break;
							case 1:
								checkoutFragment.handleResult(manualCode);
								break;
						}
					}
				};
				new ManualInputDialog(getContext(), callback).show();

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TCObject settings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());

		// Any value other than "0" disables checkout, for example "1" gives true. A missing
		// setting falls back to "0", so checkout stays enabled.
		disableCheckout = !settings.get("disablecheckout", "0").equals("0");

		Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in", R.string.Currently_in);
		Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in", R.string.Checked_in);
		Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out", R.string.Checked_out);

		checkins_total = (TextView) getView().findViewById(R.id.checkins_total);
		checkins_in = (TextView) getView().findViewById(R.id.checkins_in);
		checkins_out = (TextView) getView().findViewById(R.id.checkins_out);

		// Each counter tile opens CheckedInRegistrantsListFragment with its own mode number: 0 for
		// total checked in, 2 for checked out and 1 for currently in.
		getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = Localization.getStringByName(getContext(), "checkin_label_checked_in");
				Intent intent = CheckedInRegistrantsListFragment.makeIntent(0,
						getArguments().getString("parenttype"),
						getArguments().getString("parentid"));
				Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);
			}
		});

		View checkoutView = getView().findViewById(R.id.checkins_out_ll);
		View checkoutSeparatorView = getView().findViewById(R.id.checkout_separator);
		View currentlyInView = getView().findViewById(R.id.checkins_in_ll);
		View currentlyInSeparatorView = getView().findViewById(R.id.currently_in_separator);
		// The currently-in and checked-out tiles, with their separators, are hidden together. Only
		// the total tile remains when checkout is off.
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
					Intent intent = CheckedInRegistrantsListFragment.makeIntent(2,
							getArguments().getString("parenttype"),
							getArguments().getString("parentid"));
					Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);
				}
			});

			currentlyInView.setVisibility(View.VISIBLE);
			currentlyInSeparatorView.setVisibility(View.VISIBLE);
			currentlyInView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = Localization.getStringByName(getContext(), "checkin_label_currently_in");
					Intent intent = CheckedInRegistrantsListFragment.makeIntent(1,
							getArguments().getString("parenttype"),
							getArguments().getString("parentid"));
					Navigation.open(getActivity(), intent, CheckedInRegistrantsListFragment.class, title);
				}
			});
		}

		// The third argument is true for the check-in scanner and false for the check-out scanner.
		checkinFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"),
				getArguments().getString("parentid"), true);
		// Both scanners get the same check-in type, "fastscan" when the setting is absent.
		checkinFragment.setCheckInType(settings.get("checkintype", "fastscan"));

		if (!disableCheckout) {
			checkoutFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"),
					getArguments().getString("parentid"), false);
			checkoutFragment.setCheckInType(settings.get("checkintype", "fastscan"));
		}

		// List order fixes the page indices relied on by handleResult and the manual input
		// callback.
		List<FragmentWithTitle> fragments = new ArrayList<>();
		fragments.add(new FragmentWithTitle(checkinFragment, Localization.getStringByName(getActivity(), "checkin_label_check_in", R.string.Check_in)));
		if (!disableCheckout) fragments.add(new FragmentWithTitle(checkoutFragment, Localization.getStringByName(getActivity(), "checkin_label_check_out", R.string.Check_out)));

		SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());

		mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);
		View container = getView().findViewById(R.id.tabscontainer);
		// With only the check-in page, the tab strip has nothing to choose, so its container is
		// hidden.
		if (disableCheckout)
			container.setVisibility(View.GONE);
		container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabs.setTextColor(LO.getLo("topTabTextColor"));
		tabs.setOnPageChangeListener(this);

		// The scanner view hands decoded codes to this fragment's handleResult.
		scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
		scanner.setAutoFocus(true);
		scanner.setResultHandler(this);

		// On losing connection, shows a red bar and, unless offline check-in is enabled for this
		// event, also an alert asking to check the connection.
		networkChangedOfflineListener = new BroadcastReceiver() {
			@Override
			public void onReceive(@NonNull Context context, Intent intent) {
				UI.showLoadingBar(getActivity(), Localization.getStringByName(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));

				// If has no offline enabled show error
				if (!SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(context, Event.getInstance().getId())) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection", R.string.somethingwrong));
					alert.setPositiveButton(getString(android.R.string.ok), null);
					alert.show();
				}
			}
		};

		networkChangedOnlineListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UI.hideLoadingBar(getActivity());
			}
		};

	}

	@Override
	public void onResume() {
		super.onResume();
		// Stopping before starting lets a camera still held from an earlier start be released
		// before it is opened again.
		scanner.stopCamera();
		scanner.startCamera();

		// Counters are filled at once rather than waiting for the first broadcast. The text views
		// exist because onActivityCreated runs before onResume.
		setCounters();
		Context c = getContext();
		if (c != null) {
			c.registerReceiver(countUpdatedReceiver, new IntentFilter(c.getPackageName() + ".checkin_count_updated"));
		}

		autoRefresh = true;
		// Posting without delay runs the first count request immediately; the runnable then
		// repeats every 30000 ms until autoRefresh is cleared.
		handler.post(getCheckinCount);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (scanner != null) scanner.stopCamera();

		Context c = getContext();
		// Uses the same null check as the registration in onResume, so the receiver is only
		// unregistered on the path where it was registered.
		if (c != null) c.unregisterReceiver(countUpdatedReceiver);

		autoRefresh = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (scanner != null) scanner.stopCamera();
	}

	/**
	 * Serves a fixed list of fragments built once, so the page count is 1 or 2 for the fragment's
	 * lifetime.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<FragmentWithTitle> fragments;

		public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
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

	private class FragmentWithTitle {
		public FragmentWithTitle(Fragment fr, String title) {
			this.fr = fr;
			this.title = title;
		}
		public Fragment fr;
		public String title;
	}

	/**
	 * Builds a CheckinUtil for this fragment's parenttype and parentid and writes three counts.
	 * The "total" view shows the checked-in count and the "in" view shows the currently-in count.
	 * Requires the text views set in onActivityCreated.
	 */
	private void setCounters() {

		CheckinUtil util = new CheckinUtil(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
		int in = util.getCheckedInCount();
		int out = util.getCheckedOutCount();
		int currentlyin = util.getCurrentlyInCount();

		// String concatenation turns each int into its text, for example 12 becomes "12".
		checkins_total.setText(""+in);
		checkins_in.setText(""+currentlyin);
		checkins_out.setText(""+out);


	}

	@Override
	public void handleResult(Result rawResult) {
		int page = mViewPager.getCurrentItem();

		switch (page) {
			case 0:
				checkinFragment.handleResult(rawResult);
				break;
			case 1:
				checkoutFragment.handleResult(rawResult);
				break;
		}

		// This Handler is created on the calling thread and posts the delayed restart there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && scanner != null) {
					scanner.stopCamera();
					scanner.startCamera();
				}
			}
		}, 2000);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(final int position, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(final int position) {
		// A change made from code is consumed here, so it does not trigger the dialog.
		if (codeChange) {
			codeChange = false;
		} else {
			// A user-driven change shows a dialog that cannot be cancelled. OK keeps the new page,
			// and No returns to the other page.
			new AlertDialog.Builder(getActivity())
					.setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure", R.string.Are_you_sure))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							codeChange = true;
							// Example: the user swipes to page 1 and presses No. codeChange
							// becomes true and setCurrentItem(0) fires onPageSelected(0), which
							// clears the flag without showing the dialog again.
							mViewPager.setCurrentItem(position == 1 ? 0 : 1);
						}

					}).show();
		}
	}

}
