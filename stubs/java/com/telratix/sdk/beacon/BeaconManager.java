// Stand-in for the Telratix beacon SDK's BeaconManager: ranges badges with the platform's Bluetooth LE scanner.
package com.telratix.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telratix.sdk.beacon.listener.RangingListener;
import com.telratix.sdk.beacon.model.Beacon;

/** Every device the scan reports while ranging is passed to the listener as a {@link Beacon}. */
public class BeaconManager {
    private final BluetoothAdapter adapter;
    private RangingListener rangingListener;
    private BluetoothLeScanner scanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (rangingListener != null) {
                rangingListener.onBeaconDiscovered(new Beacon(result.getDevice().getAddress()));
            }
        }
    };

    public BeaconManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean hasBluetooth() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setRangingListener(RangingListener rangingListener) {
        this.rangingListener = rangingListener;
    }

    public void startRanging() {
        if (scanner == null && isBluetoothEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(callback);
            }
        }
    }

    public void stopRanging() {
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
        }
    }

    /** Stops ranging and forgets the listener. */
    public void release() {
        stopRanging();
        rangingListener = null;
    }
}
