package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixWizardActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * Splash page that handles deeplink-urls. When opened with the url scheme it
 * opens the linked page, otherwise it opens the next screen.
 **/
public class SplashPicker extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("FRD_FROMURL", "SplashPicker Created");

        // First look if the intent contains an Url to open.
        Navigation.NavigationObject navigationObject = null;
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String url = data.toString();
                if ((url.startsWith("loopdevents://"))) {
                    navigationObject = PathHelper.getNavigationObject(this, url);
                }
            }
        }

        if (navigationObject == null) {
            // We don't have a page to open, so open the default page.
            openNextScreen(this, intent.getExtras());
        } else {
            // We have an Url so open the page.
            startActivity(navigationObject.intent);
        }

        // The picker finishes in both cases, so it never stays on the back stack.
        finish();
    }

    public static void openNextScreen(@Nullable Activity activity, @Nullable Bundle extras) {
        // A null activity opens nothing.
        if(activity == null) {
            return;
        }

        Intent intentToOpen;
        // The loopdapp resource flag chooses between the Telratix flow and the regular Splash.
        if(activity.getResources().getBoolean(R.bool.loopdapp)) {
            // For the Telratix-App the wizard is only needed when no event has been loaded
            // and no location permission has been granted yet.
            if(DB.getSize("events") > 0 ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                intentToOpen = new Intent(activity, TelratixAccessCodeActivity.class);
            } else {
                // The wizard-activity will open the other activities.
                intentToOpen = new Intent(activity, TelratixWizardActivity.class);
            }
        } else {
            intentToOpen = new Intent(activity, Splash.class);
        }

        Intent callingIntent = activity.getIntent();
        if(callingIntent != null) {
            // The extras argument wins over the calling intent's extras; the two are never merged.
            // Nothing is copied when the activity has no intent.
            if(extras != null) {
                intentToOpen.putExtras(extras);
            } else if(callingIntent.getExtras() != null) {
                intentToOpen.putExtras(callingIntent.getExtras());
            }
        }

        activity.startActivity(intentToOpen);
    }
}
