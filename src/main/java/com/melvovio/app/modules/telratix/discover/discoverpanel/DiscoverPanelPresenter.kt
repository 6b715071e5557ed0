/*
 * Runs the discover panel as RxJava chains. loadData reads the stored settings once and either
 * fetches all discoverable attendees or first scans for nearby badges. The badge path checks
 * Bluetooth support and state and asks for coarse location. It then ranges for a fixed time while
 * onBeaconDiscovered collects addresses into the shared set, and queries by those addresses. Both
 * paths end in discover, which stores the result, loads a few avatars off the main thread and
 * times the move to the discover page. Each chain is added to subscriptions from BasePresenter.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.Manifest

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The discovering panel: finds the attendees to discover, in the whole event or (as the user's settings say) those
 * whose badges are nearby, stores them, shows a few of their pictures on the rings and then opens the discover page.
 * Without Bluetooth hardware it discovers by event; when Bluetooth or the location is refused the panel closes.
 */
class DiscoverPanelPresenter(userService: UserService,
                             private val rxPermissions: RxPermissions,
                             private val beaconManager: BeaconManager) : BasePresenter<DiscoverPanelView>(userService), RangingListener {

    /**
     * Bluetooth addresses seen during the current scan. It is a set, so a badge ranged repeatedly
     * is sent once.
     */
    private val badges = HashSet<String>()

    fun loadData() {
        // first() takes only the current settings, so a later settings change does not start
        // another discovery. With no stored row userLocalSettingsRx yields the defaults.
        subscriptions.add(userService.userLocalSettingsRx.first().subscribe { settings ->
            if (settings.isDiscoverByEvent) discover(userService.discoverableAttendeesRx) else discoverByBadges()
        })
    }

    /**
     * Called again after the user enables Bluetooth, so every check runs anew in the same order.
     */
    private fun discoverByBadges() {
        if (!beaconManager.hasBluetooth()) {
            view?.showToast(null, R.string.error_bluetooth_not_supported)
            // Without Bluetooth hardware the stored setting is switched to discover by event
            // before falling back, so later loads take the event path directly.
            userService.updateDiscoverDistance(true)
            discover(userService.discoverableAttendeesRx)
        } else if (!beaconManager.isBluetoothEnabled()) {
            // On consent the whole method runs again and re-checks the state rather than assuming
            // Bluetooth is now on; refusal closes the panel.
            view?.requestEnableBluetooth { enabled -> if (enabled) discoverByBadges() else view?.closePanel() }
        } else {
            subscriptions.add(rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted ->
                if (granted) {
                    // Clearing here keeps addresses from an earlier scan out of this scan's query.
                    badges.clear()
                    beaconManager.setRangingListener(this)
                    beaconManager.startRanging()
                    // After BADGE_SCANNING_DURATION (5000 ms), ranging stops on the main thread
                    // and the query gets a copy of the addresses collected so far.
                    subscriptions.add(Observable.timer(BADGE_SCANNING_DURATION, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                beaconManager.stopRanging()
                                discover(userService.discoverableAttendeesByBadgesRx(HashSet(badges)))
                            })
                } else {
                    view?.closePanel()
                }
            })
        }
    }

    /**
     * Stores the whole list before mapping. It then keeps up to MAX_AVATARS non-empty avatar URLs
     * and loads each as a 120 by 120 bitmap with a 5 s timeout, dropping loads that give null. The
     * store and the blocking loads run on the io scheduler; the result arrives on the main thread.
     */
    private fun discover(attendees: Single<List<DiscoveredAttendee>>) {
        subscriptions.add(attendees
                .doOnSuccess { userService.updateDiscoveredAttendeesToDb(it) }
                .map { found ->
                    found.mapNotNull { it.avatar }.filter { it.isNotEmpty() }.take(MAX_AVATARS)
                            .mapNotNull { view?.loadBitmap(it, AVATAR_SIZE_PX, AVATAR_SIZE_PX, AVATAR_TIMEOUT_S) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ avatars ->
                    view?.putAvatarsToScreen(avatars, AVATAR_DELAY_MS)
                    // The panel stays until the avatars have appeared one per AVATAR_DELAY_MS,
                    // plus SHOW_DURATION_MS. With 3 avatars that is 3 × 500 + 1000 = 2500 ms; with
                    // none, 1000 ms.
                    subscriptions.add(Observable.timer(avatars.size * AVATAR_DELAY_MS + SHOW_DURATION_MS, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                view?.stopDiscoveringAnimation()
                                view?.navigateToDiscoverPage()
                                view?.closePanel()
                            })
                }, { error ->
                    Timber.e(error)
                    // A failure anywhere in the chain (login, call, store or bitmap step) stops
                    // the animation, shows the converted error message and closes the panel.
                    view?.stopDiscoveringAnimation()
                    view?.showToast(Error2Message.convertMessage(error))
                    view?.closePanel()
                }))
    }

    override fun onBeaconDiscovered(beacon: Beacon) {
        // Called by the BeaconManager for each ranged beacon while ranging runs.
        badges.add(beacon.address)
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // Released after the base detach on every detach, whatever retainInstance is.
        beaconManager.release()
    }

    companion object {
        private const val BADGE_SCANNING_DURATION = 5000L
        private const val MAX_AVATARS = 3
        private const val AVATAR_SIZE_PX = 120
        private const val AVATAR_TIMEOUT_S = 5L
        private const val AVATAR_DELAY_MS = 500L
        private const val SHOW_DURATION_MS = 1000L
    }
}
