// Stand-in for Socket Mobile's ScanAPI SktScanApiOwnership: which app on the device holds the scanner.
package com.SocketMobile.ScanAPI;

import android.content.Context;

/**
 * One owner at a time per process: claiming takes the scanner from the owner before, which is told it lost it;
 * releasing hands it back to nobody.
 */
public class SktScanApiOwnership {

    public interface Notification {
        void onScanApiOwnershipChange(Context context, boolean release);

        void onScanApiOwnershipFailed(Context context, String error);
    }

    private static SktScanApiOwnership owner;

    private final Notification notification;
    private final String applicationName;
    private Context context;

    public SktScanApiOwnership(Notification notification, String applicationName) {
        this.notification = notification;
        this.applicationName = applicationName;
    }

    public void register(Context context) {
        this.context = context;
    }

    public void unregister() {
        context = null;
    }

    public void claimOwnership() {
        if (context == null) {
            notification.onScanApiOwnershipFailed(null, applicationName + " is not registered");
            return;
        }
        synchronized (SktScanApiOwnership.class) {
            if (owner != null && owner != this && owner.context != null) {
                owner.notification.onScanApiOwnershipChange(owner.context, true);
            }
            owner = this;
        }
        notification.onScanApiOwnershipChange(context, false);
    }

    public void releaseOwnership() {
        synchronized (SktScanApiOwnership.class) {
            if (owner == this) {
                owner = null;
            }
        }
    }
}
