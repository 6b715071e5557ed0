/*
 * Everything the discover page exposes to its presenter: a search bar, the discovered-attendee
 * list with a more-data flag, separate empty states for event and nearby discovery, privacy and
 * distance settings, navigation to the profile pager, and a Bluetooth enable request.
 */
package com.melvovio.app.modules.telratix.discover

import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem

interface DiscoverView : LoadingView, ToastView, BaseDialogView {

    fun showSearchBar()

    fun hideSearchBar()

    fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>)

    fun showNoDataEventView()

    fun showNoDataNearbyView()

    fun hideNoDataView()

    fun setPrivacy(isPrivacyOn: Boolean)

    fun setDistance(isDiscoverByEvent: Boolean)

    fun setHasMoreData(hasMore: Boolean)

    fun navigateToDiscoveredProfilesPage(keyword: String, initPosition: Int)

    fun requestEnableBluetooth(callback: (Boolean) -> Unit)
}
