/*
 * Supplies the common lifecycle for list screens. onViewCreated builds the loading dialog and sets
 * the action bar from the arguments, and onStart applies the font to the view tree. While the
 * screen is resumed, onResume registers whichever network listeners a subclass has set and onPause
 * unregisters them. onDestroyView drops the dialog, so subclasses must check loading for null
 * before using it.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;

/**
 * The ListFragment counterpart of BaseFragment for module screens that are a list: title from the
 * "title" argument, a loading dialog, the network listeners while resumed (each called once with
 * a null Intent for the current state) and results handed to BaseActivity.
 */
public abstract class BaseListFragment extends ListFragment {

	@Nullable
	protected View v;
	protected boolean retained;
	@Nullable
	public ProgressDialog loading;

	/**
	 * Subclasses assign these. Each non-null one is registered under the action of the package
	 * name, a dot and the receiver's constant; for package p, that is "p." + NETWORK_CONNECTED.
	 */
	protected BroadcastReceiver networkChangedOnlineListener;
	protected BroadcastReceiver networkChangedOfflineListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new dialog is made for each view and set back to null in onDestroyView, so it never
		// outlives the view it was made for.
		loading = new ProgressDialog(getActivity());
		loading.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", com.paging.listview.R.string.loading));
		loading.setCancelable(false);

		Bundle arguments = getArguments();
		if (arguments != null && getActivity() instanceof AppCompatActivity) {
			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (ab != null) {
				// The title is only changed when the argument is present; otherwise the bar keeps
				// whatever title it had.
				if (arguments.getString(BaseFragment.KEY_TITLE) != null) {
					ab.setDisplayShowTitleEnabled(true);
					ab.setTitle(arguments.getString(BaseFragment.KEY_TITLE));
				}
				// When the argument is absent, the up arrow is shown by default.
				ab.setDisplayHomeAsUpEnabled(arguments.getBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, true));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getView() instanceof ViewGroup) {
			// The root view is passed only when it is a ViewGroup, so a plain View root is
			// skipped.
			UI.setFont((ViewGroup) getView());
		}
	}

	@Nullable
	public String getTitle() {
		return getArguments().getString(BaseFragment.KEY_TITLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Context c = getContext();
		if (c == null) return;

		String packagename = c.getPackageName();
		if (networkChangedOnlineListener != null) {
			c.registerReceiver(networkChangedOnlineListener, new IntentFilter(packagename + "." + NetworkChangeReceiver.NETWORK_CONNECTED));
		}
		if (networkChangedOfflineListener != null) {
			c.registerReceiver(networkChangedOfflineListener, new IntentFilter(packagename + "." + NetworkChangeReceiver.NETWORK_DISCONNECTED));
		}

		// Only the listener for the current state is called directly, with a null Intent, so
		// listeners must accept a null Intent.
		BroadcastReceiver current = NetworkChangeReceiver.isOnline(c) ? networkChangedOnlineListener : networkChangedOfflineListener;
		if (current != null) {
			current.onReceive(c, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Context c = getContext();
		if (c == null) return;

		// Both listeners go through one loop, and unset ones are skipped.
		for (BroadcastReceiver receiver : new BroadcastReceiver[]{networkChangedOnlineListener, networkChangedOfflineListener}) {
			if (receiver != null) {
				try {
					c.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					// Set after onResume, so never registered.
				}
			}
		}
	}

	public void setResult(int resultCode, Intent data) {
		FragmentActivity a = getActivity();
		// When the host is not a BaseActivity, the result is dropped.
		if (a instanceof BaseActivity) {
			((BaseActivity) a).setFragmentResult(resultCode, data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		loading = null;
	}
}
