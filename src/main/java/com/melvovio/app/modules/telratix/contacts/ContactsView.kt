/*
 * Declares what the contacts screen must offer beyond loading and toast feedback: showing the
 * contact grid or an empty layout, the pending-request count, starting and stopping discovery,
 * navigation to profiles, requests and login, the sort and export dialogs, and an internet check.
 */
package com.melvovio.app.modules.telratix.contacts

import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem

interface ContactsView : LoadingView, ToastView {

    fun attachDiscoverContentView()

    fun dismissPullRefreshLoadingView()

    fun showNoDataLayout()

    fun hideNoDataLayout()

    fun setData(data: List<ContactItem>)

    fun setContactRequestCount(count: Int)

    fun startDiscover()

    fun stopDiscover()

    fun isDiscovering(): Boolean

    fun enableDiscover()

    fun disableDiscover()

    fun navigateToContactProfilePage(contactId: Long)

    fun navigateToContactRequestsPage()

    fun openSortDialog()

    fun openExportDialog()

    fun haveInternet(): Boolean

    fun openLoginPage()

    fun closePage()
}
