/*
 * Hosts a camera barcode scanner that returns what it reads to the caller. When the activity is
 * created it checks the camera permission and either requests it or sets up the scanner view at
 * once. A granted request also sets it up, and a denied one closes the screen. A decoded code is
 * put under "SCAN_RESULT" with setResult(RESULT_OK) before Navigation.finish closes the screen.
 * The camera starts in onResume and stops in onPause, but only after initZXingView has assigned
 * scanner.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.naseba7855.R;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    private final int SOCKET_MOBILE = 145;
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 185;
    /**
     * Stays null until the permission is granted and initZXingView finds R.id.scanner, so every
     * lifecycle use checks for null first.
     */
    protected ZXingScannerView scanner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If Check.inflateView(v) is true, a new layout is inflated. Otherwise the kept view v is
        // reused, but it must first be removed from its old parent, because Android throws when a
        // view that already has a parent is added to another container.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.fragment_scan, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs in onActivityCreated rather than onCreateView because initZXingView reads
        // getView(), which is only set after onCreateView has returned.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
        } else {
            initZXingView();
        }
    }

    private void initZXingView() {
        scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
        if (scanner != null) {
            scanner.setupLayout();
            scanner.invalidate();
            scanner.setAutoFocus(true);
            scanner.startCamera();
            // Registers this fragment so that decoded codes arrive in handleResult.
            scanner.setResultHandler(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Reads the current permission state instead of grantResults. The activity null
                // check avoids setup if the fragment was detached while the dialog was open.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                    Activity activity = getActivity();
                    if(activity != null) {
                        initZXingView();
                    }
                } else {
                    // A refused camera permission closes the scanner without setting any result.
                    Navigation.finish(this);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(scanner != null) {
            scanner.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void handleResult(@NonNull Result rawResult) {
        String barcode = rawResult.getText();

        Intent extra = new Intent();
        // "SCAN_RESULT" is the key for every result path here and in ScanWithManualInputFragment,
        // so callers read one key whether the code was scanned or typed.
        extra.putExtra("SCAN_RESULT", barcode);
        setResult(Activity.RESULT_OK, extra);
        Navigation.finish(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @NonNull final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // Only forwards results with the SOCKET_MOBILE request code. The barcode is copied
            // into a new Intent under the same key.
            if (requestCode == SOCKET_MOBILE) {
                String barcode = intent.getStringExtra("SCAN_RESULT");

                Intent extra = new Intent();
                extra.putExtra("SCAN_RESULT", barcode);
                setResult(Activity.RESULT_OK, extra);
                // Unlike handleResult, this path closes with a back press instead of
                // Navigation.finish.
                getActivity().onBackPressed();
            }
        }
    }
}
