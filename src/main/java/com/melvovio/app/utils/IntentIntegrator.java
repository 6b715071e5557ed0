package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melvovio.app.BaseActivity;

/**
 * Starts the app's own code scanner (with typed input) for the fragment. The fragment gets the
 * code in onActivityResult, request code REQUEST_CODE, extra "SCAN_RESULT".
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 1612;

    public static void initiateScan(Fragment fragment, Activity activity) {
        Intent intent = new Intent(activity, BaseActivity.class);
        intent.putExtra("clazz", Navigation.SCAN_MANUAL);
        intent.putExtra("title", "");
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
