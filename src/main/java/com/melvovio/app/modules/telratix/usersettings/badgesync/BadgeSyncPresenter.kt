package com.melvovio.app.modules.telratix.usersettings.badgesync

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
 * Links the badge held to the phone to the user. When the server refuses (e.g. the badge is someone else's), it
 * tells why and waits for a badge again.
 */
class BadgeSyncPresenter(userService: UserService,
                         rxPermissions: RxPermissions,
                         beaconManager: BeaconManager)
    : BadgeDetectingPresenter<BadgeSyncView>(userService, rxPermissions, beaconManager) {

    override fun onNoBluetooth() {
        view?.showToast(resId = R.string.error_bluetooth_not_supported)
    }

    override fun onBadgeFound(address: String) {
        subscriptions.add(userService.syncBadgeRx(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.showSyncCompletedView()
                }, { error ->
                    Timber.e(error)
                    view?.showToast(Error2Message.convertMessage(error))
                    startDetecting()
                }))
    }
}
