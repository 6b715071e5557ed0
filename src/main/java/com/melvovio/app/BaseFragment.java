/*
 * Base for module fragments. It builds the action bar title or logo and a loading dialog, watches
 * network state while resumed, passes results to BaseActivity and completes pending permission
 * requests. onViewCreated reads title, showHomeAsUp and loggingpath from the arguments; path is
 * later used by onResume for analytics. onResume finishes the activity when no event id is set,
 * apart from a few exempt fragment types. Otherwise it registers receivers, logs the path and
 * fires the network listener that matches current connectivity; onPause unregisters those
 * listeners. Subclasses assign the listeners and add to requestedPermissions before asking for a
 * permission.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.paging.listview.R;
import com.melvovio.app.modules.launcher.EventLauncherListFragment;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.modules.webview.WebViewFragment;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Iterator;

abstract public class BaseFragment extends Fragment {
	@NonNull
	public static String KEY_TITLE = "title";
	@NonNull
	public static String KEY_SHOW_HOME_AS_UP = "showHomeAsUp";

	@NonNull
	public ArrayList<RequestPermissionObject> requestedPermissions = new ArrayList<>();
	public final int REQUEST_PERMISSIONS_PDF = RequestPermissionObject.PDF;
	@Nullable
	public ProgressDialog loading;
	@NonNull
	public Handler closeLoadingHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(final Message msg) {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			return false;
		}
	});
	@Nullable
	protected View v;

	/**
	 * Both listeners are null unless a subclass sets them; null listeners are neither registered
	 * nor invoked.
	 */
	protected BroadcastReceiver networkChangedOnlineListener;
	protected BroadcastReceiver networkChangedOfflineListener;
	protected boolean retained;
	private boolean isChildFragment;

	/**
	 * Marks this fragment as a child fragment, so it leaves the action bar untouched.
	 */
	public void setAsChildFragment () {
		isChildFragment = true;
	}

	@Nullable private String path;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// --	If there are arguments (given on creation of the fragment) evaluate them
		String title = "";
		boolean showHomeAsUp = true;
		path = "";

		{
			Bundle bundle = getArguments();
			if (bundle != null) {
				title = bundle.getString(KEY_TITLE);
				showHomeAsUp = bundle.getBoolean(KEY_SHOW_HOME_AS_UP, true);
				path = bundle.getString("loggingpath");
			}
		}

		// --	Initialize the loading-dialog
		loading = new ProgressDialog(getActivity());
		loading.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		loading .setCancelable(false);

		// --	Set up the actionbar
		if (!isChildFragment) {
			ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();

			// A null title is replaced by the app name from DB only when no navbarTitleImage
			// drawable exists and App.id is set and not "0"; otherwise it stays null for the logo
			// branch.
			if (title == null) {
				if (LO.getLoDrawable(getActivity(), "navbarTitleImage") == null) {
					if (App.id != null && !(App.id.equals("0"))) {
						title = DB.getFirstObject("app", "id", App.id).get("name");
					}
				}
			}

			if (ab != null) {
				ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));

				if (title != null) {
					ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));
					ab.setDisplayShowTitleEnabled(true);
					ab.setTitle(title);
				} else if (LO.getLoDrawable(getActivity(), "navbarTitleImage") != null && ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap() != null) {
					Bitmap bg = LO.getNavbarBackground(getActivity());
					TypedValue tv = new TypedValue();
					int height = 0;
					if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						height = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
					}
					// Falls back to 48dp when the theme attribute cannot be resolved or resolves
					// to zero.
					if (height == 0) {
						height = Converter.convertDpToPixel(48, getActivity()); // Use default
					}

					int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
					Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(result);

					Bitmap newBg = Bitmap.createScaledBitmap(bg, width, height, true);
					canvas.drawBitmap(newBg, 0, 0, null);

					int margin = 10;

					Bitmap logo = ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap();
					double ratio = ((double) height / (double) logo.getHeight());
					int logoWidth = (int) (logo.getWidth() * ratio);

					// Width loses 2*margin and height loses margin; the y offset of margin/2
					// leaves 5 px above and below the logo.
					Bitmap scaled = Bitmap.createScaledBitmap(logo, logoWidth - (2 * margin), height - margin, true);
					canvas.drawBitmap(scaled, (canvas.getWidth() - scaled.getWidth()) / 2, margin / 2, null);

					ab.setBackgroundDrawable(new BitmapDrawable(getResources(), result));

					ab.setDisplayShowTitleEnabled(false);
				} else {
					ab.setTitle(DB.getFirstObject("app", "id", App.id).get("name"));
				}
				ab.setDisplayHomeAsUpEnabled(showHomeAsUp);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation goes through the activity's back handling, which BaseActivity first
			// offers to this fragment's onBackPressed.
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Nullable
	public String getTitle() {
		// Reads the same key as KEY_TITLE and needs the fragment to have arguments.
		return getArguments().getString("title");
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean shouldRegisterReceivers = true;
		// When the loopdapp flag is set and no event id exists, onResume does nothing at all.
		// Without that flag, a missing event id finishes the activity for every fragment except
		// the three exempt types.
		if (getContext() != null && getContext().getResources().getBoolean(com.melvovio.naseba7855.R.bool.loopdapp) && StringUtil.isNullOREmpty(Event.getInstance().getId())) {
			shouldRegisterReceivers = false;
		}
		if (shouldRegisterReceivers){
			if (StringUtil.isNullOREmpty(Event.getInstance().getId()) && !(this instanceof EventLauncherListFragment)
					&& !(this instanceof WebViewFragment)
					&& !(this instanceof SettingsFragment)) {
				if (getActivity() != null) {
					Log.v("Aventri", "Fragment closed, permission revoke");
					getActivity().finish();
				}
			} else {
				Context c = getContext();
				if (c != null) {
					// Registers whatever receiver onMessageReceived holds at this point, so a
					// subclass must replace it before onResume.
					PubnubUtil.registerReceiver(c, "TC.PUBNUB.message_received", onMessageReceived);

					if (path != null) {
						TCAnalytics.log(c, path, "", Event.getInstance().getId());
					}

					String packagename = c.getPackageName();
					if (networkChangedOnlineListener != null) {
						c.registerReceiver(networkChangedOnlineListener, new IntentFilter(packagename + "." + NetworkChangeReceiver.NETWORK_CONNECTED));
					}

					if (networkChangedOfflineListener != null) {
						c.registerReceiver(networkChangedOfflineListener, new IntentFilter(packagename + "." + NetworkChangeReceiver.NETWORK_DISCONNECTED));
					}

					// The current connectivity is pushed straight to the matching listener with a
					// null intent, so listeners must accept null.
					if (NetworkChangeReceiver.isOnline(c)) {
						if (networkChangedOnlineListener != null) {
							networkChangedOnlineListener.onReceive(c, null);
						}
					} else {
						if (networkChangedOfflineListener != null) {
							networkChangedOfflineListener.onReceive(c, null);
						}
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Context c = getContext();
		if (c != null) {
			// unregisterReceiver throws when the receiver was never registered, as happens when
			// onResume returned early, so each call is guarded on its own.
			try {
				if (networkChangedOnlineListener != null) {
					c.unregisterReceiver(networkChangedOnlineListener);
				}
			} catch (Exception e) {
				// Not registered
			}

			try {
				if (networkChangedOfflineListener != null) {
					c.unregisterReceiver(networkChangedOfflineListener);
				}
			} catch (Exception e) {
				// Not registered
			}
		}
	}

	@NonNull
	protected BroadcastReceiver onNewMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent i) {
		}
	};

	@NonNull
	protected BroadcastReceiver onMessageReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent i) {
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		View v = getView();
		if (v != null && v instanceof ViewGroup) {
			// --	Set API specified font.
			UI.setFont((ViewGroup) getView());
		}
	}

	/**
	 * Default false lets BaseActivity handle the back press; subclasses return true to consume it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Works only inside a BaseActivity; in any other host the result is dropped.
	 */
	public void setResult(int resultCode, Intent data) {
		FragmentActivity a = getActivity();

		if (a != null && a instanceof BaseActivity) {
			((BaseActivity) a).setFragmentResult(resultCode, data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The dialog is recreated in onViewCreated, so it is null only between view destruction
		// and the next view creation.
		loading = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked. Every entry with the code is removed, and the
		// extra comes from the last match. An empty extra means nothing is launched.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			String extra = "";

			Iterator<RequestPermissionObject> i = requestedPermissions.iterator();
			while (i.hasNext()) {
				RequestPermissionObject rpo = i.next();
				if (rpo.getRequestCode() == requestCode) {
					extra = rpo.getExtra();
					i.remove();
				}
			}

			if (!StringUtil.isNullOREmpty(extra)) {
				if (requestCode == REQUEST_PERMISSIONS_PDF) {
					Actions.openPDF(getActivity(), extra);

				} else if (requestCode == RequestPermissionObject.CALL_PHONE) {
					// ACTION_CALL needs CALL_PHONE itself, so the permission is checked again
					// before starting the call with the stored tel: URI.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(extra)));
					}
				}
			}
		}
	}

	/**
	 * Pairs a request code (PDF 80 or CALL_PHONE 81) with its payload; the one-argument
	 * constructor stores "", which makes a grant do nothing.
	 */
	public static class RequestPermissionObject {
		public static final int PDF = 80;
		public static final int CALL_PHONE = 81;

		private int requestCode;
		private String extra;

		public RequestPermissionObject (int requestCode) {
			this(requestCode, "");
		}

		public RequestPermissionObject (int requestCode, String extra) {
			this.extra = extra;
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public String getExtra() {
			return extra;
		}
	}
}
