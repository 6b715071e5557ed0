/*
 * Shows a hybrid Google map with the user's position and a draggable car pin, plus a box giving
 * the distance and an estimated walking time from the user to the pin. Views are built once in
 * onActivityCreated, and a nested map fragment is added. When that map fragment's activity is
 * created it calls setupMap, which checks location permission, turns on the my-location layer and
 * registers the listeners. Location changes then feed updateInfo and a one-time camera fit. The
 * pin position is stored in SharedPreferences by saveMarker and read back by getMarker, so it
 * survives restarts.
 */
package com.melvovio.app.modules.findmy;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class FindMyFragment extends BaseFragment implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMarkerDragListener,
View.OnClickListener {

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSIONS = 185;
	private SupportMapFragment mapfragment;
	/**
	 * Becomes true after the first camera fit, so later location updates leave the camera where
	 * the user moved it.
	 */
	private boolean hasAutoZoomed;
	private View info;
	private TextView distance;
	private TextView time;
	/**
	 * Latest my-location fix; null until the first update, and while it is null the car button
	 * does nothing and the info box is not filled.
	 */
	private Location location;
	private Marker carMarker;

	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across calls; a reused view must be detached from its old parent first,
		// since Android rejects adding a view that already has one.
		if(v == null) {
			v = inflater.inflate(R.layout.layout_findmy, container, false);
		} else {
			if(v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A reused view already has its texts, backgrounds and listener, so setup runs only for a
		// freshly inflated view.
		if(!retained) {
			TCObject launcher = DB.getFirstObject("launchers", "id", getArguments().getString("launcherid"));
			TextView description = (TextView)getView().findViewById(R.id.description);
			if(launcher.has("description"))
				description.setText(launcher.get("description"));
			else
				description.setVisibility(View.GONE);
			
			ImageView add = (ImageView)getView().findViewById(R.id.car_button);
			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			drawable.getPaint().setColor(LO.getLo("navbarColor"));
			// On a white bar the default icon is tinted with the navigation colour via
			// UI.getColorOverlay.
			if(LO.getLo("navbarColor") == Color.WHITE)
				add.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.no_notes, LO.getLo("navigationColor")));
			add.setBackgroundDrawable(drawable);
			add.setOnClickListener(this);
			
			info = getView().findViewById(R.id.info);
			GradientDrawable infobg = new GradientDrawable();
			infobg.setColor(LO.getLo("navbarColor"));
			infobg.setCornerRadius((float)12);
			info.setBackgroundDrawable(infobg);
			
			distance = (TextView)getView().findViewById(R.id.distance);
			time = (TextView)getView().findViewById(R.id.time);

			// Looks for an existing map fragment in the activity first; only when none is found is
			// a new retained one placed in R.id.map through the child manager.
			mapfragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
			if(mapfragment == null) {
				mapfragment = MySupportMapFragment.newInstance(this);
				mapfragment.setRetainInstance(true);
				getChildFragmentManager().beginTransaction().replace(R.id.map, mapfragment).commit();
			}
		}
	}
	
	private void setupMap(){
		mapfragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				// Location is enabled if either coarse or fine permission is granted; only when
				// both are missing is the request made.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION},
							REQUEST_PERMISSIONS);
				} else {
					googleMap.setMyLocationEnabled(true);
					googleMap.setOnMyLocationChangeListener(FindMyFragment.this);
				}

				// The drag listener and map type are set whether or not permission was granted, so
				// a saved pin can still be shown and moved.
				googleMap.setOnMarkerDragListener(FindMyFragment.this);
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				if(getMarker() != null)
					setCarPin(getMarker());
				doAutoZoom();
			}
		});
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For this request code the map is fetched again and the permission re-checked; if neither
		// permission was granted the whole activity is closed.
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				mapfragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						if (ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED &&
								ContextCompat.checkSelfPermission(getActivity(),
										Manifest.permission.ACCESS_FINE_LOCATION)
										!= PackageManager.PERMISSION_GRANTED) {
							getActivity().finish();
						} else {
							googleMap.setMyLocationEnabled(true);
							googleMap.setOnMyLocationChangeListener(FindMyFragment.this);
						}
					}
				});
				break;

			default:
				break;
		}
	}
	
	public static class MySupportMapFragment extends SupportMapFragment {
		FindMyFragment fragment;
		
		/**
		 * Stores the parent directly because it is not yet attached when created.
		 */
		public static @NonNull MySupportMapFragment newInstance(FindMyFragment fragment){
			MySupportMapFragment f = new MySupportMapFragment();
			f.fragment = fragment;
			return f;
		}
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// After recreation the parent is taken from getParentFragment, replacing the reference
			// set in newInstance.
			if(getParentFragment() instanceof FindMyFragment)
				fragment = (FindMyFragment)getParentFragment();
			fragment.setupMap();
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}
	}

	@Override
	public void onClick(@NonNull View v) {
		if(v.getId() == R.id.car_button) {
			// Without a fix yet, a tap does nothing; otherwise the pin is drawn and saved at the
			// current position.
			if(location != null) {
				setCarPin(new LatLng(location.getLatitude(), location.getLongitude()));
				saveMarker(location.getLatitude(), location.getLongitude());
			}
		}
	}

	private void setCarPin(final @NonNull LatLng latlng) {
		mapfragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				// Removes the previous pin so only one car marker is on the map.
				if(carMarker != null)
					carMarker.remove();
				carMarker = googleMap.addMarker(new MarkerOptions()
					.position(latlng)
					.draggable(true)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pin)));
				updateInfo();
			}
		});
	}
	@Override
	public void onMyLocationChange(Location location) {
		this.location = location;
		updateInfo();
		doAutoZoom();
	}
	
	private void updateInfo() {
		LatLng latLng = getMarker();
		// Both a saved pin and a location fix are needed; otherwise the info box keeps whatever
		// visibility it already had.
		if(latLng != null && location != null) {
			info.setVisibility(View.VISIBLE);
			Location markerLocation = new Location((String)null);
			markerLocation.setLatitude(latLng.latitude);
			markerLocation.setLongitude(latLng.longitude);
			double meter = markerLocation.distanceTo(location);
			// The value is used as seconds below, i.e. a walking pace of 1.1 metres per second.
			double minute = meter/1.1;
			String string;
			// Above 1000 m the distance is cut to one decimal in km, e.g. 1567 m gives (int)15.67
			// = 15, then 1.5km; otherwise whole metres are shown.
			if(meter > 1000) {
				string = (int)(meter/100) / 10d + "km";
			} else {
				string = (int)meter + "m";
			}
			distance.setText(string);
			// For 1500 m, 1500/1.1 ≈ 1363.6, giving 22 and 43, shown as "22m 43s" with each part
			// zero-padded to two digits.
			int mn = (int)(minute/60);
			int ss = (int)(minute%60);
			string = (mn < 10 ? "0"+mn : ""+mn) + "m " + (ss < 10 ? "0"+ss : ""+ss) + "s";
			time.setText(string);
		}	 
	}

	private void doAutoZoom() {
		// Runs at most once, and only after a location fix; the bounds hold the user alone, or the
		// user and the pin.
		if(!hasAutoZoomed && location != null) {
			com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
			builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
			LatLng marker = getMarker();
			if(marker != null) {
				builder.include(marker);
			}
			// The 150 is the padding around the bounds, in pixels.
			final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);

			mapfragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {

					googleMap.moveCamera(cu);
				}
			});

			// Set right away, before the map callback moves the camera, so a second location
			// change cannot queue another fit.
			hasAutoZoomed = true;
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(@NonNull Marker marker) {
		saveMarker(marker.getPosition().latitude, marker.getPosition().longitude);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	
	private void saveMarker(double lat, double lon) {
		// Doubles are stored as their raw long bits because SharedPreferences has no double type;
		// commit writes synchronously.
		SharedPreferences pref = getActivity().getSharedPreferences(FindMyFragment.class.toString(), Activity.MODE_PRIVATE);
		pref.edit()
			.putLong("lat", Double.doubleToRawLongBits(lat))
			.putLong("lon", Double.doubleToRawLongBits(lon))
			.commit();
	}
	
	private LatLng getMarker() {
		SharedPreferences pref = getActivity().getSharedPreferences(FindMyFragment.class.toString(), Activity.MODE_PRIVATE);
		double lat = Double.longBitsToDouble(pref.getLong("lat", 0));
		double lon = Double.longBitsToDouble(pref.getLong("lon", 0));
		// A missing key reads as 0L, i.e. 0.0, so latitude and longitude both 0 mean no pin; a pin
		// saved exactly at 0,0 also reads as none.
		if(lat == 0 && lon == 0) return null;
		else return new LatLng(lat, lon);
	}
}
