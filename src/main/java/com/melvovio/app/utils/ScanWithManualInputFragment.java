/*
 * Extends the camera scanner with another layout that adds a flash toggle and a manual-entry
 * button. Typed text is returned under the same "SCAN_RESULT" key as a scanned code, so the caller
 * handles both alike. Camera permission and scanner startup are still handled by
 * ScanFragment.onActivityCreated, which runs after onViewCreated here. A long toast hint appears
 * on every view creation, including when a kept view is reused.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.naseba7855.R;

public class ScanWithManualInputFragment extends ScanFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toast.makeText(getContext(), "Tapping helps to scan", Toast.LENGTH_LONG).show();
        // Same view-reuse logic as the parent, but with the manual-input layout. That layout must
        // also contain R.id.scanner, because the inherited initZXingView looks it up.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);

        // Without FEATURE_CAMERA_FLASH the flash button is hidden before it gets its click
        // handler.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // no flash-light available, so hide the button.
            ((ImageButton) v.findViewById(R.id.scan_flash)).setVisibility(View.GONE);
        }

        UI.tidyUpImageButton(this, R.id.scan_flash, R.drawable.flash_on, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton ib = (ImageButton) v;
                // The scanner is looked up through the activity on each tap, not through the
                // inherited field.
                ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                // Support is checked at tap time. If the scanner reports no flash support, the
                // button hides itself instead of toggling.
                if (scanner.isFlashSupported()) {
                    // Toggles the torch. The icon shows flash_off while the flash is on and
                    // flash_on while it is off.
                    if (scanner.getFlash()) {
                        scanner.setFlash(false);
                        // When LO.getLo("navbarColor") equals Color.WHITE, the icon is drawn with
                        // a colour overlay of LO.getLo("navigationColor"); otherwise the plain
                        // drawable resource is set.
                        if (LO.getLo("navbarColor") == Color.WHITE) {
                            ib.setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.flash_on, LO.getLo("navigationColor")));
                        } else {
                            ib.setImageResource(R.drawable.flash_on);
                        }
                    } else {
                        scanner.setFlash(true);
                        if (LO.getLo("navbarColor") == Color.WHITE) {
                            ib.setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.flash_off, LO.getLo("navigationColor")));
                        } else {
                            ib.setImageResource(R.drawable.flash_off);
                        }
                    }
                } else {
                    ib.setVisibility(View.GONE);
                }
            }
        });

        UI.tidyUpImageButton(this, R.id.scan_manual_input, R.drawable.manual_input, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new callback that passes the dialog's text to
                // onManualInputReceived.
                ManualInputDialog.ManualInputCallback clickerLister = new ManualInputDialog.ManualInputCallback() {
                    @Override
                    public void manualInputReceived(String manualInput) {
                        onManualInputReceived(manualInput);
                    }
                };

                new ManualInputDialog(getContext(), clickerLister).show();
            }
        });
    }

    /**
     * Returns the typed text exactly as if it had been scanned, with RESULT_OK, and closes by back
     * press. No check for empty input is made here.
     */
    public void onManualInputReceived(String manualInput) {
        Intent extra = new Intent();
        extra.putExtra("SCAN_RESULT", manualInput);
        setResult(Activity.RESULT_OK, extra);
        getActivity().onBackPressed();
    }
}
