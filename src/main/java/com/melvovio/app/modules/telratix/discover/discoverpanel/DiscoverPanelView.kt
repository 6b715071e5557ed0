/*
 * The panel screen contract the presenter drives. It covers the animation start and stop, blocking
 * bitmap loads for avatars and avatar display with a delay. It also covers a Bluetooth prompt
 * answered through a callback, toasts by text or string resource, closing the panel and opening
 * the discover page.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.graphics.Bitmap
import android.support.annotation.StringRes
import android.widget.Toast

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.telratix.loopdmodules.util.LocationGetter

interface DiscoverPanelView : MvpView {

    fun startDiscoveringAnimation()

    fun stopDiscoveringAnimation()

    /** The picture at the url in that size; blocks, so it is called off the main thread. */
    fun loadBitmap(url: String, width: Int, height: Int, timeout: Long): Bitmap?

    fun putAvatarsToScreen(avatarBitmaps: List<Bitmap>, delay: Long)

    fun requestEnableBluetooth(callback: (Boolean) -> Unit)

    fun showToast(text: String? = null, @StringRes resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg strParams: Any?)

    fun closePanel()

    fun navigateToDiscoverPage()

    fun getDeviceLocation(callback: LocationGetter.LocationResult)
}
