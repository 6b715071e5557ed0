/*
 * Shows places as clustered markers on a map: either all places under one parent, or only those in
 * the chosen category groups, plus an optional extra marker at a given position. newInstance packs
 * the parent id, extra marker id, coordinates and category list into arguments, and onCreate reads
 * them back. onActivityCreated adds a retained child map fragment, whose own onActivityCreated
 * calls setupMap, which waits for the map, configures it and starts a LoadMap task. LoadMap
 * removes old markers on the UI thread, queries the database in the background, then adds markers
 * and moves the camera. The markers table links each marker to its place id for info-window taps,
 * and update restarts loading when the filter changes.
 */
package com.melvovio.app.modules.places;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.IconProvider;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;
import pl.mg6.android.maps.extensions.impl.DelegatingGoogleMap;

public class PlaceMapFragment extends Fragment
		implements GoogleMap.OnInfoWindowClickListener {

	/**
	 * Root container built once; its id R.id.mapview is the slot the child map fragment is placed
	 * in.
	 */
	private FrameLayout v;
	/**
	 * Set when onCreateView returns an existing view, so onActivityCreated does not add the map
	 * fragment a second time.
	 */
	private boolean retained;
	private SupportMapFragment mapFragment;
	private double lat;
	private double lon;
	private String exhibitorid;
	/**
	 * Null until onMapReady runs, and set back to null when the child map view is destroyed; the
	 * background task polls it before loading.
	 */
	@Nullable
	private GoogleMap map;
	private String parentid;
	@Nullable
	private ArrayList<String> checkeditems;
	/**
	 * Links each marker on the map to its place id; emptied and refilled by each LoadMap run and
	 * read by onInfoWindowClick.
	 */
	@NonNull
	private HashMap<Marker, String> markers = new HashMap<>();
	/**
	 * Latest load task, kept so update can cancel it while it is still running.
	 */
	private LoadMap loadMap;

	@NonNull
	public static PlaceMapFragment newInstance(String parentid, String exhibitorid, double lat, double lon, ArrayList<String> checkeditems) {
		PlaceMapFragment f = new PlaceMapFragment();
		Bundle args = new Bundle();
		args.putString("parentid", parentid);
		args.putString("exhibitorid", exhibitorid);
		args.putDouble("lat", lat);
		args.putDouble("lon", lon);
		args.putStringArrayList("checkeditems", checkeditems);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			parentid = args.getString("parentid");
			exhibitorid = args.getString("exhibitorid");
			lat = args.getDouble("lat");
			lon = args.getDouble("lon");
			checkeditems = args.getStringArrayList("checkeditems");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// On a later call the same view is reused; it is detached from its old parent first,
		// because a view can have only one parent.
		if (v == null) {
			v = new FrameLayout(getActivity());
			v.setId(R.id.mapview);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	/**
	 * The filter is also written into the arguments, so a recreated fragment reads it in onCreate.
	 * A non-null list is sorted in place and always reloads; null reloads only when a filter was
	 * set before, so clearing an empty filter does nothing.
	 */
	public void update(@Nullable ArrayList<String> checkeditems) {
		if (getArguments() != null) {
			getArguments().putStringArrayList("checkeditems", checkeditems);
		}
		if (checkeditems != null) {
			this.checkeditems = checkeditems;
			Collections.sort(this.checkeditems);
			// cancel(true) interrupts the worker, so a task still polling for the map returns at
			// once, and a cancelled task skips onPostExecute and adds no markers.
			if (loadMap != null && loadMap.getStatus() == AsyncTask.Status.RUNNING)
				loadMap.cancel(true);
			loadMap = new LoadMap();
			loadMap.execute();
		} else if (checkeditems == null && this.checkeditems != null) {
			this.checkeditems = checkeditems;
			if (loadMap != null && loadMap.getStatus() == AsyncTask.Status.RUNNING)
				loadMap.cancel(true);
			loadMap = new LoadMap();
			loadMap.execute();
		}
	}

	/**
	 * Map fragment that holds a reference to its owner: it starts setupMap once its activity
	 * exists, and clears the owner's map when its view goes away, which makes later loads wait
	 * again.
	 */
	public static class MySupportMapFragment extends SupportMapFragment {
		PlaceMapFragment fragment;

		@NonNull
		public static MySupportMapFragment newInstance(PlaceMapFragment fragment) {
			MySupportMapFragment mapFragment = new MySupportMapFragment();
			mapFragment.fragment = fragment;
			return mapFragment;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (fragment != null)
				fragment.setupMap();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			if (fragment != null)
				fragment.map = null;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skipped for a reused view, because the retained map fragment is already in place.
		if (!retained) {
			mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.mapview);
			if (mapFragment == null) {
				mapFragment = MySupportMapFragment.newInstance(this);
				// Retaining the map fragment keeps it across configuration changes, which is why
				// it is added only when none is found.
				mapFragment.setRetainInstance(true);
				getChildFragmentManager().beginTransaction()
						.replace(R.id.mapview, mapFragment).commit();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Whatever the request code, the location layer is turned on if either location permission
		// is now held and the map exists.
		if (ContextCompat.checkSelfPermission(
				getActivity(),
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(
				getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (map != null)
				map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Needs mapFragment to be set; onActivityCreated does that before the child fragment can call
	 * back here.
	 */
	private void setupMap() {
		mapFragment.getExtendedMapAsync(new SupportMapFragment.OnExtendedMapReadyCallback() {

			@Override
			public void onMapReady(DelegatingGoogleMap m) {
				if (m != null) {
					map = m;
					if (ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						map.setMyLocationEnabled(true);

					// Close markers are grouped into clusters whose icons come from IconProvider,
					// and markers are added to the map as they come into view.
					map.setClustering(new ClusteringSettings().clusterSize(180)
							.addMarkersDynamically(true)
							.iconDataProvider(new IconProvider(getActivity())));

					map.getUiSettings().setZoomControlsEnabled(true);

					// Starting view at a fixed point and zoom 7, kept until LoadMap moves the
					// camera.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.7225468336323, 4.5263671875), 7));

					map.setOnInfoWindowClickListener(PlaceMapFragment.this);

					// The first load is started only here, once the map exists, so the task does
					// not wait on a missing map.
					loadMap = new LoadMap();
					loadMap.execute();
				}
			}
		});
	}

	/**
	 * A tap on the extra marker for exhibitorid opens nothing; a tap on any other marker opens the
	 * detail screen for that marker's place id.
	 */
	@Override
	public void onInfoWindowClick(Marker m) {
		String id = markers.get(m);
		if (exhibitorid == null || !id.equals(exhibitorid)) {
			Intent intent = new Intent();
			intent.putExtra("id", markers.get(m));
			Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL,
					Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));
		}
	}

	private class LoadMap extends AsyncTask<Void, Void, Void> {
		/**
		 * Bounds of every collected position, built in the background and used afterwards to fit
		 * the camera.
		 */
		LatLngBounds.Builder b;
		private List<Options> opt;
		private FastImageLoader fil;
		@NonNull
		private HashSet<String> ids = new HashSet<>();

		protected void onPreExecute() {
			super.onPreExecute();

			fil = new FastImageLoader(getActivity());
			// Old markers are removed on the UI thread before the reload, so repeated loads do not
			// stack duplicate markers.
			for (Map.Entry<Marker, String> ms : markers.entrySet()) {
				ms.getKey().remove();
			}
			markers.clear();
		}

		@Nullable
		@Override
		protected Void doInBackground(Void... params) {
			// wait until the map is ready
			while (map == null) {
				try {
					// Polls every 100 ms; if interrupted, the task ends without loading anything.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}

			// All place marker icons are fetched into the image cache first, so getOptions can
			// read them with getBitmap.
			List<TCObject> list = DB
					.getQueryFromDb("SELECT value FROM metavalues WHERE parentType == 'place' AND type == 'markericon'");
			for (TCObject o : list) {
				fil.downloadIfNotExists(o.get("value"));
			}

			// Without a filter, all places under parentid are loaded, skipping rows whose lat or
			// lon is stored as '0.000000'.
			if (checkeditems == null) {
				String query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' WHERE places.parentId == ? AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";
				Cursor c = DB.getDatabase().rawQuery(query, new String[]{String.valueOf(parentid)});

				opt = getOptions(c);
				c.close();
			} else {
				opt = new ArrayList<>();
				// With a filter, one query runs per category name and the results are appended in
				// list order, with ids removing repeats; an empty list gives no place markers.
				for (String s : checkeditems) {
					String query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";
					Cursor c = DB.getDatabase().rawQuery(query, new String[]{String.valueOf(s)});
					opt.addAll(getOptions(c));
					c.close();
				}
			}

			// The extra marker sits at the fragment's lat and lon and is titled with the
			// exhibitor's name, looked up with any "ex:" prefix stripped from the id and with HTML
			// removed.
			if (exhibitorid != null) {
				Bitmap b = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.marker_premium)).getBitmap();
				if (LO.getLoDrawable(getActivity(), "navigationMarker") != null)
					b = ((BitmapDrawable) LO.getLoDrawable(getActivity(),
							"navigationMarker")).getBitmap();

				opt.add(new Options(exhibitorid, new MarkerOptions().icon(
						BitmapDescriptorFactory.fromBitmap(b)).position(
						new LatLng(lat, lon)).title(
						Html.fromHtml(
								DB.getFirstObject("exhibitors", "id",
										exhibitorid.replace("ex:", ""))
										.get("name")).toString()), new LatLng(
						lat, lon)));
			}

			// The bounds include the extra marker as well as the places.
			b = new LatLngBounds.Builder();
			for (Options o : opt) {
				b.include(o.latLng);
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Nothing is drawn if the fragment has been detached in the meantime.
			if (getActivity() != null) {
				// With an extra marker, the camera zooms to it at level 10. Otherwise it fits all
				// markers with 70 px padding, but only when there is at least one, because
				// building empty bounds throws.
				if (exhibitorid != null) {
					if (map != null)
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(lat, lon), 10));
				} else if (opt.size() > 0) {
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							b.build(), 70);
					if (map != null)
						map.animateCamera(cu);
				}
				for (Options o : opt) {
					if (map != null)
						markers.put(map.addMarker(o.options), o.id);
				}
			}
		}

		public class Options {
			public String id;
			public MarkerOptions options;
			public LatLng latLng;

			public Options(String id, MarkerOptions options, LatLng latLng) {
				this.id = id;
				this.options = options;
				this.latLng = latLng;
			}
		}

		@NonNull
		public List<Options> getOptions(@NonNull Cursor c) {
			List<Options> options = new ArrayList<>();

			int idindex = c.getColumnIndex("id");
			int indexlat = c.getColumnIndex("lat");
			int indexlon = c.getColumnIndex("lon");
			int indextitle = c.getColumnIndex("title");
			int metaindexmarker = c.getColumnIndex("marker");
			// Default icon: the marker_premium drawable, replaced by the "navigationMarker"
			// drawable when LO provides one.
			Bitmap b = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.marker_premium)).getBitmap();
			if (LO.getLoDrawable(getActivity(), "navigationMarker") != null)
				b = ((BitmapDrawable) LO.getLoDrawable(getActivity(),
						"navigationMarker")).getBitmap();

			if (c.moveToFirst()) {
				do {
					if (!ids.contains(c.getString(idindex))) {
						double x = c.getDouble(indexlat);
						double y = c.getDouble(indexlon);
						// A cached icon for the row's marker value wins over the default; a row
						// without a cached image gets the default icon.
						final Bitmap bm = fil.getBitmap(c
								.getString(metaindexmarker));
						final LatLng latLng = new LatLng(x, y);
						if (bm == null) {
							options.add(new Options(c.getString(idindex),
									new MarkerOptions()
											.icon(BitmapDescriptorFactory.fromBitmap(b))
											.position(latLng)
											.title(Converter
													.unicodeToString(Html
															.fromHtml(
																	c.getString(indextitle))
															.toString())),
									latLng));
						} else {
							options.add(new Options(c.getString(idindex),
									new MarkerOptions()
											.icon(BitmapDescriptorFactory.fromBitmap(bm))
											.position(latLng)
											.title(Converter
													.unicodeToString(Html
															.fromHtml(
																	c.getString(indextitle))
															.toString())),
									latLng));
						}

						// The id is recorded only after its options are added, so a repeat later
						// in this run is skipped.
						ids.add(c.getString(idindex));
					}
				} while (c.moveToNext());
			}

			return options;
		}

	}

}
