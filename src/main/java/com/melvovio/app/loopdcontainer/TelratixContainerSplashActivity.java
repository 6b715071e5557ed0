package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

/**
 * Shows the splash screen of the app and closes it again right away.
 */
public class TelratixContainerSplashActivity extends TCActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The image is updated before the base class handles the configuration change.
		setCorrectSplash();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads the correct splash image depending if the device is a
	 * tablet or phone, and if it is in portrait or landscape mode.
	 */
	public void setCorrectSplash() {
		// Set the correct image for the current display (portrait/landscape)
		ImageView splashImage = (ImageView) findViewById(R.id.splash);

		// Tablets get an orientation-specific image. Other devices always use the single splash
		// drawable.
		if (Check.useTabletSplash(getApplicationContext())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				splashImage.setImageResource(R.drawable.splash_tablet_landscape);
			} else {
				splashImage.setImageResource(R.drawable.splash_tablet_portrait);
			}
		} else {
			splashImage.setImageResource(R.drawable.splash);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before setCorrectSplash, which looks up R.id.splash.
		setContentView(R.layout.splash);
		setCorrectSplash();

		super.onCreate(savedInstanceState);

		UI.setSplashLoadingBarColors(this);

		startNextActivity();
	}


	public void startNextActivity() {
		// Finishes immediately. No other activity is started here.
		finish();


	}
}
