/*
 * Once the base class reports a badge, this presenter checks connectivity, then downloads that
 * badge's contacts on the io scheduler and reports success or a retry dialog on the main thread.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.melvovio.app.modules.telratix.base.presenter.BadgeDetectingPresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.sdk.beacon.BeaconManager

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Downloads the contacts the user's badge collected at the event (once the badge is held to the phone) into the
 * contacts. A failure offers to try again.
 */
class DownloadBadgeContactsPresenter(userService: UserService,
                                     rxPermissions: RxPermissions,
                                     beaconManager: BeaconManager)
    : BadgeDetectingPresenter<DownloadBadgeContactsView>(userService, rxPermissions, beaconManager) {

    override fun onNoBluetooth() {
        view?.showToast(resId = R.string.error_bluetooth_not_supported)
    }

    override fun onBadgeFound(address: String) {
        // When the view is null, the comparison is null == false, which is false, so the download
        // still starts.
        if (view?.haveInternet() == false) {
            view?.showPositiveRetryAlertDialog(null, R.string.message_no_internet_connection)
            return
        }
        // The subscription is kept in the base class's subscriptions. The work runs on io, and the
        // result reaches the view on the main thread.
        subscriptions.add(userService.downloadBadgeContactsRx(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.showSyncCompletedView()
                }, { error ->
                    Timber.e(error)
                    // The error becomes the dialog's text and the resource id is null, the reverse
                    // of the no-internet call above. Detection is not restarted here.
                    view?.showPositiveRetryAlertDialog(Error2Message.convertMessage(error), null)
                }))
    }
}
