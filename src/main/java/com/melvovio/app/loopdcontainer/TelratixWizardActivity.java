/*
 * Two-page onboarding wizard built on a ViewPager. Page 0 asks for coarse and fine location; page
 * 1 opens the access-code screen and finishes. The activity is its own page-change listener:
 * setupViewpager builds a row of marker images, and onPageSelected marks the current one active.
 * onRequestPermissionsResult moves to page 1 when the first grant result is granted, and next
 * either moves forward one page or, on the last page, calls AppLauncherUtil.open.
 */
package com.melvovio.app.loopdcontainer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;
import com.melvovio.naseba7855.R;

public class TelratixWizardActivity extends TCActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewpagerAdapater adapter;

    /**
     * Request code that links the requestPermissions call on page 0 to onRequestPermissionsResult.
     */
    private int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle b) {
        setContentView(R.layout.layout_telratix_wizard);
        super.onCreate(b);

        init();
    }

    public void init() {
        setupViewpager();
    }

    public void setupViewpager() {
        viewPager = (ViewPager)findViewById(R.id.viewerpager);
        adapter = new ViewpagerAdapater();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        LinearLayout markers = (LinearLayout)findViewById(R.id.markerholder);
        markers.removeAllViews();

        // Markers are built only for more than one page; with the adapter's fixed count of 2 this
        // makes two images, and the first is active.
        if(adapter.getCount() > 1) {
            for(int i = 0;i < adapter.getCount();i++) {
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Layout margins are in pixels, so the markers sit 4 px apart whatever the screen
                // density.
                lp.leftMargin = 2;
                lp.rightMargin = 2;
                iv.setLayoutParams(lp);

                iv.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                markers.addView(iv);
            }
        }
    }

    public void next(View v) {
        // The last index is getCount() - 1, which is 1 here.
        if(viewPager.getCurrentItem() == adapter.getCount() - 1) {
            AppLauncherUtil.open(this, getIntent());
        }
        else{
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION)
        {
            // Only the first result is checked, which is coarse location because it comes first in
            // the requested array; granting coarse alone is enough to move on.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewPager.setCurrentItem(1,true);
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        // Repaints every marker: the one at position is active and the rest inactive. With a
        // single page no markers exist, so the loop does nothing.
        LinearLayout markers = (LinearLayout)findViewById(R.id.markerholder);
        int len = markers.getChildCount();
        for(int i = 0;i < len;i++) {
            ImageView iv = (ImageView)markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * Fixed two-page adapter; each page inflates the same screen layout and is filled by position.
     */
    public class ViewpagerAdapater extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Assumes the pager passes itself as the container, which it does when this adapter is
            // set on a ViewPager.
            ViewPager v = (ViewPager)collection;
            View view = View.inflate(getApplicationContext(), R.layout.telratix_container_wizard_screen, null);

            TelratixContainerButton button = (TelratixContainerButton)view.findViewById(R.id.button);
            TextView label = (TextView)view.findViewById(R.id.label);
            ImageView image = (ImageView)view.findViewById(R.id.image);

            if(position == 0) {
                Localization.setText(view, R.id.label, "wizard_label_allow_location");
                Localization.setText(button, "wizard_action_allow_location");

                image.setImageResource(R.drawable.telratix_wizard_location);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Permission is requested if either location permission is missing; when
                        // both are already held, the wizard jumps straight to page 1.
                        if (ContextCompat.checkSelfPermission(TelratixWizardActivity.this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(TelratixWizardActivity.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(TelratixWizardActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION);
                        } else {
                            viewPager.setCurrentItem(1, true);
                        }
                    }
                });
            }
            else if(position == 1) {
                Localization.setText(view, R.id.label, "wizard_label_ready");
                Localization.setText(button, "wizard_action_ready");

                image.setImageResource(R.drawable.telratix_wizard_go);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishing removes the wizard, so Back from the access-code screen does
                        // not return to it.
                        startActivity(new Intent(getApplicationContext(), TelratixAccessCodeActivity.class));
                        finish();
                    }
                });
            }

            v.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a plain identity check
            // matches page and key.
            View _view = (View)object;
            return view == _view;
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
