/*
 * Hosts one module fragment in contentbox1, picked from the launching intent, and an ad fragment
 * in the ads container. It forwards back presses, activity results and permission results to
 * whichever fragment sits in contentbox1. Fragments pass results back through setFragmentResult,
 * which parks resultCode and data here. onBackStackChanged then delivers them to the fragment that
 * becomes top when the back stack shrinks. count keeps the previous back stack size so each change
 * can be told apart as a push or a pop.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

public class BaseActivity extends TCActivity implements FragmentManager.OnBackStackChangedListener {

	private int requestCode;
	/**
	 * -1 marks "no pending result"; onBackStackChanged delivers only when this differs from -1 or
	 * data is set, then resets both.
	 */
	private int resultCode = -1;
	@Nullable
	private Intent data;
	/**
	 * Back stack entry count seen at the previous change, compared with the current count to
	 * detect push versus pop.
	 */
	private int count;

	@Nullable protected AdFragment adFragment;



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is intentionally not saved.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The soft input mode is applied before super.onCreate, so the window resizes for the
		// keyboard whenever the intent carries this extra.
		if(getIntent().hasExtra("adjustResize")) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);

		if(adFragment == null || adFragment.isHidden() || adFragment.isDetached()) {
			adFragment = AdFragment.newInstance();
		}

		getSupportFragmentManager().addOnBackStackChangedListener(this);


		//Open module
		if (getIntent().hasExtra("clazz")) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (ft != null) {
					// The module fragment is added only when the layout has contentbox1 and
					// Navigation resolves a fragment from the intent; otherwise the container
					// stays empty.
					if (findViewById(R.id.contentbox1) != null) {
						Fragment f = Navigation.getFragment(this, getIntent());
						if (f != null)
							ft.replace(R.id.contentbox1, f)
							.commit();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCApplication.activityResumed(this);

		if (getIntent().hasExtra("clazz")) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (ft != null) {
					// Ads go into R.id.ads only for module activities (those with "clazz") and
					// only when ads are not restricted to the drawer; commitAllowingStateLoss
					// keeps the commit from throwing if state was already saved.
					if (!AdHelper.showAdsInDrawerOnly()) {
						if(adFragment == null || adFragment.isHidden() || adFragment.isDetached()) {
							adFragment = AdFragment.newInstance();
						}
						ft.replace(R.id.ads, adFragment).commitAllowingStateLoss();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		TCApplication.activityPaused();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (fr instanceof BaseFragment) {
			BaseFragment temp = (BaseFragment) fr;
			// A true return means the fragment consumed the back press, so the activity does not
			// pop or finish.
			Boolean temp2 = temp.onBackPressed();

			if (temp2) {
				return;
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * The result is set on the activity for its caller and also kept as a pending fragment result
	 * for the next back stack pop.
	 */
	public void setFragmentResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		this.resultCode = resultCode;
		this.data = data;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if(f != null) f.onActivityResult(requestCode, resultCode, data);
		
		// Codes 245 and 415 are re-sent as this activity's own result before finishing, so a chain
		// of BaseActivity instances unwinds one after another.
		if(resultCode == 245){
			setResult(245, data);
			finish();
			
		}else if(resultCode == 415){
			setResult(415, data);
			finish();
			
		}
	}

	@Override
	public void onBackStackChanged() {
		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		int currentcount = getSupportFragmentManager().getBackStackEntryCount();
		// Example: count 1, current 2 is a push, so only the new top fragment's "requestCode"
		// argument is recorded. Current 1 is a pop: the pending result goes out with the code
		// remembered from the popped fragment, is cleared, and then the now-top fragment's code is
		// read. Both branches read fr.getArguments(), so the fragment in contentbox1 needs
		// arguments.
		if(currentcount > count){
			requestCode = fr.getArguments().getInt("requestCode");
		}else{
			// Deliver a pending fragment result to the fragment that is now on top
			if(resultCode != -1 || data != null)
				fr.onActivityResult(requestCode, resultCode, data);
			resultCode = -1;
			data = null;
			requestCode = fr.getArguments().getInt("requestCode");
		}
		count = currentcount;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (fr != null) {
			fr.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Nullable
	public AdFragment getAdFragment() {
		return adFragment;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adFragment = null;
	}
}
