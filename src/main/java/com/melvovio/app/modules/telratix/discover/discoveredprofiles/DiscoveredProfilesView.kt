/*
 * The screen contract for discovered profiles: besides loading and toasts, it takes the attendee
 * items and a current position, reports the device location through a callback, and opens a
 * contact's profile by user id.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.telratix.loopdmodules.util.LocationGetter

interface DiscoveredProfilesView : LoadingView, ToastView {

    fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>)

    fun setCurrentPosition(position: Int)

    fun getDeviceLocation(callback: LocationGetter.LocationResult)

    fun navigateToContactProfilePage(contactUserId: Long)
}
