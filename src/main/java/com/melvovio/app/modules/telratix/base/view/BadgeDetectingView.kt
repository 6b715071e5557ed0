package com.melvovio.app.modules.telratix.base.view

import com.hannesdorfmann.mosby3.mvp.MvpView

/**
 * A screen that asks the user to hold their badge to the phone, then works with it: placing, syncing, done.
 */
interface BadgeDetectingView : MvpView {

    fun showPlaceBadgeView()

    fun showSyncingView()

    fun showSyncCompletedView()

    fun requestEnableBluetooth(callback: () -> Unit)

    fun closePage()
}
