/*
 * Shows a single-page pager that offers to turn on fingerprint login, coloured from the LO theme
 * values. Opening the screen records that the prompt has been shown. The button stores the enabled
 * flag, then returns RESULT_FINGERPRINT with the launching intent and closes the screen. Pressing
 * back returns the same result without storing the flag, so only the preference written by the
 * button tells the two outcomes apart.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;
import com.melvovio.naseba7855.R;

public class FingerprintActivity extends TCActivity {

    private int REQUEST_LOCATION = 1;
    private ViewpagerAdapater adapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_telratix_wizard_branded);
        super.onCreate(savedInstanceState);

        // The prompt counts as shown as soon as the screen is created, whether or not the user
        // enables fingerprint login.
        SharedPreferenceHelper.Fingerprint.setFingerprintPromtHasBeenShown(this,true);

        init();

    }

    public void init() {
        // The page background uses buttonBackgroundColor, which the pager page below reuses with
        // text and button colours swapped against it.
        findViewById(R.id.wrapper).setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        setupViewpager();
    }

    public void setupViewpager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        adapter = new ViewpagerAdapater();
        viewPager.setAdapter(adapter);
    }

    public class ViewpagerAdapater extends PagerAdapter {

        @Override
        public int getCount() {
            // There is only one page, so position is always 0 in instantiateItem.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Colours are inverted for the button: its text takes buttonBackgroundColor and its
            // fill takes textcolorButtons, so it reads as a light-on-dark or dark-on-light block
            // against the page.
            int textColor = LO.getLo("textcolorButtons");
            int buttonTintColor = LO.getLo("buttonBackgroundColor");
            ViewPager viewpager = (ViewPager) collection;
            View view = View.inflate(getApplicationContext(), R.layout.telratix_container_wizard_screen, null);

            TextView label = (TextView) view.findViewById(R.id.label);
            Localization.setText(view, R.id.label, "login_label_enable_touchid");
            label.setTextColor(textColor);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageResource(R.drawable.touch_id);
            image.setImageDrawable(UI.getColorOverlay(FingerprintActivity.this, R.drawable.touch_id, textColor));

            TelratixContainerButton button = (TelratixContainerButton) view.findViewById(R.id.button);
            Localization.setText(button, "login_action_enable_touchid");
            button.setButtonTextColor(buttonTintColor);
            button.setButtonBackgroundColor(textColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferenceHelper.Fingerprint.setIsFingerprintEnabled(FingerprintActivity.this, true);
                    // The launching intent is returned unchanged, so the caller gets no extra
                    // data, only the result code.
                    setResult(TelratixLoginActivity.RESULT_FINGERPRINT, getIntent());
                    finish();
                }
            });

            // The inflated page is both added to the pager and returned as its key object, which
            // isViewFromObject matches by identity.
            viewpager.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            View objectView = (View) object;
            return view == objectView;
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // No pager state is saved across recreation; the single page is rebuilt from resources
            // each time.
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(TelratixLoginActivity.RESULT_FINGERPRINT, getIntent());
        finish();
        super.onBackPressed();
    }
}
