/*
 * Runs a Socket Mobile scanner session inside a fragment and hands a decoded barcode back to its
 * caller. When the activity is created, the fragment creates its helper and ownership objects
 * once, registers and claims ownership, opens the scan API and shows a blocking progress dialog.
 * The dialog is dismissed on device arrival, on either error callback, on API termination, or when
 * the view is destroyed. A decoded scan is passed through setResult as a "SCAN_RESULT" extra with
 * RESULT_OK, while both error callbacks leave the screen with a toast. When the view goes away,
 * ownership is unregistered and the API closed only if it is still open.
 */
package com.melvovio.app.modules.socketmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.SktScanApiOwnership;
import com.telratix.loopdmodules.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.socketmobile.DeviceInfo;
import com.melvovio.app.utils.socketmobile.ScanApiHelper;

public class SocketMobileFragment extends BaseFragment implements ScanApiHelper.ScanApiHelperNotification, SktScanApiOwnership.Notification {

    private ScanApiHelper scanApiHelper;
    private SktScanApiOwnership sktScanApiOwnership;
    private ProgressDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each object is created only when absent, so a repeated call reuses the existing helper,
        // its notification target and the ownership object.
        if (scanApiHelper==null){
            scanApiHelper = new ScanApiHelper();
            scanApiHelper.setNotification(this);
        }
        if(sktScanApiOwnership==null){
            sktScanApiOwnership = new SktScanApiOwnership(this, getString(R.string.app_name));
        }

        // Registration runs before open, which claims ownership through the same object. An
        // already-open API is left untouched.
        if (!scanApiHelper.isScanApiOpen()) {
            registerScanApiOwnership();
            openScanApi();
        }

        // Not cancelable; it stays up until a device arrives, an error is reported, the API
        // terminates or the view is destroyed.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(com.paging.listview.R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity toolbar is hidden while this fragment is resumed and shown again in
        // onPause, so the other screens in the activity get it back.
        getActivity().findViewById(com.melvovio.naseba7855.R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(com.melvovio.naseba7855.R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // This mirrors the open check in onActivityCreated: registration is undone first, then
        // closeScanApi releases ownership and closes the helper.
        if (scanApiHelper.isScanApiOpen()) {
            unregisterScanApiOwnership();
            closeScanApi();
        }
    }

    private void registerScanApiOwnership() {
        sktScanApiOwnership.register(getActivity());
    }

    private void unregisterScanApiOwnership() {
        sktScanApiOwnership.unregister();
    }

    private void openScanApi() {
        sktScanApiOwnership.claimOwnership();
        scanApiHelper.removeCommands(null);
        scanApiHelper.open();
    }

    private void closeScanApi() {
        sktScanApiOwnership.releaseOwnership();
        scanApiHelper.close();
    }

    @Override
    public void onDeviceArrival(long result, DeviceInfo newDevice) {
        // Arrival only ends the wait; the fragment then idles until a scan is decoded.
        if(dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Removal, initialization and ownership callbacks are ignored, so losing the device does not
     * bring the dialog back.
     */
    @Override
    public void onDeviceRemoval(DeviceInfo deviceRemoved) {

    }

    @Override
    public void onError(long result) {
        // A detached fragment has no activity, so nothing is done then. Back navigation and the
        // toast are posted to the UI thread.
        if(getActivity()!=null) {
            if (dialog.isShowing())
                dialog.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                    Toast.makeText(getActivity(), com.melvovio.naseba7855.R.string.somethingwrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDecodedData(DeviceInfo device, @NonNull ISktScanDecodedData decodedData) {
        // The barcode is held in a final local so the UI-thread runnable can read it.
        final String barcode = new String(decodedData.getData());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", barcode);
                // The result is set before onBackPressed so that it is in place when the screen is
                // left.
                setResult(Activity.RESULT_OK, intent);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onScanApiInitializeComplete(long result) {

    }

    @Override
    public void onScanApiTerminated() {
        // Termination only ends the wait; unlike the error callbacks, it does not navigate away.
        if(dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onErrorRetrievingScanObject(long result) {
        // Same handling as onError: the dialog is dismissed, then the user is sent back with a
        // toast.
        if(getActivity()!=null) {
            if (dialog.isShowing())
                dialog.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                    Toast.makeText(getActivity(), com.melvovio.naseba7855.R.string.somethingwrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onScanApiOwnershipChange(Context context, boolean release) {

    }

    @Override
    public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {

    }
}
