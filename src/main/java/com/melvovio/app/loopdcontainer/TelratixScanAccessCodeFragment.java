/*
 * Hands an access code back to the calling activity, whether the ScanWithManualInputFragment base
 * scanned it or it was typed in. It does so by setting a result and finishing the host activity.
 */
package com.melvovio.app.loopdcontainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.utils.ScanWithManualInputFragment;

public class TelratixScanAccessCodeFragment extends ScanWithManualInputFragment {

    /**
     * A result with ACCESS_CODE_RECEIVED_RESULT_CODE carries the code under ACCESS_CODE_EXTRA, and
     * the request code is public for callers that start this screen.
     */
    public static int ACCESS_CODE_REQUEST_CODE = 451;
    public static int ACCESS_CODE_RECEIVED_RESULT_CODE = 752;
    @NonNull
    public static String ACCESS_CODE_EXTRA = "accesscode";

    private ViewGroup container;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This R is the design support library's resource class from the imports, so the lookup
        // uses that library's container id, not an app id.
        container = (ViewGroup) getView().findViewById(R.id.container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the manual input view, yet manual input delivered through the base class still
        // reaches newScan.
        view.findViewById(com.melvovio.naseba7855.R.id.scan_manual_input).setVisibility(View.GONE);
    }

    @Override
    public void onManualInputReceived(String manualInput) {
        newScan(manualInput);
    }

    @Override
    public void handleResult(@NonNull Result rawResult) {
        String scannedCode = rawResult.getText();
        newScan(scannedCode);
    }

    private void newScan(String scannedcode) {

        Intent intent = new Intent();
        intent.putExtra(ACCESS_CODE_EXTRA, scannedcode);

        Activity a = getActivity();

        // Without an attached activity the code is dropped and no result is set.
        if (a != null) {
            a.setResult(ACCESS_CODE_RECEIVED_RESULT_CODE, intent);
            a.finish();
        }

    }
}
