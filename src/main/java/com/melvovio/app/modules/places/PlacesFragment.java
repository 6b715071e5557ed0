/*
 * Hosts two tabs, a list and a map of places, and keeps their category filter in step. On first
 * setup it reads the parent id, an optional group id, the exhibitor id and coordinates from its
 * arguments, then builds both child fragments with the same values and attaches them to a pager
 * with a tab strip. The filter menu item, shown only when categories exist, opens a filter screen.
 * Its result is pushed to both children through update. Location permissions are requested here
 * and their result is forwarded to both children.
 */
package com.melvovio.app.modules.places;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.filter.FilterFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends BaseFragment {

	private double lat;
	private double lon;
	private String exhibitorid;
	/**
	 * Used when the arguments carry no parentid.
	 */
	private String parentid = "0";
	private ArrayList<String> checkeditems;
	/**
	 * Menu item id for the filter action.
	 */
	private final int FILTER = 41;
	/**
	 * Request code for the location permission request.
	 */
	private final int REQUEST_PERMISSIONS = 185;

	private PlaceListFragment listFragment;
	private PlaceMapFragment mapFragment;

	@Override
	public void onResume() {
		super.onResume();
		// Reports a page view for the launcher id taken from the arguments, which must be present.
		Bundle b = getArguments();
		MixpanelHandler.INSTANCE.trackPageView("launcher", b.getString("launcherid", null));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Categories are groups whose parent is the group named 'placescategories'; with none, no
		// filter item is added.
		List<TCObject> pois = DB
				.getQueryFromDb("SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name");
		if (pois.size() > 0) {
			MenuItem i = menu.add(
					0,
					FILTER,
					0,
					Localization.getStringByName(getActivity(),
							"place_action_filter", R.string.filter));
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			i.setIcon(UI.getColorOverlay(getActivity(), R.drawable.filter, LO.getLo("navigationColor")));
		}
	}


	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case FILTER:
				filter();
				break;
		}

		// The selection still goes to the superclass, including after the filter screen has been
		// opened.
		return super.onOptionsItemSelected(item);
	}

	public void filter() {
		ArrayList<String> items = new ArrayList<>();
		List<TCObject> list = DB
				.getQueryFromDb("SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name");
		for (TCObject o : list) {
			items.add(o.get("name"));
		}

		Intent intent = new Intent();
		// The filter screen gets every category name, plus the current selection when there is
		// one.
		intent.putStringArrayListExtra("null", items);
		if (checkeditems != null) {
			intent.putStringArrayListExtra("checkeditems", checkeditems);
		}
		Navigation.openForResult(getActivity(), intent, Navigation.FILTER,
				Localization.getStringByName(getActivity(), "place_action_filter", R.string.filter), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(FilterFragment.RESULTS);
			checkeditems = results;
			listFragment.update(results);
			mapFragment.update(results);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once; a reused view is detached from its old parent and marks the
		// fragment retained, so onActivityCreated skips setup.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			retained = true;
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!retained) {
			Bundle b = getArguments();
			parentid = b.getString("parentid", parentid);
			// A groupid starts the filter with that group's name; for example, the id of a group
			// named "Food" gives checkeditems ["Food"].
			if (b.getString("groupid") != null) {
				checkeditems = new ArrayList<>();
				checkeditems.add(DB.getFirstObject("groups", "id",
						b.getString("groupid")).get("name"));
			}

			exhibitorid = b.getString("exhibitorid");
			lat = b.getDouble("lat");
			lon = b.getDouble("lon");

			listFragment = PlaceListFragment.newInstance(parentid, checkeditems);
			mapFragment = PlaceMapFragment.newInstance(parentid, exhibitorid, lat, lon, checkeditems);

			PlacesFragment.SectionsPagerAdapter mSectionsPagerAdapter = new PlacesFragment.SectionsPagerAdapter(getChildFragmentManager());

			ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
			tabs.setShouldExpand(true);
			tabs.setViewPager(mViewPager);

			View container = getView().findViewById(R.id.tabscontainer);
			// Opening for an exhibitor shows the map tab first.
			if (exhibitorid != null)
				mViewPager.setCurrentItem(1);
			container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
			tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
			tabs.setTextColor(LO.getLo("topTabTextColor"));

			// Both location permissions are requested if either one is missing.
			if (ContextCompat.checkSelfPermission(
					getActivity(),
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(
					getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat
						.requestPermissions(
								getActivity(),
								new String[]{
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_PERMISSIONS);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Both children get the result so each can turn on location features.
		listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Serves the two prebuilt fragments by position: 0 is the list, 1 is the map, and any other
	 * position gives null.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Nullable
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return listFragment;
				case 1:
					return mapFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Nullable
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return Localization.getStringByName(getActivity(), "place_label_list", R.string.venuetab1);
				case 1:
					return Localization.getStringByName(getActivity(), "place_label_map", R.string.venuetab2);
			}
			return null;
		}
	}
}
