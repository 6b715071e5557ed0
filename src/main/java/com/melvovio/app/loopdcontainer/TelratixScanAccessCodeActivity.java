package com.melvovio.app.loopdcontainer;

import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.naseba7855.R;

/**
 * Scans an access code with the camera: hosts TelratixScanAccessCodeFragment, which hands the code back to the
 * calling activity.
 */
public class TelratixScanAccessCodeActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_base);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentbox1, new TelratixScanAccessCodeFragment())
                    .commit();
        }
    }
}
