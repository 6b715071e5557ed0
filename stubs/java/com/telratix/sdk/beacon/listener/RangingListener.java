// Stand-in for the Telratix beacon SDK's RangingListener: told of every badge seen while ranging.
package com.telratix.sdk.beacon.listener;

import com.telratix.sdk.beacon.model.Beacon;

public interface RangingListener {
    void onBeaconDiscovered(Beacon beacon);
}
