/*
 * Detection passes three checks, and any of them can stop it: Bluetooth present, Bluetooth enabled
 * and location permission granted. Ranging starts only after all three, with this presenter as its
 * listener. The first beacon reported while the detecting flag is set stops ranging and goes to
 * the subclass with its address. Later reports are ignored until detection starts again.
 */
package com.melvovio.app.modules.telratix.base.presenter

import android.Manifest

import com.melvovio.app.modules.telratix.base.view.BadgeDetectingView
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Waits (over Bluetooth, which it asks to turn on, with the location permission scanning needs) for the first
 * badge to come near and hands its address to onBadgeFound. The page closes when the device has no Bluetooth or the
 * location is refused.
 */
abstract class BadgeDetectingPresenter<V : BadgeDetectingView>(userService: UserService,
                                                               private val rxPermissions: RxPermissions,
                                                               private val beaconManager: BeaconManager)
    : BasePresenter<V>(userService), RangingListener {

    /**
     * True only between a granted start and a stop; it makes sure beacons reported after stopping
     * are ignored.
     */
    private var detecting = false

    fun startDetecting() {
        if (!beaconManager.hasBluetooth()) {
            onNoBluetooth()
            view?.closePage()
        } else if (!beaconManager.isBluetoothEnabled()) {
            // Once Bluetooth is on, the enable request runs this whole method again, so every
            // check is repeated.
            view?.requestEnableBluetooth { startDetecting() }
        } else {
            subscriptions.add(rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted ->
                if (granted) {
                    view?.showPlaceBadgeView()
                    detecting = true
                    beaconManager.setRangingListener(this)
                    beaconManager.startRanging()
                } else {
                    view?.closePage()
                }
            })
        }
    }

    fun stopDetecting() {
        detecting = false
        beaconManager.stopRanging()
    }

    fun startDetectingWithDelay() {
        // Starts detection again after one second, on the main thread, where the view calls in
        // startDetecting run.
        subscriptions.add(Observable.timer(RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { startDetecting() })
    }

    override fun onBeaconDiscovered(beacon: Beacon) {
        if (detecting) {
            // Detection is stopped before the handoff, so a second badge can't call onBadgeFound
            // again.
            stopDetecting()
            view?.showSyncingView()
            onBadgeFound(beacon.address)
        }
    }

    protected abstract fun onNoBluetooth()

    protected abstract fun onBadgeFound(address: String)

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // The beacon manager is released whenever the view detaches, after the base class has
        // detached it.
        beaconManager.release()
    }

    companion object {
        private const val RETRY_DELAY_MS = 1000L
    }
}
